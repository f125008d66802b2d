package harness;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.preferences.UserSettings;

import app.preferences.AppPreferences;
import standin.StandInServer;
import user.UserSettingsLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in (one per test JVM), the app pointed at it, a signed-in
 * account, and waiting for the app's background work while the main looper runs.
 */
public final class AppHarness {
    public static final String ACCOUNT_TYPE = "com.valrelio.mobile.account";
    public static final String TOKEN_TYPE = "com.valrelio.mobile.account.AUTHTOKEN";

    private static StandInServer server;

    private AppHarness() {
    }

    /** The server stand-in, started on first use, its certificate trusted by this JVM. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            StandInServer.trustStandIn();
        }
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app's server settings at the stand-in, as a user would in ServerUrlDialog. */
    public static StandInServer pointAppAtServer() {
        StandInServer s = server();
        AppPreferences.getPreferences(context()).edit()
                .putString("server_address", s.getServerAddress())
                .putString("mms_server_api", s.getMmsServerApi())
                .commit();
        forgetServerConfig();
        return s;
    }

    /** ServerConfig is a process-wide singleton: the next use reads the settings again. */
    public static void forgetServerConfig() {
        try {
            Field instance = SkyApp.ServerConfig.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The test's own call: the stand-in makes the user a premium member for a year, as a validated purchase does. */
    public static void makePremium(String username) throws Exception {
        StandInServer s = server();
        s.getState().makePremium(s.getState().findUserId(username), System.currentTimeMillis() / 1000 + 365L * 86400);
    }

    /**
     * Signs in as LoginActivity leaves it: the account with its token on the device, and the
     * user's settings loaded from the server. Returns the token.
     */
    public static String signIn(String username) throws Exception {
        StandInServer s = pointAppAtServer();
        final String token = s.getState().newSession(s.getState().findUserId(username));
        AccountManager am = AccountManager.get(context());
        Account account = new Account(username, ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        am.setUserData(account, AccountManager.KEY_AUTHTOKEN, token);
        am.setAuthToken(account, TOKEN_TYPE, token);
        runInBackground(new Callable<UserSettings>() {
            @Override
            public UserSettings call() throws Exception {
                return new UserSettingsLoader(context()).load(token);
            }
        });
        return token;
    }

    /**
     * Runs work on another thread (the app's server calls block there) while the main looper runs,
     * as it does on a device; returns its result.
     */
    public static <T> T runInBackground(final Callable<T> work) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        final boolean[] done = new boolean[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Exception e) {
                    failure[0] = e;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                    }
                }
            }
        });
        thread.start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (done) {
                    return done[0];
                }
            }
        }, 30000);
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Runs the main looper until the condition holds; fails after timeoutMs, stretched threefold
     * (at least 30 s) for slower machines than the one the times were taken on.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(3 * timeoutMs, 30000);
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app's queued AsyncTasks (ServerTask among them) finish while the main looper runs,
     * so that a test ends with its background work done.
     */
    public static void finishBackgroundWork() {
        final boolean[] done = new boolean[1];
        com.valrelio.mobile.core.TestSkyApp.asyncTasks.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (done) {
                    done[0] = true;
                }
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (done) {
                    return done[0];
                }
            }
        }, 30000);
    }
}
