/*
 * Requests the details of one score by its id and parses the reply with a SaveScoreTask. The
 * SaveScoreTask receives the target uri and the includeDetail flag unchanged and yields the
 * resulting ScoreRef.
 */
package app.scorecard2;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import app.tasks.SaveScoreTask;
import com.valrelio.mobile.core.entities.ScoreRef;
import request.RequestFactory;
import server.ParsedServerTask;

public class ScoreDetailTask extends ParsedServerTask<Void, JSONObject, ScoreRef> {
   private boolean includeDetail;
   private long scoreId;
   private Uri uri;

   public ScoreDetailTask(Context context, long scoreId, Uri uri, boolean includeDetail) {
      super(context, RequestFactory.jsonCacheDefault);
      this.scoreId = scoreId;
      this.uri = uri;
      this.includeDetail = includeDetail;
   }

   protected JsonTask<JSONObject, ScoreRef> createParser() {
      return new SaveScoreTask(this.getContext(), this.uri, this.includeDetail);
   }

   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      // Only the score id shapes the request; uri and includeDetail affect parsing alone.
      return builder.scoreDetails(this.scoreId);
   }
}
