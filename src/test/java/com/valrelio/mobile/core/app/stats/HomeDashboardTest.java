/*
 * Starts the dashboard the way the launcher does and checks its buttons and its navigation drawer.
 * The drawer's entries depend on whether an unfinished round exists and on whether the user is
 * premium. Drawer contents are read as the menu item ids behind the drawer list's adapter. Rounds
 * are put straight into the score table through the content resolver before the activity starts.
 */
package com.valrelio.mobile.core.app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;

import com.valrelio.skycaddie.R;

import android.content.ContentValues;

import app.session.DemoCourse;
import app.util3.ProviderUriBuilder;
import harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    /**
     * Builds the dashboard from the package's own launch intent after checking that this intent
     * names the dashboard, so a change to the launcher entry fails here.
     */
    private HomeDashboardActivity startFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeDashboardActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(HomeDashboardActivity.class, launcher).setup().get();
    }

    /**
     * Collects the menu item id of each drawer row in adapter order.
     */
    private List<Integer> drawerItemIds(HomeDashboardActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) drawer.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    @Test
    public void launcherShowsDashboardButtonsAndDrawer() {
        HomeDashboardActivity activity = startFromLauncher();

        assertEquals("New round", ((Button) activity.findViewById(R.id.play_golf_button)).getText().toString());
        assertEquals("Last score", ((Button) activity.findViewById(R.id.last_score_button)).getText().toString());
        assertEquals("Reports", ((Button) activity.findViewById(R.id.reports_button)).getText().toString());
        assertEquals("Demo course", ((Button) activity.findViewById(R.id.demo_course_button)).getText().toString());

        // Required entries are checked with containsAll, so extra entries or a different order do
        // not fail the test.
        List<Integer> ids = drawerItemIds(activity);
        assertTrue(ids.containsAll(java.util.Arrays.asList(R.id.mi_home, R.id.mi_play_golf, R.id.mi_find_a_course,
                R.id.mi_account_settings, R.id.mi_help, R.id.mi_sign_out, R.id.mi_version)));
        // No round is open, so the drawer offers no "continue round"; a user who is not premium
        // does not get the game tracker group.
        assertTrue(!ids.contains(R.id.mi_continue_round));
        assertTrue(!ids.contains(R.id.mi_clubs));
    }

    @Test
    public void drawerFollowsTheOpenRoundAndMembership() throws Exception {
        AppHarness.makePremium("golfer");
        AppHarness.signIn("golfer");
        // Both rounds are incomplete and unsynced and differ only in course; the first one, on
        // course 71001, is the one that makes the continue-round entry appear.
        ContentValues round = new ContentValues();
        round.put("course_id", 71001);
        round.put("tee_id", 1);
        round.put("is_complete", 0);
        round.put("sync_state", 0);
        Context context = RuntimeEnvironment.getApplication();
        context.getContentResolver().insert(ProviderUriBuilder.buildTableUri("score"), round);
        // A round on the demo course is no open round.
        round.put("course_id", DemoCourse.getDemoCourseId());
        context.getContentResolver().insert(ProviderUriBuilder.buildTableUri("score"), round);

        // The rounds are inserted before the dashboard starts, so its drawer is built with them in
        // place.
        List<Integer> ids = drawerItemIds(startFromLauncher());
        assertTrue(ids.contains(R.id.mi_continue_round));
        // A premium user has the game tracker group.
        assertTrue(ids.contains(R.id.mi_clubs));
        assertTrue(ids.contains(R.id.mi_bluetooth));
    }
}
