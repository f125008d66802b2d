/*
 * Posts a prepared round payload to the save-tracked-round endpoint as form fields. The reply is
 * parsed by an AutoStatStoreExecutor given the score id and the session.
 */
package app.scorecard2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import app.sync2.AutoStatStoreExecutor;
import request.RequestFactory;
import server.ParsedServerTask;

public class ScoreSyncTask extends ParsedServerTask<Map<String, String>, JSONObject, Boolean> {
   private final JSONObject payload;
   private final long scoreId;
   private String session;

   public ScoreSyncTask(Context context, JSONObject payload, long scoreId) {
      super(context, RequestFactory.mapBodyFactory);
      this.payload = payload;
      this.scoreId = scoreId;
   }

   protected JsonTask<JSONObject, Boolean> createParser() {
      return new AutoStatStoreExecutor(this.getContext(), this.scoreId, this.session);
   }

   protected Map<String, String> buildBody() {
      // The reload-start broadcast goes out each time the body is built, before any response
      // arrives.
      LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent("com.valrelio.mobile.ACTION_SCORES_START_RELOADED"));
      Map<String, String> body = new HashMap<>();
      body.put("dev", "DEV_KEY_PLACEHOLDER");
      // session is set by buildUrl, so it is null here and in createParser unless buildUrl has run
      // first. The payload is sent as its JSON string.
      body.put("session", this.session);
      body.put("data", this.payload.toString());
      return body;
   }

   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      this.session = builder.getAuthToken();
      return builder.saveTrackedRound();
   }
}
