/*
 * Runs UserLocationHelper with a connected device as its source of fixes. startAll signs in, saves
 * the device and its provider type in DeviceSettings, and connects the session. It then starts the
 * helper with a listener that gathers each fix into a list, and the tests poll that list through
 * waitForFix. One test moves a unit and waits for its new position; the other replays a track file
 * through the FILE provider. After each test the helper is disconnected and the units are released
 * through DeviceLinks.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valrelio.mobile.core.SkyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bluetooth.ui.DeviceSettings;
import app.location.LocationProvider;
import app.model.LocationFix;
import harness.AppHarness;
import harness.DeviceLinks;
import standin.device.StandInDevice;

/**
 * Device GPS: with a unit connected, UserLocationHelper.startAll takes its fixes (the device
 * tracker polls it) in place of the phone's; a FILE device replays a track file as fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLocationHelperTest {
    /**
     * Set by startAll and disconnected after each test.
     */
    private UserLocationHelper helper;
    /**
     * Units to release after the test. It starts empty, so a test without units hands DeviceLinks
     * an empty array.
     */
    private StandInDevice[] units = new StandInDevice[0];

    @After
    public void stopTracking() {
        helper.disconnectAll();
        DeviceLinks.forget(units);
    }

    private List<LocationFix> startAll(BluetoothDevice device, LocationProvider type) throws Exception {
        // The order is: sign in, save the device choice, then connect the session and wait up to
        // 30 seconds. The helper is only created once the session reports connected.
        AppHarness.signIn("golfer");
        new DeviceSettings(AppHarness.context()).saveDevice(device, type);
        SkyApp.getSession().onConnected();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SkyApp.getSession().isConnected();
            }
        }, 30000);
        // A copy-on-write list lets waitForFix iterate it while the listener adds fixes, without a
        // ConcurrentModificationException.
        final List<LocationFix> fixes = new CopyOnWriteArrayList<>();
        // The helper is given a plain, fully set up Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new UserLocationHelper(activity, new OnLocationListener() {
            @Override
            public void onLocation(LocationFix location) {
                fixes.add(location);
            }
        });
        helper.startAll();
        return fixes;
    }

    private static void waitForFix(final List<LocationFix> fixes, final double lat, final double lon) {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (LocationFix fix : fixes) {
                    // A fix matches when both coordinates are within 1e-5 degrees of the target.
                    // Any fix gathered so far counts, not only the latest, and the wait lasts up
                    // to 15 seconds.
                    if (Math.abs(fix.lat - lat) < 1e-5 && Math.abs(fix.lon - lon) < 1e-5) {
                        return true;
                    }
                }
                return false;
            }
        }, 15000);
    }

    @Test
    public void deviceFixesReachTheListeners() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInDevice unit = new StandInDevice("C0:11:22:33:77:01", "LINXGT 7701", "LINXGT");
        units = new StandInDevice[]{unit};
        List<LocationFix> fixes = startAll(unit.device, LocationProvider.LINXGT);
        waitForFix(fixes, unit.lat, unit.lon);
        // The newest fix names the LinxGT provider, so the device's fixes reached the listener.
        assertEquals("LinxGT Location Provider", fixes.get(fixes.size() - 1).provider);

        // Moving the unit after the first fix must bring a new fix at the new spot, so the device
        // is read again, not just once.
        unit.lat = 51.502;
        unit.lon = -0.143;
        waitForFix(fixes, 51.502, -0.143);
    }

    @Test
    public void trackFileReplaysAsFixes() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        File track = File.createTempFile("track", ".gpx");
        // The points are out of timestamp order, one has latitude 0, and the second hole and its
        // point use upper-case tags. The test waits for the earliest point and for the upper-case
        // one.
        Files.write(track.toPath(), ("<track><hole>1</hole>"
                + "<loc timestamp=\"1765800002\" lat=\"51.5002\" lon=\"-0.1402\"/>"
                + "<loc timestamp=\"1765800000\" lat=\"51.5000\" lon=\"-0.1400\"/>"
                + "<loc timestamp=\"1765800004\" lat=\"0\" lon=\"-0.1404\"/>"
                + "<HOLE>2</HOLE><LOC timestamp=\"1765800006\" lat=\"51.5006\" lon=\"-0.1406\"/></track>").getBytes());
        BluetoothDevice file = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:77:02");
        ((ShadowBluetoothDevice) shadowOf(file)).setName(track.getPath());
        List<LocationFix> fixes = startAll(file, LocationProvider.FILE);
        waitForFix(fixes, 51.5000, -0.1400);
        assertEquals("FILE Location Provider", fixes.get(0).provider);
        waitForFix(fixes, 51.5006, -0.1406);
        // The device address becomes the session's esn.
        assertEquals("C0:11:22:33:77:02", SkyApp.getSession().getSettings().esn);
    }
}
