/*
 * Shows and edits one hole's stat entries for the current golfer inside EnterScoreActivity, then
 * saves the changed entries to the content provider and uploads the score or queues the upload.
 * When the activity is created, the stat-type loader starts. When it finishes, the list adapter is
 * built and the score-detail loader restarts for the current hole, and its result binds the
 * values, the header and the navigation labels. setHole and onDestroyView both save, and the saved
 * flag keeps a hole from being written twice until setHole clears it. A local broadcast receiver
 * shows a progress dialog while scores reload and restarts the detail loader afterward.
 */
package app.braderia;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.ProgressDialogFragment;

import app.scorecard.ScoreEntryAdapter;
import app.round.ScoreCard;
import app.request3.RoundRequest;
import app.scorecard2.ScoreUploadTask;
import app.session.DemoCourse;
import app.session.UserStatus;
import app.util3.DeviceAndParseUtils;
import app.util3.ProviderUriBuilder;
import activity.BaseFragment;
import server.ServerTask;
import sync.ConnectivityHelper;

import com.valrelio.mobile.core.app.score.EnterScoreActivity;
import com.valrelio.mobile.core.entities.GolferLookup;
import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.ScoreRef;
import com.valrelio.mobile.core.entities.ShotStatistics;
import com.valrelio.mobile.core.entities.StatType;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HoleScoreFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both IDs belong to this fragment's LoaderManager; onCreateLoader and onLoadFinished switch
	 * on them, and any other ID throws.
	 */
	private static final int LOADER_ID_STAT_TYPES = 1;
	private static final int LOADER_ID_SCORE_DETAILS = 851;
	public ListView listView;

	private Hole hole;
	private ScoreRef round;
	private ScoreEntryAdapter adapter;

	/**
	 * Set by saveScores after a write and cleared by setHole, so later saveScores calls for the
	 * same hole return at once.
	 */
	private boolean saved = false;

	private View headerView;
	private TextView totalScoreView;
	/**
	 * Filled by bindHoleInfo only when the fetched card has a total; while it is null,
	 * showTotalScore shows just this hole's value.
	 */
	private ScoreCard scoreSheet;
	private ProgressDialogFragment loadingDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.round);

		listView = (ListView) getView().findViewById(android.R.id.list);
		round = ((EnterScoreActivity)getActivity()).getScoreRef();

		getView().findViewById(R.id.label_prev).setOnClickListener(
				new View.OnClickListener() {
					@Override public void onClick(View v) {
						((EnterScoreActivity)getActivity()).goToPreviousHole();
					}
				});
		getView().findViewById(R.id.label_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EnterScoreActivity)getActivity()).onNextPressed();
			}
		});
		// Only the stat-type loader starts here, because the detail loader needs the adapter that
		// the stat types build (see restartScoreLoader).
		getLoaderManager().initLoader(LOADER_ID_STAT_TYPES, null, this);

		IntentFilter filter = new IntentFilter("com.valrelio.mobile.SCORES_RELOADED");
		filter.addAction("com.valrelio.mobile.ACTION_SCORES_START_RELOADED");
		// Paired with the unregister call in onDestroyView, so each created view holds exactly one
		// registration.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statsReceiver, filter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		adapter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// Every callback below casts getActivity() to EnterScoreActivity, so a wrong host fails
		// here at attach time.
		if (!(activity instanceof EnterScoreActivity)) {
			throw new IllegalStateException(logTag + " must be attached to a " + EnterScoreActivity.class.getSimpleName() + ".");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate; a hole in the restored state takes precedence over the one
		// in the arguments.
		this.hole = HoleStateBundle.getSelectedHole(getArguments(), savedInstanceState);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(UserStatus.getInstance().isFreeUser() ? false : true);


	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case LOADER_ID_STAT_TYPES:
				return new CursorLoader(getActivity(), ProviderUriBuilder.buildTableUri("score/stat_type"), null, null, null, null);

			case LOADER_ID_SCORE_DETAILS:
				// Detail rows come from the local score's detail URI, filtered by golfer and hole;
				// golfer 42 on hole 7 gives the selection args "42" and "7".
				long golferId = GolferLookup.getCurrentGolferId();
				int holeIndex = hole.getIndex();

				Uri contentUri = ProviderUriBuilder.buildSubItemUri(
					"score", round.getLocalScoreId(),
					"detail");
				return new CursorLoader(getActivity(), contentUri, null, "golfer_id = ? AND hole_index = ?", new String[]{Long.toString(golferId), Long.toString(holeIndex)}, null);

			default:
				throw new IllegalStateException("Unknown loader demanded: " + id);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_score, null);

		return result;
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statsReceiver);
		// The receiver is removed before saving, so a reload broadcast cannot restart the loader
		// during teardown.
		saveScores();
		super.onDestroyView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) { }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		HoleStateBundle.putSelectedHole(outState, hole);
	}

	/**
	 * Writes only the entries flagged as changed and clears each flag, so a later save sends only
	 * newer edits; entries that already have a detail id carry it as _id.
	 */
	public void saveScores() {
		if (adapter == null || saved) return;
		if (hole == null) return;

		int holeIndex = hole.getIndex();

		List<ContentValues> entries = new LinkedList<ContentValues>();
		for (int i = 0, amountIndex = adapter.getCount(); i < amountIndex; ++i) {
			StatType statType = adapter.getItem(i);
			if (!statType.isWasChanged()) {
				continue;
			}
			ContentValues item = new ContentValues();
			item.put("golfer_id", GolferLookup.getCurrentGolferId());
			item.put("stat_type_id", statType.id);
			item.put("hole_index", holeIndex);
			item.put("value", statType.getValue());
			item.put("note", statType.getNote());
			item.put("manual_entry", 1);
			if (statType.scoreDetailId > 0) {
				item.put("_id", statType.scoreDetailId);
			}

			entries.add(item);
			statType.setWasChanged(false);
		}

		// The early return only happens when nothing changed and the round already has a score
		// card id; with id 0, an empty batch is still applied and the upload still runs.
		if (entries.size() == 0 && round.getScoreCardId() > 0) {
			return;
		}

		// save locally
		Uri contentUri = ProviderUriBuilder.buildSubItemUri(
			"score", round.getLocalScoreId(),
			"detail");
		ArrayList<ContentProviderOperation> opers = new ArrayList<ContentProviderOperation>();
		for (ContentValues entry : entries) {
			ContentProviderOperation oper = ContentProviderOperation.newInsert(contentUri).withValues(entry).build();
			opers.add(oper);
		}
		try {
			// A failure is only printed; the upload and the saved flag below still proceed.
			getActivity().getContentResolver().applyBatch("com.valrelio.mobile.AppProvider", opers);
		} catch (OperationApplicationException|RemoteException e) {
			e.printStackTrace();
		}

		//  upload
		if (round.getCourseId() != DemoCourse.getDemoCourseId()) {
			if (DeviceAndParseUtils.isNetworkConnected(getActivity())) {
				new ScoreUploadTask(getActivity(), round.getLocalScoreId())
					.execute(new ServerTask.ResultCallback<ScoreRef>() {
						@Override public void onResult(ScoreRef sRef) {
							// Later saves and loader queries use the score reference returned by
							// the upload.
							round = sRef;
						}
					});
			} else {
				ConnectivityHelper.queueScoreUpload(getActivity(), round.getLocalScoreId());
			}
		}

		saved = true;
	}

	/**
	 * Saves the outgoing hole before switching and clears saved for the new one; if the adapter
	 * does not exist yet, restartScoreLoader does nothing, and the stat-type load triggers the
	 * detail load later.
	 */
	public void setHole(Hole hole) {
		if (this.hole != null) {
			saveScores();
		}
		this.hole = hole;
		saved = false;
		restartScoreLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		switch (loader.getId()) {
			case LOADER_ID_STAT_TYPES:
				setupScoreList(result);
				// Once the adapter exists, the details for the hole already chosen are loaded into
				// it.
				restartScoreLoader();
				break;

			case LOADER_ID_SCORE_DETAILS:
				applyScores(result);
			break;

			default:
				throw new IllegalStateException("Unknown loader finished: " + loader.getId());
		}
	}

	private void applyScores(Cursor result) {
		bindHoleInfo();
		bindAdapter(result);
		updateHoleLabels();
	}

	private void setupScoreList(Cursor result) {
		// Stat-type results can arrive more than once, and addHeaderView would otherwise stack a
		// second header.
		if (listView.getHeaderViewsCount() == 0) {
			addScoreHeader();
		}
		setupAdapter(result);
	}

	private void setupAdapter(Cursor result) {
		// Only a change to the primary type updates the score card and the header total; other
		// stat changes wait for saveScores.
		ScoreEntryAdapter.OnScoreChangeListener listener = new ScoreEntryAdapter.OnScoreChangeListener() {
			@Override
			public void onScoreChanged(StatType type) {
				if (type.isPrimaryType()) {
					if (scoreSheet != null) {
						scoreSheet.recordScore(hole.getIndex(), type.getValue(), hole.getPar());
					}
					showTotalScore(type.getValue());
				}
			}
		};
		// A fresh adapter replaces the old one on each stat-type load, which drops any unsaved
		// flags the old adapter held.
		adapter = new ScoreEntryAdapter(this, new ShotStatistics(result), listener);
		listView.setAdapter(adapter);
	}

	private void addScoreHeader() {
		headerView = getActivity().getLayoutInflater().inflate(R.layout.header_edit_hole_score,null);
		listView.addHeaderView(headerView);
		totalScoreView = (TextView) headerView.findViewById(R.id.total_score_with_difference);
	}

	private void restartScoreLoader() {
		// The adapter must exist to receive the rows, and the hole's index is needed for the query
		// selection.
		boolean result = adapter != null && hole != null;
		if (!result) {
			return;
		}

		getLoaderManager().restartLoader(LOADER_ID_SCORE_DETAILS, null, this);
	}

	private void bindAdapter(Cursor stats) {
		adapter.setData(hole, stats);
	}

	private void updateHoleLabels() {
		int holeIndex = hole.getIndex();
		TextView target = (TextView) getView().findViewById(R.id.label_prev);
		EnterScoreActivity parent = (EnterScoreActivity)getActivity();
		// On hole index 5, the labels read "< Hole 4" and "Hole 6 >"; the previous label is hidden
		// on the first hole, and the next label reads Save on the last.
		if (parent.isFirstHole()) {
			target.setVisibility(View.GONE);
		} else {
			target.setVisibility(View.VISIBLE);
			target.setText("< Hole " + (holeIndex - 1));
		}

		target = (TextView) getView().findViewById(R.id.label_next);
		if (parent.isLastHole()) {
			target.setText(R.string.save);
		} else {
			target.setText("Hole " + (holeIndex + 1) + " >");
		}
	}

	private void bindHoleInfo() {
		// The score card arrives asynchronously, while the par, handicap and distance below are
		// set at once.
		new RoundRequest(getActivity(), round)
			.execute(new ServerTask.ResultCallback<ScoreCard>() {

			@Override
			public void onResult(ScoreCard scoreSheet) {
				// A card without a total leaves any earlier scoreSheet in place; -1 tells
				// showTotalScore that this hole has no score yet.
				if (scoreSheet.hasTotal()) {
					HoleScoreFragment.this.scoreSheet = scoreSheet;
					Integer prevScoreValue = HoleScoreFragment.this.scoreSheet.getHoleScore(hole.getIndex());
					if (prevScoreValue != null) {
						showTotalScore(prevScoreValue);
					} else {
						showTotalScore(-1);
					}
				}
			}
		});
		((TextView)headerView.findViewById(R.id.hole_par)).setText(hole.getParText());
		((TextView)headerView.findViewById(R.id.hole_hdc)).setText(hole.getHandicapText());
		((TextView)headerView.findViewById(R.id.hole_distance)).setText(hole.getDistanceText());
	}

	/**
	 * -1 means no score. With a card, it counts as 0 and is added to the total of the other holes
	 * (40 plus 5 gives 45, formatted against par). Without a card, the raw value is shown, and
	 * nothing is shown for -1.
	 */
	private void showTotalScore(int newScoreValue) {
		if (scoreSheet != null) {
			newScoreValue = newScoreValue == -1 ? 0 : newScoreValue;
			int totalWithoutGivenHole = scoreSheet.getTotalExcludingHole(hole.getIndex());
			totalScoreView.setText(scoreSheet.formatWithToPar(totalWithoutGivenHole + newScoreValue));
		} else if (newScoreValue != -1) {
			totalScoreView.setText(Integer.toString(newScoreValue));
		}
	}

	//scores loader will be restarted
	private BroadcastReceiver statsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context,Intent intent) {
			// Broadcasts are ignored unless the fragment is attached, added, resumed and visible,
			// because the dialog needs a fragment manager and the loader needs a live view.
			if (HoleScoreFragment.this.isDetached()) return;
			if (!HoleScoreFragment.this.isResumed()) return;
			if (!HoleScoreFragment.this.isVisible()) return;
			if (!HoleScoreFragment.this.isAdded()) return;
			// The start action shows the wait dialog; the other registered action dismisses it and
			// reloads this hole's details.
			if ("com.valrelio.mobile.ACTION_SCORES_START_RELOADED".equals(intent.getAction())) {
				loadingDialog = ProgressDialogFragment.newInstance("Please wait while we update your stats.");
				loadingDialog.show(HoleScoreFragment.this.getFragmentManager(), "stats_loading");
			} else {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				restartScoreLoader();
			}
		}
	};

}
