/*
 * Error dialog shown when device information cannot be read: it supplies a fixed title and message
 * from string resources, and its OK action opens the home dashboard.
 */
package app.bluetooth.ui;

import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

import app.dialog.MessageDialog;

/**
 * Shown when device is not able to provide information.
 */
public class DeviceErrorFragment extends MessageDialog {

    @Override
    public CharSequence getMessage() {
        return getString(R.string.error_message_get_device_info);
    }

    @Override
    public String getTitle() {
        return getString(R.string.unable_connect);
    }

    @Override
    public void onOk() {
        HomeDashboardActivity.launch(getActivity());
    }
}
