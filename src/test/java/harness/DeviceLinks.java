package harness;

import com.valrelio.mobile.core.SkyApp;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import app.preferences.AppPreferences;
import standin.device.StandInDevice;

/**
 * Ends a test's Bluetooth device connection, so the device service (which outlives the test on
 * its timer threads) neither reconnects nor broadcasts into the next test: the saved device is
 * forgotten, the units drop their links, and the service lets the connection go.
 */
public final class DeviceLinks {
    private DeviceLinks() {
    }

    public static void forget(StandInDevice... units) {
        AppPreferences.getPreferences(AppHarness.context()).edit().remove("my_device_address").commit();
        if (units.length == 0) {
            return;
        }
        for (StandInDevice unit : units) {
            unit.dropLink();
        }
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SkyApp.getSession() == null || SkyApp.getSession().getDevice() == null;
            }
        }, 15000);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
