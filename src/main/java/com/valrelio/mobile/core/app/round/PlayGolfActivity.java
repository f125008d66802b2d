/*
 * Shows PlayGolfFragment in a single panel and, when a score id comes from saved state or the
 * launch intent, asks through a non-cancelable dialog what to do with that round. The dialog
 * answers through the PrevRoundListener callbacks. Continuing hands the score to GameSetupBuilder.
 * Marking practice flags the score row complete and requests a score sync. Deleting clears
 * RoundStorage and runs ScoreSyncTask. scoreId is the shared state: values of zero or below mean
 * no round, and the practice and delete paths reset it to -1.
 */
package com.valrelio.mobile.core.app.round;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.conflictdialog.PlayGolfFragment;
import app.dialog.PrevRoundDialog;
import app.database.ScoreSyncTask;
import app.round2.RoundStorage;
import app.setup.GameSetupBuilder;
import app.util3.ProviderUriBuilder;

import activity.ContentActivity;

import com.valrelio.mobile.core.entities.Course;
import com.valrelio.skycaddie.R;

import sync.SyncAdapter;

public class PlayGolfActivity extends ContentActivity implements PrevRoundDialog.PrevRoundListener {
	/**
	 * Local score row id; -1 when none, carried across recreation under "score_id_state".
	 */
	private long scoreId;
	/**
	 * Course loaded for the score in onCreate; stays null when no score id is positive.
	 */
	private Course currentRound;

	public static void startRound(Activity from, long scoreId) {
		from.startActivity(new Intent(from, PlayGolfActivity.class).putExtra("score_id_extra", scoreId));
	}

	public static void start(Activity from, long courseId, long courseVerId) {
		from.startActivity(new Intent(from, PlayGolfActivity.class)
				.putExtra("course_id_extra", courseId)
				.putExtra("course_ver_id_extra", courseVerId));
	}

	@Override
	public void onMarkPractice() {
		// The row is updated through the content provider with is_complete 1 and sync_state 0, and
		// then SyncAdapter is asked for a score sync.
		if (scoreId > 0) {
			Uri uri = ProviderUriBuilder.buildItemUri("score", scoreId);
			ContentValues cv = new ContentValues();
			cv.put("is_complete", 1);
			cv.put("sync_state", 0);
			ContentResolver cr = getContentResolver();
			cr.update(uri, cv, null, null);
			SyncAdapter.requestSync(this, "score");
		} else {
			Log.w("PlayGolfActivity", "No game in progress");
		}
		// Reset in both branches, so a later onContinueRound finds no positive id and does
		// nothing.
		scoreId = -1;
	}

	@Override
	public void onContinueRound() {
		// currentRound stays null when the score's course could not be loaded; the round then
		// opens without the map.
		if (scoreId > 0) {
			new GameSetupBuilder(this, scoreId)
					.setContinueRound(true).skipSetup(true)
					.setMapAvailable(currentRound != null && (currentRound.hasHoleImage() || currentRound.isMappedWithoutImage()))
					.setCourseVersionId(currentRound != null ? currentRound.getCourseVersionId() : -1)
					.start();
		}
	}

	@Override
	public void onPermissionMissing() {
		finish();
	}

	@Override
	public void onDeleteScore() {
		new RoundStorage(this).clear();
		// Local round storage is cleared first, then ScoreSyncTask receives the score id as its
		// only argument before the field is reset.
		new ScoreSyncTask(this).execute(new Long[]{scoreId});
		scoreId = -1;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate prefer this id over the intent extra after recreation.
		outState.putLong("score_id_state", scoreId);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.window_one_non_scrollable_panel);
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		// On first creation the fragment gets the intent extras, or an empty bundle when there are
		// none; on recreation the back stack is restored instead.
		if (savedState == null)
			showFragmentInContainer(PlayGolfFragment.class, bundle);
		else
			restoreBackStack(savedState);

		scoreId = -1;
		// Precedence: saved state, then the "score_id_extra" intent extra, else -1.
		if (savedState != null && savedState.containsKey("score_id_state")) {
			scoreId = savedState.getLong("score_id_state", -1);
		} else if (getIntent().hasExtra("score_id_extra")) {
			scoreId = getIntent().getLongExtra("score_id_extra", -1);
		}

		/* If the user has a local round in progress, prompt the user. */
		if (scoreId > 0) {
			Course lastRound = ContentActivity.loadScore(this, scoreId);
			currentRound = lastRound;
			// Falls back to a generic label when the course could not be loaded.
			String gameName = lastRound != null ? lastRound.getName() : "latest course";
			FragmentManager fm = getFragmentManager();
			// After recreation the fragment manager restores the shown dialog, so the tag lookup
			// keeps a second copy from stacking on top.
			if (fm.findFragmentByTag("game in progress dialog") == null) {
				DialogFragment prsd = PrevRoundDialog.newInstance(gameName);
				prsd.setCancelable(false);
				prsd.show(fm, "game in progress dialog");
			}
		}
	}
}
