/*
 * Base for two-button confirmation dialogs: subclasses supply the title and message, may replace
 * the default Yes/No labels, and implement onConfirm. onCreateDialog reads these hooks once to
 * build an AlertDialog. The positive button calls onConfirm, and the negative button goes to
 * onCancel, taking the same path as a back press or an outside tap.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valrelio.skycaddie.R;

public abstract class ConfirmDialog extends DialogFragment {
    
    public abstract CharSequence getMessage();
    
    /**
     * The default labels are read from the activity, so they need the fragment to be attached.
     */
    public String getNegativeButtonText() {
        return getActivity().getString(R.string.no);
    }
    
    public abstract String getTitle();
    
    public String getPositiveButtonText() {
        return getActivity().getString(R.string.yes);
    }
    
    /**
     * Called when the positive button is pressed.
     */
    public abstract void onConfirm();
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(getTitle())
            .setMessage(getMessage())
            .setPositiveButton(getPositiveButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    onConfirm();
                }
            })
            .setNegativeButton(getNegativeButtonText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    onCancel(dialog);
                }
            }).create();
    }
}
