/*
 * Prompts the user when Bluetooth scan permission is missing, using the confirm dialog flow with
 * Settings and Cancel buttons; confirming opens the app's system settings page through the hosting
 * activity.
 */
package app.dialog;

import com.valrelio.skycaddie.R;

import app.util3.ViewUtils;

public class BluetoothPermissionDialog extends ConfirmDialog {
    @Override
    public CharSequence getMessage() {
        return getString(R.string.no_bluetooth_scan_perm_functionality_limited);
    }
    
    @Override
    public String getNegativeButtonText() {
        return getString(R.string.cancel);
    }
    
    @Override
    public String getTitle() {
        return getString(R.string.bluetooth_perm_req_title);
    }
  
    @Override
    public String getPositiveButtonText() {
        return getString(R.string.settings);
    }
    
    @Override
    public void onConfirm() {
       ViewUtils.openAppSettings(getActivity());
    }
}
