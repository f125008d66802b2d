package com.valrelio.mobile.core.app.score;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import activity.DrawerActivity;
import activity.DrawerActivity2;
import app.braderia.CroweMapFragment;
import app.dialog.score.HoleFinishedDialog;
import app.preferences.AppPreferences;
import app.round2.HoleSelectionDrawer;
import app.round2.RoundStorage;
import app.session.DemoCourse;

import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.HoleCollection;
import com.valrelio.mobile.core.entities.Round;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import java.util.HashSet;

/**
 * The hole map of a round in progress, under the side drawer, with the hole grid in the end
 * drawer. It hosts CroweMapFragment and hands the round to EnterScoreActivity for score entry.
 */
public class ScoreMapActivity extends DrawerActivity2
		implements HoleSelectionDrawer.HoleChangeListener, HoleFinishedDialog.HoleFinishedListener {

	private static final String EXTRA_SCORE = "score";
	private static final String EXTRA_HOLE_NUMBER = "hole number";
	private static final String EXTRA_COURSE_VERSION_ID = "course version id";

	private Round score;
	private HoleSelectionDrawer holeController;
	private RoundStorage holeStorage;

	public static void start(Activity activity, int holeNumber, Round round, long courseVersionId) {
		activity.startActivity(new Intent(activity, ScoreMapActivity.class)
				.putExtra(EXTRA_SCORE, round)
				.putExtra(EXTRA_HOLE_NUMBER, holeNumber)
				.putExtra(EXTRA_COURSE_VERSION_ID, courseVersionId));
	}

	public static Round scoreFromIntent(Intent intent) {
		return intent.getParcelableExtra(EXTRA_SCORE);
	}

	/**
	 * The hole numbered in the intent, else the stored hole, else the first hole of the round.
	 */
	public static Hole resolveStartHole(Intent intent, HoleCollection holes, int storedHoleIndex) {
		Hole hole = holes.getHole(intent.getIntExtra(EXTRA_HOLE_NUMBER, storedHoleIndex));
		return hole == null ? holes.getFirstHole() : hole;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_score_map);
		holeStorage = new RoundStorage(this);

		Intent intent = getIntent();
		intent.setExtrasClassLoader(Round.class.getClassLoader());
		score = scoreFromIntent(intent);
		HoleCollection holes = new HoleCollection(score.getRowId(), score.getHoleCount(), score.getStartHole(),
				UserSettings.getInstance().isMale, AppPreferences.isMetric(this));
		Hole firstHole = savedState == null ? resolveStartHole(intent, holes, holeStorage.getHoleIndex())
				: (Hole) savedState.getParcelable("current_hole");
		holeController = new HoleSelectionDrawer(this, holes, firstHole);
		holeController.setListener(this);
		// A pick for a shot move ends when the drawer closes, picked or not.
		addListener(new DrawerActivity.DrawerListener() {
			@Override
			public void onOpened() {
			}

			@Override
			public void onClosed() {
				holeController.setListener(ScoreMapActivity.this);
				holeController.clearHighlights();
			}
		});

		if (savedState == null) {
			Bundle args = new Bundle();
			args.putLong("COURSE_VERSION_ID", intent.getLongExtra(EXTRA_COURSE_VERSION_ID, 0));
			args.putLong("DEMO_COURSE_ID", DemoCourse.getDemoCourseId());
			args.putParcelable("first hole", holeController.getCurrentHole());
			showFragmentInContainer(CroweMapFragment.class, args);
		} else {
			restoreBackStack(savedState);
		}
	}

	/**
	 * Leaves the map for score entry on the current hole; noHoleView keeps score entry from
	 * sending the player back to a map.
	 */
	public void openEnterScore(boolean noHoleView) {
		holeStorage.saveHoleIndex(holeController.getCurrentHole());
		EnterScoreActivity.launch(this, score, holeController.getCurrentHole(), false, noHoleView);
		finish();
	}

	/**
	 * Highlights the given holes in the hole grid; the hole picked there goes to the callback and
	 * the map stays on its hole.
	 */
	public void pickHoles(final HoleSelectionDrawer.HoleChangeListener callback, HashSet<Integer> holeNumbers) {
		final Hole current = holeController.getCurrentHole();
		holeController.setListener(new HoleSelectionDrawer.HoleChangeListener() {
			@Override
			public void onHoleChanged(Hole hole) {
				holeController.setCurrentHole(current);
				callback.onHoleChanged(hole);
			}
		});
		holeController.highlightHoles(holeNumbers);
	}

	@Override
	public void onHoleChanged(Hole hole) {
		holeStorage.saveHoleIndex(hole);
		((CroweMapFragment) getCurrentFragment()).onHoleChanged(hole);
	}

	/**
	 * The finished hole's dialog hands over the hole to go on to.
	 */
	@Override
	public void onHoleFinished(int holeIndex) {
		holeController.goToHole(holeIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("current_hole", holeController.getCurrentHole());
	}
}
