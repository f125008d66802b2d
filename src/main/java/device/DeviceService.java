/*
 * Binder contract for the device service, whose onConnected runs when a client binds.
 */
package device;

import app.ble.BaseDevice;
import app.model.ReaderInfo;

public interface DeviceService {
    BaseDevice getDevice();

    boolean isConnected();

    ReaderInfo getSettings();

    void onConnected();
}
