/*
 * Requests the score update times and turns the reply into a list of ScoreStamp entries.
 */
package app.scorecard2;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import request.RequestFactory;
import server.ParsedServerTask;

public class ScoreListTask extends ParsedServerTask<Void, JSONObject, List<app.tasks.ScoreListTask.ScoreStamp>> {
   public ScoreListTask(Context context) {
      super(context, RequestFactory.jsonCacheDefault);
   }

   protected JsonTask<JSONObject, List<app.tasks.ScoreListTask.ScoreStamp>> createParser() {
      // This is the parser class of the same simple name from app.tasks, not this task; the full
      // name keeps the two apart.
      return new app.tasks.ScoreListTask(this.getContext());
   }

   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      return builder.scoreUpdateTime();
   }
}
