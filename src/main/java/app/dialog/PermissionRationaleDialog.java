/*
 * A message dialog that explains why permissions are needed and, when the user confirms, asks the
 * Activity to request them. newInstance stores the permissions, string resource ids and request
 * code in the fragment arguments, which the framework keeps across recreation. getMessage and
 * getTitle turn those ids into text only when the dialog asks for it.
 */
package app.dialog;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public final class PermissionRationaleDialog extends MessageDialog {

    public static PermissionRationaleDialog newInstance(String[] permissions, int message, int title,
                                                        int requestCode) {
        Bundle args = new Bundle();
        args.putStringArray("ARG_PERM", permissions);
        args.putInt("MESSAGE_ID", message);
        args.putInt("TITLE_ID", title);
        args.putInt("ARG_PERM_REQUEST_CODE", requestCode);
        PermissionRationaleDialog fragment = new PermissionRationaleDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getMessage() {
        return getString(getArguments().getInt("MESSAGE_ID"));
    }

    @Override
    public String getTitle() {
        return getString(getArguments().getInt("TITLE_ID"));
    }

    @Override
    public void onOk() {
        super.onOk();
        // This runs after the parent's OK handling. The outcome reaches the Activity's
        // permission-result callback under the stored request code.
        ActivityCompat.requestPermissions(getActivity(), getArguments().getStringArray("ARG_PERM"),
                getArguments().getInt("ARG_PERM_REQUEST_CODE"));
    }

}
