/*
 * Runs hole-by-hole score entry for a Round passed in the launch intent. onCreate validates the
 * extras, builds a HoleCollection, and picks the starting hole from saved state, the intent, or
 * the index kept in RoundStorage. It then wires HoleSelectionDrawer, whose onHoleChanged callback
 * pushes each hole into HoleScoreFragment and persists its index. Course data is requested
 * asynchronously by course version id; courseInfo stays null until it arrives. goToHole uses
 * courseInfo to choose between leaving for ScoreMapActivity and staying on the drawer. Ending a
 * round saves the fragment's scores and starts ScoreSyncHelper.
 */
package com.valrelio.mobile.core.app.score;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.braderia.HoleScoreFragment;
import app.preferences.AppPreferences;
import app.round2.HoleSelectionDrawer;
import app.round2.RoundStorage;
import app.round2.DeleteRoundTask;
import app.round2.ScoreSyncHelper;
import app.dialog.score.ExitConfirmDialog;
import app.dialog.score.ScoreIncompleteDialog;
import app.crowe.store.CourseHoleValidator;
import app.database.AppDatabase;
import app.session.DemoCourse;
import app.session.UserStatus;
import app.util3.ProviderUriBuilder;
import loading.ContentProgressSwitcher;

import activity.DrawerActivity;

import com.valrelio.mobile.core.app.score.additionals.notes.NotesActivity;
import com.valrelio.mobile.core.app.score.additionals.pictures.PicturesActivity;
import com.valrelio.mobile.core.crowe.CroweCourseService;
import com.valrelio.mobile.core.crowe.CroweServiceConnector;
import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.HoleCollection;
import com.valrelio.mobile.core.entities.Round;
import com.valrelio.mobile.core.entities.ScoreRef;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import golf.Course;

public class EnterScoreActivity extends DrawerActivity implements HoleSelectionDrawer.HoleChangeListener, ScoreIncompleteDialog.ScoreIncompleteListener {
	private long scoreId;
	private Round score;
	private Course courseInfo;
	private HoleSelectionDrawer holeController;
	private RoundStorage holeStorage;
	private ContentProgressSwitcher progressLayout;
	private ExitConfirmDialog confirmExitDialog = new ExitConfirmDialog();
	/**
	 * From the "no_hole_vue" extra; when true goToHole never opens the map and the menu uses
	 * next_full.
	 */
	private boolean noHoleView;
	/**
	 * True when the score's course is the demo course; such rounds skip hole-index persistence and
	 * are never premium locked.
	 */
	private boolean isOtherUser;
	private CroweServiceConnector croweClient;
	/**
	 * -1 when the course row is missing; the course request is made only when this is positive.
	 */
	private long courseVersionId;
	/**
	 * Index of the collection's first hole, the target of onContinueRound.
	 */
	private int parIndex;

	/**
	 * start may be null, as start() passes, in which case onCreate resolves the hole itself;
	 * SINGLE_TOP reuses an instance already on top.
	 */
	public static Intent createIntent(Activity from, Round score, Hole start, boolean guest, boolean noHoles) {
		return new Intent(from, EnterScoreActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("score_id_extra", score.getRowId())
				.putExtra("score", score)
				.putExtra("should_continue", guest)
				.putExtra("no_hole_vue", noHoles)
				.putExtra("current hole index extra", start);
	}

	/**
	 * Saves the entered scores and finishes the round.
	 */
	private void endRound() {
		// Relies on the container holding the HoleScoreFragment that showInitialHole places there.
		HoleScoreFragment holeFilter = (HoleScoreFragment) getCurrentFragment();
		holeFilter.saveScores();
		new ScoreSyncHelper(this, scoreId, score.isScoreTypeFour()).start();
	}

	private void goToNextHole() {
		goToHole(holeController.nextHoleNumber());
	}

	/**
	 * Switch the content attached to the current holeController.
	 *
	 * @param number index of the hole.
	 */
	private void goToHole(int number) {
		// The map is opened only when holes are viewable, the user is not locked, and
		// CourseHoleValidator accepts the hole for courseInfo, which is still null until the
		// course callback runs.
		if (!noHoleView && !isPremiumLocked() && CourseHoleValidator.isHoleValid(courseInfo, number)) {
			finish();
			ScoreMapActivity.start(this, number, this.score, this.courseVersionId);
		} else {
			holeController.goToHole(number);
		}
	}

	/**
	 * @return true if the user is premium locked.
	 */
	private boolean isPremiumLocked() {
		// A free user is locked except on the demo course.
		return UserStatus.getInstance().isFreeUser() && !isOtherUser;
	}

	public static void launch(Activity activity, Round score, Hole startHole, boolean guest, boolean noHoleView) {
		startWithIntent(activity, createIntent(activity, score, startHole, guest, noHoleView));
	}

	public static void start(Activity activity, Round score, boolean guest, boolean noHoles) {
		launch(activity, score, null, guest, noHoles);
	}

	public static void startWithIntent(Activity activity, Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public ScoreRef getScoreRef() {
		return score.createKey();
	}

	/**
	 * Fetch the crowe course data id.
	 *
	 * @return -1 if the info wasn't found in the database.
	 */
	private long loadCourseVersionId() {
		long id;
		ContentResolver cr = getContentResolver();
		Uri courseUri = ProviderUriBuilder.buildItemUri("course", score.getCourseId());
		// Reads only courseVersionId. More than one row throws; no row returns -1.
		Cursor cursor = cr.query(courseUri, new String[]{"courseVersionId"}, null, null, null);
		try {
			if (cursor.getCount() > 1) {
				throw new IllegalStateException("Course cursor should contain only one row");
			}
			if (cursor.moveToFirst()) {
				 id = AppDatabase.getLong(cursor, "courseVersionId");
			} else {
				return -1;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return id;
	}

	public boolean isFirstHole() {
		return holeController.isFirstHole();
	}

	public boolean isLastHole() {
		return holeController.isLastHole();
	}

	public void onNextPressed() {
		// Unlike the menu's Next, this steps the drawer directly and never goes through goToHole,
		// so it cannot open the map.
		if (holeController.isLastHole()) {
			endRound();
		} else {
			holeController.goToNextHole();
		}
	}

	public void goToPreviousHole() {
		if (!holeController.isFirstHole()) {
			// Steps back one index, e.g. from hole index 5 to 4; does nothing on the first hole.
			holeController.goToHole(holeController.getCurrentHole().getIndex() - 1);
		}
	}

	@Override
	public void onDeleteRound() {
		new DeleteRoundTask(this, progressLayout).execute(new Long[]{scoreId});
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onContinueRound() {
		goToHole(parIndex);
	}

	/**
	 * Stores the current hole and shows the new hole in the current fragment.
	 */
	@Override
	public void onHoleChanged(Hole hole) {
		// Outside the demo course the index is persisted on every change so a restart resumes at
		// this hole.
		if (!isOtherUser) {
			holeStorage.saveHoleIndex(holeController.getCurrentHole());
		}
		((HoleScoreFragment) getCurrentFragment()).setHole(hole);
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// With holes viewable and no lock, back re-targets the current hole through goToHole,
		// which opens the map when the hole is valid. Otherwise an exit confirmation is shown,
		// once per tag.
		if (!isPremiumLocked() && !noHoleView) {
			goToHole(holeController.getCurrentHole().getIndex());
		} else if (getFragmentManager().findFragmentByTag("confirmBackExit") == null) {
			confirmExitDialog.show(getFragmentManager(), "confirmBackExit");
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_enter_score);
		holeStorage = new RoundStorage(this);

		/* All the launching activity attributes are set int the intent. */
		Intent intent = getIntent();
		// Set before reading extras so the Round parcelable can be unmarshalled.
		intent.setExtrasClassLoader(Round.class.getClassLoader());
		if (intent.getExtras() == null) {
			throw new IllegalStateException("Activity should have data set in bundle.");
		}

		// The -1 default makes a missing extra fail the check below.
		scoreId = intent.getExtras().getLong("score_id_extra", -1);
		if (scoreId < 0) {
			throw new IllegalStateException("LOCAL_SCORE_ID_E in bundle should be valid. " + scoreId + " found instead.");
		}

		score = intent.getParcelableExtra("score");
		if (score == null) {
			throw new NullPointerException("score");
		}
		isOtherUser = DemoCourse.getDemoCourseId() == score.getCourseId();
		noHoleView = intent.getBooleanExtra("no_hole_vue", false);

		boolean sex = UserSettings.getInstance().isMale;
		boolean isMetric = AppPreferences.isMetric(this);
		// Built from the round's row id, hole count and start hole, plus the user's sex setting
		// and metric preference.
		HoleCollection holes = new HoleCollection(score.getRowId(), score.getHoleCount(), score.getStartHole(), sex, isMetric);

		/* Restore the current hole from the intent or the saved state. */
		Hole firstHole;
		// Saved "current_hole" wins on recreation; the intent's start hole is used only on first
		// creation.
		if (savedState == null) {
			firstHole = intent.getParcelableExtra("current hole index extra");
		} else {
			firstHole = savedState.getParcelable("current_hole");
		}
		this.parIndex = holes.getFirstHole().getIndex();

		/* Find the hole to start with */
		if (firstHole == null) {
			// No explicit hole: resolveStartHole works from the intent, the collection and the
			// stored index.
			firstHole = ScoreMapActivity.resolveStartHole(intent, holes, holeStorage.getHoleIndex());
			if (!isOtherUser) {
				holeStorage.saveHoleIndex(firstHole);
			}
		}
		holeController = new HoleSelectionDrawer(this, holes, firstHole);
		showInitialHole(savedState);
		holeController.setListener(this);

		progressLayout = new ContentProgressSwitcher(this, findViewById(R.id.progress), findViewById(R.id.content)) {
			@Override
			protected void onStateChanged(ViewState state) {
				invalidateOptionsMenu();
			}
		};
		// In landscape the scorecard screen takes over with the same score and start hole, and
		// this activity finishes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ScorecardActivity.startForScore(this, scoreId, score, firstHole, noHoleView);
			finish();
		}

		this.courseVersionId = loadCourseVersionId();
		/* The course data is needed to see whether map activity should start. */
		if (this.courseVersionId > 0) {
			croweClient = new CroweServiceConnector(this);
			// The callback only stores the course; goToHole reads it later.
			croweClient.requestCourse(this.courseVersionId, new CroweCourseService.CourseCallback() {
				@Override
				public void onCourseLoaded(Course course) {
					courseInfo = course;
				}
			});
		}
	}

	private void showInitialHole(Bundle savedState) {
		if (savedState == null) {
			Bundle holeBundle = new Bundle();
			// The fragment receives the drawer's current hole under "first hole"; on recreation
			// the restored back stack holds it instead.
			holeBundle.putParcelable("first hole", holeController.getCurrentHole());
			showFragmentInContainer(HoleScoreFragment.class, holeBundle);
		} else {
			restoreBackStack(savedState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu choice: locked users get score, hole-less rounds get next_full, all others get
		// next.
		if (isPremiumLocked()) {
			getMenuInflater().inflate(R.menu.score, menu);
		} else if (noHoleView) {
			getMenuInflater().inflate(R.menu.next_full, menu);
		} else {
			getMenuInflater().inflate(R.menu.next, menu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only set when a course request was made, i.e. courseVersionId was positive.
		if (croweClient != null) {
			croweClient.disconnect();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.mi_camera:
				PicturesActivity.start(this, scoreId);
				return true;
			case R.id.mi_end_game:
				endRound();
				return true;
			case R.id.mi_notes:
				NotesActivity.start(this, scoreId);
				return true;
			case R.id.next:
				// Last hole ends the round; otherwise goToNextHole, which may open the map.
				if (holeController.isLastHole()) {
					endRound();
				} else {
					goToNextHole();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Home acts as up with a custom indicator, and the custom action bar's navigation menu
		// button is hidden, before the base class runs onPostCreate.
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setHomeAsUpIndicator(R.drawable.ic_back_home);
		getActionBar().getCustomView().findViewById(R.id.actionbar_navmenubutton).setVisibility(View.GONE);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored in the bundle for recreation and, outside the demo course, in RoundStorage for
		// later launches.
		outState.putParcelable("current_hole", holeController.getCurrentHole());
		if (!isOtherUser) {
			holeStorage.saveHoleIndex(holeController.getCurrentHole());
		}
	}
}
