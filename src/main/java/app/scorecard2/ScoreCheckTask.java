/*
 * Fetches the tracked round for a score id and hands the JSON reply to an AutoStatStoreExecutor
 * bound to the course id and the session token.
 */
package app.scorecard2;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import app.sync2.AutoStatStoreExecutor;
import request.RequestFactory;
import server.ParsedServerTask;

public class ScoreCheckTask extends ParsedServerTask<Void, JSONObject, Boolean> {
   private final long courseId;
   private final long scoreId;
   private String sessionToken;

   public ScoreCheckTask(Context context, long scoreId, long courseId) {
      super(context, RequestFactory.jsonCacheDefault);
      this.scoreId = scoreId;
      this.courseId = courseId;
   }

   protected JsonTask<JSONObject, Boolean> createParser() {
      return new AutoStatStoreExecutor(this.getContext(), this.courseId, this.sessionToken);
   }

   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      // The token is captured here, so createParser sees it only if buildUrl has already run;
      // before that the token is null.
      this.sessionToken = builder.getAuthToken();
      return builder.trackedRound(String.valueOf(this.scoreId));
   }
}
