/*
 * Replaces all stored shots of one round with those in a JSON payload and announces the change.
 * process walks each hole's Shots array and builds a Shot per entry from its start location, club,
 * RFID tag and time. Optional fields are copied only when present and non-null, and each shot is
 * inserted under the round id through ShotDatabase.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import app.shot.ShotDatabase;
import com.valrelio.mobile.core.entities.Shot;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valrelio.mobile.parse.JsonTask;

public class SaveShotsTask extends JsonTask<JSONObject, Void> {

	private final ShotDatabase shotStore;
	private final long scoreId;

	public SaveShotsTask(Context context, long scoreId) {
		super(context);
		this.scoreId = scoreId;
		shotStore = new ShotDatabase(context);
	}
	
	@Override
	public Void process(JSONObject shotJson) throws JSONException {
		// Without a Holes key nothing is deleted or inserted, so the stored shots stay as they
		// are.
		if (!shotJson.has("Holes")) {
			return null;
		}
		JSONArray holes = shotJson.getJSONArray("Holes");
		// The round's old shots are removed before reinsertion, so a Holes array with no shots
		// leaves the round empty and sends no broadcast.
		shotStore.deleteRoundShots(scoreId);
		boolean exist = false;
		for (int i = 0; i < holes.length(); ++i) {
			JSONObject holeJson = holes.getJSONObject(i);
			int holeNumber = holeJson.getInt("holeNumber");
			JSONArray shots = holeJson.getJSONArray("Shots");
			for (int j = 0; j < shots.length(); ++j) {
				JSONObject shotJsonItem = shots.getJSONObject(j);
				Location location = new Location("");
				location.setLatitude(shotJsonItem.getDouble("startLatitude"));
				location.setLongitude(shotJsonItem.getDouble("startLongitude"));
				// startTime is in seconds
				Shot shotData = new Shot(location, shotJsonItem.getInt("clubType"), shotJsonItem.getString("startRFId"), new Date(shotJsonItem.getLong("startTime") * 1000), holeNumber);
				shotData.setShotNumber(shotJsonItem.getInt("shotNumber"));
				// The target location is set only when both coordinates are non-null; org.json's
				// isNull also returns true for an absent key.
				if(!shotJsonItem.isNull("targetLatitude") && !shotJsonItem.isNull("targetLongitude")){
					Location taegrLocation = new Location("");
					taegrLocation.setLatitude(shotJsonItem.getDouble("targetLatitude"));
					taegrLocation.setLongitude(shotJsonItem.getDouble("targetLongitude"));
					shotData.setTargetLocation(taegrLocation);
				}
				if(!shotJsonItem.isNull("targetTypeId")){
					shotData.setTargetTypeId(shotJsonItem.getInt("targetTypeId"));
				}
				if(!shotJsonItem.isNull("shotType")){
					shotData.setShotType(shotJsonItem.getInt("shotType"));
				}
				if(!shotJsonItem.isNull("endRFId")){
					shotData.setEndRfid(shotJsonItem.getString("endRFId"));
				}
				if(!shotJsonItem.isNull("autoId")){
					shotData.setAutoId(shotJsonItem.getLong("autoId"));
				}
				if(!shotJsonItem.isNull("clubTypeCode")){
					shotData.setClubTypeCode(shotJsonItem.getString("clubTypeCode"));
				}
				shotStore.insertShot(scoreId, shotData);
				exist = true;
			}
		}
		// exist becomes true once any shot is inserted, so the reload broadcast fires only when at
		// least one shot was stored.
		if (exist) {
			Intent intent = new Intent("com.valrelio.mobile.SHOT_RECORDS_RELOADED");
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
		return null;		
	}
	
}
