/*
 * Robolectric tests that drive the sign-in and sign-up screens against the StandInServer the
 * harness points the app at before each test. Each test builds LoginActivity, fills fields with
 * type and clicks buttons. Because results arrive asynchronously, it then polls with
 * AppHarness.waitFor until the screen finishes or some UI appears. It then checks AccountManager,
 * the ContentResolver sync settings for the account, UserSettings and the server's state. The
 * static helpers are package-visible, and RestorePasswordActivityTest reuses waitForFinish. The
 * cases are client-side validation, a server error, an unresolvable host and an unanswered port,
 * and the last two recover to a successful sign-in.
 */
package com.valrelio.mobile.core.app.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import app.dialog.ServerUrlDialog;
import app.preferences.AppPreferences;
import harness.AppHarness;
import harness.Screens;
import standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * TYPE is the account type a signed-in user is stored under, and AUTHORITY is the content
     * authority whose sync settings are checked on that account.
     */
    private static final String TYPE = "com.valrelio.mobile.account";
    private static final String AUTHORITY = "com.valrelio.mobile.AppProvider";

    private StandInServer server;
    private Context context;

    @Before
    public void pointAtServer() {
        // The returned server is kept so tests can read its state, such as which user a token
        // belongs to or which users exist.
        server = AppHarness.pointAppAtServer();
        context = AppHarness.context();
    }

    /**
     * The id must name an EditText in the activity's layout; any other view type fails the cast
     * with a ClassCastException.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Sign-in and registration finish on their own after a server reply, so the test polls
     * isFinishing with a 20000 limit instead of asserting at once.
     */
    static void waitForFinish(final Activity activity) {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 20000);
    }

    /** The texts on a screen, with the message bar the app shows at its bottom (ActionListener). */
    static String screenText(Activity activity) {
        // Collects every text under the content view into one string, so tests can use contains
        // checks and show the whole screen as an assertion message.
        return Screens.texts(activity.findViewById(android.R.id.content)).toString();
    }

    /**
     * Depth-first search that returns the first Button whose text equals text. It returns null
     * when none exists, which the waitFor conditions treat as "not shown yet". contentEquals
     * compares a CharSequence, so styled button text still matches.
     */
    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void signInStoresTheAccountWithItsTokenAndPeriodicSync() throws Exception {
        // The user is made premium on the server before signing in, so the isPremiumUser check
        // below proves the flag is read from the server's answer.
        AppHarness.makePremium("golfer");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, "golfer");
        type(login, R.id.login_password, "birdie123");
        login.findViewById(R.id.button_sign_in).performClick();
        // The account is only written once the screen finishes, so AccountManager is read after
        // this wait.
        waitForFinish(login);

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("golfer", accounts[0].name);
        // The auth token is stored as user data under KEY_AUTHTOKEN, and the server maps it back
        // to the user id 1001 it holds for this username.
        String token = am.getUserData(accounts[0], AccountManager.KEY_AUTHTOKEN);
        assertEquals(1001, server.getState().userFor(token));
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], AUTHORITY));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(accounts[0], AUTHORITY);
        // PeriodicSync.period is in seconds, so 10800 means every three hours; only the first
        // periodic sync is checked.
        assertEquals(10800L, syncs.get(0).period);
        assertEquals("golfer", UserSettings.getInstance().username);
        assertTrue(UserSettings.getInstance().isPremiumUser);

        ShadowActivity shadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The caller of LoginActivity gets the same token in the result intent that was stored
        // with the account.
        assertEquals(token, shadow.getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
        // A value of 0 rather than the -1 default shows sign-in wrote last_reload_user instead of
        // leaving it absent.
        assertEquals(0L, AppPreferences.getPreferences(context).getLong("last_reload_user", -1));
    }

    @Test
    public void badInputShowsOnTheFieldsAndAWrongPasswordShowsTheServersError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = (EditText) login.findViewById(R.id.login_username);
        EditText password = (EditText) login.findViewById(R.id.login_password);

        // The steps fix one field at a time. An empty form gets the please-enter error on the
        // username, and the screen stays open after each rejected attempt.
        login.findViewById(R.id.button_sign_in).performClick();
        assertEquals(login.getString(R.string.msg_please_enter_value), name.getError().toString());

        // Two characters are rejected as an invalid name.
        type(login, R.id.login_username, "go");
        login.findViewById(R.id.button_sign_in).performClick();
        assertEquals(login.getString(R.string.msg_invalid_name), name.getError().toString());

        type(login, R.id.login_username, "golfer");
        type(login, R.id.login_password, "abc");
        login.findViewById(R.id.button_sign_in).performClick();
        // The three-character password falls under the 4 to 50 range the error message is
        // formatted with.
        assertEquals(login.getString(R.string.msg_invalid_passwd, 4, 50), password.getError().toString());
        assertFalse(login.isFinishing());

        // A wrong password reaches the server, which answers with error 1000: both fields are
        // cleared and the server's message is shown.
        type(login, R.id.login_password, "bogey999");
        login.findViewById(R.id.button_sign_in).performClick();
        // Clearing the username happens only after the server's reply, so the password and message
        // checks that follow see the final state.
        AppHarness.waitFor(() -> name.getText().length() == 0, 20000);
        assertEquals("", password.getText().toString());
        assertTrue(screenText(login), screenText(login).contains("Wrong username or password"));
        // The input block stays visible, so the user can type again on the same screen.
        assertEquals(View.VISIBLE, login.findViewById(R.id.input_block).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals(0, AccountManager.get(context).getAccountsByType(TYPE).length);
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_sign_up).performClick();
        // Sign-up starts RegistrationActivity for a result; the test keeps that intent to build
        // the screen itself and later hand its result back.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), started.intent.getComponent().getClassName());

        RegistrationActivity signUp = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
        type(signUp, R.id.first_name, "Jo");
        type(signUp, R.id.last_name, "Putter");
        type(signUp, R.id.etxt_email, "jo.putter");
        type(signUp, R.id.etxt_username, "joputter");
        type(signUp, R.id.etxt_passwd, "eagle77");
        ((Switch) signUp.findViewById(R.id.gender)).setChecked(false);
        signUp.findViewById(R.id.button_create_account).performClick();
        // An email without an at sign is rejected on the field before any request is made.
        assertEquals(signUp.getString(R.string.msg_invalid_email),
                ((EditText) signUp.findViewById(R.id.etxt_email)).getError().toString());

        // A taken username: the server's message is shown and the form stays.
        type(signUp, R.id.etxt_email, "jo@example.com");
        type(signUp, R.id.etxt_username, "golfer");
        signUp.findViewById(R.id.button_create_account).performClick();
        // The server's refusal of a taken username is shown as an AlertDialog, so the test waits
        // for a dialog to exist.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
        assertEquals("The username golfer is already taken",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.etxt_username, "joputter");
        signUp.findViewById(R.id.button_create_account).performClick();
        waitForFinish(signUp);
        // The password goes in the request's body, not in the URL that the app logs.
        boolean sent = false;
        // Scans the log lines Robolectric captured for the create_account.php request; sent must
        // become true so the password check cannot pass vacuously.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("create_account.php")) {
                sent = true;
                assertFalse(item.msg, item.msg.contains("eagle77"));
            }
        }
        assertTrue(sent);

        Integer id = server.getState().findUserId("joputter");
        assertNotNull(id);
        // The switch off is "female", and the server stored it so.
        assertFalse(UserSettings.getInstance().isMale);
        assertEquals("joputter", UserSettings.getInstance().username);

        // Robolectric does not deliver activity results by itself; receiveResult hands the
        // registration screen's code and intent to LoginActivity, which then stores the account
        // and finishes.
        shadowOf(login).receiveResult(started.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        assertTrue(login.isFinishing());
        AccountManager am = AccountManager.get(context);
        Account account = am.getAccountsByType(TYPE)[0];
        assertEquals("joputter", account.name);
        // The stored token maps on the server to the id the new user got.
        assertEquals((int) id, server.getState().userFor(am.getUserData(account, AccountManager.KEY_AUTHTOKEN)));
        assertEquals("eagle77", am.getPassword(account));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void anUnknownServerOffersToChangeTheServerAddress() {
        // The .invalid top-level domain is reserved and never resolves, so the request fails
        // before reaching any server.
        SkyApp.ServerConfig.getInstance(context).setServerAddress("no-such-host.invalid");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, "golfer");
        type(login, R.id.login_password, "birdie123");
        login.findViewById(R.id.button_sign_in).performClick();
        // The Change button appears in the message bar once the connection error is shown.
        AppHarness.waitFor(() -> button(login.findViewById(android.R.id.content), "Change") != null, 20000);
        assertTrue(screenText(login).contains(login.getString(R.string.cant_connect_to_the_server)));

        button(login.findViewById(android.R.id.content), "Change").performClick();
        // Idling the main looper lets the dialog fragment's transaction run, so its dialog exists
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.getFragmentManager().findFragmentByTag(ServerUrlDialog.TAG) instanceof ServerUrlDialog);
        // The dialog's view is an EditText prefilled with the failing address.
        EditText address = (EditText) shadowOf(dialog).getView();
        assertEquals("no-such-host.invalid", address.getText().toString());
        address.setText(server.getServerAddress());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming the dialog saves the new address under the server_address preference.
        assertEquals(server.getServerAddress(), AppPreferences.getPreferences(context).getString("server_address", null));

        // The typed credentials are still in the fields, so a plain click signs in against the new
        // address.
        login.findViewById(R.id.button_sign_in).performClick();
        waitForFinish(login);
        assertEquals(1, AccountManager.get(context).getAccountsByType(TYPE).length);
    }

    @Test
    public void aServerThatDoesNotAnswerOffersARetry() throws Exception {
        int closedPort;
        // Port 0 makes the OS pick a free port. The try block closes the socket, so nothing
        // listens there and connecting is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SkyApp.ServerConfig.getInstance(context).setServerAddress("127.0.0.1:" + closedPort);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, "golfer");
        type(login, R.id.login_password, "birdie123");
        login.findViewById(R.id.button_sign_in).performClick();
        AppHarness.waitFor(() -> button(login.findViewById(android.R.id.content), "Retry") != null, 20000);
        assertTrue(screenText(login).contains(login.getString(R.string.no_connection)));

        // The server is back: Retry signs in with what was typed.
        SkyApp.ServerConfig.getInstance(context).setServerAddress(server.getServerAddress());
        button(login.findViewById(android.R.id.content), "Retry").performClick();
        waitForFinish(login);
        assertEquals(1, AccountManager.get(context).getAccountsByType(TYPE).length);
    }
}
