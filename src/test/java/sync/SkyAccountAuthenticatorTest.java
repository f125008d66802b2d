package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.EditText;

import com.valrelio.mobile.core.app.authorization.LoginActivity;
import com.valrelio.mobile.core.sync.AuthenticationService;
import com.valrelio.skycaddie.R;

import app.error.ErrorCode1015Error;
import app.session.AuthTokenFetcher;
import user.UserSettingsLoader;
import harness.AppHarness;
import standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * The account on the device: a screen asks AuthTokenFetcher for the token, and AccountManager asks
 * the app's authenticator (AuthenticationService) as Android's account service does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SkyAccountAuthenticatorTest.ShadowAccountService.class)
public class SkyAccountAuthenticatorTest {
    private StandInServer server;
    private Activity screen;
    /**
     * A one-element array, so the fetch callback lambda can write the token that the test reads.
     */
    private final String[] token = new String[1];

    @Before
    public void openAScreen() {
        // Android's account service holds this permission when it calls an authenticator.
        shadowOf((Application) AppHarness.context()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        server = AppHarness.pointAppAtServer();
        // A bare activity stands in for the screen; the authenticator's sign-in intent is started
        // from it.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void fetchToken() {
        token[0] = null;
        new AuthTokenFetcher(screen).fetchAuthToken(t -> token[0] = t);
        // Answer.set posts the callback to the main looper, so the token is only delivered during
        // this idle. When the answer is a sign-in intent, token[0] stays null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the LoginActivity the authenticator asked for, and waits for the token. */
    private void signInOn(Intent loginIntent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        EditText name = (EditText) login.findViewById(R.id.login_username);
        // The login intent may already carry a username (the second test checks "_username"), so
        // the field is only filled in when it is empty.
        if (name.length() == 0) {
            name.setText("golfer");
        }
        ((EditText) login.findViewById(R.id.login_password)).setText("birdie123");
        login.findViewById(R.id.button_sign_in).performClick();
        // The token only arrives after sign-in answers the authenticator's response and the posted
        // callback runs, which is why this waits while idling the main looper.
        AppHarness.waitFor(() -> token[0] != null, 20000);
    }

    @Test
    public void withoutAnAccountTheScreenLeadsToSignInThenGetsTheStoredToken() {
        fetchToken();
        // With no account, addAccount answers with an intent, and onResult starts it from the
        // screen.
        Intent loginIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        signInOn(loginIntent);
        assertEquals(1001, server.getState().userFor(token[0]));
        String stored = token[0];

        // The account now holds a cached token, so the second fetch is answered at once and starts
        // no activity.
        fetchToken();
        assertEquals(stored, token[0]);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anEndedSessionLeadsBackToSignInAndTheNewTokenIsUsed() throws Exception {
        AppHarness.signIn("golfer");
        Account account = new Account("golfer", AppHarness.ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(AppHarness.context());
        am.setAuthToken(account, AppHarness.TOKEN_TYPE, "ended-session");
        am.setUserData(account, AccountManager.KEY_AUTHTOKEN, "ended-session");
        // The fetch hands back the cached, stale token.
        fetchToken();
        try {
            AppHarness.runInBackground(() -> new UserSettingsLoader(AppHarness.context()).load(token[0]));
            fail();
        } catch (ErrorCode1015Error expected) {
            // the server's answer 1015 invalidates the token
        }

        // The 1015 answer invalidated the cached token, so the authenticator is asked again and
        // answers with a login intent naming the account.
        fetchToken();
        Intent loginIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals("golfer", loginIntent.getStringExtra("_username"));
        signInOn(loginIntent);
        assertEquals(1001, server.getState().userFor(token[0]));
        String fresh = token[0];
        // Signing in again updates the existing account instead of adding a second one.
        assertEquals(1, am.getAccountsByType(AppHarness.ACCOUNT_TYPE).length);
        assertEquals(fresh, am.getUserData(account, AccountManager.KEY_AUTHTOKEN));

        fetchToken();
        assertEquals(fresh, token[0]);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The fresh token is accepted by the server.
        assertEquals("golfer", AppHarness.runInBackground(() -> new UserSettingsLoader(AppHarness.context()).load(fresh)).username);
    }

    /**
     * Android's account service, for getAuthTokenByFeatures: a cached token is given at once;
     * otherwise the authenticator bound from AuthenticationService adds the account or gives its
     * token, and an intent it answers with is started from the activity.
     */
    @Implements(AccountManager.class)
    public static class ShadowAccountService extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(final String accountType,
                final String authTokenType, String[] features, final Activity activity, Bundle addAccountOptions,
                final Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
            final Answer answer = new Answer(callback);
            Intent bind = new Intent("android.accounts.AccountAuthenticator");
            // The service's binder is wrapped in the authenticator interface, so calls go through
            // it the way the account service makes them.
            final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind));
            final Account[] accounts = getAccountsByType(accountType);
            IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
                // True only while the pending call is addAccount; once cleared, the follow-up
                // getAuthToken result takes the last branch.
                private boolean adding = accounts.length == 0;

                @Override
                public void onResult(Bundle result) throws RemoteException {
                    // An intent does not answer the future, so the callback waits until the
                    // sign-in produces a later result.
                    if (result.containsKey(AccountManager.KEY_INTENT)) {
                        activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
                    } else if (adding) {
                        // The account was added: now its token, from the cache when the sign-in gave one.
                        adding = false;
                        Account added = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                                result.getString(AccountManager.KEY_ACCOUNT_TYPE));
                        if (peekAuthToken(added, authTokenType) != null) {
                            result.putString(AccountManager.KEY_AUTHTOKEN, peekAuthToken(added, authTokenType));
                            answer.set(result);
                        } else {
                            // The same response object is passed again, so the token result comes
                            // back into onResult with adding now false.
                            authenticator.getAuthToken(this, added, authTokenType, getAuthTokenOptions);
                        }
                    } else {
                        // The token is cached on the account, so the next request is served from
                        // the cached branch without asking the authenticator.
                        setAuthToken(new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                                result.getString(AccountManager.KEY_ACCOUNT_TYPE)), authTokenType,
                                result.getString(AccountManager.KEY_AUTHTOKEN));
                        answer.set(result);
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // An error answers null: isCancelled then returns true and getResult throws.
                    answer.set(null);
                }
            };
            try {
                if (accounts.length == 0) {
                    authenticator.addAccount(response, accountType, authTokenType, features, addAccountOptions);
                } else if (peekAuthToken(accounts[0], authTokenType) != null) {
                    Bundle cached = new Bundle();
                    cached.putString(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
                    cached.putString(AccountManager.KEY_ACCOUNT_TYPE, accounts[0].type);
                    cached.putString(AccountManager.KEY_AUTHTOKEN, peekAuthToken(accounts[0], authTokenType));
                    answer.set(cached);
                } else {
                    authenticator.getAuthToken(response, accounts[0], authTokenType, getAuthTokenOptions);
                }
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            // The future can be returned before any result; the caller learns of the answer only
            // through the posted callback.
            return answer;
        }
    }

    /** The future AccountManager hands back; its callback runs on the main thread. */
    private static final class Answer implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private Bundle result;
        private boolean done;

        Answer(AccountManagerCallback<Bundle> callback) {
            this.callback = callback;
        }

        /**
         * The callback is posted, not run here, so it runs on the main thread the next time the
         * looper is idled.
         */
        void set(Bundle result) {
            this.result = result;
            this.done = true;
            new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported and always reports false.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return done && result == null;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            // getResult never blocks: it also throws when called before set.
            if (result == null) {
                throw new OperationCanceledException();
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            // The timeout is ignored; this behaves exactly like getResult().
            return getResult();
        }
    }
}
