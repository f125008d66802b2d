package com.valrelio.mobile.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.valrelio.mobile.core.SkyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bluetooth.ui.DeviceSettings;
import app.location.LocationProvider;
import device.DeviceConnectionReceiver;
import harness.AppHarness;
import harness.DeviceLinks;
import standin.device.StandInDevice;

/**
 * Staying connected: the device service opens the saved unit, reads its info and says so; when
 * the link drops it says so and connects again; a unit that cannot be opened is retried later.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionBinderTest {

    @Test
    public void connectsReadsInfoAndReconnectsAfterLinkLossOrFailedOpen() throws Exception {
        AppHarness.signIn("golfer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final StandInDevice unit = new StandInDevice("C0:11:22:33:88:01", "GT1 8801", "GT1");
        unit.bootloader = true;
        new DeviceSettings(AppHarness.context()).saveDevice(unit.device, LocationProvider.GT1);
        // A copy-on-write list, because the receiver's callbacks append to it while waitFor keeps
        // reading it.
        final List<String> events = new CopyOnWriteArrayList<>();
        // The receiver is only constructed and never kept; its two overrides are the only way
        // events reach the list.
        new DeviceConnectionReceiver(AppHarness.context(), false) {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        };

        // The unit offers no UART service (it sits in its bootloader): the open fails and is retried.
        SkyApp.getSession().onConnected();
        // The first event comes from the failed open.
        waitForEvents(events, 1);
        assertEquals("disconnected", events.get(0));
        assertFalse(SkyApp.getSession().isConnected());
        unit.bootloader = false;
        waitForEvents(events, 2);
        assertEquals("connected", events.get(1));
        assertEquals(unit.esn, SkyApp.getSession().getSettings().esn);
        // Two connection attempts so far: the failed open and the retry that succeeded.
        assertEquals(2, unit.connections);

        unit.dropLink();
        // The count is cumulative: 4 means the two earlier events plus the drop and the reconnect.
        waitForEvents(events, 4);
        assertEquals("disconnected", events.get(2));
        assertEquals("connected", events.get(3));
        assertEquals(3, unit.connections);
        assertEquals(unit.address, SkyApp.getSession().getDevice().deviceAddress);
        DeviceLinks.forget(unit);
    }

    /**
     * Polls while idling the main looper, and returns as soon as the list holds at least count
     * events.
     */
    private static void waitForEvents(final List<String> events, final int count) {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() >= count;
            }
        }, 30000);
    }
}
