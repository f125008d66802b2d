/*
 * Walks UserStatus through four states: nobody signed in, a free user, the same user with the
 * local trial flag set, and a premium user. For each it checks which of free, trial, premium and
 * full access the status reports.
 */
package app.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrelio.mobile.core.preferences.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class UserStatusTest {

    @Test
    public void onlyPremiumIsPaidAndTrialGivesFullAccessToo() throws Exception {
        AppHarness.makePremium("golfer");
        UserStatus status = UserStatus.getInstance();
        // nobody signed in
        assertTrue(status.isFreeUser());
        assertFalse(status.hasFullAccess());

        AppHarness.signIn("basicuser");
        assertTrue(status.isFreeUser());
        assertFalse(status.isTrialUser());
        assertFalse(status.hasFullAccess());

        // Setting is_trial on the local settings is enough: the trial user gets full access while
        // still counting as free and not premium.
        UserSettings.getInstance().is_trial = true;
        assertTrue(status.isTrialUser());
        assertTrue(status.hasFullAccess());
        assertTrue(status.isFreeUser());
        assertFalse(status.isPremiumUser());

        AppHarness.signIn("golfer");
        assertTrue(status.isPremiumUser());
        assertFalse(status.isFreeUser());
        assertTrue(status.hasFullAccess());
    }
}
