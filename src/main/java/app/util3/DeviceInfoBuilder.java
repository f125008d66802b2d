package app.util3;

import android.os.Build;

/**
 * The device part of a problem report: model, maker and Android version, then user and app.
 */
public class DeviceInfoBuilder {

    private String deviceInfo = "";

    public DeviceInfoBuilder collect() {
        deviceInfo = "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
        return this;
    }

    public String build(String username, String appVersion) {
        return deviceInfo + "User: " + username + "\n" + "App version: " + appVersion + "\n";
    }
}
