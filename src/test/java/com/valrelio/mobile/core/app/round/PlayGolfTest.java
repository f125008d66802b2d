/*
 * Drives the round-setup flow under Robolectric. A signed-in golfer reaches PlayGolfActivity from
 * the dashboard or directly. Simulated network-provider fixes locate a course, and each test
 * asserts which screen starts next and what score rows land in the content provider or on the
 * harness server. The helpers build shared state between steps: grantLocation enables permissions
 * and providers, fixAt pushes fixes with rising elapsed time, openRound and upload make local and
 * server-held rounds, and answerPrevRound replays the open-round dialog. Tests that call
 * loadCourse or upload must first store the signIn result in token, because both requests are run
 * with it.
 */
package com.valrelio.mobile.core.app.round;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.valrelio.mobile.core.app.score.EnterScoreActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import app.util3.ProviderUriBuilder;
import harness.AppHarness;
import harness.ShadowAccountManagerByFeatures;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccountManagerByFeatures.class)
public class PlayGolfTest {

    /**
     * Counter shared by every fixAt call in the class, across tests too. Each fix adds it, in
     * milliseconds, to the elapsed-realtime stamp, so two fixes sent without the clock moving
     * still carry different ages.
     */
    private static long fixTime = 1;

    /**
     * Runs after every test so the harness finishes the background work that test queued before
     * the next test starts.
     */
    @org.junit.After
    public void finishBackgroundWork() {
        AppHarness.finishBackgroundWork();
    }

    /**
     * Grants both location permissions to the test application and enables the GPS and network
     * providers on the shadow LocationManager. Tests that send fixes call it first; the demo and
     * open-round tests never start a location lookup and skip it.
     */
    static void grantLocation() {
        ShadowApplication app = shadowOf((android.app.Application) AppHarness.context());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) AppHarness.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A location fix on the provider a priority-102 screen listens to. */
    static void fixAt(double lat, double lon) {
        LocationManager lm = (LocationManager) AppHarness.context().getSystemService(Context.LOCATION_SERVICE);
        // The fix is reported on the network provider, the provider named in the javadoc above.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Every fix claims a fixed 10 m accuracy.
        l.setAccuracy(10);
        fixTime++;
        l.setTime(System.currentTimeMillis());
        // Offset in nanoseconds is fixTime times one million, i.e. fixTime milliseconds. The first
        // call raises fixTime to 2 and stamps the clock plus 2 ms, the next call the clock plus 3
        // ms, so later fixes always look newer.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixTime * 1000000L);
        // The shadow LocationManager delivers the fix to the listeners registered on it.
        shadowOf(lm).simulateLocation(l);
    }

    /**
     * Full new-round path: dashboard, location lookup, setup screen with course and tee, then
     * score entry. It ends by checking that a second start on the same setup screen writes a
     * second score row.
     */
    @Test
    public void newRoundFromDashboardStartsOnNearestCourse() throws Exception {
        AppHarness.makePremium("golfer");
        AppHarness.signIn("golfer");
        grantLocation();
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        home.findViewById(R.id.play_golf_button).performClick();
        // the user is reloaded, then the first fix looks for an open round at the mark: none
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fixAt(32.776, -116.982);
        // A one-element array lets the lambdas store the intent they poll for, since a lambda
        // cannot assign a captured local.
        final Intent[] next = new Intent[1];
        AppHarness.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null, 10000);
        assertEquals(PlayGolfActivity.class.getName(), next[0].getComponent().getClassName());
        // Asserting -1 rather than getLongExtra's default 0 shows the extra was really set, and
        // set to -1, since no open round exists at this mark.
        assertEquals(-1, next[0].getLongExtra("score_id_extra", 0));

        final PlayGolfActivity play = Robolectric.buildActivity(PlayGolfActivity.class, next[0]).setup().get();
        // A second fix at the same mark is sent once the setup screen exists; thanks to fixTime it
        // carries a later elapsed time than the first.
        fixAt(32.776, -116.982);
        final android.widget.Spinner tees = (android.widget.Spinner) play.findViewById(R.id.tee_spinner);
        AppHarness.waitFor(() -> tees.getCount() > 0, 10000);
        assertEquals("Oak Hollow Golf Club:Canyon", ((android.widget.TextView) play.findViewById(R.id.btn_course)).getText().toString());
        // the tee spinner shows its prompt until the golfer picks one
        play.findViewById(R.id.demand_round_start).performClick();
        assertEquals(play.getString(R.string.need_select_tee), ShadowToast.getTextOfLatestToast());
        // Position 2 of the holes spinner and position 1 of the game-type spinner are expected to
        // yield start_hole 10, nine_hole 1 and score_type 2, as the query below asserts.
        tees.setSelection(0);
        ((android.widget.Spinner) play.findViewById(R.id.holes_count_spinner)).setSelection(2);
        ((android.widget.Spinner) play.findViewById(R.id.game_type_spinner)).setSelection(1);
        play.findViewById(R.id.demand_round_start).performClick();
        AppHarness.waitFor(() -> (next[0] = shadowOf(play).getNextStartedActivity()) != null, 10000);
        Intent score = next[0];
        assertEquals(EnterScoreActivity.class.getName(), score.getComponent().getClassName());
        // Only incomplete rows are fetched. Exactly one must exist, so the start wrote a single
        // open round on course 71003.
        Cursor c = play.getContentResolver().query(ProviderUriBuilder.buildTableUri("score"), null, "is_complete=0", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(71003, c.getLong(c.getColumnIndex("course_id")));
        assertEquals(10, c.getInt(c.getColumnIndex("start_hole")));
        assertEquals(1, c.getInt(c.getColumnIndex("nine_hole")));
        assertEquals(2, c.getInt(c.getColumnIndex("score_type")));
        assertEquals(1, c.getCount());
        c.close();
        // the score screen opens at the first hole of the back nine
        final EnterScoreActivity entry = Robolectric.buildActivity(EnterScoreActivity.class, score).setup().get();
        // Starting at hole 10, the next-hole label reads Hole 11, one past the start.
        AppHarness.waitFor(() -> "Hole 11 >".equals(((android.widget.TextView) entry.findViewById(R.id.label_next)).getText().toString()), 10000);

        // Back on the setup screen, another start makes a round of its own; the first is closed.
        play.findViewById(R.id.demand_round_start).performClick();
        AppHarness.waitFor(() -> (next[0] = shadowOf(play).getNextStartedActivity()) != null, 10000);
        // No selection filter this time: both rounds from the two starts are counted, giving 2
        // rows.
        c = play.getContentResolver().query(ProviderUriBuilder.buildTableUri("score"), null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    /**
     * Course and tee ids loaded through loadCourse before rounds are opened on them; the
     * open-round dialog for them must mention North.
     */
    private static final long NORTH = 71001;
    private static final long NORTH_TEE = 910101;

    /**
     * Auth token returned by signIn and passed to each background request made by loadCourse and
     * upload.
     */
    private String token;

    private void loadCourse(final long courseId) throws Exception {
        // The course-data request runs synchronously through the harness's background runner, so
        // the course rows exist before any round refers to them.
        AppHarness.runInBackground(() -> new app.request3.CourseDataRequest(AppHarness.context(), courseId).executeSync(token));
    }

    /** An open round as PlayGolfFragment leaves it. */
    private long openRound(long courseId, long teeId) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("course_id", courseId);
        values.put("tee_id", teeId);
        values.put("score_type", 1);
        values.put("nine_hole", true);
        values.put("start_hole", 1);
        // play_date is stored in seconds, not milliseconds.
        values.put("play_date", System.currentTimeMillis() / 1000);
        values.put("user_id", com.valrelio.mobile.core.preferences.UserSettings.getInstance().userId);
        values.put("sync_state", 0);
        // The local id of the new row is the last path segment of the URI the provider returns for
        // the insert.
        return Long.parseLong(AppHarness.context().getContentResolver().insert(ProviderUriBuilder.buildTableUri("score"), values).getLastPathSegment());
    }

    /**
     * Returns a cursor already moved to the single score row; the caller must close it. For a
     * missing row the cursor has count 0 and no current row.
     */
    private Cursor score(long id) {
        Cursor c = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildItemUri("score", id), null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private long serverId(long id) {
        Cursor c = score(id);
        try {
            // -1 marks a row that no longer exists, which the delete tests poll for. A row that
            // exists but was never uploaded reads 0, as the demo test asserts.
            return c.getCount() == 0 ? -1 : c.getLong(c.getColumnIndex("server_id"));
        } finally {
            c.close();
        }
    }

    private void upload(final long id) throws Exception {
        // Uploads the round synchronously, the way the score screen would; afterwards serverId
        // reads the id the server assigned.
        AppHarness.runInBackground(() -> new app.scorecard2.ScoreUploadTask(AppHarness.context(), id).executeSync(token));
    }

    private static Intent waitForStarted(final Activity a) {
        final Intent[] next = new Intent[1];
        // Polls for up to 10 s for the next activity started by a. getNextStartedActivity removes
        // it from the shadow's queue, so two calls return two successive starts.
        AppHarness.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    /** PlayGolfActivity as RoundLoader opens it for an open round; the dialog's button pressed. */
    private PlayGolfActivity answerPrevRound(long id, int button) {
        // A plain host activity receives startRound's intent, which is then used to build the real
        // screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayGolfActivity.startRound(host, id);
        PlayGolfActivity play = Robolectric.buildActivity(PlayGolfActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The dialog is found by its fragment tag, and its text must name the round's course.
        android.app.DialogFragment dialog = (android.app.DialogFragment) play.getFragmentManager().findFragmentByTag("game in progress dialog");
        assertTrue(((android.widget.TextView) dialog.getDialog().findViewById(R.id.text)).getText().toString().contains("North"));
        dialog.getDialog().findViewById(button).performClick();
        // Idling lets the work posted by the button run before the caller inspects the results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return play;
    }

    @Test
    public void openRoundContinuePracticeDelete() throws Exception {
        AppHarness.makePremium("golfer");
        token = AppHarness.signIn("golfer");
        // Bluetooth is on only for the continue step; it is turned off before the practice step.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        loadCourse(NORTH);

        // continue: the round opens again
        long id = openRound(NORTH, NORTH_TEE);
        PlayGolfActivity play = answerPrevRound(id, R.id.btn_continue_round);
        Intent entry = waitForStarted(play);
        // North has a map, and the golfer may see it
        assertEquals(com.valrelio.mobile.core.app.score.ScoreMapActivity.class.getName(), entry.getComponent().getClassName());
        // Continuing also finishes the setup screen once the map screen is started.
        assertTrue(play.isFinishing());

        // practice: completed and the score sync requested; practice and delete need no Bluetooth
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        answerPrevRound(id, R.id.btn_mark_practice);
        Cursor c = score(id);
        assertEquals(1, c.getInt(c.getColumnIndex("is_complete")));
        c.close();
        // The first account of the app's type. The sync last requested for it must carry
        // sync_content score.
        android.accounts.Account account = android.accounts.AccountManager.get(AppHarness.context()).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0];
        assertEquals("score", org.robolectric.shadows.ShadowContentResolver.getStatus(account, "com.valrelio.mobile.AppProvider").syncExtras.getString("sync_content"));

        // delete a round the server holds: gone there, then here
        final long uploaded = openRound(NORTH, NORTH_TEE);
        upload(uploaded);
        final long sid = serverId(uploaded);
        // A positive server id shows the upload linked the local row to a server score.
        assertTrue(sid > 0);
        answerPrevRound(uploaded, R.id.btn_delete_score);
        // Polls the server's score list until no entry carries the uploaded round's server id.
        AppHarness.waitFor(() -> {
            for (org.json.JSONObject s : AppHarness.server().getState().scores(1001)) {
                if (s.getLong("id") == sid) return false;
            }
            return true;
        }, 10000);
        AppHarness.waitFor(() -> serverId(uploaded) == -1, 10000);
        // a round never uploaded is deleted here only
        long local = openRound(NORTH, NORTH_TEE);
        answerPrevRound(local, R.id.btn_delete_score);
        // With no server copy to remove, only the local row's disappearance is awaited.
        AppHarness.waitFor(() -> serverId(local) == -1, 10000);
    }

    /**
     * For each course, a round uploaded and then deleted locally stands in for one entered
     * elsewhere. Tapping play at that course's mark must resume it as a new local row bound to the
     * same server id.
     */
    @Test
    public void premiumResumeAtDeviceMarkOnCoursesWithAndWithoutAMap() throws Exception {
        AppHarness.makePremium("golfer");
        token = AppHarness.signIn("golfer");
        grantLocation();
        // Canyon has no map: nothing to download; North's map is downloaded first
        long[][] courses = {{71003, 910301}, {NORTH, NORTH_TEE}};
        double[][] marks = {{32.776, -116.982}, {32.871, -116.901}};
        for (int i = 0; i < courses.length; i++) {
            loadCourse(courses[i][0]);
            // a round open on the server (entered on another phone): not on this one
            long other = openRound(courses[i][0], courses[i][1]);
            upload(other);
            long sid = serverId(other);
            // Deleting the local row leaves the server copy as the only record of the round.
            AppHarness.context().getContentResolver().delete(ProviderUriBuilder.buildItemUri("score", other), null, null);

            HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
            home.findViewById(R.id.play_golf_button).performClick();
            AppHarness.waitFor(() -> true, 2000);
            fixAt(marks[i][0], marks[i][1]);
            Intent next = waitForStarted(home);
            assertEquals(PlayGolfActivity.class.getName(), next.getComponent().getClassName());
            // A positive id means a local row was created for the resumed round, unlike the -1 of
            // a fresh start.
            long resumed = next.getLongExtra("score_id_extra", 0);
            assertTrue(resumed > 0);
            // The new local row points at the same server score that was uploaded above.
            assertEquals(sid, serverId(resumed));
            Cursor c = score(resumed);
            assertEquals(courses[i][0], c.getLong(c.getColumnIndex("course_id")));
            c.close();
        }
    }

    @Test
    public void demoRoundOpensAndUploadsNothing() throws Exception {
        token = AppHarness.signIn("golfer");
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        // the dashboard loads the demo course once signed in
        final java.lang.reflect.Field store = activity.DrawerActivity2.class.getDeclaredField("courseStore");
        store.setAccessible(true);
        AppHarness.waitFor(() -> ((app.session.DemoCourse) store.get(null)).isReady(), 20000);
        home.findViewById(R.id.demo_course_button).performClick();
        Intent round = waitForStarted(home);
        // the demo course has a map, shown to everyone
        assertEquals(com.valrelio.mobile.core.app.score.ScoreMapActivity.class.getName(), round.getComponent().getClassName());
        Cursor c = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildTableUri("score"), null, "is_complete=0", null, null);
        assertTrue(c.moveToFirst());
        // The open round is on the demo course, id 67504.
        assertEquals(67504, c.getLong(c.getColumnIndex("course_id")));
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();

        // scores entered on the demo round stay on the phone (the stat types synced first)
        for (final String what : new String[] {"stat_type", "settings"}) {
            AppHarness.runInBackground(() -> {
                Bundle extras = new Bundle();
                extras.putString("sync_content", what);
                // A provider client is acquired for each run and released after the sync returns.
                android.content.ContentProviderClient client = AppHarness.context().getContentResolver().acquireContentProviderClient("com.valrelio.mobile.AppProvider");
                new sync.SyncAdapter(AppHarness.context()).onPerformSync(android.accounts.AccountManager.get(AppHarness.context()).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0],
                        extras, "com.valrelio.mobile.AppProvider", client, new android.content.SyncResult());
                client.release();
                return null;
            });
        }
        // The server's score count before entry. The same count after entry shows nothing was
        // uploaded.
        int before = AppHarness.server().getState().scores(1001).size();
        Cursor r = score(id);
        com.valrelio.mobile.core.entities.Round demo = new com.valrelio.mobile.core.entities.Round(r);
        r.close();
        EnterScoreActivity entry = Robolectric.buildActivity(EnterScoreActivity.class,
                EnterScoreActivity.createIntent(home, demo, null, false, true)).setup().get();
        final android.widget.ListView list = (android.widget.ListView) entry.findViewById(android.R.id.list);
        AppHarness.waitFor(() -> list.getChildCount() > 1, 10000);
        // Tapping the value of the list's second child enters strokes for the current hole.
        list.getChildAt(1).findViewById(R.id.txt_value).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        entry.findViewById(R.id.label_next).performClick();
        // Polls until 1.5 s of wall time have passed, giving any upload triggered by moving on
        // time to happen before the server is checked.
        final long end = System.currentTimeMillis() + 1500;
        AppHarness.waitFor(() -> System.currentTimeMillis() > end, 5000);
        // One detail row of stat type 1 shows the strokes were stored locally.
        Cursor d = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildSubItemUri("score", id, "detail"), null, "stat_type_id = 1", null, null);
        assertEquals(1, d.getCount());
        d.close();
        assertEquals(before, AppHarness.server().getState().scores(1001).size());
        // server_id stays 0: the demo row was never linked to a server score.
        assertEquals(0, serverId(id));
    }

    /**
     * Opens the setup screen directly, without the dashboard, sends one fix, waits up to 10 s for
     * tees and picks the first. Both callers grant location beforehand.
     */
    private PlayGolfActivity playGolfNear(double lat, double lon) {
        PlayGolfActivity play = Robolectric.buildActivity(PlayGolfActivity.class,
                new Intent(AppHarness.context(), PlayGolfActivity.class)).setup().get();
        fixAt(lat, lon);
        final android.widget.Spinner tees = (android.widget.Spinner) play.findViewById(R.id.tee_spinner);
        AppHarness.waitFor(() -> tees.getCount() > 0, 10000);
        tees.setSelection(0);
        return play;
    }

    @Test
    public void premiumMapCourseTermsOnceThenOutsideTheCourse() throws Exception {
        AppHarness.makePremium("golfer");
        token = AppHarness.signIn("golfer");
        grantLocation();
        // North is found near its first tee; then the golfer is far away
        PlayGolfActivity play = playGolfNear(32.871, -116.901);
        // Moving the shadow clock two minutes ahead makes the far-away fix's elapsed time (clock
        // plus fixTime ms) two minutes later than the first fix's.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(2));
        fixAt(51.5, -0.12);
        play.findViewById(R.id.demand_round_start).performClick();
        Intent terms = waitForStarted(play);
        assertEquals(TermsConditionsActivity.class.getName(), terms.getComponent().getClassName());
        // A RESULT_OK from the terms screen counts as accepting them, after which the start goes
        // on.
        shadowOf(play).receiveResult(terms, Activity.RESULT_OK, null);
        Intent outside = waitForStarted(play);
        assertEquals(com.valrelio.mobile.core.app.score.OutsideViewAreaActivity.class.getName(), outside.getComponent().getClassName());
        com.valrelio.mobile.core.app.score.OutsideViewAreaActivity screen =
                Robolectric.buildActivity(com.valrelio.mobile.core.app.score.OutsideViewAreaActivity.class, outside).setup().get();
        // The outside-area text is the oops_text1 string formatted with the course's displayed
        // label.
        assertEquals(AppHarness.context().getString(R.string.oops_text1, "Lakeside Municipal:North"),
                ((android.widget.TextView) screen.findViewById(R.id.text_outside)).getText().toString());

        // the terms are asked once only
        play.findViewById(R.id.demand_round_start).performClick();
        // A second start goes straight to the outside screen, with no terms activity in between.
        assertEquals(com.valrelio.mobile.core.app.score.OutsideViewAreaActivity.class.getName(), waitForStarted(play).getComponent().getClassName());
    }

    @Test
    public void deviceOnAnotherCourseAsksFirst() throws Exception {
        AppHarness.makePremium("golfer");
        token = AppHarness.signIn("golfer");
        grantLocation();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a Linx unit at North that has another course loaded
        standin.device.StandInDevice linx = new standin.device.StandInDevice("C0:11:22:33:77:01", "LINX 7701", "LINX");
        linx.lat = 32.871;
        linx.lon = -116.901;
        linx.courseDefId = 71003;
        // Saving the unit under the LINX provider makes the setup screen take its fixes from the
        // unit.
        new app.bluetooth.ui.DeviceSettings(AppHarness.context()).saveDevice(linx.device, app.location.LocationProvider.LINX);
        // The controller is kept so the finally block can pause the screen.
        org.robolectric.android.controller.ActivityController<PlayGolfActivity> screen = Robolectric.buildActivity(PlayGolfActivity.class,
                new Intent(AppHarness.context(), PlayGolfActivity.class)).setup();
        try {
            final PlayGolfActivity play = screen.get();
            final android.widget.Spinner tees = (android.widget.Spinner) play.findViewById(R.id.tee_spinner);
            // the unit's fixes find North and report the unit's course
            AppHarness.waitFor(() -> tees.getCount() > 0 && ((android.widget.TextView) play.findViewById(R.id.gps_boost)).getText().toString().contains("LINX 7701"), 40000);
            assertEquals("Lakeside Municipal:North", ((android.widget.TextView) play.findViewById(R.id.btn_course)).getText().toString());
            tees.setSelection(0);
            AppHarness.waitFor(() -> true, 1500);

            // yes: the golfer stays to pick the course
            play.findViewById(R.id.demand_round_start).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.app.DialogFragment conflict = (android.app.DialogFragment) play.getFragmentManager().findFragmentByTag("confirmCourseConflict");
            assertEquals(play.getString(R.string.course_conflict_message), ((android.widget.TextView) conflict.getDialog().findViewById(android.R.id.message)).getText().toString());
            ((android.app.AlertDialog) conflict.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(null, shadowOf(play).getNextStartedActivity());
            // no: the round starts on North (the terms first)
            play.findViewById(R.id.demand_round_start).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            conflict = (android.app.DialogFragment) play.getFragmentManager().findFragmentByTag("confirmCourseConflict");
            ((android.app.AlertDialog) conflict.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(TermsConditionsActivity.class.getName(), waitForStarted(play).getComponent().getClassName());
        } finally {
            // Pausing the screen and forgetting the unit run even when an assertion fails.
            screen.pause();
            harness.DeviceLinks.forget(linx);
        }
    }

    @Test
    public void freeUserGatesAndProximityLevels() throws Exception {
        // A basic user, not made premium, exercises the free-user gates.
        token = AppHarness.signIn("basicuser");
        grantLocation();
        // the upgrade offer comes once, before the first new round
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        home.findViewById(R.id.play_golf_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The upgrade dialog is found by a tag equal to the upgrade_title string.
        assertNotNull(home.getFragmentManager().findFragmentByTag(home.getString(R.string.upgrade_title)));
        // The preference defaults to true when absent, so reading false shows the offer was
        // recorded as shown.
        assertTrue(!app.preferences.AppPreferences.getPreferences(home).getBoolean("membership_upgrade_dialog_show", true));

        // a free user starts on a mapped course at once: no terms, no map, score entry
        PlayGolfActivity play = playGolfNear(32.871, -116.901);
        play.findViewById(R.id.demand_round_start).performClick();
        assertEquals(EnterScoreActivity.class.getName(), waitForStarted(play).getComponent().getClassName());

        // the support text when the map file says the user may not see it
        com.valrelio.mobile.core.app.score.OutsideViewAreaActivity.start(play);
        com.valrelio.mobile.core.app.score.OutsideViewAreaActivity denied = Robolectric.buildActivity(
                com.valrelio.mobile.core.app.score.OutsideViewAreaActivity.class, shadowOf(play).getNextStartedActivity()).setup().get();
        assertEquals("Please contact support", ((android.widget.TextView) denied.findViewById(R.id.text_outside)).getText().toString());

        // proximity to the first green: none or over 3000 miles 1, over 5 miles 2, else 3
        app.session.ProximityChecker green = new app.session.ProximityChecker(new com.google.android.gms.maps.model.LatLng(32.871, -116.901));
        assertEquals(1, green.getProximityLevel(null));
        assertEquals(1, green.getProximityLevel(at(51.5, -0.12)));
        assertEquals(2, green.getProximityLevel(at(33.5, -116.901)));
        assertEquals(3, green.getProximityLevel(at(32.9, -116.901)));
    }

    /**
     * A bare fix on a test provider carrying only latitude and longitude, enough for the proximity
     * checks.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }
}
