package app.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valrelio.mobile.core.app.score.EnterScoreActivity;
import com.valrelio.mobile.core.app.score.ScoreMapActivity;
import com.valrelio.mobile.core.entities.Round;

import app.request3.RoundRequest;
import app.round.ScoreCard;
import app.round2.RoundStorage;
import app.session.DemoCourse;
import app.session.UserStatus;
import app.util3.ProviderUriBuilder;
import server.ServerTask;

/**
 * Opens a saved round for play: the hole map when the course has one and the user may see it,
 * otherwise score entry. The round is read from its score row.
 */
public class GameSetupBuilder {
	private final Activity activity;
	private final long scoreId;
	private boolean newRound;
	private boolean continueRound;
	private boolean mapAvailable;
	private boolean finishCaller;
	private long courseVersionId = -1;
	private Boolean notifyOff;

	public GameSetupBuilder(Activity activity, long scoreId) {
		this.activity = activity;
		this.scoreId = scoreId;
	}

	/**
	 * A new round starts at its first hole; the hole kept for the last round is dropped.
	 */
	public GameSetupBuilder setNewRound(boolean newRound) {
		this.newRound = newRound;
		return this;
	}

	/**
	 * A continued round resumes at the hole kept in RoundStorage.
	 */
	public GameSetupBuilder setContinueRound(boolean continueRound) {
		this.continueRound = continueRound;
		return this;
	}

	/**
	 * The calling setup screen is finished once the round is open.
	 */
	public GameSetupBuilder skipSetup(boolean skip) {
		this.finishCaller = skip;
		return this;
	}

	public GameSetupBuilder setMapAvailable(boolean mapAvailable) {
		this.mapAvailable = mapAvailable;
		return this;
	}

	public GameSetupBuilder setCourseVersionId(long courseVersionId) {
		this.courseVersionId = courseVersionId;
		return this;
	}

	/**
	 * The value is stored in the score row's notify_off column, as the caller names it.
	 */
	public GameSetupBuilder setNotifyFriends(boolean notifyOff) {
		this.notifyOff = notifyOff;
		return this;
	}

	/**
	 * Nothing is opened when the score row is not found. The round opens once its holes are
	 * loaded.
	 */
	public void start() {
		Uri scoreUri = ProviderUriBuilder.buildItemUri("score", scoreId);
		if (notifyOff != null) {
			ContentValues values = new ContentValues();
			values.put("notify_off", notifyOff);
			activity.getContentResolver().update(scoreUri, values, null, null);
		}
		Round round = null;
		Cursor cursor = activity.getContentResolver().query(scoreUri, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				round = new Round(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		if (round == null) {
			return;
		}
		// The round's holes (score/#/hole) come with the course yardage; the screens need them.
		final Round loaded = round;
		new RoundRequest(activity, round.createKey()).execute(new ServerTask.ResultCallback<ScoreCard>() {
			@Override
			public void onResult(ScoreCard card) {
				open(loaded);
			}
		});
	}

	private void open(Round round) {
		RoundStorage storage = new RoundStorage(activity);
		if (newRound) {
			storage.clear();
		}
		// Free users see the hole map on the demo course only.
		boolean locked = UserStatus.getInstance().isFreeUser() && DemoCourse.getDemoCourseId() != round.getCourseId();
		if (mapAvailable && courseVersionId > 0 && !locked) {
			int hole = continueRound && storage.getHoleIndex() > 0 ? storage.getHoleIndex() : round.getStartHole();
			ScoreMapActivity.start(activity, hole, round, courseVersionId);
		} else {
			EnterScoreActivity.start(activity, round, continueRound, !mapAvailable);
		}
		if (finishCaller) {
			activity.finish();
		}
	}
}
