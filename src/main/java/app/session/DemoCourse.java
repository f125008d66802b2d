/*
 * Prepares and starts a demo round on one course definition. loadDemoCourse fetches the raw course
 * record to learn the course, map version and first tee ids, saves them to preferences, runs the
 * course data and CroweDownloadTask downloads, and marks the instance ready. The constructor
 * restores those saved ids, so a later instance is ready without any request. startDemoRound
 * replaces incomplete and earlier demo score rows with a new one and launches game setup for it.
 * demoCourseId is static and shared by all instances.
 */
package app.session;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.valrelio.mobile.core.preferences.UserSettings;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.course.download.CroweDownloadTask;
import app.error.ApiErrorBase;
import app.setup.GameSetupBuilder;
import app.preferences.AppPreferences;
import app.request3.CourseDataRequest;
import app.request3.CourseRawRequest;
import app.util3.ProviderUriBuilder;

public class DemoCourse {
  private final Activity activity;
  private final ContentResolver resolver;
  private final long courseDefId;
  private long versionId;
  private long teeId;
  private static long demoCourseId;
  private long demoScoreId;
  private boolean ready = false;

  public DemoCourse(Activity activity, long courseDefId) {
    this.activity = activity;
    this.courseDefId = courseDefId;
    resolver = this.activity.getContentResolver();
    teeId = -1;
    // -1 marks nothing saved; ready needs all three ids to be positive, so a partial save leaves
    // it false and loadDemoCourse fetches again.
    long savedId = AppPreferences.getPreferences(activity).getLong("DEMO_COURSE_ID", -1);
    if (savedId > 0) {
      demoCourseId = savedId;
      versionId = AppPreferences.getPreferences(activity).getLong("DEMO_COURSE_VERSION_ID", -1);
      teeId = AppPreferences.getPreferences(activity).getLong("DEMO_COURSE_TEE_ID", -1);
      ready = demoCourseId > 0 && teeId > 0 && versionId > 0;
    }
  }

  /**
   * Once the ids are removed, the next instance constructed starts out not ready.
   */
  public static void clearDemoCourse(Context context) {
    AppPreferences.getPreferences(context).edit()
        .remove("DEMO_COURSE_ID")
        .remove("DEMO_COURSE_VERSION_ID")
        .remove("DEMO_COURSE_TEE_ID")
        .apply();
  }

  public static long getDemoCourseId() {
    return demoCourseId;
  }

  /**
   * Reads preferences rather than any instance, returning -1 when nothing is saved.
   */
  public static long getDemoCourseVersionId(Context context) {
    return AppPreferences.getPreferences(context).getLong("DEMO_COURSE_VERSION_ID", -1);
  }

  private void createDemoRound() {
    // Every incomplete score and every score on the demo course is deleted before the insert, so a
    // single demo round row remains.
    resolver.delete(ProviderUriBuilder.buildTableUri("score"), "is_complete=0", null);
    resolver.delete(ProviderUriBuilder.buildTableUri("score"), "course_id=" + demoCourseId, null);

    ContentValues values = new ContentValues();
    values.put("course_id", demoCourseId);
    values.put("tee_id", teeId);
    values.put("score_type", 4);
    values.put("nine_hole", false);
    values.put("back", 0);
    values.put("start_hole", 1);
    // play_date is stored in seconds: epoch milliseconds divided by 1000.
    values.put("play_date", new Date().getTime() / 1000L);
    values.put("user_id", UserSettings.getInstance().userId);
    values.put("notify_off", true);
    values.put("sync_state", 1);

    Uri result = resolver.insert(ProviderUriBuilder.buildTableUri("score"), values);
    // The new row id is the last path segment of the returned Uri; a non-numeric segment throws
    // NumberFormatException.
    demoScoreId = Long.parseLong(result.getLastPathSegment());
    if (demoScoreId <= 0) {
      throw new RuntimeException("ERROR creating round");
    }
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Relies on demoCourseId, teeId and versionId being set by a successful load or a ready
   * construction; otherwise teeId is -1.
   */
  public void startDemoRound(Activity activity, boolean notifyOff) {
    createDemoRound();
    new GameSetupBuilder(activity, demoScoreId)
        .setNotifyFriends(notifyOff)
        .setCourseVersionId(versionId)
        .setNewRound(true)
        .setMapAvailable(true)
        .start();
  }

  public boolean loadDemoCourse(final String authToken) {
    if (ready) {
      return true;
    }

    try {
      JSONObject response = new CourseRawRequest(activity, courseDefId).executeSync(authToken);
      // A null response means failure: nothing is saved and ready stays false.
      if (response == null) {
        Log.w("DemoCourse", "Error during load course features for course definition" + courseDefId);
        return false;
      }
      demoCourseId = Long.parseLong(response.getJSONObject("course").getString("id"));
      versionId = Long.parseLong(response.getJSONObject("course").getJSONObject("map").getString("version_id"));
      // The first tee in the tees array is the one the demo round uses.
      teeId = Long.parseLong(response.getJSONObject("course").getJSONArray("tees").getJSONObject(0).getString("id"));
    } catch (ApiErrorBase | JSONException e) {
      e.printStackTrace();
      return false;
    }

    // The ids are saved before the downloads, and clearDemoCourse removes them again on failure,
    // so a half-loaded course is not restored as ready.
    AppPreferences.getPreferences(activity).edit()
        .putLong("DEMO_COURSE_ID", demoCourseId)
        .putLong("DEMO_COURSE_TEE_ID", teeId)
        .putLong("DEMO_COURSE_VERSION_ID", versionId)
        .apply();

    try {
      new CourseDataRequest(activity, demoCourseId).executeSync(authToken);
      // The result of CourseDataRequest is ignored, so only its exception stops the load; a null
      // result from CroweDownloadTask counts as failure.
      if (new CroweDownloadTask(activity, courseDefId, versionId, false).executeSync(authToken) == null) {
        clearDemoCourse(activity);
        return false;
      }
    } catch (ApiErrorBase e) {
      e.printStackTrace();
      clearDemoCourse(activity);
      return false;
    }
    ready = true;
    return true;
  }
}
