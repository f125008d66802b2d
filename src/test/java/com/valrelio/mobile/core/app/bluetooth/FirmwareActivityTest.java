/*
 * A firmware update test against a StandInDevice. The unit is saved in DeviceSettings and the
 * session is told it connected. deviceScreenShowing then waits until BluetoothActivity shows the
 * given firmware, and firmwareScreen opens FirmwareActivity from it and waits for the server's
 * latest release. The pair runs twice: first to run the update, then, after both screens are
 * destroyed, to confirm the unit reports the new release and nothing more is offered.
 */
package com.valrelio.mobile.core.app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.bluetooth.ui.DeviceSettings;
import app.location.LocationProvider;
import harness.AppHarness;
import harness.DeviceLinks;
import standin.device.StandInDevice;

/**
 * A firmware update from the firmware screen: the server names the release for the unit, the app
 * downloads it, switches the unit to its bootloader and takes it through every legacy DFU step.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareActivityTest {

    /** The device screen, once it has read the connected unit's info. */
    private static ActivityController<BluetoothActivity> deviceScreenShowing(final String firmware) {
        final ActivityController<BluetoothActivity> screen = Robolectric.buildActivity(BluetoothActivity.class).setup();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A matching firmware text also shows that the screen has read the unit's info.
                return firmware.equals(((TextView) screen.get().findViewById(R.id.firmware)).getText().toString());
            }
        }, 30000);
        return screen;
    }

    /** The firmware screen the device screen opens, once the server has named the latest release. */
    private static ActivityController<FirmwareActivity> firmwareScreen(ActivityController<BluetoothActivity> device) {
        // Clicking the firmware field starts FirmwareActivity, and the started intent is used to
        // build it.
        device.get().findViewById(R.id.firmware).performClick();
        ActivityController<FirmwareActivity> screen = Robolectric.buildActivity(FirmwareActivity.class,
                shadowOf(device.get()).getNextStartedActivity()).setup();
        final TextView latest = (TextView) screen.get().findViewById(R.id.latest_version);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2.10".equals(latest.getText().toString());
            }
        }, 30000);
        return screen;
    }

    @Test
    public void updateGoesThroughEveryDfuStepAndLeavesTheUnitUpToDate() throws Exception {
        AppHarness.signIn("golfer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final StandInDevice gt = new StandInDevice("C0:11:22:33:66:01", "GT2 6601", "GT2");
        // The unit is saved before onConnected so the session connects to this unit.
        new DeviceSettings(AppHarness.context()).saveDevice(gt.device, LocationProvider.GT2);
        SkyApp.getSession().onConnected();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SkyApp.getSession().isConnected();
            }
        }, 30000);

        ActivityController<BluetoothActivity> device = deviceScreenShowing("02.09");
        ActivityController<FirmwareActivity> screen = firmwareScreen(device);
        final FirmwareActivity activity = screen.get();
        // The firmware screen shows the version without the leading zero that the device screen
        // shows ("02.09").
        assertEquals("2.09", ((TextView) activity.findViewById(R.id.current_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_available).getVisibility());
        assertTrue(activity.findViewById(R.id.update_button).isEnabled());

        activity.findViewById(R.id.update_button).performClick();
        final TextView progress = (TextView) activity.findViewById(R.id.progres_text);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the received image and the final progress text are awaited, so the update
                // is complete when checked.
                return gt.applicationImage != null && "New firmware activated".equals(progress.getText().toString());
            }
        }, 60000);
        // The path is relative to the working directory of the test run; the unit must have
        // received these exact bytes.
        byte[] image = Files.readAllBytes(Paths.get("stubs/server/data/firmware-gt2-2.10.bin"));
        assertArrayEquals(image, gt.applicationImage);
        // The steps must occur exactly in this order, with receipts every 10 and both sizes equal
        // to the image length.
        assertEquals(Arrays.asList("bootloader", "start", "size " + image.length, "receipts every 10", "receive",
                "received " + image.length, "validate", "activate"), gt.dfuSteps);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.update_available).getVisibility() == View.VISIBLE;
            }
        }, 30000);
        screen.pause().stop().destroy();
        device.pause().stop().destroy();

        // Back on the device screen the unit reports the flashed release, and the firmware screen finds it up to date.
        device = deviceScreenShowing("02.10");
        screen = firmwareScreen(device);
        assertEquals("2.10", ((TextView) screen.get().findViewById(R.id.current_version)).getText().toString());
        assertEquals(View.GONE, screen.get().findViewById(R.id.update_available).getVisibility());
        assertEquals(screen.get().getString(R.string.up_to_date),
                ((TextView) screen.get().findViewById(R.id.progres_text)).getText().toString());
        screen.pause().stop().destroy();
        device.pause().stop().destroy();
        DeviceLinks.forget(gt);
    }
}
