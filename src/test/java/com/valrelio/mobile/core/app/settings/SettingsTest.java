/*
 * Checks the settings screen reached from the home drawer. It must show the signed-in account and
 * store changed game, hole count, unit and notification choices. Those stored values must then
 * feed a fresh settings screen, a new round's screen and distance rounding. The test forces the
 * stored user to be read back by clearing the UserSettings singleton through reflection, so the
 * values must survive outside the in-memory instance.
 */
package com.valrelio.mobile.core.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.valrelio.mobile.core.app.round.PlayGolfActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.preferences.AppPreferences;
import app.util3.GeoUtils;
import harness.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs after each test so that background work started by activities finishes before the next
     * test begins.
     */
    @After
    public void finishBackgroundWork() {
        AppHarness.finishBackgroundWork();
    }

    /**
     * Clicks each drawer entry whose menu item id matches, idles the main looper so that the
     * click's handling runs, and returns the next activity the home screen started, or null if it
     * started none.
     */
    public static Intent openFromDrawer(Activity home, int itemId) {
        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == itemId) {
                drawer.performItemClick(null, i, drawer.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void changedSettingsAreStoredAndUsedByTheNextRoundAndForDistances() throws Exception {
        AppHarness.makePremium("golfer");
        AppHarness.signIn("golfer");
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        Intent intent = openFromDrawer(home, R.id.mi_account_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("golfer", ((TextView) settings.findViewById(R.id.username)).getText().toString());
        assertEquals(settings.getString(R.string.premium), ((TextView) settings.findViewById(R.id.membership_level)).getText().toString());
        // The version text is only checked for a parenthesis, so no fixed version is tied to the
        // test.
        assertTrue(((TextView) settings.findViewById(R.id.app_version)).getText().toString().contains("("));
        Switch metric = (Switch) settings.findViewById(R.id.unit_measure);
        assertFalse(metric.isChecked());
        LatLng tee = new LatLng(32.776, -116.982);
        LatLng green = new LatLng(32.777, -116.982);
        // The two points lie 0.001 degrees of latitude apart, about 111.2 metres; in yards that is
        // 111.2 / 0.9144 = 121.6, which rounds to 122.
        assertEquals(122, GeoUtils.distanceRoundedPoints(tee, green, AppPreferences.isMetric(settings)));

        ((Spinner) settings.findViewById(R.id.game_type_spinner)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.holes_count_spinner)).setSelection(2);
        metric.setChecked(true);
        ((Switch) settings.findViewById(R.id.notify_friends_switcher)).setChecked(false);
        // Lets the listeners for these changes run on the main thread before the stored values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // the unit is kept in the stored user: read again from the session file
        Field instance = UserSettings.class.getDeclaredField("sInstance");
        // Setting the static field to null makes getInstance build the user settings again rather
        // than return the instance that was changed in memory.
        instance.setAccessible(true);
        instance.set(null, null);
        assertTrue(UserSettings.getInstance().mIsUseMeters);
        // With metres on, the same 111.2 metre gap rounds to 111.
        assertEquals(111, GeoUtils.distanceRoundedPoints(tee, green, AppPreferences.isMetric(settings)));

        // the settings screen shows them again, and the next round starts with them
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.game_type_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.holes_count_spinner)).getSelectedItemPosition());
        assertTrue(((Switch) again.findViewById(R.id.unit_measure)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.notify_friends_switcher)).isChecked());
        // A score id extra of -1 opens the screen for a new round, which must take the stored game
        // type, hole count and notification choice.
        PlayGolfActivity play = Robolectric.buildActivity(PlayGolfActivity.class,
                new Intent(home, PlayGolfActivity.class).putExtra("score_id_extra", -1L)).setup().get();
        assertEquals(1, ((Spinner) play.findViewById(R.id.game_type_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) play.findViewById(R.id.holes_count_spinner)).getSelectedItemPosition());
        assertFalse(((Switch) play.findViewById(R.id.notify_friends_switcher)).isChecked());
    }
}
