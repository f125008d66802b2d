/*
 * Uploads one locally stored score, read from the content provider by LocalScoreReader, as a form
 * field named data that holds a "score" object. The reply is saved back into the same score item
 * through a SaveScoreTask subclass that edits the reply first. When a user is logged in and reader
 * settings exist, the device-specific endpoint is used with the reader's firmware, the logger and
 * the esn. Otherwise the plain saveScoreHbh endpoint is used.
 */
package app.scorecard2;

import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.entities.ScoreRef;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import app.model.ReaderInfo;
import com.valrelio.mobile.parse.JsonTask;
import app.tasks.SaveScoreTask;
import app.util3.ProviderUriBuilder;
import app.util3.TextFormats;
import request.RequestFactory;
import server.ParsedServerTask;

public class ScoreUploadTask extends ParsedServerTask<Map<String, String>, JSONObject, ScoreRef> {
   private final long scoreId;

   public ScoreUploadTask(Context context, long scoreId) {
      super(context, RequestFactory.mapBodyFactory);
      this.scoreId = scoreId;
   }

   /**
    * The reply is the round as it was sent. Its completion flag is not written back: a round
    * completed here while its last hole was on the way (the end of a round) stays complete.
    */
   protected JsonTask<JSONObject, ScoreRef> createParser() {
      return new SaveScoreTask(this.getContext(), ProviderUriBuilder.buildItemUri("score", this.scoreId), false) {
         @Override
         public ScoreRef process(JSONObject reply) throws OperationApplicationException, RemoteException, JSONException {
            // isNull is true both for a missing score and for a JSON-null score, so replies
            // without a score object pass to the parent unchanged.
            if (!reply.isNull("score")) {
               reply.getJSONObject("score").remove("is_complete");
            }
            return super.process(reply);
         }
      };
   }

   protected Map<String, String> buildBody() {
      JSONObject data = new JSONObject();
      LocalScoreReader reader = new LocalScoreReader(this.getContext().getContentResolver());

      try {
         // If building the score JSON throws, the stack trace is printed and the body is still
         // sent with whatever data holds.
         data.put("score", reader.buildScoreJson(this.scoreId));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      Map<String, String> body = new HashMap<>();
      body.put("data", data.toString());
      return body;
   }

   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      if (SkyApp.isLoggedIn()) {
         ReaderInfo readerInfo = SkyApp.getSession().getSettings();
         if (readerInfo != null) {
            // Leading zeros are stripped from the firmware string before it goes into the URL.
            return builder.saveScoreHbhForDevice(TextFormats.stripLeadingZeros(readerInfo.firmware), SkyApp.getSession().getDevice().logger.toString(), readerInfo.esn);
         }
      }

      return builder.saveScoreHbh();
   }
}
