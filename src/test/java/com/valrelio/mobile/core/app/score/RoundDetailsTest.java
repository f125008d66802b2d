/*
 * Tests for the round details screen, run under Robolectric against the harness's in-process
 * server. finishedRound signs in, saves a nine-hole score built from STROKES and PUTTS on the
 * server, and runs a full sync so the local score table gets the row. open then starts
 * RoundDetailsActivity on that local id and waits for the screen to fill its views. The tests read
 * the views, option menu, dialogs and started intents, and one test edits the server copy and runs
 * a score-only sync to see the open screen reload.
 */
package com.valrelio.mobile.core.app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.skycaddie.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.util3.ProviderUriBuilder;
import harness.AppHarness;
import harness.Screens;
import sync.SyncAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class RoundDetailsTest {

    /** Lakeside Municipal North, Blue tee: pars 4 3 4 5 4 4 3 5 4 (36). */
    static final long TEE = 910101;
    /**
     * One entry per hole, index h-1 for hole h; 5+3+4+6+4+5+3+5+4 = 39, three over the par of 36,
     * which gives the "39 (+3)" the tests expect.
     */
    static final int[] STROKES = {5, 3, 4, 6, 4, 5, 3, 5, 4};
    /**
     * 2+1+2+3+2+2+1+2+2 = 17, the putts figure the stats screen shows; it has the same length as
     * STROKES, since the loop below indexes both by hole.
     */
    static final int[] PUTTS = {2, 1, 2, 3, 2, 2, 1, 2, 2};

    /**
     * A round finished and uploaded (it is on the server, with strokes and putts), brought into
     * the tables by the full sync that follows sign-in; returns its local id.
     */
    public static long finishedRound(String username, JSONObject extra) throws Exception {
        // Sign-in comes first: the server user id is looked up by username, and the sync below
        // runs for that account.
        AppHarness.signIn(username);
        int user = AppHarness.server().getState().findUserId(username);
        // Two stats entries, each keyed "h1" to "h9"; the first carries STROKES and the second
        // PUTTS, and aScoreSyncReloadsTheOpenRound edits the first one's "h1" to change the total.
        JSONObject stat = new JSONObject().put("stat_type_id", 1);
        JSONObject putts = new JSONObject().put("stat_type_id", 3);
        for (int h = 1; h <= STROKES.length; h++) {
            stat.put("h" + h, STROKES[h - 1]);
            putts.put("h" + h, PUTTS[h - 1]);
        }
        // The caller's extra is copied by parsing its text, so the caller's object is not changed;
        // the fixed fields put afterwards override any of the same name in extra.
        JSONObject round = new JSONObject(extra.toString()).put("tee_id", TEE).put("date", 1780000000L)
                .put("score_type", 1).put("is_complete", 1).put("nine_hole", 1).put("rating", 35.2).put("slope", 121)
                .put("stats", new org.json.JSONArray().put(stat).put(putts));
        // The server's reply nests the new score under "score"; its id is what links it to the
        // local row after the sync.
        long serverId = AppHarness.server().getState().saveScore(user, round).getJSONObject("score").getLong("id");
        sync(username, null);
        // The local row is found by server_id; assertTrue fails the test if the sync did not bring
        // the round in.
        Cursor c = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildTableUri("score"),
                new String[]{"_id"}, "server_id = ?", new String[]{Long.toString(serverId)}, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** A sync as the system runs it for SyncAdapter.requestSync(context, what); null is a full sync. */
    public static void sync(final String username, final String what) throws Exception {
        // onPerformSync is called directly through the harness on a background thread, and the
        // call returns after the sync has run, so callers can query the tables right away.
        AppHarness.runInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                Bundle extras = new Bundle();
                // what goes straight into "sync_content"; "score" in aScoreSyncReloadsTheOpenRound
                // limits the sync to scores.
                extras.putString("sync_content", what);
                ContentProviderClient client = AppHarness.context().getContentResolver()
                        .acquireContentProviderClient("com.valrelio.mobile.AppProvider");
                try {
                    new SyncAdapter(AppHarness.context()).onPerformSync(new Account(username, AppHarness.ACCOUNT_TYPE),
                            extras, "com.valrelio.mobile.AppProvider", client, new SyncResult());
                } finally {
                    // The provider client is released even when the sync throws.
                    client.close();
                }
                return null;
            }
        });
    }

    /**
     * saved maps to the "show_save_alert" extra, which makes the screen show its saved dialog.
     */
    public static RoundDetailsActivity open(long scoreId, boolean saved) {
        Intent intent = new Intent(AppHarness.context(), RoundDetailsActivity.class)
                .putExtra("score_id", scoreId).putExtra("show_save_alert", saved);
        final RoundDetailsActivity activity = Robolectric.buildActivity(RoundDetailsActivity.class, intent).setup().get();
        // The screen fills its views after setup, so this polls until both the total and the tee
        // name have text, with 10000 as the harness's timeout argument.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.total_score_with_difference).length() > 0
                        && text(activity, R.id.score_tee_name).length() > 0;
            }
        }, 10000);
        return activity;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the layout.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void finishedRoundShowsCourseTeeDateAndTotalWithToPar() throws Exception {
        // true asks for the saved alert checked on the next line.
        RoundDetailsActivity activity = open(finishedRound("golfer", new JSONObject()), true);

        assertEquals("Your round has been saved.", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("Lakeside Municipal:North", text(activity, R.id.score_course_name));
        assertEquals("Blue", text(activity, R.id.score_tee_name));
        assertEquals("35.2 / 121", text(activity, R.id.score_tee_result));
        // 39 strokes against par 36 gives "+3".
        assertEquals("39 (+3)", text(activity, R.id.total_score_with_difference));
        assertEquals("May 28, 2026", text(activity, R.id.score_date));
    }

    @Test
    public void shareOffersTheRoundInAChooser() throws Exception {
        // An app that takes shared text.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // An exported activity with an ACTION_SEND text/plain filter is registered in the shadow
        // package manager, so the share chooser has one target and its first submenu item is this
        // activity.
        ActivityInfo compose = new ActivityInfo();
        compose.name = mail.getClassName();
        compose.packageName = mail.getPackageName();
        compose.exported = true;
        compose.applicationInfo = new ApplicationInfo();
        compose.applicationInfo.packageName = mail.getPackageName();
        shadowOf(AppHarness.context().getPackageManager()).addOrUpdateActivity(compose);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(AppHarness.context().getPackageManager()).addIntentFilterForActivity(mail, send);
        // the round was played on a course found in the app, whose details it stored
        final String token = AppHarness.signIn("golfer");
        // The course details are fetched in the background with the sign-in token before the
        // screen opens, so the share text can be built from stored course data.
        AppHarness.runInBackground(() -> new app.request3.CourseDataRequest(AppHarness.context(), 71001).executeSync(token));
        RoundDetailsActivity activity = open(finishedRound("golfer", new JSONObject()), false);

        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem share = menu.findItem(R.id.menu_item_share);
        // Opening the share item fills its submenu; choosing item 0 starts the send intent read
        // back below.
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mail, sent.getComponent());
        // The link ends in the course's facility id.
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the 39 from STROKES and the course name the details screen shows.
        assertTrue(text, text.startsWith("Shot 39 at Lakeside Municipal:North http://courses.example/courses/course/502 "));
        assertTrue(text, text.endsWith(" @ExampleGolf"));
    }

    @Test
    public void aScoreSyncReloadsTheOpenRound() throws Exception {
        // finishedRound returns the local id; the server id needed to edit the server copy is read
        // back from it by serverIdOf.
        final long scoreId = finishedRound("golfer", new JSONObject());
        final RoundDetailsActivity activity = open(scoreId, false);
        assertEquals("39 (+3)", text(activity, R.id.total_score_with_difference));

        // The round is corrected on the server (a stroke less on hole 1); its stamp counts seconds.
        Thread.sleep(1100);
        int user = AppHarness.server().getState().findUserId("golfer");
        long serverId = serverIdOf(scoreId);
        JSONObject round = null;
        // Keeps the last server score whose id matches; if none matches, round stays null and the
        // next statement throws.
        for (JSONObject s : AppHarness.server().getState().scores(user)) {
            round = s.getLong("id") == serverId ? s : round;
        }
        // Hole 1 in the first stats entry drops from 5 to 4, so the total goes from 39 to 38 and
        // the difference from +3 to +2.
        round.getJSONArray("stats").getJSONObject(0).put("h1", 4);
        AppHarness.server().getState().saveScore(user, round);

        // A score-only sync; the open activity is not rebuilt, so the new text must come from its
        // own reload.
        sync("golfer", "score");
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "38 (+2)".equals(text(activity, R.id.total_score_with_difference));
            }
        }, 10000);
    }

    @Test
    public void statsButtonOpensTheRoundsStats() throws Exception {
        RoundDetailsActivity activity = open(finishedRound("golfer", new JSONObject()), false);
        // Robolectric records the started intent instead of launching it; the stats activity is
        // then built from that intent.
        activity.findViewById(R.id.view_score_stats).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoundStatsActivity.class.getName(), started.getComponent().getClassName());

        RoundStatsActivity stats = Robolectric.buildActivity(RoundStatsActivity.class, started).setup().get();
        List<String> texts = Screens.texts(stats.findViewById(android.R.id.list));
        // The first three texts are the round's heading, "Putts" and 17, the sum of PUTTS; a
        // second "Putts" after index 2 belongs to the average section.
        assertEquals(Arrays.asList("This round", "Putts", "17"), texts.subList(0, 3));
        assertTrue(texts.toString(), texts.contains("Your average") && texts.lastIndexOf("Putts") > 2);
    }

    @Test
    public void withoutItsTeeTheStatsButtonSaysNoData() throws Exception {
        long scoreId = finishedRound("golfer", new JSONObject());
        // This first opening stores the round's holes, which later openings use as the scorecard.
        open(scoreId, false);
        // Its tee is gone; the holes stored on the first opening make the scorecard, so the tee
        // is not fetched again.
        AppHarness.context().getContentResolver().delete(
                ProviderUriBuilder.buildNestedItemUri("course", 71001, "tee", TEE), null, null);
        // A second activity on the same round, without the saved alert extra; it waits only for
        // the total, not for the tee name as open does.
        final RoundDetailsActivity activity = Robolectric.buildActivity(RoundDetailsActivity.class,
                new Intent(AppHarness.context(), RoundDetailsActivity.class).putExtra("score_id", scoreId)).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.total_score_with_difference).length() > 0;
            }
        }, 10000);
        activity.findViewById(R.id.view_score_stats).performClick();
        // With the tee gone the click starts nothing, and the screen shows its no-data text and a
        // retry button instead.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 720 by 1280 before its texts are collected.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        assertTrue(Screens.texts(decor).toString(), Screens.texts(decor).containsAll(Arrays.asList("The data could not be loaded.", "Retry")));
    }

    @Test
    public void companionButtonOpensTheAppForPremiumAndTheUpgradeForFree() throws Exception {
        // The premium flag is set before the round is made and the screen opened.
        AppHarness.makePremium("golfer");
        RoundDetailsActivity premium = open(finishedRound("golfer", new JSONObject()), false);
        premium.findViewById(R.id.btn_launchskygolf).performClick();
        // This intent is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent store = shadowOf((android.app.Application) AppHarness.context()).getNextStartedActivity();
        // Not installed here: its store page.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        // A second user, "basicuser", gets a round of its own; the same button then asks for the
        // upgrade.
        RoundDetailsActivity free = open(finishedRound("basicuser", new JSONObject()), false);
        free.findViewById(R.id.btn_launchskygolf).performClick();
        ShadowActivity.IntentForResult upgrade = shadowOf(free).getNextStartedActivityForResult();
        assertEquals(PremiumUpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        // The upgrade is started for a result with request code 3333.
        assertEquals(3333, upgrade.requestCode);
    }

    /**
     * moveToFirst's result is not checked, so a missing row fails in getLong.
     */
    private static long serverIdOf(long scoreId) {
        Cursor c = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildItemUri("score", scoreId),
                new String[]{"server_id"}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
