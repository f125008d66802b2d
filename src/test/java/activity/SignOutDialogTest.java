/*
 * Signs a user in, opens the home dashboard, picks sign-out from its drawer and confirms it. It
 * then checks that the account is removed, session.dat is deleted, an alarm will relaunch the home
 * screen, the screen is finishing and the process was killed. Each UI step is followed by idling
 * the main looper, so work the click posted has run before the next lookup.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

import harness.AppHarness;
import harness.ShadowAccountManagerByFeatures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccountManagerByFeatures.class)
public class SignOutDialogTest {

    @Test
    public void signOutFromTheDrawerRemovesTheAccountClearsTheDataAndRestarts() throws Exception {
        AppHarness.signIn("golfer");
        Context context = AppHarness.context();
        File session = new File(context.getFilesDir(), "session.dat");
        // Proves that sign-in wrote the session file, so its absence at the end means sign-out
        // deleted it.
        assertTrue(session.exists());
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();

        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        // Finds the sign-out entry by its menu id rather than a fixed position, so the drawer's
        // order does not matter. Every row with that id is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == R.id.mi_sign_out) {
                drawer.performItemClick(null, i, drawer.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is a fragment looked up by the tag "signoutConfirm". It can only be
        // found after the idle above has let the click's work run.
        SignOutDialog confirm = (SignOutDialog) home.getFragmentManager().findFragmentByTag("signoutConfirm");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, AccountManager.get(context).getAccountsByType(AppHarness.ACCOUNT_TYPE).length);
        assertFalse(session.exists());
        // A restart of the launcher screen is set for a second later, and the screens close.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        // The saved intent inside the alarm's PendingIntent names the activity that will be
        // relaunched.
        Intent launch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(HomeDashboardActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
