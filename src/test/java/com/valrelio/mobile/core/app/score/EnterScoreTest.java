/*
 * Exercises the hole-by-hole score entry screen against the harness server. Each test signs in,
 * syncs stat types and settings, builds a round row and opens it through GameSetupBuilder to reach
 * EnterScoreActivity. Tests tap list rows found by label, move between holes with the next label
 * or the hole grid, and check the local score and detail rows, the sync requested from the content
 * resolver, and the server's copy of the round. Uploads and hole reloads finish off the main
 * thread, so checks poll the UI or the server, and settle gives them a fixed 1.5 s.
 */
package com.valrelio.mobile.core.app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import app.request3.CourseDataRequest;
import app.setup.GameSetupBuilder;
import app.util3.ProviderUriBuilder;
import harness.AppHarness;
import harness.ShadowAccountManagerByFeatures;
import sync.SyncAdapter;
import value.editor.NumValueEditor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccountManagerByFeatures.class)
public class EnterScoreTest {
    /**
     * Provider authority used both to acquire the provider client and to read the sync status
     * requested on the account.
     */
    private static final String AUTHORITY = "com.valrelio.mobile.AppProvider";
    private Context context;
    private ContentResolver resolver;
    private String token;

    @org.junit.After
    public void finishBackgroundWork() {
        AppHarness.finishBackgroundWork();
    }

    /**
     * stat_type and settings are synced before every test, in that order, so the entry screen has
     * its stat rows and settings.
     */
    @Before
    public void setUp() throws Exception {
        context = AppHarness.context();
        resolver = context.getContentResolver();
        token = AppHarness.signIn("golfer");
        runSync("stat_type");
        runSync("settings");
    }

    /**
     * Calls SyncAdapter.onPerformSync directly on the harness background runner, as the system
     * would for a requested sync; sync_content selects what is synced. The provider client is
     * released once the sync returns.
     */
    private void runSync(String what) throws Exception {
        final Bundle extras = new Bundle();
        extras.putString("sync_content", what);
        AppHarness.runInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY);
                // The first account of the harness's account type.
                Account account = AccountManager.get(context).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0];
                new SyncAdapter(context).onPerformSync(account, extras, AUTHORITY, client, new SyncResult());
                client.release();
                return null;
            }
        });
    }

    /** A round as PlayGolfFragment leaves it, opened through GameSetupBuilder. */
    private EnterScoreActivity openRound(final long courseId, long teeId, boolean nine, int startHole) throws Exception {
        // Course data is fetched before the round row is inserted, so the screen can load holes,
        // pars and tees.
        AppHarness.runInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                new CourseDataRequest(context, courseId).executeSync(token);
                return null;
            }
        });
        ContentValues values = new ContentValues();
        values.put("course_id", courseId);
        values.put("tee_id", teeId);
        values.put("score_type", 1);
        values.put("nine_hole", nine);
        // back is true only for rounds that start at hole 10.
        values.put("back", startHole == 10);
        values.put("play_date", System.currentTimeMillis() / 1000);
        values.put("start_hole", startHole);
        values.put("user_id", UserSettings.getInstance().userId);
        values.put("sync_state", 0);
        long id = Long.parseLong(resolver.insert(ProviderUriBuilder.buildTableUri("score"), values).getLastPathSegment());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder is told the round is new and has no map. The intent it starts from the host
        // is then used to build EnterScoreActivity.
        new GameSetupBuilder(host, id).setNewRound(true).setMapAvailable(false).start();
        final Intent[] started = new Intent[1];
        AppHarness.waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null, 10000);
        Intent intent = started[0];
        EnterScoreActivity a = Robolectric.buildActivity(EnterScoreActivity.class, intent).setup().get();
        final ListView list = (ListView) a.findViewById(android.R.id.list);
        // Waits until the adapter holds more than one row, i.e. the hole's stat rows are loaded.
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 10000);
        return a;
    }

    /**
     * Searches only the list's laid-out children, so a row scrolled out of view returns null. This
     * is why the distance row is scrolled to first, and why null can be asserted for a stat the
     * hole lacks.
     */
    private View row(EnterScoreActivity a, String label) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            TextView t = (TextView) c.findViewById(R.id.txt_label);
            if (t != null && label.equals(t.getText().toString())) {
                return c;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets the screen's background work (uploads, reloads of the hole) finish. */
    private static void settle() {
        // Polls until 1.5 s of wall time have passed, bounded by 5 s.
        final long end = System.currentTimeMillis() + 1500;
        AppHarness.waitFor(() -> System.currentTimeMillis() > end, 5000);
    }

    /** The round as the server holds it (by the server id the upload left on the score row), or null. */
    private org.json.JSONObject serverScore(long localId) throws Exception {
        Cursor c = score(localId);
        // The server list is then scanned for this server_id; if nothing matches, the method
        // returns null.
        long serverId = c.getLong(c.getColumnIndex("server_id"));
        c.close();
        for (org.json.JSONObject s : AppHarness.server().getState().scores(1001)) {
            if (s.getLong("id") == serverId) {
                return s;
            }
        }
        return null;
    }

    /**
     * True when the server's stat with stat_type_id 1 has a positive value under key h plus the
     * hole number; hole 9 reads h9. optInt gives 0 for a missing key, so an unentered hole is
     * false.
     */
    private boolean serverHas(long localId, int hole) throws Exception {
        org.json.JSONObject score = serverScore(localId);
        if (score == null) {
            return false;
        }
        org.json.JSONArray stats = score.getJSONArray("stats");
        for (int i = 0; i < stats.length(); i++) {
            if (stats.getJSONObject(i).getInt("stat_type_id") == 1) {
                return stats.getJSONObject(i).optInt("h" + hole) > 0;
            }
        }
        return false;
    }

    private String value(EnterScoreActivity a, String label) {
        // Reads the displayed value of the labelled row, which must be laid out; otherwise row
        // returns null.
        return ((TextView) row(a, label).findViewById(R.id.txt_value)).getText().toString();
    }

    private String total(EnterScoreActivity a) {
        return ((TextView) a.findViewById(R.id.total_score_with_difference)).getText().toString();
    }

    /**
     * Course and tee used for most rounds here: a nine-hole card whose first hole is par 4 and
     * second par 3.
     */
    private static final long NORTH = 71001;
    private static final long NORTH_TEE = 910101;

    @Test
    public void enterStrokesAndPuttsMoveBetweenHoles() throws Exception {
        EnterScoreActivity a = openRound(NORTH, NORTH_TEE, true, 1);
        // hole 1, par 4: a tap gives par, plus one more
        row(a, "Score").findViewById(R.id.txt_value).performClick();
        idle();
        row(a, "Score").findViewById(R.id.btn_plus).performClick();
        idle();
        // A tap gives par 4, the plus button makes 5, and Putts then reads 2.
        assertEquals("5", value(a, "Score"));
        assertEquals("2", value(a, "Putts"));
        assertEquals("5", total(a));

        a.findViewById(R.id.label_next).performClick();
        final EnterScoreActivity fa = a;
        // Waits until hole 2's rows are shown and the previous-hole label points back at hole 1.
        AppHarness.waitFor(() -> row(fa, "Score") != null && "< Hole 1".equals(((TextView) fa.findViewById(R.id.label_prev)).getText().toString()), 10000);
        // hole 2 is a par 3: no fairway
        assertEquals(null, row(a, "Fairway"));
        assertNotNull(row(a, "Putts"));
        // Moving on uploads hole 1; the upload must land on the server before the card is checked.
        AppHarness.waitFor(() -> serverHas(scoreId(fa), 1), 10000);
        settle();
        // the round so far, with its to-par, once the card is loaded
        AppHarness.waitFor(() -> "5 (+1)".equals(total(fa)), 10000);
        row(a, "Score").findViewById(R.id.txt_value).performClick();
        idle();
        // A tap on par-3 hole 2 enters 3: 5 + 3 = 8 strokes against par 4 + 3 = 7, so still +1.
        assertEquals("8 (+1)", total(a));

        // back to hole 1 through the hole grid
        android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.hole_selection_drawer);
        // Grid position 0 is hole 1.
        grid.performItemClick(null, 0, 0);
        AppHarness.waitFor(() -> row(fa, "Score") != null && "5".equals(value(fa, "Score")), 10000);
        assertEquals(1, new app.round2.RoundStorage(a).getHoleIndex());

        // One stat-type-1 detail row per scored hole: holes 1 and 2.
        Cursor c = resolver.query(ProviderUriBuilder.buildSubItemUri("score", a.getScoreRef().getLocalScoreId(), "detail"),
                null, "stat_type_id = 1", null, "hole_index");
        assertEquals(2, c.getCount());
        c.close();
        // uploaded: the server holds the round with hole 1's strokes and putts
        AppHarness.waitFor(() -> serverHas(scoreId(fa), 2), 10000);
        assertTrue(serverHas(scoreId(a), 1));
    }

    private long scoreId(EnterScoreActivity a) {
        return a.getScoreRef().getLocalScoreId();
    }

    /** Hole scores as entered earlier (strokes), for the holes given. */
    private void scored(long scoreId, int... holes) {
        for (int h : holes) {
            ContentValues v = new ContentValues();
            v.put("golfer_id", com.valrelio.mobile.core.entities.GolferLookup.getCurrentGolferId());
            v.put("stat_type_id", 1);
            v.put("hole_index", h);
            // Every prefilled hole is stored with 4 strokes.
            v.put("value", 4);
            resolver.insert(ProviderUriBuilder.buildSubItemUri("score", scoreId, "detail"), v);
        }
    }

    private Cursor score(long id) {
        Cursor c = resolver.query(ProviderUriBuilder.buildItemUri("score", id), null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private Intent waitForStarted(final Activity a) {
        final Intent[] next = new Intent[1];
        AppHarness.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    @Test
    public void finishFullRoundCompletesAndUploads() throws Exception {
        final EnterScoreActivity a = openRound(NORTH, NORTH_TEE, true, 1);
        long id = scoreId(a);
        scored(id, 1, 2, 3, 4, 5, 6, 7, 8);
        ((android.widget.GridView) a.findViewById(R.id.hole_selection_drawer)).performItemClick(null, 8, 8);
        // Grid position 8 opens hole 9, the last of nine, where the next label reads Save instead
        // of the next hole.
        AppHarness.waitFor(() -> row(a, "Score") != null && "Save".equals(((TextView) a.findViewById(R.id.label_next)).getText().toString()), 10000);
        settle();
        row(a, "Score").findViewById(R.id.txt_value).performClick();
        idle();
        // A tap on hole 9 enters 4, its par.
        assertEquals("4", value(a, "Score"));
        a.findViewById(R.id.label_next).performClick();
        idle();

        Cursor c = score(id);
        assertEquals(1, c.getInt(c.getColumnIndex("is_complete")));
        c.close();
        // home, with the round's details on top
        assertEquals(RoundDetailsActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
        // The first call consumed the details start, so this read returns the next one, the
        // dashboard.
        assertEquals(com.valrelio.mobile.core.app.stats.HomeDashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the score sync was requested; run it as the system would
        Account account = AccountManager.get(context).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0];
        assertEquals("score", org.robolectric.shadows.ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getString("sync_content"));
        // the last hole went up with the round, and the sync sends it completed
        AppHarness.waitFor(() -> serverHas(id, 9), 10000);
        runSync("score");
        // String.valueOf accepts is_complete whether the server returns it as a number or as a
        // string.
        assertEquals("1", String.valueOf(serverScore(id).opt("is_complete")));
    }

    @Test
    public void finishWithHolesMissingAsksThenDeletes() throws Exception {
        final EnterScoreActivity a = openRound(NORTH, NORTH_TEE, true, 1);
        long id = scoreId(a);
        row(a, "Score").findViewById(R.id.txt_value).performClick();
        idle();
        shadowOf(a).clickMenuItem(R.id.mi_end_game);
        idle();
        // Ending with holes unscored shows the incomplete dialog, found by its TAG.
        android.app.DialogFragment dialog = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag(app.dialog.score.ScoreIncompleteDialog.TAG);
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.btn_delete_round).performClick();
        Intent home = waitForStarted(a);
        assertEquals(com.valrelio.mobile.core.app.stats.HomeDashboardActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(context.getString(R.string.round_delete_success), home.getStringExtra("EXTRA_MESSAGE"));
        Cursor c = resolver.query(ProviderUriBuilder.buildItemUri("score", id), null, null, null, null);
        // Either outcome is accepted: the row is already gone, or it remains with sync_state 2.
        assertTrue(c.getCount() == 0 || (score(id).getInt(c.getColumnIndex("sync_state")) == 2));
        c.close();
    }

    @Test
    public void saveAnywayOfflineWithDeviceAsksThenShowsDetails() throws Exception {
        // a tracker connected, then the network drops
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        standin.device.StandInDevice gt = new standin.device.StandInDevice("C0:11:22:33:88:01", "GT2 8801", "GT2");
        new app.bluetooth.ui.DeviceSettings(context).saveDevice(gt.device, app.location.LocationProvider.GT2);
        try {
            final EnterScoreActivity a = openRound(NORTH, NORTH_TEE, true, 1);
            // Waits up to 30 s for the session to connect to the tracker.
            AppHarness.waitFor(() -> com.valrelio.mobile.core.SkyApp.getSession().isConnected(), 30000);
            // A null active network makes the app see no connection.
            shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            row(a, "Score").findViewById(R.id.txt_value).performClick();
            idle();
            shadowOf(a).clickMenuItem(R.id.mi_end_game);
            idle();
            android.app.DialogFragment incomplete = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag(app.dialog.score.ScoreIncompleteDialog.TAG);
            incomplete.getDialog().findViewById(R.id.btn_save_round).performClick();
            idle();
            Cursor c = score(scoreId(a));
            assertEquals(1, c.getInt(c.getColumnIndex("is_complete")));
            c.close();
            android.app.DialogFragment offline = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("NoInternetWithDeviceConnected");
            assertEquals(context.getString(R.string.message_dlg_no_internet_connection_gt), ((TextView) offline.getDialog().findViewById(android.R.id.message)).getText().toString());
            // Nothing is started until the offline dialog is answered.
            assertEquals(null, shadowOf(a).getNextStartedActivity());
            ((android.app.AlertDialog) offline.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // home, with the round's details on top
            assertEquals(RoundDetailsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(com.valrelio.mobile.core.app.stats.HomeDashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The tracker link is dropped even when an assertion fails.
            harness.DeviceLinks.forget(gt);
        }
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        final EnterScoreActivity a = openRound(NORTH, NORTH_TEE, true, 1);
        a.onBackPressed();
        idle();
        android.app.DialogFragment exit = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("confirmBackExit");
        assertEquals(context.getString(R.string.message_confirm_exit), ((TextView) exit.getDialog().findViewById(android.R.id.message)).getText().toString());
        ((android.app.AlertDialog) exit.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent home = waitForStarted(a);
        assertEquals(com.valrelio.mobile.core.app.stats.HomeDashboardActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheScorecard() throws Exception {
        final EnterScoreActivity a = openRound(NORTH, NORTH_TEE, true, 1);
        // In landscape, opening score entry starts the scorecard and finishes the entry screen.
        Intent card = waitForStarted(a);
        assertEquals(ScorecardActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(a.isFinishing());
        scored(scoreId(a), 1, 2);
        ScorecardActivity sc = Robolectric.buildActivity(ScorecardActivity.class, card).setup().get();
        // The last four texts form the totals row: label, yards, par, score. The score 8 is 4 + 4
        // from the two holes passed to scored.
        java.util.List<String> texts = harness.Screens.texts(sc.findViewById(R.id.scorecard_table));
        // hole rows 1-9 (yards, handicap, par, score) and the totals: yards, par 36, score 8
        assertEquals(java.util.Arrays.asList("TOTAL", "3220", "36", "8"), texts.subList(texts.size() - 4, texts.size()));
    }

    @Test
    public void rulesRangesBackNineAndOfflineQueue() throws Exception {
        AppHarness.makePremium("golfer");
        // nine holes from the back: 10 to 18 on an 18-hole course
        final EnterScoreActivity a = openRound(71002, 910201, true, 10);
        AppHarness.waitFor(() -> row(a, "Score") != null, 10000);
        // Hole 10 is the first hole of this round, so there is no previous-hole label.
        assertEquals(View.GONE, a.findViewById(R.id.label_prev).getVisibility());
        assertEquals("Hole 11 >", ((TextView) a.findViewById(R.id.label_next)).getText().toString());
        // The grid lists only the nine holes of this round.
        assertEquals(9, ((android.widget.GridView) a.findViewById(R.id.hole_selection_drawer)).getAdapter().getCount());

        // strokes run 1..20 and wrap: below 1 is 20
        View strokes = row(a, "Score");
        strokes.findViewById(R.id.txt_value).performClick();
        idle();
        // The tap sets par. Par minus 1 presses bring it to 1: for par 4, 3 presses take it 4, 3,
        // 2, 1, and the next press wraps to 20.
        int par = Integer.parseInt(value(a, "Score"));
        for (int i = 1; i < par; i++) {
            strokes.findViewById(R.id.btn_minus).performClick();
        }
        idle();
        assertEquals("1", value(a, "Score"));
        strokes.findViewById(R.id.btn_minus).performClick();
        idle();
        assertEquals("20", value(a, "Score"));
        // a typed distance stays within 0..450
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Scrolling to the last item lays out the distance row so that row can find it.
        list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        ViewGroup distanceRow = (ViewGroup) row(a, "Distance off Tee");
        // The row's last child is taken as the distance input.
        android.widget.EditText distance = (android.widget.EditText) distanceRow.getChildAt(distanceRow.getChildCount() - 1);
        distance.setText("451");
        // 451 is over the 450 limit, so the field is cleared; 450 is kept.
        assertEquals("", distance.getText().toString());
        distance.setText("450");
        assertEquals("450", distance.getText().toString());

        // offline, the hole is kept and queued for the sync instead of uploaded
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Moving on while offline stores hole 10 locally and requests a sync.
        a.findViewById(R.id.label_next).performClick();
        idle();
        Account account = AccountManager.get(context).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0];
        // The requested sync is score_in_progress rather than an upload.
        assertEquals("score_in_progress", org.robolectric.shadows.ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getString("sync_content"));
        Cursor c = score(scoreId(a));
        // sync_state 0 and server_id 0 show the round has not reached the server.
        assertEquals(0, c.getInt(c.getColumnIndex("sync_state")));
        assertEquals(0, c.getLong(c.getColumnIndex("server_id")));
        c.close();
        Cursor d = resolver.query(ProviderUriBuilder.buildSubItemUri("score", scoreId(a), "detail"), null, "hole_index = 10 AND stat_type_id = 1", null, null);
        assertTrue(d.moveToFirst());
        // Hole 10 keeps the wrapped value of 20 strokes.
        assertEquals(20, d.getInt(d.getColumnIndex("value")));
        d.close();
    }
}
