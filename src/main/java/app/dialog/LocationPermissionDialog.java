/*
 * Explains that location permission is missing and offers Settings or Cancel; confirming dismisses
 * the dialog first and then opens the app's system settings page using the fragment's context.
 */
package app.dialog;

import com.valrelio.skycaddie.R;

import app.util3.ViewUtils;

public class LocationPermissionDialog extends ConfirmDialog {
    @Override
    public String getNegativeButtonText() {
        return getString(R.string.cancel);
    }
    
    @Override
    public String getTitle() {
        return getString(R.string.perm_req_title);
    }
    
    @Override
    public String getPositiveButtonText() {
        return getString(R.string.settings);
    }
    
    @Override
    public void onConfirm() {
        dismiss();
        ViewUtils.openAppSettings(getContext());
    }
    
    @Override
    public String getMessage() {
        return getString(R.string.no_gps_perm_functionality_limited);
    }
}
