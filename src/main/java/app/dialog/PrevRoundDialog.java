package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import app.util3.DeviceAndParseUtils;

/**
 * Dialog offering actions for a previous score on a course.
 */
public class PrevRoundDialog extends DialogFragment {
    
    /**
     * Callback interface for managing dialog actions.
     */
    public interface PrevRoundListener {
        /**
         * User wants to continue a previous round.
         */
        void onContinueRound();
        
        /**
         * User wants to delete the previous score.
         */
        void onDeleteScore();
        
        /**
         * Dialog was closed without the chosen action being carried out.
         */
        void onPermissionMissing();
        
        /**
         * User wants to mark score as practice now.
         */
        void onMarkPractice();
    }
    
    /**
     * The course name is formatted into the lb_prev_score text. A null name shows as "null".
     */
    public static PrevRoundDialog newInstance(final String courseName) {
        final PrevRoundDialog dialog = new PrevRoundDialog();
        final Bundle args = new Bundle();
        args.putString("course_name", courseName);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails early if the host does not implement PrevRoundListener, so the casts in the click
        // handlers hold.
        if (!(activity instanceof PrevRoundListener)) {
            throw new IllegalStateException("Hosting activity should implement " + PrevRoundListener.class.getName());
        }
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.dialog_prev_round, null);
        ((TextView) contentView.findViewById(R.id.text)).setText(String.format(getActivity().getString(R.string.lb_prev_score), getArguments().get("course_name")));
        // Closing with back or an outside tap calls no listener method; only the buttons report a
        // result.
        final Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.title_prev_score)
            .setView(contentView)
            .setCancelable(true)
            .create();
        contentView.findViewById(R.id.btn_continue_round).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each button dismisses first and then notifies the host activity.
                dialog.dismiss();
                ((PrevRoundListener) getActivity()).onContinueRound();
            }
        });
        contentView.findViewById(R.id.btn_delete_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
                // Deleting needs a network connection. Otherwise the host is told the action was not
                // done and the no-internet dialog is shown.
                if (DeviceAndParseUtils.isNetworkConnected(getActivity())) {
                    ((PrevRoundListener) getActivity()).onDeleteScore();
                } else {
                    ((PrevRoundListener) getActivity()).onPermissionMissing();
                    ConnectionDialogs.showNoInternetRoundDialog(getActivity());
                }
            }
        });
        contentView.findViewById(R.id.btn_mark_practice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
                // Marking as practice follows the same connectivity check as deleting.
                if (DeviceAndParseUtils.isNetworkConnected(getActivity())) {
                    ((PrevRoundListener) getActivity()).onMarkPractice();
                } else {
                    ((PrevRoundListener) getActivity()).onPermissionMissing();
                    ConnectionDialogs.showNoInternetRoundDialog(getActivity());
                }
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancel is reported as onPermissionMissing, the same call used when the connectivity
                // check fails.
                dialog.dismiss();
                ((PrevRoundListener) getActivity()).onPermissionMissing();
            }
        });
        return dialog;
    }
}
