/*
 * Asks the user to confirm removing the virtual user location; on confirm it reports RESULT_OK
 * with no data to its target fragment under the target request code.
 */
package app.shot;

import android.app.Activity;

import app.dialog.ConfirmDialog;

import com.valrelio.skycaddie.R;

public final class DeleteShotDialog extends ConfirmDialog {
    @Override
    public String getTitle() {
        return getString(R.string.delete);
    }

    @Override
    public void onConfirm() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    @Override
    public String getMessage() {
        return getString(R.string.confirm_del_virtual_user_location);
    }
}
