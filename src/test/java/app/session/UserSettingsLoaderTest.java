/*
 * Opens the home dashboard with an out-of-date local copy of the signed-in user and checks that
 * the user is loaded again. The server's name and premium status replace the local ones, the pay
 * banner is hidden, and the reload time is stored in the app preferences.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import app.preferences.AppPreferences;
import harness.AppHarness;
import harness.ShadowAccountManagerByFeatures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccountManagerByFeatures.class)
public class UserSettingsLoaderTest {

    @Test
    public void theDashboardReloadsTheUserOnceADayAndShowsIt() throws Exception {
        AppHarness.makePremium("golfer");
        AppHarness.signIn("golfer");
        // The copy on the device is out of date: another name, no premium membership.
        UserSettings.getInstance().username = "before";
        UserSettings.getInstance().isPremiumUser = false;
        // Taken before the dashboard starts, so a reload stamp at or after it is no earlier than
        // this test's setup.
        long start = System.currentTimeMillis();

        final HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        // The title in the action bar names the user.
        final TextView title = (TextView) home.getActionBar().getCustomView().findViewById(R.id.mytext);
        // The title only shows "golfer" once the reload has replaced the local name "before".
        AppHarness.waitFor(() -> "golfer".contentEquals(title.getText()), 20000);

        assertTrue(UserSettings.getInstance().isPremiumUser);
        assertEquals(View.GONE, home.findViewById(R.id.pay_banner).getVisibility());
        assertTrue(AppPreferences.getPreferences(home).getLong("last_reload_user", 0) >= start);
    }
}
