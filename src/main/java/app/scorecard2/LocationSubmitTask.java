/*
 * Sends a server request whose URL is built from a Location by roundsForMark; parseResponse hands
 * the JSON response back unchanged.
 */
package app.scorecard2;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import request.RequestFactory;
import server.ServerTask;

public class LocationSubmitTask extends ServerTask<Void, JSONObject, JSONObject> {
   private final Location location;

   public LocationSubmitTask(Activity activity, Location location) {
      super(activity, RequestFactory.jsonCacheDefault);
      this.location = location;
   }

   protected JSONObject parseResponse(JSONObject response) {
      return response;
   }

   /**
    * The location given to the constructor is the only input to the request and is passed straight
    * to the URL builder.
    */
   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      return builder.roundsForMark(this.location);
   }
}
