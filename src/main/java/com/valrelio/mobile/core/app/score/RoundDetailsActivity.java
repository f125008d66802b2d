/*
 * Shows a saved round's details in RoundDetailsFragment and keeps a progress indicator in step
 * with ScoreSync. A local broadcast receiver, registered between onStart and onStop, refreshes the
 * fragment once syncing has ended. The fragment chains loads. The score row yields course and tee
 * ids, which start the course loader and a RoundRequest for the scorecard. The request's result
 * starts the tee loader, and a found tee enables stats. Course name, facility id and total are fed
 * into ShareController as they arrive.
 */
package com.valrelio.mobile.core.app.score;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import app.dialog.MessageDialog;
import app.database.AppDatabase;
import app.request.ParcelableRequest;
import app.request3.RoundRequest;
import app.round.ScoreCard;
import app.round.ShareController;
import app.session.BannerRotator;
import app.session.UserStatus;
import app.util3.AppLog;
import app.util3.ErrorViews;
import app.util3.ProviderUriBuilder;

import activity.ContentActivity;
import activity.BaseFragment;

import server.ServerTask;

import sync.ScoreSync;
import sync.SyncAdapter;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.mobile.core.app.score.additionals.notes.NotesActivity;
import com.valrelio.mobile.core.app.score.additionals.pictures.PicturesActivity;
import com.valrelio.mobile.core.entities.Round;
import com.valrelio.mobile.core.entities.ScoreRef;
import com.valrelio.skycaddie.R;

public class RoundDetailsActivity extends ContentActivity {

	/**
	 * Tracks the score and course sync; reloads the screen when syncing has ended.
	 */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The indicator mirrors ScoreSync.syncing on every broadcast.
			setProgressBarIndeterminateVisibility(ScoreSync.syncing);
			if (!ScoreSync.syncing) {
				/* Done, load new data into screen. */
				refreshFragment();
			}
		}
	};

	/**
	 * focused becomes "show_save_alert", which opens the round-saved dialog on first creation.
	 */
	public static void launch(Activity activity, long scoreId, boolean focused) {
		activity.startActivity(new Intent(activity, RoundDetailsActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("score_id", scoreId)
				.putExtra("show_save_alert", focused));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set, so this precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.window_one_non_scrollable_panel);
		if (savedInstanceState == null)
			showFragment(RoundDetailsFragment.class);
		else
			restoreBackStack(savedInstanceState);

		/* alert that the round has been saved */
		if (savedInstanceState == null && getIntent().getBooleanExtra("show_save_alert", false)) {
			// Shown on first creation only; after recreation the fragment manager restores it.
			MessageDialog.newInstance(getString(R.string.round_saved_message),
					getString(R.string.round_saved_title)).show(getFragmentManager(), "roundSaved");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on start as well, because broadcasts sent while stopped are not received.
		setProgressBarIndeterminateVisibility(ScoreSync.syncing);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("score and course sync in progress"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}

	/**
	 * Shows the details of a saved round.
	 */
	public static class RoundDetailsFragment extends BaseFragment implements
			LoaderManager.LoaderCallbacks<Cursor>, ContentActivity.Refreshable {

		/**
		 * Loader identifiers.
		 */
		private static final int
				LOADER_SCORE = 0,
			/** requests course information from the local database, not the server. */
				LOADER_COURSE = 4,
				LOADER_TEE = 3;
		/**
		 * Read from the activity intent's "score_id" extra in onCreate.
		 */
		private long scoreId;
		/**
		 * Kept so onDestroyView can cancel a pending scorecard request.
		 */
		private RoundRequest courseSyncTask;
		/** Set to true when the tee is found in the database. */
		private boolean courseLoaded;

		/**
		 * Built from the score row; openStats passes it to RoundStatsActivity.
		 */
		private ScoreRef scoreReference;

		TextView dateView, roundTypeView, courseNameView,
				teeNameView, teeResultView, totalScoreView;

		/**
		 * Collects the share text pieces and is bound to the menu's ShareActionProvider.
		 */
		private ShareController helper;

		/**
		 * Shown together with slope as "rating / slope", e.g. 72.1 and 130 give "72.1 / 130".
		 */
		private double rating;
		private int slope;

		/**
		 * Opens the round stats once the tee is loaded, otherwise shows the no data view.
		 */
		void openStats() {
			// courseLoaded becomes true only when the tee query returns a row; until then the
			// no-data message is shown.
			if (courseLoaded) {
				RoundStatsActivity.start(getActivity(), scoreReference);
			} else {
				requestLogin();
			}
		}

		/**
		 * Starts loading the tee from the local database.
		 */
		private void loadTee(long courseId, long teeId) {
			// Guarded because this runs from the server callback, which can arrive after the
			// fragment is detached.
			if (isAdded()) {
				Bundle args = new Bundle();
				args.putLong("course_id", courseId);
				args.putLong("tee_id", teeId);
				getLoaderManager().initLoader(LOADER_TEE, args, this);
			}
		}

		/**
		 * Requests the scorecard of the round, then loads its tee.
		 *
		 * @param score reference of the round.
		 */
		private void syncCourse(final ScoreRef score) {
			courseSyncTask = new RoundRequest(getActivity(), score);
			courseSyncTask.execute(new ServerTask.ResultCallback<ScoreCard>() {
				@Override
				public void onResult(ScoreCard result) {
					// The total is shown only when the scorecard has one; the tee load starts
					// either way.
					if (result.hasTotal()) {
						String totalMessage = result.formatTotalWithToPar();
						totalScoreView.setText(totalMessage);
						helper.setShotClub(result.formatTotal());
					}
					loadTee(score.getCourseId(), score.getTeeId());
				}
			});
		}

		@Override
		public void refresh() {
			loadScore();
		}

		/**
		 * Opens the ValreLio app, or the premium upgrade screen for free users.
		 */
		void launchValreLio() {
			// Non-free users get an external package launched by name; free users get the upgrade
			// screen at the scores banner index.
			if (!UserStatus.getInstance().isFreeUser()) {
				SkyApp.getInstance().launchPackage("com.skyhawke.bighouse.dev");
			} else {
				Intent i = new Intent(getActivity(), PremiumUpgradeActivity.class);
				i.putExtra("EXTRA_SCREEN_INDEX", BannerRotator.getScoresUpgradeIndex());
				startActivityForResult(i, 3333);
			}
		}

		/**
		 * restartLoader discards any existing loader with this id and starts a new query.
		 */
		public void loadScore() {
			// restartLoader re-queries even when the score loader already exists, which is what
			// refresh needs.
			getLoaderManager().restartLoader(LOADER_SCORE, null, this);
		}

		public void requestLogin() {
			// A successful retry reloads the score; failure is ignored.
			ErrorViews.showNoDataMessage(getActivity(), new ParcelableRequest.Listener() {
				@Override
				public void onSuccess(Parcelable result) {
					loadScore();
				}

				@Override
				public void onFailure(Parcelable error) {
				}
			});
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Each found row returns early, so only a missing row reaches the log call with its
			// message.
			String message = "";
			switch (loader.getId()) {
				case LOADER_SCORE:
					if (data.moveToFirst()) {
						dateView.setText(AppDatabase.getFormattedDate(data, "play_date", 1));
						roundTypeView.setText(Round.getGameTypeName(data));
						rating = AppDatabase.getDouble(data, "rating");
						slope = AppDatabase.getInt(data, "slope");
						String formattedRating = rating + " / " + slope;
						teeResultView.setText(formattedRating);
						long courseId = AppDatabase.getLong(data, "course_id");
						long teeId = AppDatabase.getLong(data, "tee_id");
						// initLoader reuses an existing course loader with the same id, so later
						// score reloads do not re-query the course.
						loadCourse(courseId);
						this.scoreReference = new ScoreRef(scoreId, courseId, teeId,
								AppDatabase.getLong(data, "server_id"));
						// Each score load issues a new RoundRequest and replaces the stored one.
						syncCourse(scoreReference);
						return;
					} else {
						message = "No score present for local id = " + scoreId;
					}
					break;
				case LOADER_TEE:
					if (data.moveToFirst()) {
						teeNameView.setText(AppDatabase.getString(data, "name"));
						this.courseLoaded = true;
						return;
					} else {
						message = "No tee present";
					}
					break;
				case LOADER_COURSE:
					if (data.moveToFirst()) {
						String courseName = AppDatabase.getStrippedString(data, "name", 1);
						courseNameView.setText(courseName);
						helper.setLocation(courseName);
						// Facility id from the course row goes to the share controller.
						helper.setCourseId(AppDatabase.getInt(data, "facility_id"));
						return;
					} else {
						message = "No Course present";
					}
					break;
			}
			AppLog.logError(message);
		}

		void openNotes() {
			NotesActivity.startFromFragment(this, scoreId);
		}

		@Override
		public void onActivityCreated(Bundle state) {
			super.onActivityCreated(state);
			courseNameView = (TextView) getView().findViewById(R.id.score_course_name);
			totalScoreView = (TextView) getView().findViewById(R.id.total_score_with_difference);
			dateView = (TextView) getView().findViewById(R.id.score_date);
			teeNameView = (TextView) getView().findViewById(R.id.score_tee_name);
			teeResultView = (TextView) getView().findViewById(R.id.score_tee_result);
			roundTypeView = (TextView) getView().findViewById(R.id.score_round_type);
			getView().findViewById(R.id.view_score_pictures).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RoundDetailsFragment.this.openPictures();
				}
			});
			getView().findViewById(R.id.view_score_notes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RoundDetailsFragment.this.openNotes();
				}
			});
			getView().findViewById(R.id.view_score_stats).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RoundDetailsFragment.this.openStats();
				}
			});
			getView().findViewById(R.id.btn_launchskygolf).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RoundDetailsFragment.this.launchValreLio();
				}
			});
			loadScore();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
				case 4:
				case 76:
					// The returning screen reports changed scores; sync them.
					if (resultCode == 627) {
						SyncAdapter.requestSync(getActivity(), "score");
					}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent intent = getActivity().getIntent();
			if (intent.hasExtra("score_id")) {
				// A missing "score_id" extra throws instead of loading an undefined row.
				scoreId = intent.getExtras().getLong("score_id");
			} else {
				throw new IllegalStateException("Must pass LOCAL_SCORE_ID_EXTRA_E as extra.");
			}

			this.helper = new ShareController(getActivity());
			setHasOptionsMenu(true);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			switch (id) {
				case LOADER_SCORE:
					return new CursorLoader(getActivity(), ProviderUriBuilder.buildItemUri("score", scoreId),
							null, null, null, null);
				case LOADER_COURSE:
					long courseId = args.getLong("course_id");
					return new CursorLoader(getActivity(), ProviderUriBuilder.buildItemUri("course", courseId),
							null, null, null, null);
				case LOADER_TEE:
					// The tee URI nests the tee under the course from the "course_id" argument and
					// selects only the name.
					long facilityId = args.getLong("course_id");
					Uri uri = ProviderUriBuilder.buildNestedItemUri("course", facilityId,
							"tee", args.getLong("tee_id"));
					return new CursorLoader(getActivity(), uri,
							new String[]{"name"}, null, null, null);
				default:
					// Any id other than the three loaders throws.
					throw new IllegalArgumentException(id + "");
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.round_details, menu);
			MenuItem menuItem = menu.findItem(R.id.menu_item_share);
			// The share provider exists only once the menu is inflated, so it is handed to the
			// helper here.
			helper.setShareProvider((ShareActionProvider) menuItem.getActionProvider());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A null root with attachToRoot false returns the inflated view unattached.
			return inflater.inflate(R.layout.fragment_round_details, null /* only top level layout params */, false);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Stops the pending scorecard request so its callback does not touch views that are
			// gone.
			if (courseSyncTask != null)
				courseSyncTask.cancel();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

		void openPictures() {
			PicturesActivity.startFromFragment(this, scoreId);
		}

		/**
		 * Starts loading the course from the local database.
		 */
		private void loadCourse(long courseId) {
			// The course id travels in the loader arguments that onCreateLoader reads.
			Bundle args = new Bundle();
			args.putLong("course_id", courseId);
			getLoaderManager().initLoader(LOADER_COURSE, args, this);
		}
	}
}
