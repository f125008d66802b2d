/*
 * Single-button alert whose message and optional title come from fragment arguments set by one of
 * two factories. Subclasses can change the cancel behaviour, button label, message, title and OK
 * action through overridable hooks, which onCreateDialog reads once while building the
 * AlertDialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog showing a message with an optional title and an OK button.
 */
public class MessageDialog extends DialogFragment {
    
    /**
     * Stores no title key, so getTitle returns null and the dialog is built without a title.
     */
    public static MessageDialog newInstance(final String message) {
        final MessageDialog dialog = new MessageDialog();
        final Bundle args = new Bundle();
        args.putString("arg_message", message);
        dialog.setArguments(args);
        return dialog;
    }
    
    public static MessageDialog newInstance(final String message, final String title) {
        final MessageDialog dialog = new MessageDialog();
        final Bundle args = new Bundle();
        args.putString("arg_message", message);
        args.putString("arg_title", title);
        dialog.setArguments(args);
        return dialog;
    }
    
    /**
     * @return True if the dialog can be cancelled via back button press or tapping outside the
     * dialog. Default is true (cancellable).
     */
    public boolean shouldBeCancelable() {
        return true;
    }
    
    public CharSequence getMessage() {
        return getArguments().getString("arg_message");
    }
    
    public String getOkText() {
        return getString(android.R.string.ok);
    }
    
    public String getTitle() {
        return getArguments().getString("arg_title");
    }
    
    public void onOk() {
        // NO-OP
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getMessage());
        if (getTitle() != null) {
            builder.setTitle(getTitle());
        }
        // When this is false, back presses and outside taps leave the dialog open and only the OK
        // button closes it.
        builder.setCancelable(shouldBeCancelable());
        builder.setPositiveButton(getOkText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // onOk runs before the explicit dismiss; the default does nothing, so the button
                // only closes the dialog.
                onOk();
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
