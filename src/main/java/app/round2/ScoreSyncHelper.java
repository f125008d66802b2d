/*
 * Finishes a round's score. start reads the score row (course, nine-hole flag, server id) and
 * counts the scored holes. A complete score, or an incomplete one that is already synced when
 * autoSubmit is set, goes to completeScore; anything else shows ScoreIncompleteDialog.
 * completeScore marks the score complete, sets its sync state, requests a sync except for the demo
 * course, and then either navigates to the dashboard and round details or shows NoInternetDialog.
 * courseId is filled in by start, which the private steps rely on.
 */
package app.round2;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.score.RoundDetailsActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

import app.database.AppDatabase;
import app.dialog.score.ScoreIncompleteDialog;
import app.session.DemoCourse;
import app.util3.DeviceAndParseUtils;
import app.util3.ProviderUriBuilder;
import sync.SyncAdapter;

public class ScoreSyncHelper {

    private Activity activity;
    private long scoreId;
    private boolean autoSubmit;
    private Uri scoreUri;
    private long courseId;

    public ScoreSyncHelper(Activity activity, long scoreId, boolean autoSubmit) {
        this.activity = activity;
        this.scoreId = scoreId;
        this.autoSubmit = autoSubmit;

        scoreUri = ProviderUriBuilder.buildItemUri("score", scoreId);
    }

    /**
     * Counts detail rows with stat_type_id 1 and a positive value through a count(*) projection on
     * the score's detail URI; returns 0 if the cursor has no row.
     */
    private int countScoredHoles() {
        Uri detailsUri = Uri.withAppendedPath(scoreUri, "detail");
        String[] projection = new String[]{"count(*)"};

        String selection = "stat_type_id=1 AND value >0 ";

        Cursor cursor = activity.getContentResolver().query(detailsUri, projection, selection, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    private void showPrompt() {
        ScoreIncompleteDialog submitDialog = ScoreIncompleteDialog.newInstance(scoreId, courseId, true);
        submitDialog.show(activity.getFragmentManager(), ScoreIncompleteDialog.TAG);
    }


    private void submitScore() {
        completeScore(activity, courseId, scoreId);
    }

    public static void completeScore(Activity activity, long courseId, long scoreId) {

        Uri scoreUri = ProviderUriBuilder.buildItemUri("score", scoreId);
        ContentValues cv = new ContentValues();
        cv.put("is_complete", 1);

        // The demo course gets sync_state 1 and no sync request; every other course gets
        // sync_state 0 and a score sync.
        if(courseId == DemoCourse.getDemoCourseId()) {
            cv.put("sync_state", 1);
            activity.getContentResolver().update(scoreUri, cv, null, null);
        } else {
            cv.put("sync_state", 0);
            activity.getContentResolver().update(scoreUri, cv, null, null);
            SyncAdapter.requestSync(activity, "score");
        }

        // Navigates directly unless the user is logged in, the session is connected and the device
        // has no network; only in that case the dialog is shown, and its OK button performs the
        // same navigation.
        if(!SkyApp.isLoggedIn() || !SkyApp.getSession().isConnected() || DeviceAndParseUtils.isNetworkConnected(activity)){
            HomeDashboardActivity.launch(activity);
            RoundDetailsActivity.launch(activity, scoreId, true);
        }
        else {
            NoInternetDialog noInternetdialog = NoInternetDialog.newInstance(scoreId, activity.getString(R.string.message_dlg_no_internet_connection_gt), activity.getString(R.string.no_connection));
            noInternetdialog.show(activity.getFragmentManager(),"NoInternetWithDeviceConnected");
        }
    }

    public void start() {
        Cursor cursor = activity.getContentResolver().query(scoreUri,
                new String[]{"nine_hole", "server_id", "course_id"}, null, null, null);
        // If the score row is missing, these defaults apply and courseId stays 0.
        boolean nineholes = false;
        boolean synced=false;
        try {
            if (cursor.moveToFirst()) {
                courseId = AppDatabase.getLong(cursor, "course_id");
                nineholes = AppDatabase.getBoolean(cursor, "nine_hole");

                long serverId = AppDatabase.getLong(cursor, "server_id");
                // A positive server id counts as already synced.
                synced = serverId > 0;
            }
        } finally {
            cursor.close();
        }

        int scored = countScoredHoles();
        // A nine-hole round needs exactly 9 scored holes and any other round exactly 18; e.g. 17
        // of 18 is incomplete, and so is 18 on a nine-hole round.
        boolean incomplete = (nineholes && scored != 9)
                || (!nineholes && scored != 18);

        // && binds tighter than ||, so this reads as: not incomplete, or both synced and
        // autoSubmit.
        if (!incomplete || synced && autoSubmit) {
            submitScore();
        } else {
            showPrompt();
        }
    }
}
