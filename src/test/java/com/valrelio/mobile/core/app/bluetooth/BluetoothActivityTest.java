/*
 * Tests for BluetoothActivity with StandInDevice units advertising to it. Each test signs in, sets
 * the shadow Bluetooth adapter's state and builds the screen through an ActivityController kept in
 * screen. closeScreenAndLink then tears down the screen and has DeviceLinks forget any unit kept
 * in units. One test covers the disabled-adapter switch. The other walks a GT2 unit through
 * discovery, connection, shot upload, volume, auto-shot and clearing data, with each step awaited
 * by polling.
 */
package com.valrelio.mobile.core.app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import app.bluetooth.ui.DeviceSettings;
import app.location.LocationProvider;
import app.session.AutoSwingSettings;
import harness.AppHarness;
import harness.DeviceLinks;
import harness.ShadowAccountManagerByFeatures;
import standin.device.StandInDevice;

/**
 * The Bluetooth screen against the device stand-in: discovery lists the unit in its section, a tap
 * pairs and connects it through the device service, the unit's info shows, its stored shots go to
 * the server, and the volume switch reaches the unit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccountManagerByFeatures.class)
public class BluetoothActivityTest {
    private ActivityController<BluetoothActivity> screen;
    /**
     * A one-slot array filled only by the scan test; a null slot means there is no unit to forget.
     */
    private final StandInDevice[] units = new StandInDevice[1];

    @After
    public void closeScreenAndLink() {
        // Every test must assign screen, or this teardown fails with a NullPointerException.
        screen.pause().stop().destroy();
        DeviceLinks.forget(units[0] == null ? new StandInDevice[0] : units);
    }

    @Test
    public void bluetoothOffTheSwitchAsksToEnableIt() throws Exception {
        AppHarness.signIn("golfer");
        // The adapter is disabled before the screen is built, so the switch starts unchecked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen = Robolectric.buildActivity(BluetoothActivity.class).setup();
        BluetoothActivity activity = screen.get();
        Switch bluetooth = (Switch) activity.findViewById(R.id.bluetooth_switch);
        assertFalse(bluetooth.isChecked());
        assertTrue(bluetooth.isEnabled());

        bluetooth.performClick();
        // Clicking the switch asks the system to enable Bluetooth through ACTION_REQUEST_ENABLE
        // instead of turning it on directly.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The broadcast imitates the system's answer once Bluetooth is on. Idling delivers it,
        // after which the switch is checked and disabled, so it cannot be turned off here.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bluetooth.isChecked());
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void scanPairConnectShowsInfoSendsShotsAndSetsVolume() throws Exception {
        AppHarness.signIn("golfer");
        final int userId = AppHarness.server().getState().findUserId("golfer");
        // The mark count before the scan is the index the uploaded shot will take.
        final int before = AppHarness.server().getState().marks(userId).length();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Stored in units so teardown forgets this unit's link.
        final StandInDevice gt = units[0] = new StandInDevice("C0:11:22:33:55:01", "GT2 5501", "GT2");
        // The stored shot is one minute old (60000 ms).
        gt.addShot(new StandInDevice.Shot("0A1B2C3D4E5F60", 51.5, -0.125, System.currentTimeMillis() - 60000, 1, 0));
        StandInDevice linx = new StandInDevice("C0:11:22:33:55:02", "LINX 5502", "LINX");

        screen = Robolectric.buildActivity(BluetoothActivity.class).setup();
        final BluetoothActivity activity = screen.get();
        gt.advertise(activity);
        linx.advertise(activity);
        // Idling delivers both advertisements, so each unit is listed in the section for its type.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LinearLayout gtSection = (LinearLayout) activity.findViewById(R.id.section_gt_devices);
        LinearLayout linxSection = (LinearLayout) activity.findViewById(R.id.section_linx_devices);
        assertEquals(1, gtSection.getChildCount());
        assertEquals(1, linxSection.getChildCount());
        assertEquals("GT2 5501", ((TextView) gtSection.getChildAt(0).findViewById(R.id.bt_name)).getText().toString());

        // Tapping the entry saves the unit's address and type at once, as the immediate asserts
        // show; connecting then continues asynchronously.
        gtSection.getChildAt(0).performClick();
        assertEquals("C0:11:22:33:55:01", DeviceSettings.readDeviceAddress(activity));
        assertEquals(LocationProvider.GT2, DeviceSettings.readDeviceType(activity));
        final TextView battery = (TextView) activity.findViewById(R.id.battery_level);
        // The battery level only shows once the unit has connected and reported it, so this wait
        // marks the connection as complete.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.getText().toString().contains("87");
            }
        }, 30000);
        assertEquals("GT2 5501", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals("02.09", ((TextView) activity.findViewById(R.id.firmware)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_volume).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_autoshot).getVisibility());
        assertEquals(gt.esn, DeviceSettings.readDeviceEsn(activity));

        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The upload is done when the unit's memory is empty and the server holds exactly
                // one more mark.
                return gt.storedShots() == 0 && AppHarness.server().getState().marks(userId).length() == before + 1;
            }
        }, 30000);
        JSONArray marks = AppHarness.server().getState().marks(userId);
        assertEquals("0A1B2C3D4E5F60", marks.getJSONObject(before).getString("rfID"));
        assertEquals(51.5, marks.getJSONObject(before).getDouble("latitude"), 1e-6);

        ((Switch) activity.findViewById(R.id.volume_switch)).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gt.volume == 0;
            }
        }, 10000);

        // Auto-shot off: the commands the server gave this unit for "off" reach it.
        gt.autoSwing = true;
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new AutoSwingSettings(activity, gt.esn, LocationProvider.GT2).isCommandExpired();
            }
        }, 10000);
        ((Switch) activity.findViewById(R.id.autoshot_switch)).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !gt.autoSwing && gt.commands.contains("0264644E1008A0190432321404");
            }
        }, 10000);

        // Clear data empties the unit's memory without sending anything.
        gt.addShot(new StandInDevice.Shot("0A1B2C3D4E5F62", 51.5, -0.125, System.currentTimeMillis(), 2, 0));
        activity.findViewById(R.id.clear_data).performClick();
        final BluetoothFragment fragment = (BluetoothFragment) activity.getCurrentFragment();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Clearing is done when the unit holds no shots and the fragment tagged "cleared"
                // is shown.
                return gt.storedShots() == 0 && fragment.getFragmentManager().findFragmentByTag("cleared") != null;
            }
        }, 10000);
        // The mark count is unchanged, so the cleared shot was never uploaded.
        assertEquals(before + 1, AppHarness.server().getState().marks(userId).length());
    }
}
