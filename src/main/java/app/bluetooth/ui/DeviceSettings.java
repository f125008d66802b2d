/*
 * Reads and writes the paired device's address, ESN, version and type in the app's shared
 * preferences; static readers serve callers without an instance, and an instance holds the
 * preferences for writes.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.location.LocationProvider;
import app.preferences.AppPreferences;

/**
 * Helper class for setting/reading device settings
 */
public class DeviceSettings {
    private final Context context;
    private final SharedPreferences prefs;

    public DeviceSettings(Context context) {
        this.context = context;
        this.prefs = AppPreferences.getPreferences(context);
    }

    public static boolean hasDeviceAddress(Context context) {
        // The empty string is the stored default, so a missing address reads as no device.
        return !TextUtils.isEmpty(readDeviceAddress(context));
    }

    public static String readDeviceAddress(Context context) {
        return AppPreferences.getPreferences(context).getString("my_device_address", "");
    }

    public static String readDeviceEsn(Context context) {
        return AppPreferences.getPreferences(context).getString("my_device_esn", "");
    }

    public static String readDeviceVersion(Context context) {
        return AppPreferences.getPreferences(context).getString("my_device_version", "");
    }

    public static LocationProvider readDeviceType(Context context) {
        // The default is UNKNOWN's text; a stored "LINX_GT" in any letter case maps to LINXGT,
        // while other values must equal a constant name or valueOf throws
        // IllegalArgumentException.
        String type = AppPreferences.getPreferences(context).getString("my_device_type", LocationProvider.UNKNOWN.toString());
        if ("LINX_GT".equalsIgnoreCase(type)) return LocationProvider.LINXGT;
        return LocationProvider.valueOf(type);
    }

    public String getDeviceAddress() {
        return readDeviceAddress(context);
    }

    public void setDeviceEsn(String esn){
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so readers see the new value immediately.
        prefs.edit()
                .putString("my_device_esn", esn)
                .apply();
    }

    public void setDeviceVersion(String version){
        prefs.edit()
                .putString("my_device_version", version)
                .apply();
    }


    public void setDeviceType(LocationProvider type){
        prefs.edit()
                .putString("my_device_type", type.toString())
                .apply();
    }

    /**
     * Save device address
     */
    public void saveDevice(BluetoothDevice device, LocationProvider type) {
        // Address and type go in one edit, so both are applied together.
        prefs
                .edit()
                .putString("my_device_address", device.getAddress())
                .putString("my_device_type", type.toString())
                .apply();
    }

}
