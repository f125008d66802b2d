/*
 * A non-cancelable dialog fragment that shows an indeterminate spinner with a message. newInstance
 * puts the text into the fragment arguments, and onCreateDialog reads it back to build a
 * ProgressDialog on the fragment's theme.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String progressDialogText) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_message", progressDialogText);
        // The title is stored as null here. For instances made by this factory, the isEmpty check
        // in onCreateDialog is therefore true and no title is set.
        args.putString("arg_title", null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning off cancel at the fragment level, together with the dialog's own
        // setCancelable(false), keeps back presses and outside taps from dismissing the spinner.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String message = getArguments().getString("arg_message");
        final String title = getArguments().getString("arg_title");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        if (!TextUtils.isEmpty(title))
            progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

}
