/*
 * Runs the app's account-based syncs. requestSync asks the Android sync framework to run now for
 * the first account of the app's type, putting the requested kind in the extras under
 * "sync_content". The framework later calls onPerformSync on a worker thread, which fetches an
 * auth token and starts the matching StatsSync, ScoreSync, ClubsSync, ConnectivityHelper or
 * ShotTrackingSync. A full sync, requested by a null or empty kind or by "full_sync", runs stats,
 * score and clubs in that order. Its progress is reported through the static syncing flag, a "full
 * sync" preference and local broadcasts.
 */
package sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import app.error.ApiErrorBase;
import app.util3.AppLog;
import app.preferences.AppPreferences;
import app.shot.ShotTrackingSync;
import user.UserSettingsLoader;

import com.valrelio.mobile.core.preferences.UserSettings;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "g";

    /**
     * Set by requestSync as soon as a full sync is requested, so callers see it before the sync
     * starts. Cleared when a full sync ends, whether or not it runs to the end.
     */
    public static boolean syncing = false;

    private final Context context;
    private final AccountManager accountManager;

    public SyncAdapter(Context context) {
        super(context, true);

        this.context = context.getApplicationContext();
        this.accountManager = AccountManager.get(context.getApplicationContext());
    }

    /**
     * Null and empty both count as a full sync, so the other branches in onPerformSync only see
     * non-null strings.
     */
    private static boolean isFullSync(String syncType) {
        return TextUtils.isEmpty(syncType) || "full_sync".equals(syncType);
    }

    public static void requestSync(Context context, String syncType) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.valrelio.mobile.account");

        // With no account, nothing is queued and syncing stays false.
        if (accounts.length == 0) {
            return;
        }

        Bundle bundle = new Bundle();

        // These extras ask the framework to run the sync promptly, ahead of queued syncs and
        // regardless of sync settings.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
        bundle.putString("sync_content", syncType);

        //uses the first account in case there is more than one
        ContentResolver.requestSync(accounts[0], "com.valrelio.mobile.AppProvider", bundle);

        if (isFullSync(syncType)) {
            syncing = true;
        }
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        try {
            /*****************************************
             THIS IS NOT THE MAIN THREAD
            ******************************************/
            String authToken = accountManager.blockingGetAuthToken(account, "com.valrelio.mobile.account.AUTHTOKEN", true);

            // A null token means none could be obtained, and the sync ends without counting an
            // error.
            if (authToken == null) {
                return;
            }

            // Loads user settings when none are in memory, before any sync runs.
            if (UserSettings.getInstance() == null) {
                new UserSettingsLoader(context).load(authToken);
            }

            String syncType = extras.getString("sync_content");

            if (isFullSync(syncType)) {
                syncing = true;

                SharedPreferences.Editor settingsEditor = AppPreferences.getPreferences(context).edit();
                settingsEditor.putBoolean("full sync", true).apply();

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("full sync started"));

                try {
                    new StatsSync(context, provider, authToken, false).sync();

                    new ScoreSync(context, provider, authToken).sync();

                    new ClubsSync(context, provider, authToken, true, false).sync();

                    // Sent only when all three syncs finish without throwing. On failure the
                    // finally block still clears the flag and the preference, but the "data was
                    // just cleared" reset below is skipped.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("full sync finished"));
                }
                finally {
                    settingsEditor.putBoolean("full sync", false).apply();

                    syncing = false;
                }

                settingsEditor.putBoolean("data was just cleared", false).apply();
            }
            else if ("stat_type".equals(syncType)) { //sync current stat type
                new StatsSync(context, provider, authToken, false).sync();
            }
            else if ("settings".equals(syncType)) { //sync user settings
                new StatsSync(context, provider, authToken, true).sync();
            }
            else if ("score".equals(syncType)) {
                new ScoreSync(context, provider, authToken).sync();
            }
            else if ("score_in_progress".equals(syncType)) {
                new ConnectivityHelper(context, provider, authToken).sync();
            }
            else if (syncType.startsWith("shot_tracking_round")) {
                // The round id follows the first slash, so "shot_tracking_round/42" gives 42. A
                // missing id or non-numeric text throws and lands in the generic catch.
                long roundId = Long.parseLong(syncType.split("/")[1]);
                new ShotTrackingSync(context).sync(authToken, roundId);
            }
            else if (syncType.startsWith("clubs")) {
                new ClubsSync(context, provider, authToken, true, false).sync();
            }
            else if (syncType.startsWith("user_clubs")) {
                new ClubsSync(context, provider, authToken, false /*course*/, true /*user*/).sync();
            }
        }
        catch (ApiErrorBase ae) {
            // Counts auth errors in the shared SyncResult and retries the whole sync, requesting
            // the token again each time. The count reaching 4 stops the retries, so at most four
            // attempts run in total.
            syncResult.stats.numAuthExceptions++;
            AppLog.logErrorWithException(TAG, ae);
            if (syncResult.stats.numAuthExceptions > 3) {
                return;
            }

            onPerformSync(account, extras, authority, provider, syncResult);
        }
        catch (ParserConfigurationException | SAXException e) {
            syncResult.stats.numParseExceptions++;
            AppLog.logErrorWithException(TAG, e);
        }
        catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            AppLog.logErrorWithException(TAG, e);
        }
        catch (Exception e) {
            // Other failures are only logged, and no stats are counted.
            AppLog.logErrorWithException(TAG, e);
        }
    }
}
