package com.valrelio.mobile.core.app.score;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import app.bluetooth.ui.DeviceSettings;
import app.location.LocationProvider;
import harness.AppHarness;
import harness.DeviceLinks;
import harness.ShadowAccountManagerByFeatures;
import standin.device.StandInDevice;

/**
 * Shot tags in a round: when the game tracker connects, the hole map sends the shots the unit
 * stored to the server for this round, then keeps polling the unit and sends each new shot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccountManagerByFeatures.class)
public class ScoreMapShotTagsTest {

    @Test
    public void storedAndNewShotsGoToTheRound() throws Exception {
        AppHarness.makePremium("golfer");
        AppHarness.signIn("golfer");
        final int userId = AppHarness.server().getState().findUserId("golfer");
        // before offsets every index below, so marks already on the server for this user do not
        // shift the ones this test adds.
        final int before = AppHarness.server().getState().marks(userId).length();
        // Bluetooth is switched on in the shadow adapter so the device service can connect to the
        // saved unit.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final StandInDevice gt = new StandInDevice("C0:11:22:33:99:01", "GT2 9901", "GT2");
        // Saving the unit as the tracker is what the map's device service waits for once the round
        // opens.
        new DeviceSettings(AppHarness.context()).saveDevice(gt.device, LocationProvider.GT2);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<ScoreMapActivity> map = Robolectric.buildActivity(ScoreMapActivity.class,
                ScoreMapTest.openRound(host, ScoreMapTest.COURSE_ID, ScoreMapTest.VERSION_ID, ScoreMapTest.TEE_ID, "golfer")).setup();

        // The golfer hits a shot; the device service, waiting for the saved tracker, connects it.
        Thread.sleep(1000);
        gt.addShot(new StandInDevice.Shot("0A1B2C3D4E5F60", 32.86907, -116.901836, System.currentTimeMillis(), 1, 0));
        waitForMarks(gt, userId, before + 1);
        JSONObject mark = AppHarness.server().getState().marks(userId).getJSONObject(before);
        assertEquals("0A1B2C3D4E5F60", mark.getString("rfID"));
        assertEquals(gt.esn, mark.getString("esn"));
        // The score id is taken from the first mark and checked on the second, so both shots are
        // tied to one round.
        long scoreId = mark.getLong("scoreId");

        gt.addShot(new StandInDevice.Shot("0A1B2C3D4E5F61", 32.8700, -116.9005, System.currentTimeMillis(), 1, 0));
        waitForMarks(gt, userId, before + 2);
        JSONArray marks = AppHarness.server().getState().marks(userId);
        assertEquals("0A1B2C3D4E5F61", marks.getJSONObject(before + 1).getString("rfID"));
        assertEquals(scoreId, marks.getJSONObject(before + 1).getLong("scoreId"));
        // a GT's shot knows no hole: both are on the round's hole nearest them, the first tee's
        JSONArray holes = AppHarness.server().getState().trackedRound(userId, scoreId).getJSONArray("Holes");
        assertEquals(1, holes.length());
        assertEquals(1, holes.getJSONObject(0).getInt("holeNumber"));
        assertEquals(2, holes.getJSONObject(0).getJSONArray("Shots").length());
        // The activity goes through pause, stop and destroy, and the unit's link is dropped,
        // before the test ends.
        map.pause().stop().destroy();
        DeviceLinks.forget(gt);
    }

    /**
     * Polls for up to 40000 until the unit holds no stored shots and the server has exactly count
     * marks; a shot still on the unit or an extra mark keeps it waiting.
     */
    private static void waitForMarks(final StandInDevice gt, final int userId, final int count) {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return gt.storedShots() == 0 && AppHarness.server().getState().marks(userId).length() == count;
            }
        }, 40000);
    }
}
