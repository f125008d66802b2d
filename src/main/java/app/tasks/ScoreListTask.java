/*
 * Parses a scores listing into ScoreStamp pairs of server id and last-modified value, sorted so
 * the oldest modification comes first.
 */
package app.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valrelio.mobile.parse.JsonTask;

public class ScoreListTask extends JsonTask<JSONObject, List<ScoreListTask.ScoreStamp>> {

	public static class ScoreStamp {
		private long id;
		private long lastModified;

		public ScoreStamp(long id, long lastModified) {
			super();
			// Both values must be positive; a zero or negative id or last_modified in the JSON
			// aborts the whole parse with IllegalArgumentException.
			if (id <= 0) {
				throw new IllegalArgumentException("id should be >0.");
			}
			if (lastModified <= 0) {
				throw new IllegalArgumentException("lastModified should be >0.");
			}
			this.id = id;
			this.lastModified = lastModified;
		}

		public long getId() {
			return id;
		}

		public long getLastModified() {
			return lastModified;
		}
	}

	public ScoreListTask(Context ctx) {
		super(ctx);
	}

	@Override
	public List<ScoreStamp> process(JSONObject scoreJson) throws JSONException {
		// A null or absent scores field throws NullPointerException; an empty array returns an
		// empty list.
		if (scoreJson.isNull("scores")) {
			throw new NullPointerException("'scores' json's field is null");
		} else {
			JSONArray scoresArr = scoreJson.getJSONArray("scores");
			List<ScoreStamp> list = new ArrayList<ScoreStamp>();
			for (int i = 0; i < scoresArr.length(); ++i) {
				JSONObject scoresItem = (JSONObject) scoresArr.get(i);
				list.add(new ScoreStamp(scoresItem.getLong("id"), scoresItem.getLong("last_modified")));
			}
			// Sorts ascending by lastModified using comparisons rather than subtraction, so large
			// long values cannot overflow the result. Collections.sort is stable, so equal stamps
			// keep their JSON order.
			Collections.sort(list, new Comparator<ScoreStamp>() {
				@Override
				public int compare(ScoreStamp ss, ScoreStamp netScore) {
					long l1 = ss.lastModified;
					long l2 = netScore.lastModified;
					return l1 < l2 ? -1 : l1 > l2 ? 1 : 0;
				}
			});
			return list;
		}
	}

}
