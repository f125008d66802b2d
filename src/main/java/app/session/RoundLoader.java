/*
 * Finds the user's latest open round in the server's reply to a location submission and brings it
 * onto the device. It downloads the score detail into the local score table, removes other
 * incomplete scores and downloads course data. For premium users with a mapped course it also runs
 * CroweDownloadTask. The steps chain through ServerTask callbacks, with fields holding the ids
 * parsed from the round between steps. Outcomes reach the listener as onRoundReady with the local
 * score id, or -1 on error. loadRound sets the listener, so it has to start the chain.
 */
package app.session;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.course.download.CroweDownloadTask;
import app.database.AppDatabase;
import app.request3.CourseDataRequest;
import app.scorecard2.LocationSubmitTask;
import app.scorecard2.ScoreDetailTask;
import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.entities.ScoreRef;
import server.ServerTask;

public class RoundLoader {

  private final Activity activity;
  private RoundCallback listener;
  private long scoreId;
  private long courseDefId;
  private long courseVersionId;
  private long scoreCardId;
  private long localScoreId;

  public interface RoundCallback {
    void onRoundReady(long scoreId);
  }

  public RoundLoader(Activity activity) {
    this.activity = activity;
  }

  /**
   * Keeps only an incomplete row whose server id equals scoreId; before any round is parsed,
   * scoreId is still 0.
   */
  private void deleteIncompleteScores() {
    activity.getContentResolver().delete(ProviderUriBuilder.buildTableUri("score"),
        "is_complete=0 AND server_id != " + scoreId, null);
  }

  /**
   * Among incomplete rounds that have GeoResults, picks the one with the largest
   * matchLastShotTime; for times 100 and 250 the 250 round wins. A JSON error ends the scan and
   * returns the best found so far, or null.
   */
  private JSONObject findLatestOpenRound(JSONObject response) {
    JSONObject round = null;
    try {
      JSONArray rounds = response.getJSONArray("Rounds");
      // Long.MIN_VALUE means any real shot time beats the starting value.
      long latest = Long.MIN_VALUE;

      for (int i = 0; i < rounds.length(); i++) {
        JSONObject obj = rounds.getJSONObject(i);
        boolean isComplete = obj.getBoolean("isScoreComplete");
        if (isComplete) {
          continue;
        }

        JSONObject geo = obj.optJSONObject("GeoResults");
        if (geo == null) {
          continue;
        }
        long matchLastShotTime = geo.getLong("matchLastShotTime");
        if (matchLastShotTime > latest) {
          round = obj;
          latest = matchLastShotTime;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return round;
  }

  private void downloadCourse() {
    // Both this request and hasMap identify the course by scoreCardId, while the CroweDownloadTask
    // uses courseDefId.
    ServerTask<Void, JSONObject, Void> courseDataRequest = new CourseDataRequest(activity, scoreCardId);
    courseDataRequest.setErrorHandler(new ServerTask.ErrorHandler() {
      @Override public boolean onError(Throwable e) {
        Log.w("!!!!", "Error download course");
        listener.onRoundReady(-1);
        return true;
      }
    });
    courseDataRequest.execute(new ServerTask.ResultCallback<Void>() {
      @Override public void onResult(Void result) {
        downloadMapImage();
      }
    });
  }

  private void downloadMapImage() {
    if (!UserStatus.getInstance().isPremiumUser()) {
      // Basic users have no crowe.
      Log.w("!!!!", "No need download crowe for basic user");
      listener.onRoundReady(localScoreId);
      return;
    }
    if (!hasMap()) {
      // A course without a map has no crowe to download, as on the course list.
      listener.onRoundReady(localScoreId);
      return;
    }

    ServerTask task = new CroweDownloadTask(activity, courseDefId, courseVersionId, false);
    task.setErrorHandler(new ServerTask.ErrorHandler() {
      @Override public boolean onError(Throwable exception) {
        Log.w("!!!!", "Error download crowe");
        listener.onRoundReady(-1);
        return true;
      }
    });
    task.execute(new ServerTask.ResultCallback<Uri>() {
      @Override public void onResult(Uri result) {
        // A null Uri from the download counts as failure and is reported as -1.
        boolean imageDownloaded = result != null;
        listener.onRoundReady(imageDownloaded ? localScoreId : -1);
      }
    });
  }

  private void startRound(JSONObject round) {
    try {
      scoreId = round.getLong("scoreId");
      scoreCardId = round.getLong("scoreCardId");
      courseDefId = round.getLong("courseDefId");
      courseVersionId = round.getLong("courseVersionId");
    } catch (JSONException e) {
      e.printStackTrace();
      listener.onRoundReady(-1);
      return;
    }

    Uri destination = ProviderUriBuilder.buildTableUri("score");
    // An existing local row is overwritten through its item Uri; otherwise the table Uri is used
    // and the last ScoreDetailTask argument is true, as no local row exists.
    localScoreId = findLocalScoreId(scoreId);
    if (localScoreId > 0) {
      destination = ProviderUriBuilder.buildItemUri("score", localScoreId);
    }
    ServerTask<Void, JSONObject, ScoreRef> downloadScoreTask =
        new ScoreDetailTask(activity, scoreId, destination, localScoreId == -1);
    downloadScoreTask.setErrorHandler(new ServerTask.ErrorHandler() {
      @Override public boolean onError(Throwable e) {
        listener.onRoundReady(-1);
        return true;
      }
    });
    downloadScoreTask.execute(new ServerTask.ResultCallback<ScoreRef>() {
      @Override public void onResult(ScoreRef result) {
        deleteIncompleteScores();
        // The lookup is repeated because a freshly inserted row only gets its local id during the
        // download.
        localScoreId = findLocalScoreId(scoreId);
        downloadCourse();
      }
    });
  }

  public void loadRound(Location location, final RoundCallback callback) {
    listener = callback;
    ServerTask<Void, JSONObject, JSONObject> task = new LocationSubmitTask(activity, location);
    task.setErrorHandler(new ServerTask.ErrorHandler() {
      @Override public boolean onError(Throwable e) {
        callback.onRoundReady(-1);
        return true;
      }
    });
    task.execute(new ServerTask.ResultCallback<JSONObject>() {
      @Override public void onResult(JSONObject openRound) {
        JSONObject round = findLatestOpenRound(openRound);
        if (round == null) {
          // With no open round, incomplete local scores are removed before -1 is reported.
          deleteIncompleteScores();
          callback.onRoundReady(-1);
          return;
        }
        startRound(round);
      }
    });
  }

  /**
   * True when the course row exists and either has a hole image or counts as mapped without one;
   * the cursor is closed in every case.
   */
  private boolean hasMap() {
    Cursor cursor = activity.getContentResolver().query(ProviderUriBuilder.buildItemUri("course", scoreCardId),
        null, null, null, null);
    try {
      return cursor.moveToFirst() && (AppDatabase.getBoolean(cursor, "hasHoleImage")
          || Course.isCourseMappedWithoutImage(cursor));
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns the newest local row, with the highest _id, for the server id, or -1 when there is
   * none or the query gives no cursor.
   */
  long findLocalScoreId(long serverId) {
    Uri scoreUri = ProviderUriBuilder.buildTableUri("score");
    ContentResolver resolver = activity.getContentResolver();
    Cursor cursor = resolver.query(scoreUri, new String[] { "_id" },
        "score.server_id = " + serverId,
        null, "_id DESC LIMIT 1");
    try {
      return cursor != null && cursor.moveToFirst() ? AppDatabase.getLong(cursor, "_id") : -1;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
