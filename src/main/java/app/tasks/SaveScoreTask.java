/*
 * Stores one round received as JSON in the app's content provider and returns a ScoreRef for it.
 * process picks the round object and writes the score row at once. It then adds course and tee
 * rows only when none exist for their ids, queues stat and per-hole detail inserts in operations,
 * and applies them as one batch. Manual-entry flags of the old detail rows are read before those
 * rows are deleted, so the rebuilt rows keep them. A local broadcast follows the batch.
 */
package app.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import app.util3.ProviderUriBuilder;
import app.util3.RoundJsonMapper;
import com.valrelio.mobile.core.entities.GolferLookup;
import com.valrelio.mobile.core.entities.ScoreRef;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valrelio.mobile.parse.JsonTask;

public class SaveScoreTask extends JsonTask<JSONObject, ScoreRef> {

	/**
	 * Queued stat and detail inserts; recreated by each process call and filled by saveStats.
	 */
	private ArrayList<ContentProviderOperation> operations;
	/**
	 * For an update, this is the existing score row passed to the constructor; an insert replaces
	 * it with the URI the provider returns. In both cases its last path segment is read as the
	 * local score id.
	 */
	private Uri uri;
	private final boolean isInsert;

	public SaveScoreTask(Context ctx, Uri uri, boolean isInsert) {
		super(ctx);
		this.uri = uri;
		this.isInsert = isInsert;
	}

	// Maps hole index to the stat type ids that were entered manually for that hole.
	private static Hashtable<Integer, ArrayList<Integer>> loadManualEntries(Context ctx, Uri detailUri) {
		Hashtable<Integer, ArrayList<Integer>> manualEntries = new Hashtable<Integer, ArrayList<Integer>>();
		Cursor detailCursor = ctx.getContentResolver().query(detailUri, null, null, null, null);
		try {
			// An empty result yields an empty table. Rows with manual_entry 0 are skipped, so rows
			// (hole 4, stat 7, manual 1) and (hole 4, stat 8, manual 0) give {4: [7]}.
			if (detailCursor.moveToFirst()) {
				int holeIndex = detailCursor.getColumnIndex("hole_index");
				int manualIndex = detailCursor.getColumnIndex("manual_entry");
				int statIndex = detailCursor.getColumnIndex("stat_type_id");
				do {
					int manualEntry = detailCursor.getInt(manualIndex);
					if (manualEntry > 0) {
						int statId = detailCursor.getInt(statIndex);
						int hole = detailCursor.getInt(holeIndex);
						ArrayList<Integer> statTypeList = manualEntries.get(hole);
						if(statTypeList == null){
							statTypeList = new ArrayList<Integer>();
							manualEntries.put(hole, statTypeList);
						}
						statTypeList.add(statId);
					}
				} while (detailCursor.moveToNext());
			}
		} finally {
			if (detailCursor != null) {
				detailCursor.close();
			}
		}
		return manualEntries;
	}

	/**
	 * Same grouping as loadManualEntries, but the selection limits the query to one hole_index.
	 */
	public static Hashtable<Integer, ArrayList<Integer>> loadHoleManualEntries(Context ctx, Uri detailUri, int holeIndexValue) {
		Hashtable<Integer, ArrayList<Integer>> manualEntries = new Hashtable<Integer, ArrayList<Integer>>();
		Cursor detailCursor = ctx.getContentResolver().query(detailUri, null, "hole_index=" + holeIndexValue, null, null);
		try {
			if (detailCursor.moveToFirst()) {
				int holeIndex = detailCursor.getColumnIndex("hole_index");
				int manualIndex = detailCursor.getColumnIndex("manual_entry");
				int statIndex = detailCursor.getColumnIndex("stat_type_id");
				do {
					int manualEntry = detailCursor.getInt(manualIndex);
					if (manualEntry > 0) {
						int statId = detailCursor.getInt(statIndex);
						int hole = detailCursor.getInt(holeIndex);
						ArrayList<Integer> statTypeList = manualEntries.get(hole);
						if(statTypeList == null){
							statTypeList = new ArrayList<Integer>();
							manualEntries.put(hole, statTypeList);
						}
						statTypeList.add(statId);
					}
				} while (detailCursor.moveToNext());
			}
		} finally {
			if (detailCursor != null) {
				detailCursor.close();
			}
		}
		return manualEntries;
	}

	private void saveCourse(ScoreRef scoreRef, JSONObject roundJson) throws JSONException {
		long courseId = scoreRef.getCourseId();
		if (isCourseMissing(courseId)) {
			ContentValues cv = new ContentValues();
			cv.put("_id", courseId);
			cv.put("name", roundJson.getString("course_name"));
			getContentResolver().insert(ProviderUriBuilder.buildTableUri("course"), cv);
		}
	}

	/**
	 * Either branch leaves uri on the saved row, so a URI ending in /42 gives local id 42. The
	 * mapped values need course_id, tee_id and server_id, because getAsLong returns null for a
	 * missing key and unboxing that null to long throws.
	 */
	private ScoreRef saveScore(final JSONObject scoreJson) throws JSONException {
		ContentValues cv = RoundJsonMapper.toContentValues(scoreJson);
		if (isInsert) {
			uri = getContentResolver().insert(ProviderUriBuilder.buildTableUri("score"), cv);
		} else {
			getContentResolver().update(uri, cv, null, null);
		}
		long localScoreId = Long.parseLong(uri.getLastPathSegment());
		long courseId = cv.getAsLong("course_id");
		long teeId = cv.getAsLong("tee_id");
		long serverId = cv.getAsLong("server_id");
		return new ScoreRef(localScoreId, courseId, teeId, serverId);
	}

	private void saveStats(ScoreRef scoreRef, final JSONArray statJsonList) throws JSONException {
		long golferId = GolferLookup.getCurrentGolferId();
		long scoreId = scoreRef.getLocalScoreId();
		Uri scoreUri = ProviderUriBuilder.buildSubItemUri("score", scoreId, "detail");
		// Read before the delete below, or the old rows' manual flags would be lost; the delete
		// runs at once, while the new rows are only queued.
		Hashtable<Integer, ArrayList<Integer>> manualEntries = loadManualEntries(getContext(), scoreUri);
		getContentResolver().delete(scoreUri, null, null);
		Uri statUri = ProviderUriBuilder.buildTableUri("score_stat");
		for (int i = 0; i < statJsonList.length(); ++i) {
			JSONObject statJson = (JSONObject) statJsonList.get(i);
			int typeId = statJson.getInt("stat_type_id");
			ContentValues cv = new ContentValues();
			cv.put("total", statJson.getString("total"));
			cv.put("tracked", statJson.getString("tracked"));
			cv.put("stat_type_id", typeId);
			cv.put("score_id", scoreId);
			operations.add(ContentProviderOperation.newInsert(statUri).withValues(cv).build());
			// per-hole values h1..h18 go into the score detail rows
			for (int j = 1; j <= 18; ++j) {
				String holej = "h" + j;
				if (statJson.has(holej)) {
					ContentValues cvHole = new ContentValues();
					cvHole.put("golfer_id", golferId);
					cvHole.put("stat_type_id", typeId);
					cvHole.put("hole_index", j);
					// Set only when the hole had any manual entry: with {4: [7]}, hole 4 gets true
					// for stat 7 and false for stat 8, and hole 5 gets no manual_entry value at
					// all.
					if(manualEntries.get(j) != null){
						cvHole.put("manual_entry", manualEntries.get(j).contains(typeId));
					}
					// A present key with a null value, such as "h3": null, adds no detail row.
					if (!statJson.isNull(holej)) {
						cvHole.put("value", statJson.getString(holej));
						operations.add(ContentProviderOperation.newInsert(scoreUri).withValues(cvHole).build());
					}
				}
			}
		}
	}

	/**
	 * Runs at once, outside the batch; the tee name comes from the name field of the object that
	 * process passes in.
	 */
	private void saveTee(ScoreRef scoreRef, JSONObject roundJson) throws JSONException {
		long courseId = scoreRef.getCourseId();
		long teeId = scoreRef.getTeeId();
		if (isTeeMissing(courseId, teeId)) {
			ContentValues cv = new ContentValues();
			cv.put("_id", teeId);
			cv.put("name", roundJson.getString("name"));
			cv.put("course_id", courseId);
			getContentResolver().insert(ProviderUriBuilder.buildSubItemUri("course", courseId, "tee"), cv);
		}
	}

	private boolean isCourseMissing(long courseId) {
		Cursor c = getContentResolver().query(ProviderUriBuilder.buildItemUri("course", courseId), new String[] { "_id" }, null, null, null);
		try {
			return c.getCount() == 0;
		} finally {
			c.close();
		}
	}

	private boolean isTeeMissing(long courseId, long teeId) {
		Cursor c = getContentResolver().query(ProviderUriBuilder.buildNestedItemUri("course", courseId, "tee", teeId), new String[] { "_id" }, null, null, null);
		try {
			return c.getCount() > 0 ? false : true;
		} finally {
			c.close();
		}
	}

	/**
	 * Uses score, or when that is null or absent, the first element of scores; if neither gives a
	 * round it throws NullPointerException.
	 */
	@Override
	public ScoreRef process(JSONObject scoreJson) throws OperationApplicationException, RemoteException, JSONException {
		JSONObject roundJson;
		if (scoreJson.isNull("score")) {
			if (scoreJson.isNull("scores")) {
				throw new NullPointerException("'score' and 'scores' json's field is null");
			} else {
				JSONArray scoresArr = scoreJson.getJSONArray("scores");
				if (scoresArr.length() == 0) {
					throw new NullPointerException("'scores' array is empty");
				}
				roundJson = scoresArr.getJSONObject(0);
			}
		} else {
			roundJson = scoreJson.getJSONObject("score");
		}
		// saveScore must run first because the course, tee and stat steps use the ids in its
		// ScoreRef, and saveStats must fill operations before applyBatch.
		operations = new ArrayList<ContentProviderOperation>();
		ScoreRef scoreRef = saveScore(roundJson);
		scoreRef.setDate(roundJson.getLong("date"));
		JSONObject courseJson = roundJson.getJSONObject("tee");
		saveCourse(scoreRef, courseJson);
		saveTee(scoreRef, courseJson);
		saveStats(scoreRef, roundJson.getJSONArray("stats"));
		// The broadcast is sent only if the batch returns without throwing.
		getContentResolver().applyBatch("com.valrelio.mobile.AppProvider", operations);
		Intent intent = new Intent("com.valrelio.mobile.SCORES_RELOADED");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		return scoreRef;
	}

}
