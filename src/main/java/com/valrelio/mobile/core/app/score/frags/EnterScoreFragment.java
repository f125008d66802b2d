/*
 * Edits one golfer's statistics for one hole of a round and writes the changes to the content
 * provider. onActivityCreated starts the stat-type loader. When it finishes, handleLoadFinished
 * builds the header and ScoreAdapter and then starts the per-hole loader, whose cursor fills the
 * adapter, the header and the navigation labels. setHoleDescription saves the current hole before
 * switching and reloads; saveScores also runs from onDestroyView. Saved edits are batched as
 * inserts into the score detail URI, then uploaded or queued for sync when the score's course
 * differs from the active course.
 */
package com.valrelio.mobile.core.app.score.frags;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.mobile.core.api.requests.score.ScoreSummaryRequest;
import com.valrelio.mobile.core.api.requests.upload.ScoreUploadRequest;
import com.valrelio.mobile.core.app.base.BaseFragment;
import com.valrelio.mobile.core.app.score.EnterScoreActivity;
import com.valrelio.mobile.core.app.score.adapters.ScoreAdapter;
import com.valrelio.mobile.core.app.score.data.ScoreSummary;
import com.valrelio.mobile.core.app.state.HoleSelectionState;
import com.valrelio.mobile.core.entities.CurrentGolfer;
import com.valrelio.mobile.core.entities.HoleDescription;
import com.valrelio.mobile.core.entities.ScoreAffiliation;
import com.valrelio.mobile.core.entities.StatEntry;
import com.valrelio.mobile.core.entities.StatTypeList;
import com.valrelio.mobile.core.managers.CourseManager;
import com.valrelio.mobile.core.managers.FeatureFlags;
import com.valrelio.mobile.core.sync.ScoreSync;
import com.valrelio.mobile.core.util.ContentUris;
import com.valrelio.mobile.core.util.NetworkState;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EnterScoreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    private static final int LOADER_STAT_TYPES = 1;
    /**
     * The per-hole loader reads holeDescription when it is created, so it must be restarted, not
     * reused, whenever the hole changes.
     */
    private static final int LOADER_STATS_BY_HOLE = 851;
    private ScoreAdapter scoreAdapter;
    ScoreAffiliation affiliation;
    HoleDescription holeDescription;
    HoleSelectionState holeSelectionState;
    ScoreSummary scoreSummary;
    
    @Bind(android.R.id.list)
    public ListView mListView;

    private View headerView;
    /**
     * Keeps saveScores from writing the same hole twice; setHoleDescription resets it for each new
     * hole.
     */
    private boolean scoresSaved = false;
    private BroadcastReceiver scoresReloadReceiver = new ScoresReloadReceiver(this);
    private TextView totalScoreView;

    /**
     * An amount of -1 means no value for the current hole and counts as 0. Example: with a summary
     * whose total before this hole is 20 and an amount of 4, the header shows formatTotal(24).
     * Without a summary, a -1 leaves the text as it was.
     */
    private void updateTotalScore(int amount) {
        if (scoreSummary != null) {
            int holeAmount = amount == -1 ? 0 : amount;
            int sum = scoreSummary.getTotalBeforeHole(holeDescription.getHoleIndex());
            totalScoreView.setText(scoreSummary.formatTotal(sum + holeAmount));
        } else if (amount != -1) {
            totalScoreView.setText(Integer.toString(amount));
        }
    }

    /**
     * bindHoleInfo writes into headerView, which exists only after the stat-type load has run
     * setupListView. The per-hole loader is started only once the adapter exists, so the header is
     * always there by this point.
     */
    private void showCursor(Cursor cursor) {
        bindHoleInfo();
        bindScoresToAdapter(cursor);
        updateNavigationLabels();
    }

    private void bindScoresToAdapter(Cursor cursor) {
        scoreAdapter.setScores(holeDescription, cursor);
    }

    /**
     * Labels show the neighbor hole numbers as index minus or plus 1. On the last hole the next
     * label reads as save instead, and the activity decides which hole is first or last.
     */
    private void updateNavigationLabels() {
        int index = holeDescription.getHoleIndex();
        TextView previousLabel = (TextView) getView().findViewById(R.id.label_prev);
        if (((EnterScoreActivity) getActivity()).isFirstHole()) {
            previousLabel.setVisibility(View.GONE);
        } else {
            previousLabel.setVisibility(View.VISIBLE);
            previousLabel.setText("< " + "Hole" + " " + (index - 1));
        }

        TextView nextLabel = (TextView) getView().findViewById(R.id.label_next);
        if (((EnterScoreActivity) getActivity()).isLastHole()) {
            nextLabel.setText(R.string.save);
        } else {
            nextLabel.setText("Hole" + " " + (index + 1) + " " + ">");
        }
    }

    /**
     * The header is added before the adapter is set on the ListView.
     */
    private void setupListView(Cursor statTypes) {
        addHeaderView();
        createAdapter(statTypes);
    }

    /**
     * Runs only when the stat types have loaded and a hole is set. It is called both after the
     * stat-type load and from setHoleDescription, so whichever of the two happens last starts the
     * per-hole query.
     */
    final void restartScoreLoader() {
        if ((scoreAdapter != null && holeDescription != null ? true : false)) {
            getLoaderManager().restartLoader(LOADER_STATS_BY_HOLE, null, this);
        }
    }

    private void createAdapter(Cursor statTypes) {
        scoreAdapter = new ScoreAdapter(this, new StatTypeList(statTypes), new ScoreChangeListener(this));
        mListView.setAdapter(scoreAdapter);
    }

    private void bindHoleInfo() {
        // A fresh summary request is sent each time a hole's scores are shown.
        new ScoreSummaryRequest(getActivity(), affiliation).execute(new ScoreSummaryCallback(this));
        ((TextView) headerView.findViewById(R.id.hole_par)).setText(holeDescription.getParLabel());
        ((TextView) headerView.findViewById(R.id.hole_hdc)).setText(holeDescription.getHandicapLabel());
        ((TextView) headerView.findViewById(R.id.hole_distance)).setText(holeDescription.getDistanceLabel());
    }

    private void addHeaderView() {
        headerView = getActivity().getLayoutInflater().inflate(R.layout.header_edit_hole_score, null);
        mListView.addHeaderView(headerView);
        totalScoreView = (TextView) headerView.findViewById(R.id.total_score_with_difference);
    }

    /**
     * Stat types arrive first and build the list, then the per-hole load is chained; per-hole
     * results are shown. Any other id throws.
     */
    public void handleLoadFinished(Loader loader, Cursor cursor) {
        int id = loader.getId();

        switch (id) {
            case LOADER_STAT_TYPES: {
                setupListView(cursor);
                restartScoreLoader();
                break;
            }
            case LOADER_STATS_BY_HOLE: {
                showCursor(cursor);
                break;
            }
            default:
                throw new IllegalStateException("Unknown loader finished: " + id);
        }
    }

    /**
     * Saves the previous hole's edits before the new description replaces it; nothing is saved on
     * the first call, when no hole was set yet.
     */
    public void setHoleDescription(HoleDescription description) {
        if (holeDescription != null) {
            saveScores();
        }
        holeDescription = description;
        scoresSaved = false;
        restartScoreLoader();
    }

    /**
     * Only entries flagged as changed become rows, and each is unflagged as it is collected. A row
     * carries the existing _id only when stat.id is positive.
     */
    public void saveScores() {
        if (scoreAdapter != null && !scoresSaved && holeDescription != null) {
            int holeIndex = holeDescription.getHoleIndex();
            List list = new LinkedList();
            int statTypeCount = scoreAdapter.getCount();

            for (int statIndex = 0; statIndex < statTypeCount; statIndex++) {
                StatEntry stat = (StatEntry) scoreAdapter.getItem(statIndex);
                if (stat.isChanged()) {
                    ContentValues scoreLine = new ContentValues();
                    scoreLine.put("golfer_id", CurrentGolfer.getId());
                    scoreLine.put("stat_type_id", stat.statTypeId);
                    scoreLine.put("hole_index", holeIndex);
                    scoreLine.put("value", stat.getValue());
                    scoreLine.put("note", stat.getNote());
                    scoreLine.put("manual_entry", 1);
                    if (stat.id > 0) {
                        scoreLine.put("_id", stat.id);
                    }
                    list.add(scoreLine);
                    stat.setChanged(false);
                }
            }

            boolean scoresUnchanged;
            scoresUnchanged = list.size() == 0;

            // Writes when there are changes, or when the affiliation has no server id yet (0 or
            // below), even if the batch is then empty. Example: no edits and server id 12 skips
            // everything and leaves scoresSaved false; no edits and server id 0 still runs the
            // upload-or-sync step.
            if (!scoresUnchanged || affiliation.getServerId() <= 0L) {

                Uri serverUri = ContentUris.forItem("score", affiliation.getLocalScoreId(), "detail");
                ArrayList operations = new ArrayList();

                Iterator iterator = list.iterator();

                while (iterator.hasNext()) {
                    ContentValues next = (ContentValues) iterator.next();
                    operations.add(ContentProviderOperation.newInsert(serverUri).withValues(next).build());
                }

                try {
                    // Both failures are only printed, so the method carries on to the upload step
                    // and marks the hole saved.
                    getActivity().getContentResolver().applyBatch("com.valrelio.mobile.AppProvider", operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                // Upload or sync happens only for a score whose course is not the active course.
                // Online it uploads now; offline it requests a sync for the local score id.
                if (affiliation.getCourseId() != CourseManager.getActiveCourseId()) {
                    if (NetworkState.isOnline(getActivity())) {
                        new ScoreUploadRequest(getActivity(), affiliation.getLocalScoreId()).execute(new ScoreUploadCallback(this));
                    } else {
                        ScoreSync.requestSync(getActivity(), affiliation.getLocalScoreId());
                    }
                }

                scoresSaved = true;
            }
        }
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        getActivity().setTitle(R.string.round);
        // Views are bound here, after onCreateView, because mListView is used as soon as the
        // stat-type loader finishes.
        ButterKnife.bind(this, getView());
        affiliation = ((EnterScoreActivity) getActivity()).getScoreAffiliation();
        getView().findViewById(R.id.label_prev).setOnClickListener(new PreviousHoleClickListener(this));
        getView().findViewById(R.id.label_next).setOnClickListener(new NextHoleClickListener(this));
        // Id 1 is LOADER_STAT_TYPES, which must load before the per-hole loader can start.
        getLoaderManager().initLoader(1, null, this);
        IntentFilter filter = new IntentFilter("com.valrelio.mobile.SCORES_RELOADED");
        filter.addAction("com.valrelio.mobile.ACTION_SCORES_START_RELOADED");
        // Unregistered in onDestroyView, so each registration here is paired with one removal.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scoresReloadReceiver, filter);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // scoreAdapter is null until the stat types have loaded.
        scoreAdapter.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every getActivity cast to EnterScoreActivity in this class relies on this check.
     */
    public void onAttach(Activity activity) {
        if (!(activity instanceof EnterScoreActivity)) {
            throw new IllegalStateException(tag + " " + "must be attached to a" + " " + EnterScoreActivity.class.getSimpleName() + ".");
        }
        super.onAttach(activity);
    }

    public void onCreate(Bundle bundle) {
        // Takes the hole from the saved state or the fragment arguments before any loader can ask
        // for it.
        holeDescription = HoleDescriptionArgs.restore(getArguments(), bundle);
        super.onCreate(bundle);
        // The options menu is shown only when the feature flag is off.
        setHasOptionsMenu(!FeatureFlags.getInstance().isEnabled());
    }

    /**
     * The per-hole query filters by the current golfer id and hole index, both passed as strings,
     * against this score's detail URI.
     */
    public Loader onCreateLoader(int loaderId, Bundle bundle) {
        switch (loaderId) {
            case LOADER_STAT_TYPES:
                return new CursorLoader(getActivity(), ContentUris.forPath("score/stat_type"), null, null, null, null);
            case LOADER_STATS_BY_HOLE: {
                long golferId = CurrentGolfer.getId();
                int holeIndex = holeDescription.getHoleIndex();
                String selection = "golfer_id = ? AND hole_index = ?";
                return new CursorLoader(getActivity(),
                        ContentUris.forItem("score", affiliation.getLocalScoreId(), "detail"),
                        null,
                        selection,
                        new String[]{
                                Long.toString(golferId),
                                Long.toString((long) holeIndex)
                        },
                        null);
            }
            default:
                throw new IllegalStateException("Unknown loader demanded: " + loaderId);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_score, null);
    }

    /**
     * The receiver is removed first, then the current hole's pending edits are saved while the
     * adapter still exists.
     */
    public void onDestroyView() {
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scoresReloadReceiver);
        saveScores();
        super.onDestroyView();
    }

    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    public void onLoaderReset(Loader loader) {
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the current hole so onCreate can restore it after recreation.
        HoleDescriptionArgs.save(bundle, holeDescription);
    }
}
