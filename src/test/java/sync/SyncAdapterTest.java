/*
 * Robolectric tests that check what a sync leaves on both sides: local rows read back through the
 * ContentResolver, and the rounds held in AppHarness.server().getState(). Each test seeds data
 * first. localScore and detail write provider rows, and serverScoreOf saves rounds on the server.
 * The test then calls sync, which pairs requestSync with runRequestedSync so that onPerformSync
 * gets exactly the extras the request recorded in ShadowContentResolver's status. Results are read
 * back with count, query, serverId, serverScoreById and holeValue, while listen collects broadcast
 * actions into a list that is polled with AppHarness.waitFor rather than read at once. Two tests
 * swap the AccountManager shadow through @Config to change how tokens are obtained.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.util3.ProviderUriBuilder;
import harness.AppHarness;
import harness.ShadowAccountManagerByFeatures;

/**
 * The sync adapter run as the system runs it, against the server stand-in: the request that
 * SyncAdapter.requestSync leaves with the system, then onPerformSync on a background thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    /**
     * The key for the sync status that runRequestedSync reads and for the provider client it
     * acquires; requests and runs must use the same authority or the extras read back are not the
     * ones requested.
     */
    private static final String AUTHORITY = "com.valrelio.mobile.AppProvider";
    /**
     * GOLFER is the user id written on local score rows and the server user whose scores
     * serverScores lists. COURSE and TEE are the ids the local course and tee rows get, and TEE is
     * also sent with server rounds, which is how a downloaded round is expected to land on COURSE.
     */
    private static final int GOLFER = 1001;
    private static final long COURSE = 71001;
    private static final long TEE = 910101;

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = AppHarness.context();
        resolver = context.getContentResolver();
    }

    /**
     * Takes the first account of the harness type; with none, the [0] index throws
     * ArrayIndexOutOfBoundsException, so every test calls AppHarness.signIn before any helper that
     * reaches this.
     */
    private Account account() {
        return AccountManager.get(context).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0];
    }

    /** Runs the sync that the last requestSync asked for, as the system would. */
    private SyncResult runRequestedSync() throws Exception {
        // The extras are taken from the status record before the background run, so the adapter
        // sees what the last requestSync left, such as the "sync_content" value the connectivity
        // test checks.
        final Bundle extras = ShadowContentResolver.getStatus(account(), AUTHORITY).syncExtras;
        final SyncResult result = new SyncResult();
        // onPerformSync fills the SyncResult passed in; the same object is handed back so a test
        // can read counters such as numAuthExceptions.
        AppHarness.runInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                // Each run builds a new SyncAdapter and its own provider client, which is released
                // once onPerformSync returns.
                ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY);
                new SyncAdapter(context).onPerformSync(account(), extras, AUTHORITY, client, result);
                client.release();
                return null;
            }
        });
        return result;
    }

    /**
     * what goes to requestSync as given: "score", "stat_type", "settings" or
     * "shot_tracking_round/<id>" here, and null for the full sync.
     */
    private SyncResult sync(String what) throws Exception {
        SyncAdapter.requestSync(context, what);
        return runRequestedSync();
    }

    private Cursor query(String table, String selection, String... args) {
        // A null projection returns every column; args bind to the ? marks of selection in order.
        return resolver.query(ProviderUriBuilder.buildTableUri(table), null, selection, args, null);
    }

    private int count(String table, String selection, String... args) {
        // The cursor is closed in finally so a failing count does not leave it open; a null
        // selection counts the whole table.
        Cursor c = query(table, selection, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private List<JSONObject> serverScores() throws Exception {
        // Lists GOLFER's scores only, so rounds saved with serverScoreOf under another user id do
        // not appear.
        return AppHarness.server().getState().scores(GOLFER);
    }

    /** A round as the course screen leaves it: course, tee, score row and its hole scores and putts. */
    private long localScore(int syncState, int... strokes) {
        // The course and tee rows are inserted with fixed ids on every call, and the score row
        // points at them by course_id and tee_id.
        ContentValues course = new ContentValues();
        course.put("_id", COURSE);
        course.put("name", "North Lakeside");
        course.put("courseDefId", 71001);
        course.put("courseVersionId", 91001);
        course.put("facility_id", 502);
        resolver.insert(ProviderUriBuilder.buildTableUri("course"), course);
        ContentValues tee = new ContentValues();
        tee.put("_id", TEE);
        tee.put("name", "Blue");
        resolver.insert(ProviderUriBuilder.buildSubItemUri("course", COURSE, "tee"), tee);
        ContentValues score = new ContentValues();
        score.put("course_id", COURSE);
        score.put("tee_id", TEE);
        score.put("user_id", GOLFER);
        score.put("play_date", 1765800000L);
        score.put("is_complete", 1);
        score.put("sync_state", syncState);
        // The new row id is read from the last path segment of the URI the insert returns.
        long id = Long.parseLong(resolver.insert(ProviderUriBuilder.buildTableUri("score"), score).getLastPathSegment());
        // Holes are numbered from 1, so hole h takes strokes[h - 1]. Each hole gets stat 1 with
        // its strokes and stat 3 with 2. For example, localScore(0, 4, 3, 5) stores stat 1 as 4,
        // 3, 5 on holes 1 to 3; with no strokes, only the score row is written.
        for (int h = 1; h <= strokes.length; h++) {
            detail(id, h, 1, strokes[h - 1]);
            detail(id, h, 3, 2);
        }
        return id;
    }

    private void detail(long scoreId, int hole, int statType, int value) {
        ContentValues v = new ContentValues();
        v.put("hole_index", hole);
        v.put("golfer_id", 1);
        v.put("stat_type_id", statType);
        v.put("value", value);
        // The detail row is tied to its score through the score/<id>/detail URI rather than
        // through a column set here.
        resolver.insert(ProviderUriBuilder.buildSubItemUri("score", scoreId, "detail"), v);
    }

    /** A score the golfer entered elsewhere (another phone, the web site), stored on the server. */
    private long serverScore(int... strokes) throws Exception {
        return serverScoreOf(GOLFER, strokes);
    }

    private long serverScoreOf(int user, int... strokes) throws Exception {
        // Strokes become keys "h1", "h2" and so on in one stats entry for stat type 1. For
        // example, serverScoreOf(1002, 5, 3, 4) sends {"stat_type_id":1,"h1":5,"h2":3,"h3":4},
        // dated 1765000000, unlike the local play_date 1765800000.
        JSONObject stat = new JSONObject().put("stat_type_id", 1);
        for (int h = 1; h <= strokes.length; h++) {
            stat.put("h" + h, strokes[h - 1]);
        }
        JSONObject round = new JSONObject().put("tee_id", TEE).put("date", 1765000000L).put("is_complete", 1)
                .put("stats", new JSONArray().put(stat));
        // The id returned is the server's id for the saved round, read from the "score" object of
        // saveScore's reply.
        return AppHarness.server().getState().saveScore(user, round).getJSONObject("score").getLong("id");
    }

    private long serverId(long localScoreId) {
        Cursor c = resolver.query(ProviderUriBuilder.buildItemUri("score", localScoreId), null, null, null, null);
        try {
            // -1 means the local row no longer exists; the tests expect 0 for a row that was never
            // sent, which is how a missing server_id reads back.
            return c.moveToFirst() ? c.getLong(c.getColumnIndex("server_id")) : -1;
        } finally {
            c.close();
        }
    }

    private JSONObject serverScoreById(long id) throws Exception {
        // A linear search of GOLFER's scores; null means the round is gone from the server, which
        // pendingDeleteIsSentToServer relies on.
        for (JSONObject s : serverScores()) {
            if (s.getLong("id") == id) {
                return s;
            }
        }
        return null;
    }

    private static int holeValue(JSONObject score, int statType, int hole) throws Exception {
        JSONArray stats = score.getJSONArray("stats");
        // The first stats entry with the stat type wins. Both a missing entry and a missing "h"
        // key give -1: for a round sent with strokes 4, 3, 5, holeValue(s, 1, 3) is 5 and
        // holeValue(s, 1, 4) is -1.
        for (int i = 0; i < stats.length(); i++) {
            if (stats.getJSONObject(i).getInt("stat_type_id") == statType) {
                return stats.getJSONObject(i).optInt("h" + hole, -1);
            }
        }
        return -1;
    }

    /** The local broadcasts heard from now on, as a screen hears them. */
    private List<String> listen(String... actions) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is registered with LocalBroadcastManager, so only local broadcasts for the
        // given actions are added, in the order they arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }

    @Test
    public void fullSyncFillsStatTablesAndAnnouncesStartAndFinish() throws Exception {
        AppHarness.signIn("basicuser");
        // The round is saved under user 1002, the user whose settings rows are counted below.
        serverScoreOf(1002, 5, 3, 4);
        final List<String> heard = listen("full sync started", "full sync finished");

        SyncAdapter.requestSync(context, null);
        // The flag is already true right after the request and before any run, so it is raised
        // when the sync is requested, not inside onPerformSync.
        assertTrue(SyncAdapter.syncing);
        runRequestedSync();
        // Waits up to 5000 for both announcements before reading their order and the tables.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() == 2;
            }
        }, 5000);

        assertEquals("full sync started", heard.get(0));
        assertEquals("full sync finished", heard.get(1));
        assertFalse(SyncAdapter.syncing);
        // Expects 21 stat types and one settings row per type for user 1002, with only stat type 2
        // tracked on mobile.
        assertEquals(21, count("stat_type", null));
        assertEquals(10, count("stat_option", null));
        assertEquals(21, count("settings", "user_id = ?", "1002"));
        assertEquals(1, count("settings", "stat_type_id = ? AND track_mobile = ?", "2", "1"));
        // A basic account (level 0) may not track the stats kept for members (addict_only).
        assertEquals(1, count("stat_type", "_id = ? AND user_account_level_allows_tracking = ?", "7", "0"));
        assertEquals(1, count("stat_type", "_id = ? AND user_account_level_allows_tracking = ?", "1", "1"));
        Cursor avg = query("score_stat_averages", null);
        assertTrue(avg.moveToFirst());
        // The averages row must exist and carry par-4 and par-3 averages after the full sync.
        assertFalse(avg.isNull(avg.getColumnIndex("score_par_4")));
        assertFalse(avg.isNull(avg.getColumnIndex("score_par_3")));
        avg.close();
    }

    @Test
    public void scoreSyncSendsLocalScoreAndBringsDownServerScore() throws Exception {
        AppHarness.signIn("golfer");
        // One local round waiting to go up (sync_state 0) and one round that exists only on the
        // server.
        long local = localScore(0, 4, 3, 5);
        long elsewhere = serverScore(6, 4, 5);
        final List<String> heard = listen("score and course sync in progress");

        sync("score");
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The single action is expected to be heard twice during one score sync.
                return heard.size() == 2;
            }
        }, 5000);
        assertFalse(ScoreSync.syncing);

        // A positive server_id written back shows the upload; holes 1 and 3 on the server must
        // match the local strokes 4 and 5, and the local row moves to sync_state 1.
        long sent = serverId(local);
        assertTrue(sent > 0);
        JSONObject onServer = serverScoreById(sent);
        assertEquals(4, holeValue(onServer, 1, 1));
        assertEquals(5, holeValue(onServer, 1, 3));
        assertEquals(1, count("score", "_id = ? AND sync_state = ?", Long.toString(local), "1"));

        // The downloaded round is found by its server id; its course_id must resolve to COURSE
        // through the TEE it was sent with, and its hole 1 strokes read back as the string "6".
        Cursor c = query("score", "server_id = ?", Long.toString(elsewhere));
        assertTrue(c.moveToFirst());
        long down = c.getLong(c.getColumnIndex("_id"));
        assertEquals(COURSE, c.getLong(c.getColumnIndex("course_id")));
        c.close();
        Cursor d = resolver.query(ProviderUriBuilder.buildSubItemUri("score", down, "detail"), null,
                "stat_type_id = 1 AND hole_index = 1", null, null);
        assertTrue(d.moveToFirst());
        assertEquals("6", d.getString(d.getColumnIndex("value")));
        d.close();
    }

    @Test
    public void pendingDeleteIsSentToServer() throws Exception {
        AppHarness.signIn("golfer");
        long onServer = serverScore(5, 5, 5);
        // sync_state 2 with a server_id set marks a round deleted locally but still on the server;
        // after the sync neither copy may remain.
        long local = localScore(2);
        ContentValues v = new ContentValues();
        v.put("server_id", onServer);
        resolver.update(ProviderUriBuilder.buildItemUri("score", local), v, null, null);

        sync("score");

        assertEquals(null, serverScoreById(onServer));
        assertEquals(0, count("score", "_id = ?", Long.toString(local)));
        assertEquals(0, count("score", "server_id = ?", Long.toString(onServer)));
    }

    /**
     * Which local scores go up: sync_state 0 only; 1 is in step; 2 never sent is just dropped. An
     * in-step copy older than the server's is brought down again.
     */
    @Test
    public void scoreSyncRulesBySyncState() throws Exception {
        AppHarness.signIn("golfer");
        long inStep = localScore(1, 4);
        long deletedUnsent = localScore(2, 4);
        long changed = localScore(0, 4);
        long stale = localScore(1, 4);
        ContentValues old = new ContentValues();
        // serverScore(7) adds its round before before is counted, so the +1 checked later comes
        // only from the changed row.
        old.put("server_id", serverScore(7));
        // A last_modified of 1 makes this in-step copy older than the server's, so the sync should
        // replace it: last_modified must rise above 1, and hole 1 must read "7" instead of the
        // local 4.
        old.put("last_modified", 1);
        resolver.update(ProviderUriBuilder.buildItemUri("score", stale), old, null, null);
        int before = serverScores().size();

        sync("score");

        assertEquals(before + 1, serverScores().size());
        assertTrue(serverId(changed) > 0);
        assertEquals(0, serverId(inStep));
        assertEquals(-1, serverId(deletedUnsent));
        assertEquals(1, count("score", "_id = ? AND last_modified > 1", Long.toString(stale)));
        Cursor d = resolver.query(ProviderUriBuilder.buildSubItemUri("score", stale, "detail"), null,
                "stat_type_id = 1 AND hole_index = 1", null, null);
        assertTrue(d.moveToFirst());
        assertEquals("7", d.getString(d.getColumnIndex("value")));
        d.close();
    }

    /** A member (level 1 or more) may track every stat, those kept for members too. */
    @Test
    public void memberMayTrackMemberStats() throws Exception {
        // The account is made premium before signing in; unlike the basic account in the full
        // sync, where stat 7 is barred, all 21 stat types must then allow tracking.
        AppHarness.makePremium("golfer");
        AppHarness.signIn("golfer");

        sync("stat_type");

        assertEquals(21, count("stat_type", "user_account_level_allows_tracking = ?", "1"));
    }

    private void shot(long round, int shotNumber, int club, double lat, double lon, long time) {
        // All shots fall on hole 1 toward the same target; rfid is "tag" followed by the club
        // code, and shot_time is in milliseconds.
        ContentValues v = new ContentValues();
        v.put("shot_tracking_round_id", round);
        v.put("hole_number", 1);
        v.put("shot_number", shotNumber);
        v.put("club_type", club);
        v.put("shot_time", time);
        v.put("rfid", "tag" + club);
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("target_latitude", 32.871556);
        v.put("target_longitude", -116.899353);
        resolver.insert(ProviderUriBuilder.buildTableUri("shot_tracking_shots"), v);
    }

    @Test
    public void trackedRoundGoesUpAndItsHoleStatsAreStored() throws Exception {
        AppHarness.signIn("golfer");
        // The settings sync is run before the round is built and synced.
        sync("settings");
        // A server round with no holes, linked to a local in-step score through server_id, so that
        // the stats worked out from the shots are the only hole data.
        long onServer = serverScore();
        long local = localScore(1);
        ContentValues sv = new ContentValues();
        sv.put("server_id", onServer);
        resolver.update(ProviderUriBuilder.buildItemUri("score", local), sv, null, null);
        // The tracked round points at the local score, at course version 91001 (the course row's
        // courseVersionId) and at COURSE as its score card.
        ContentValues rv = new ContentValues();
        rv.put("score_id", local);
        rv.put("course_version_id", 91001);
        rv.put("golfer_id", GOLFER);
        rv.put("score_card_id", COURSE);
        long round = Long.parseLong(resolver.insert(ProviderUriBuilder.buildTableUri("shot_tracking_round"), rv)
                .getLastPathSegment());
        // Shots are one minute apart, then 30 seconds, using clubs 1, 12, 26 and 26.
        long t = 1765800000000L;
        shot(round, 1, 1, 32.86907, -116.901836, t);
        shot(round, 2, 12, 32.8707, -116.9001, t + 60000);
        shot(round, 3, 26, 32.87150, -116.89940, t + 120000);
        shot(round, 4, 26, 32.87155, -116.89935, t + 150000);

        sync("shot_tracking_round/" + round);

        // The server keeps the tracked round under the golfer and the server score id; all four
        // shots must appear on its first hole.
        JSONObject tracked = AppHarness.server().getState().trackedRound(GOLFER, onServer);
        assertEquals(4, tracked.getJSONArray("Holes").getJSONObject(0).getJSONArray("Shots").length());
        // Only computed rows (manual_entry = 0) for hole 1, ordered by stat type; the strokes stat
        // must equal the four shots, and stats 1, 3 and 28 must all be present.
        Cursor d = resolver.query(ProviderUriBuilder.buildSubItemUri("score", local, "detail"), null,
                "hole_index = 1 AND manual_entry = 0", null, "stat_type_id");
        List<Integer> stats = new ArrayList<>();
        while (d.moveToNext()) {
            stats.add(d.getInt(d.getColumnIndex("stat_type_id")));
            if (d.getInt(d.getColumnIndex("stat_type_id")) == 1) {
                assertEquals("4", d.getString(d.getColumnIndex("value")));
            }
        }
        d.close();
        assertTrue(stats.toString(), stats.contains(1) && stats.contains(3) && stats.contains(28));
        // The stored stats then go up with the score.
        assertEquals(4, holeValue(serverScoreById(onServer), 1, 1));
    }

    @Test
    @Config(shadows = ShadowAccountManagerByFeatures.class)
    public void queuedUploadLeavesWhenBackOnline() throws Exception {
        AppHarness.signIn("golfer");
        // An in-step round (sync_state 1) with strokes 3 and 4, queued for upload; it must not
        // reach the server before connectivity returns.
        long local = localScore(1, 3, 4);
        ConnectivityHelper.queueScoreUpload(context, local);
        assertEquals(0, serverId(local));

        // The request count is taken after the screen is set up, so only requests that follow the
        // connectivity broadcast count.
        HomeDashboardActivity screen = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        final int requests = ShadowContentResolver.getStatus(account(), AUTHORITY).syncRequests;
        // A normal, not local, broadcast; the test waits until a new sync request is recorded and
        // then checks that its extras ask for "score_in_progress".
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowContentResolver.getStatus(account(), AUTHORITY).syncRequests > requests;
            }
        }, 5000);
        assertEquals("score_in_progress", ShadowContentResolver.getStatus(account(), AUTHORITY).syncExtras.getString("sync_content"));
        runRequestedSync();

        long sent = serverId(local);
        assertTrue(sent > 0);
        // Hole 2 on the server must hold the 4 that was queued.
        assertEquals(4, holeValue(serverScoreById(sent), 1, 2));
        screen.finish();
    }

    /**
     * As Android does: a token that was invalidated is asked again of the app's authenticator,
     * which hands back the one LoginActivity stored.
     */
    @Implements(AccountManager.class)
    public static class ShadowAccountManagerWithAuthenticator extends ShadowAccountManager {
        @Implementation
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notify) {
            // A stored token is returned as is; only when none is stored is the app's
            // authenticator asked. If that authenticator answers with a sign-in intent instead of
            // a token, getString on KEY_AUTHTOKEN yields null.
            String token = super.blockingGetAuthToken(account, authTokenType, notify);
            if (token != null) {
                return token;
            }
            return new SkyAccountAuthenticator(RuntimeEnvironment.getApplication())
                    .getAuthToken(null, account, authTokenType, null).getString(AccountManager.KEY_AUTHTOKEN);
        }
    }

    /**
     * An ended session: the try fails with 1015, the token is dropped, and the authenticator asks
     * for a new sign-in instead of handing the ended token out again, so the adapter stops.
     */
    @Test
    @Config(shadows = ShadowAccountManagerWithAuthenticator.class)
    public void anEndedSessionStopsTheSyncUntilTheGolferSignsInAgain() throws Exception {
        AppHarness.signIn("golfer");
        AccountManager am = AccountManager.get(context);
        // The same ended token is placed both in the user data and in the token cache, so neither
        // path yields a fresh one.
        am.setUserData(account(), AccountManager.KEY_AUTHTOKEN, "expired-session");
        am.setAuthToken(account(), AppHarness.TOKEN_TYPE, "expired-session");

        SyncResult result = sync("stat_type");

        // Exactly one auth failure is counted, and the token must be cleared from the cache.
        assertEquals(1, result.stats.numAuthExceptions);
        assertNull(am.peekAuthToken(account(), AppHarness.TOKEN_TYPE));
        // With the token gone, the authenticator must return a sign-in intent carrying the
        // account's user name under "_username".
        Intent signIn = new SkyAccountAuthenticator(context).getAuthToken(null, account(), AppHarness.TOKEN_TYPE, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals("golfer", signIn.getStringExtra("_username"));
    }
}
