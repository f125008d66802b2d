package app.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import app.cache.CachePolicy;
import app.request2.SessionRequest;
import harness.AppHarness;
import request.ApiJsonRequest;
import standin.StandInServer;
import user.UserSettingsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorTest {

    @Test
    public void theServersErrorCodesBecomeTheAppsErrors() throws Exception {
        StandInServer server = AppHarness.pointAppAtServer();
        final Context context = AppHarness.context();

        // 1000, a wrong password: the server's message, not a session error.
        final Throwable[] seen = new Throwable[1];
        final SessionRequest login = new SessionRequest(context, "golfer", "not-my-password");
        // The handler stores the error in an array because a lambda can only capture effectively
        // final variables. With the handler returning true, executeSync returns null, as asserted,
        // instead of throwing.
        login.setErrorHandler(e -> {
            seen[0] = e;
            return true;
        });
        assertNull(AppHarness.runInBackground(() -> login.executeSync(null)));
        ApiError wrong = (ApiError) seen[0];
        assertEquals(1000, wrong.getCode());
        assertEquals("Wrong username or password", wrong.getErrorMessage());
        assertFalse(wrong instanceof ApiErrorBase);

        // 1015, an ended session: a session error, and the stored token is dropped.
        AccountManager am = AccountManager.get(context);
        Account account = new Account("golfer", AppHarness.ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        // Giving the account this token lets the check after the load see it removed.
        am.setAuthToken(account, AppHarness.TOKEN_TYPE, "ended-session");
        try {
            // load is the blocking executeSync path, so it runs inside AppHarness.runInBackground.
            AppHarness.runInBackground(() -> new UserSettingsLoader(context).load("ended-session"));
            fail();
        } catch (ErrorCode1015Error e) {
            assertTrue(e instanceof ApiErrorBase);
        }
        // The 1015 reply clears the stored token, so peekAuthToken now returns null.
        assertNull(am.peekAuthToken(account, AppHarness.TOKEN_TYPE));

        // 1018, a call without a session, as the app reads the server's reply.
        URL noSession = new URL("https://" + server.getServerAddress() + "/api4/account/get_user_info.php?platform=android");
        byte[] reply;
        try (InputStream in = noSession.openStream()) {
            reply = in.readAllBytes();
        }
        // Runs the raw bytes through the JSON parsing the app's requests use, with the default
        // cache policy. The Response carries the error rather than a value.
        Response<?> parsed = ApiJsonRequest.parseJsonResponse(new NetworkResponse(reply), CachePolicy.DEFAULT);
        assertTrue(parsed.error instanceof ErrorCode1018Error);
        assertTrue(parsed.error instanceof ApiErrorBase);
    }
}
