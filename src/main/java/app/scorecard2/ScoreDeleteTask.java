/*
 * Asks the server to delete a score, with the URL built from the course id. Once a reply is
 * parsed, it removes the local score row for the score id.
 */
package app.scorecard2;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import app.util3.ProviderUriBuilder;
import request.RequestFactory;
import server.ParsedServerTask;

public class ScoreDeleteTask extends ParsedServerTask<Void, JSONObject, Boolean> {
   private long courseId;
   private long scoreId;

   public ScoreDeleteTask(Context context, long scoreId, long courseId) {
      super(context, RequestFactory.jsonCacheDefault);
      this.scoreId = scoreId;
      this.courseId = courseId;
   }

   protected JsonTask<JSONObject, Boolean> createParser() {
      return new JsonTask<JSONObject, Boolean>(this.getContext()) {
         public Boolean process(JSONObject response) {
            // The local row is deleted and TRUE is returned for any parsed reply; the contents of
            // the reply are not inspected.
            this.getContentResolver().delete(ProviderUriBuilder.buildItemUri("score", ScoreDeleteTask.this.scoreId), null, null);
            return Boolean.TRUE;
         }
      };
   }

   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      return builder.deleteScore(this.courseId);
   }
}
