/*
 * Runs the paid upgrade path against the harness server and the test billing client. It covers the
 * free user's banner and upgrade pages, a failed and a completed purchase, and purchases refused
 * by the app or the server. It also covers the trial reminder and the one-time upgrade offer
 * before a round. Errors are read from dialog fragments by tag, and an error recorded by a billing
 * callback appears only when the upgrade screen resumes.
 */
package com.valrelio.mobile.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.mobile.core.widget.PayBanner;
import com.valrelio.skycaddie.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import activity.UpgradeDialog;
import app.dashboard.TrialAlarmDialog;
import app.session.BannerRotator;
import app.session.UserStatus;
import harness.AppHarness;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class PremiumUpgradeTest {

    @After
    public void backToUnpaid() {
        // Test purchases are added through static BillingClient calls, so they are cleared here
        // rather than carried into the next test.
        AppHarness.finishBackgroundWork();
        BillingClient.clearTestPurchases();
    }

    private static State state() {
        // The harness server's state, which holds accounts, trials and receipts.
        return AppHarness.server().getState();
    }

    /** The upgrade screen, once billing has connected and found nothing to validate. */
    private static ActivityController<PremiumUpgradeActivity> openUpgrade(Intent intent) {
        ActivityController<PremiumUpgradeActivity> c = Robolectric.buildActivity(PremiumUpgradeActivity.class, intent).setup();
        final Button buy = (Button) c.get().findViewById(R.id.upgrade_button);
        // Waits up to 5 seconds for the buy button to become clickable.
        AppHarness.waitFor(() -> buy.isClickable(), 5000);
        return c;
    }

    /** The error a billing callback recorded shows when the screen resumes. */
    private static String errorShownOnResume(ActivityController<PremiumUpgradeActivity> c) {
        c.pause().resume();
        // Running the main looper lets the resumed screen post its error dialog before the
        // fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment error = (DialogFragment) c.get().getFragmentManager().findFragmentByTag("onFailedInApp");
        return ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void freeUserSeesTheBannerAndTheUpgradePagesAndABuyAttemptLeavesHimFree() throws Exception {
        AppHarness.signIn("basicuser");
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        final PayBanner banner = (PayBanner) home.findViewById(R.id.pay_banner);
        AppHarness.waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000);

        banner.performClick();
        // Robolectric records the started intent without launching it, so the test builds the
        // upgrade screen from that intent itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PremiumUpgradeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PremiumUpgradeActivity> c = openUpgrade(intent);
        PremiumUpgradeActivity upgrade = c.get();
        ViewPager pages = (ViewPager) upgrade.findViewById(R.id.viewpager_images);
        // The pager has one page per BannerRotator upgrade and opens at BannerRotator's current
        // index.
        assertEquals(BannerRotator.getUpgradeCount(), pages.getAdapter().getCount());
        assertEquals(BannerRotator.getIndex(), pages.getCurrentItem());
        assertTrue(pages.getChildCount() > 0);
        ((CirclePageIndicator) upgrade.findViewById(R.id.titles)).setCurrentItem(4);
        assertEquals(4, pages.getCurrentItem());

        // No completed buy is set in this test, so the purchase fails with upgrade_failing. The
        // screen stays open and the server stores no receipt.
        upgrade.findViewById(R.id.upgrade_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(upgrade.getString(R.string.upgrade_failing), errorShownOnResume(c));
        assertFalse(upgrade.isFinishing());
        assertTrue(state().receipts(state().findUserId("basicuser")).isEmpty());
        assertTrue(UserStatus.getInstance().isFreeUser());
    }

    @Test
    public void paidPurchaseIsValidatedAndTheUserIsReloadedPremiumAndReportsOpen() throws Exception {
        state().createAccount("buyer@example.com", "buyer", "eagle789", "F", "Pat", "Buyer");
        AppHarness.signIn("buyer");
        // Makes the test billing client complete the buy.
        BillingClient.setTestBuyCompletes(true);
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        home.findViewById(R.id.reports_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // For a free user, the reports button opens the upgrade screen at the scores page.
        assertEquals(BannerRotator.getScoresUpgradeIndex(), intent.getIntExtra("EXTRA_SCREEN_INDEX", -1));

        final PremiumUpgradeActivity upgrade = openUpgrade(intent).get();
        upgrade.findViewById(R.id.upgrade_button).performClick();
        // A validated purchase finishes the screen, allowing up to 10 seconds.
        AppHarness.waitFor(() -> upgrade.isFinishing(), 10000);

        assertEquals(2139, shadowOf(upgrade).getResultCode());
        // The server stored one receipt, and the local settings now mark the user premium.
        assertEquals(1, state().receipts(state().findUserId("buyer")).size());
        assertTrue(UserSettings.getInstance().isPremiumUser);
        assertTrue(UserStatus.getInstance().isPremiumUser());
        // the reports, gated for free users, now open
        home.findViewById(R.id.reports_button).performClick();
        // Once the user is premium, the reports intent is found on the application's shadow, not
        // the dashboard's.
        Intent reports = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.skyhawke.bighouse.dev", reports.getDataString());
    }

    /** An owned purchase of these products, signed as the billing stand-in signs, or with the given signature. */
    private static Purchase owned(String products, String signature) throws Exception {
        // The purchase token is the hash code of the product list, so different product lists give
        // different tokens.
        String receipt = "{\"productIds\":[" + products + "],\"purchaseState\":0,\"purchaseToken\":\"" + products.hashCode() + "\"}";
        if (signature == null) {
            // With no signature given, it is the Base64 SHA-256 digest of the receipt's UTF-8
            // bytes.
            signature = java.util.Base64.getEncoder().encodeToString(
                    java.security.MessageDigest.getInstance("SHA-256").digest(receipt.getBytes("UTF-8")));
        }
        return new Purchase(receipt, signature);
    }

    /** The server's refusal that the upgrade screen shows for the one owned purchase. */
    private static String refusalOf(Purchase purchase) {
        // Leaves exactly one owned purchase for the screen to find when it is set up.
        BillingClient.clearTestPurchases();
        BillingClient.addTestPurchase(purchase);
        final PremiumUpgradeActivity screen = Robolectric.buildActivity(PremiumUpgradeActivity.class).setup().get();
        // Waits up to 10 seconds for the validation error dialog.
        AppHarness.waitFor(() -> screen.getFragmentManager().findFragmentByTag("onFailedValidate") != null, 10000);
        DialogFragment error = (DialogFragment) screen.getFragmentManager().findFragmentByTag("onFailedValidate");
        assertFalse(screen.isFinishing());
        return ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void purchasesThatAreNoMembershipOfThisAccountAreRefused() throws Exception {
        AppHarness.signIn("basicuser");
        // an owned purchase of a product outside the app's check is not sent; a buy for another account is refused
        BillingClient.addTestPurchase(owned("\"coins100\"", null));
        BillingClient.setTestBuyCompletes(true);
        BillingClient.setTestBuyAccountId("ANOTHERGOLFER");
        ActivityController<PremiumUpgradeActivity> c = openUpgrade(
                new Intent(RuntimeEnvironment.getApplication(), PremiumUpgradeActivity.class));
        c.get().findViewById(R.id.upgrade_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.get().getString(R.string.purchase_incorrect_result), errorShownOnResume(c));
        assertFalse(c.get().isFinishing());

        // the app's check passes these on; the server refuses a signature that is not the store's
        // and a product the app doesn't sell
        assertTrue(refusalOf(owned("\"scmpremium0318\"", "Zm9yZ2Vk")).contains("signature is not valid"));
        // Correctly signed but not a membership product, so the server refuses it. The account
        // still has no receipt.
        assertTrue(refusalOf(owned("\"premium0318\"", null)).contains("not for a membership"));
        assertTrue(UserStatus.getInstance().isFreeUser());
        assertTrue(state().receipts(state().findUserId("basicuser")).isEmpty());
    }

    @Test
    public void trialUserIsRemindedOfTheDaysLeftAndSeesNoBanner() throws Exception {
        state().createAccount("trial@example.com", "trialist", "chip456", "M", "Sam", "Trial");
        // The trial ends 3 days less an hour from now, in seconds. The reminder still says 3 days,
        // so 2 days 23 hours is not cut down to 2.
        state().startTrial(state().findUserId("trialist"), System.currentTimeMillis() / 1000 + 3 * 86400 - 3600);
        AppHarness.signIn("trialist");
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        final String tag = home.getString(R.string.trial_alarm_title);
        AppHarness.waitFor(() -> home.getFragmentManager().findFragmentByTag(tag) != null, 10000);

        TrialAlarmDialog alarm = (TrialAlarmDialog) home.getFragmentManager().findFragmentByTag(tag);
        String message = ((TextView) alarm.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The message is the trial alarm string, formatted with the first name and the day count.
        assertEquals(home.getString(R.string.trial_alarm_html, "Sam", 3), message);
        // A trial user has full access, so the pay banner stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.pay_banner).getVisibility());
    }

    @Test
    public void upgradeDialogIsOfferedOnceBeforeAFreeUsersRound() throws Exception {
        AppHarness.signIn("basicuser");
        // Location permissions and an enabled GPS provider are set before the dashboard is built,
        // so pressing play is tested with location available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        String tag = home.getString(R.string.upgrade_title);

        home.findViewById(R.id.play_golf_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UpgradeDialog offer = (UpgradeDialog) home.getFragmentManager().findFragmentByTag(tag);
        String message = ((TextView) offer.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The offer uses the free user's first name as the harness server holds it.
        assertEquals(home.getString(R.string.upgrade_text_html, "Casey"), message);
        ((AlertDialog) offer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        assertEquals(PremiumUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        // Accepting the offer opens the upgrade screen at page 0.
        assertEquals(0, upgrade.getIntExtra("EXTRA_SCREEN_INDEX", -1));

        home.findViewById(R.id.play_golf_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second press of play shows no offer, so it is made only once.
        assertNull(home.getFragmentManager().findFragmentByTag(tag));
    }
}
