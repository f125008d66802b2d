/*
 * Shows a golf hole map for a running round and keeps it in step with asynchronous course loading,
 * map-engine readiness and location fixes. Rendering runs only once isReady() holds: the course is
 * loaded, a location fix exists and the map engine has reported ready. The course callback, the
 * map-ready listener, the location listener and onHoleChanged all call refreshHoleView, so
 * whichever of them completes that set renders the hole. Each new fix decides whether the map, a
 * "wrong hole" panel or an out-of-area screen is shown, and it is also passed to the automatic
 * hole advancer. Clubs picked in the shot dialog come back through onActivityResult and are sent
 * as location shot tags through the tag reader helper.
 */
package app.braderia;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import activity.BaseFragment;

import com.valrelio.mobile.core.app.score.OutsideViewAreaActivity;
import com.valrelio.mobile.core.app.score.ScoreMapActivity;
import com.valrelio.mobile.core.entities.ScoreRef;
import com.valrelio.skycaddie.R;

import app.round2.AutoHoleAdvancer;
import app.round2.HoleMapPresenter;
import app.round2.HoleSelectionDrawer;
import app.round2.MarkDistanceTracker;

import app.map.render.MapSurfaceView;
import map.overlay.MapController;

import app.session.LocationPermissions;
import app.session.ProximityChecker;
import app.session.OnLocationListener;
import app.session.UserLocationHelper;

import app.util3.CompletionCallback;
import app.util3.DeviceAndParseUtils;
import app.util3.GeoUtils;
import app.util3.ProviderUriBuilder;

import app.crowe.store.CourseHoleValidator;
import app.dialog.MessageDialog;
import app.dialog.score.HoleFinishedDialog;
import app.dialog.score.NoBackHoleMapDialog;
import app.round.HoleLayout;
import app.scorecard2.ScoreUploadTask;
import app.scorecard2.ShotUploadTask;
import app.shot.ShotEditController;
import app.shot.ShotMapOverlay;
import app.shot.ShotRoundTracker;
import golf.Course;
import app.model.LocationFix;
import holes.HoleInfo;
import loading.ContentProgressSwitcher;
import app.preferences.AppPreferences;
import server.ServerTask;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * The HoleFinishedDialog host interface is answered through getHoleIndex. The loader callbacks
 * serve a single cursor loader, id 101, which reads the user's clubs for the tag reader helper.
 */
public class CroweMapFragment extends BaseFragment implements HoleFinishedDialog.HoleDialogHost, LoaderManager.LoaderCallbacks<Cursor> {

    // holds data for current round
    private ScoreRef scoreCard;
    /**
     * The round is started in onActivityCreated, saved in onStop and stopped in onDestroyView.
     */
    private ShotRoundTracker scoreSession; // control of hole shots
    private ContentProgressSwitcher progressView;
    private View demoWatermark;
    private TextView topLabel;

    /**
     * Its dialog state decides isInteractive, and its connection state filters the fixes in
     * handleUserMovement.
     */
    private TagReaderHelper scoreRecorder;
    private MapSurfaceView mapView;
    /**
     * Non-null only while the boost overlay is on screen. A tap on the overlay clears it, and so
     * does onDestroyView.
     */
    private Dialog gpsBoostDialog;
    // listen map events
    private MapController.ReadyListener mapReadyListener = new MapController.ReadyListener() {

        @Override
        public void onReady() {
            // The flag is set before the UI work is posted, so isReady() already sees it when
            // refreshHoleView runs on the UI thread.
            mapReady = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A ready callback whose engine still reports not ready is treated as a failed
                    // map init. A dialog is shown only if the fragment is attached, resumed and
                    // visible; otherwise the error is shown as a toast.
                    if (!mapView.getMapEngine().isReady()) {
                        if (isDetached() || !isResumed() || !isVisible() || !isAdded()) {
                            // fragment is not shown: use a toast instead of a dialog
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getString(R.string.error_display_map), Toast.LENGTH_LONG).show();
                        } else {
                            MessageDialog msgDialog = MessageDialog.newInstance(getString(R.string.error_display_map));
                            msgDialog.show(getFragmentManager(), "onMapInitError");
                        }
                    } else {
                        // This does nothing until the course and a location fix are also present.
                        refreshHoleView();
                    }
                }
            });


        }
    };

    // hole management
    private com.valrelio.mobile.core.crowe.CroweCourseService.CourseCallback courseLoadListener = new com.valrelio.mobile.core.crowe.CroweCourseService.CourseCallback() {

        @Override
        public void onCourseLoaded(Course loaded) {
            // A late callback after detach is dropped. The course then stays null, so isReady()
            // keeps every hole refresh a no-op.
            if (getActivity() == null) {
                return;
            }

            // Without a course the screen cannot work, so the host activity is closed.
            if (loaded == null) {
                Toast.makeText(getActivity(), "Error during get course", Toast.LENGTH_LONG).show();
                getActivity().finish();
            } else {
                course = loaded;
                // Uses the selected hole, or hole 1 while none has been chosen yet.
                holeGeometry = hole != null ? HoleLayout.forHole(course, hole.getIndex()) : HoleLayout.forHole(course, 1);
                if (demoCourse) {
                    // A demo round has no real position, so the fix is placed on the hole's back
                    // cut. That lets isReady() pass without GPS.
                    currentFix = GeoUtils.toGpsFixFromPoint(holeGeometry.getBackCut());
                }
                // Proximity is measured from this hole's green center. updateMapVisibility uses it
                // to choose between the map, the wrong-hole panel and the out-of-area screen.
                distanceCalc = new ProximityChecker(holeGeometry.getGreenCenter());
                mapView.getMapEngine().setData(course, -1);
                // The overlay is built first because the presenter below is given it.
                mapOverlay = new ShotMapOverlay(getActivity(), mapView.getMapEngine(), scoreSession, shotEditor);
                shotTracker = new HoleMapPresenter(getActivity(), course, mapView.getMapEngine(), locationProvider, new HoleMapPresenter.HoleChangeListener() {
                    @Override
                    public void onHoleChanged(final int hole) {
                        // Posting to the label moves the text update onto the UI thread whichever
                        // thread reports the change. A hole value of -1 clears the label.
                        topLabel.post(new Runnable() {
                            @Override
                            public void run() {
                                topLabel.setText(hole == -1 ? "" : String.valueOf(hole));
                            }

                        });
                    }
                }, mapOverlay);

                // Created after everything else. handleUserMovement skips fixes while it is still
                // null.
                autoHoleAdvance = new AutoHoleAdvancer(CroweMapFragment.this, course);
                refreshHoleView();
            }
        }
    };
    private ShotEditController shotEditor;
    // course data loader
    private com.valrelio.mobile.core.crowe.CroweServiceConnector courseLoader;
    private HoleMapPresenter shotTracker;
    private MarkDistanceTracker sensorSync;
    private HoleLayout holeGeometry; // geo data of hole
    private AutoHoleAdvancer autoHoleAdvance; // implement automatic
    // transitions
    private ProximityChecker distanceCalc; // determine valid screen from
    // location rules
    private long courseVersionId;
    private UserLocationHelper locationProvider;
    /**
     * The last accepted fix. It is replaced only when a new fix is at least 2 m away from it, or
     * when a demo hole moves it to a back cut.
     */
    private LocationFix currentFix;
    // state flags
    private boolean demoCourse;
    private boolean mapReady;
    /**
     * Records whether the last visibility check showed the map. The location listener uses it to
     * refresh the hole once, when the map reappears.
     */
    private boolean mapVisible;
    /**
     * Preset to true once the stored counter reaches 2. Starting from 0, the first two fragments
     * each show the overlay once and raise the counter to 1 and then 2; later fragments never show
     * it.
     */
    private boolean gpsBoostShown;
    private com.valrelio.mobile.core.entities.Hole hole;
    private Course course;
    private ShotMapOverlay mapOverlay;

    private void showGpsBoostDialog(LocationFix loc) {
        // Returns at once after the first qualifying fix, so the overlay appears at most once per
        // fragment instance.
        if (loc == null || gpsBoostShown) {
            return;
        }

        if (LocationFix.isKnownProvider(loc)) {
            gpsBoostShown = true;

            // The counter is stored in preferences so the limit holds across launches, and
            // onActivityCreated reads it back.
            int showOverlayCounter = AppPreferences.getPreferences(getActivity()).getInt("gps_boost_show_counter", 0);

            AppPreferences.getPreferences(getActivity())
                    .edit()
                    .putInt("gps_boost_show_counter", showOverlayCounter + 1)
                    .apply();

            int res = R.layout.dialog_gps_boost_linx;
            // The layout is chosen by an exact match on the provider name; any other known
            // provider gets the default layout.
            if ("GT Location Provider".equals(loc.provider)) {
                res = R.layout.dialog_gps_boost_gt;
            }

            View rootView = getActivity().getLayoutInflater().inflate(res, null);
            // Tapping anywhere on the full-screen overlay closes it.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpsBoostDialog.dismiss();
                    gpsBoostDialog = null;
                }
            });

            gpsBoostDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            gpsBoostDialog.setContentView(rootView);
            gpsBoostDialog.setCancelable(true);
            gpsBoostDialog.show();
        }
    }

    // load information for current hole
    private void refreshHoleView() {

        // The hole must be set, and the fragment resumed, as well as isReady(). Calls that arrive
        // early simply return, and a later call from another source does the rendering.
        if (!isReady() || hole == null || !isResumed()) {
            return;
        }

        // For a hole without map data the no-map dialog is shown and the map is left as it was.
        if (!CourseHoleValidator.isHoleValid(course, hole.getIndex())) {
            showNoMapDialog();
            return;
        }

        holeGeometry = HoleLayout.forHole(course, hole.getIndex());

        // This check may close the activity or show the wrong-hole panel. In both cases it returns
        // false and nothing is rendered.
        mapVisible = updateMapVisibility();

        if (!mapVisible) {
            return;
        }

        // The engine is disabled from the level switch until the presenter has the new hole. The
        // level is set before projectOnMap, so the geometry is projected with the adapter for the
        // new level.
        mapView.getMapEngine().setEnabled(false);
        mapView.getMapEngine().setLevel(hole.getZeroBasedIndex());
        holeGeometry.projectOnMap(mapView.getMapEngine().getProjectionAdapter(), course);

        shotTracker.setHole(holeGeometry);
        mapView.getMapEngine().setEnabled(true);

        autoHoleAdvance.changeHole(holeGeometry);

        // Location.distanceTo gives meters, so the watermark shows whenever the fix lies farther
        // than OUTER_RADIUS meters from the green center.
        if (GeoUtils.toLocation(holeGeometry.getGreenCenter()).distanceTo(currentFix.toLocation()) > ProximityChecker.OUTER_RADIUS) {
            demoWatermark.setVisibility(View.VISIBLE);
        } else {
            demoWatermark.setVisibility(View.INVISIBLE);
        }

        // The engine runs this action later, possibly off the UI thread. The posted Runnable then
        // switches the progress view to the map content.
        mapView.getMapEngine().setPendingAction(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setState(ContentProgressSwitcher.ViewState.CONTENT);
                    }
                });

            }
        });

        // A later hole being available means the user is looking at an earlier hole, so they are
        // warned.
        if (scoreSession.isNextHoleAvailable()) {
            MessageDialog msgDialog = MessageDialog.newInstance(getString(R.string.not_latest_hole_message),
                    getString(R.string.not_latest_hole_title));

            msgDialog.show(getFragmentManager(), "onPrevHoleAlert");
        }

    }

    private void showNoMapDialog() {
        NoBackHoleMapDialog.newInstance(getActivity(), course.isQuickVue()).show(getFragmentManager(), "noMapForHole");
    }

    /**
     * Adds a hole number when any of its entries is closer than 100 units to the location; the set
     * removes duplicates. The contains check skips the distance call for numbers already added.
     * For example, entries for holes 3, 3 and 4 all within range give {3, 4}.
     */
    private HashSet<Integer> findNearbyHoleIds(List<HoleInfo> currentCourseHolesInfo, Location currentLocation) {

        HashSet<Integer> nearbyHoles = new HashSet<>();

        for (HoleInfo hole : currentCourseHolesInfo) {
            if (!nearbyHoles.contains(hole.getHoleNumber()) && hole.distanceTo(currentLocation) < 100) {
                nearbyHoles.add(hole.getHoleNumber());
            }
        }

        return nearbyHoles;
    }

    /**
     * Only runs once isReady() holds and the advancer exists. If tags are supported and Bluetooth
     * is on but no reader is connected, fixes from a known provider are dropped and only other
     * fixes reach the advancer. Otherwise every fix is passed on.
     */
    private void handleUserMovement(LocationFix locationFix) {

        if (isReady() && autoHoleAdvance != null) {

            if (scoreRecorder.hasTagSupport() && (DeviceAndParseUtils.isBluetoothEnabled(getActivity()))) {
                if (scoreRecorder.isDeviceReady()) {
                    AutoHoleAdvancer.log("handleUserMovement: mTagReaderHelper.isConnected.");
                } else {
                    // Not connected, handle only GPS location
                    AutoHoleAdvancer.log("handleUserMovement: NOT mTagReaderHelper.isConnected.");

                    if (LocationFix.isKnownProvider(locationFix)) {
                        AutoHoleAdvancer.log("handleUserMovement: Skip handle Valrelio location by AutoHoleAdvance because not connected TagReader.");
                        return;
                    } else {
                        AutoHoleAdvancer.log("handleUserMovement: Handle GPS location with not connected TagReader.");
                    }
                }
            }

            autoHoleAdvance.handleLocation(locationFix);
        }
    }

    private boolean updateMapVisibility() {

        // A demo round always shows the map, whatever the proximity.
        if (demoCourse) {
            return true;
        } else if (isReady() && hole != null) {
            // Only levels 1 and 2 are acted on; every other level shows the map.
            int proximityLevel = distanceCalc.getProximityLevel(currentFix.toLocation());

            if (proximityLevel == 1) { // too far from the course: show scorecard
                // finish() only schedules the close, so getActivity() still provides the context
                // for starting the out-of-area screen.
                getActivity().finish();
                OutsideViewAreaActivity.start(getActivity(), scoreCard.getCourseId(),
                        scoreCard.getLocalScoreId());
                return false;
            }
            // Hole 1 is exempt, so at level 2 it still shows the map while any other hole shows
            // the wrong-hole panel.
            if (proximityLevel == 2 && hole.getIndex() != 1) { // show "wrong hole" bar
                progressView.reset();
                getView().findViewById(R.id.map_content).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.oops_layout).setVisibility(View.VISIBLE);
                return false;
            }
            // show map
            getView().findViewById(R.id.oops_layout).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.map_content).setVisibility(View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The three conditions become true in any order, through the course callback, a location fix
     * and the map-ready listener.
     */
    private boolean isReady() {
        return (course != null && currentFix != null && mapReady);
    }

    /**
     * Without location permission both lines ask the user to grant it. With permission, the top
     * line waits for a first fix and then shows loading.
     */
    private void updateProgress() {

        if (!LocationPermissions.isLocationGranted(getActivity())) {
            progressView.setTextById(R.id.progress_message_top, R.string.wait_dev_location);
            progressView.setProgressText(R.string.turn_on_loc_permission);
        } else {
            progressView.setTextById(R.id.progress_message_top, currentFix == null ? R.string.wait_dev_location : R.string.loading);
            progressView.setProgressText(R.string.empty);
        }

    }

    /**
     * Needs the inflated view. It runs before the course request, so the course callback can rely
     * on mapView existing.
     */
    private void initViews() {

        demoWatermark = getView().findViewById(R.id.demo_watermark);

        topLabel = (TextView) getView().findViewById(R.id.tvTopLabel);
        getView().findViewById(R.id.open_scorecard_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ScoreMapActivity) getActivity()).openEnterScore(false);

            }
        });

        getView().findViewById(R.id.mark_distance_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shotEditor.showAddDialog();

            }
        });

        mapView = new MapSurfaceView(getActivity());
        // The ready listener is attached before the view joins the layout, so the engine's ready
        // callback cannot be missed.
        mapView.getMapEngine().setReadyListener(mapReadyListener);
        ((LinearLayout) getView().findViewById(R.id.glHolder)).addView(mapView);

    }

    // true while the fragment is shown and the tag reader helper is not busy
    public boolean isInteractive() {
        if (isResumed() && !isDetached() && !isHidden()) {
            TagReaderHelper recorder = scoreRecorder;
            if (recorder == null || !recorder.isDialogShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The steps follow a set order: read the round, validate the version id, restore the hole,
     * start the session, build the views, request the course, create location tracking, then bind
     * the scorecard.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressView = new ContentProgressSwitcher(getActivity(),
                getView().findViewById(R.id.progress_block), getView()
                .findViewById(R.id.map_content),
                ContentProgressSwitcher.ViewState.PROGRESS);

        progressView.setTextById(R.id.progress_message_top, R.string.loading);
        progressView.setProgressText(R.string.empty);

        Intent intent = getActivity().getIntent();
        // Both the intent and its extras get the Round class loader, so the round can be read back
        // out of the intent.
        intent.setExtrasClassLoader(com.valrelio.mobile.core.entities.Round.class.getClassLoader());
        intent.getExtras().setClassLoader(com.valrelio.mobile.core.entities.Round.class.getClassLoader());
        com.valrelio.mobile.core.entities.Round round = ScoreMapActivity.scoreFromIntent(intent);
        int showOverlayCounter = AppPreferences.getPreferences(getActivity()).getInt("gps_boost_show_counter", 0);
        // Two earlier showings are enough to suppress the overlay for this fragment.
        gpsBoostShown = showOverlayCounter >= 2;


        courseVersionId = getArguments().getLong("COURSE_VERSION_ID");

        if (courseVersionId <= 0) {
            throw new IllegalArgumentException("CroweMapFragment: Course version ID should be >0");
        }

        // The hole is restored from the saved state or from the arguments, so it survives
        // recreation.
        hole = HoleStateBundle.getSelectedHole(getArguments(), savedInstanceState);

        long demoCourseId = getArguments().getLong("DEMO_COURSE_ID", 0);
        // The round counts as a demo when its course id equals the DEMO_COURSE_ID argument.
        demoCourse = demoCourseId == round.getCourseId();

        scoreSession = new ShotRoundTracker(getActivity(), demoCourse);
        scoreSession.startRound(round.getCourseId(), courseVersionId, round.getRowId(),
                com.valrelio.mobile.core.preferences.UserSettings.getInstance().userId, 0);
        // The helper asks this source for a location. It gets the aimed point only after the aim
        // has changed, and null otherwise.
        scoreRecorder = new TagReaderHelper(this, scoreSession, demoCourse, new TagReaderHelper.LocationSource() {
            @Override
            public Location getLocation() {
                if (shotTracker.isAimChanged()) {
                    return GeoUtils.toLocation(shotTracker.getAimedPoint());
                }
                return null;
            }
        });
        scoreRecorder.setTimeOffset(round.getPlayDate());
        // courseLoader was created in onCreateView, which runs earlier, so the course request
        // below can use it.
        initViews();

        // Load information about current course
        courseLoader.requestCourse(courseVersionId, courseLoadListener);

        // Assign and subscribe location listener

        locationProvider = new UserLocationHelper(getActivity(), locationListener);
        // Wraps the location helper, so it has to be created after it. Location updates start only
        // in onResume.
        sensorSync = new MarkDistanceTracker(getActivity(), locationProvider);

        // Update scorecard
        if (!demoCourse) {
            // A round that already exists on the server gets its key at once. Otherwise the round
            // is uploaded first, and the helper is bound only after a tracking request completes.
            if (round.getServerId() > 0) {
                scoreCard = round.createKey();
                scoreRecorder.setRound(scoreCard.getScoreCardId(), courseVersionId);
                scoreRecorder.setDelayRequested(false);
            } else {
                new ScoreUploadTask(getActivity(), round.getRowId()).execute(
                        new ServerTask.ResultCallback<ScoreRef>() {
                            @Override
                            public void onResult(ScoreRef result) {
                                // The key is stored even if the fragment has since detached; only
                                // the later steps are skipped.
                                scoreCard = result;
                                if ((getActivity() == null) || isDetached()) {
                                    return;
                                }
                                Log.w("!!!!!", "call for create on server side empty shot record for new round");
                                scoreRecorder.postTrackingRequest(new CompletionCallback<Boolean>() {

                                    @Override
                                    public void onComplete(Boolean result) {
                                        scoreRecorder.setRound(scoreCard.getScoreCardId(), courseVersionId);
                                    }
                                });

                            }
                        });
            }
        } else {
            // A demo round gets a local key, and the tag reader helper is never bound to a server
            // round.
            scoreCard = round.createKey();
        }

        shotEditor = new ShotEditController(this, scoreSession);

        // The club cursor only matters when tags are supported.
        if (scoreRecorder.hasTagSupport()) {
            getLoaderManager().restartLoader(101, null, this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of -1 means the result was not a club pick, so the edit controller handles it
        // in the else branch. A picked club is sent as a single location shot tag with the time in
        // whole seconds, for example 12,345 ms becomes 12.
        int clubId = shotEditor.parseEditResult(requestCode, resultCode, data);
        if (clubId != -1) {
            JSONArray tags = new JSONArray();
            long timeStampSeconds = new Date().getTime() / 1000;
            ShotUploadTask.appendLocationShot(tags, scoreSession.getCurrentLocation(), timeStampSeconds, clubId,
                    hole.getIndex(), courseVersionId, scoreCard.getScoreCardId(), GeoUtils.toLocation(shotTracker
                            .getAimedPoint()));
            scoreRecorder.sendTagsOnUiThread(tags, false);
        } else {
            shotEditor.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column and row of the user_clubs table. Any other id gets null.
        if (id == 101) {
            return new CursorLoader(getActivity(), ProviderUriBuilder.buildTableUri("user_clubs"), null, null,
                    null, null);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created here so it exists before onActivityCreated requests the course.
        courseLoader = new com.valrelio.mobile.core.crowe.CroweServiceConnector(getActivity());
        return inflater.inflate(R.layout.fragment_gl_map, null);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The presenter and the advancer exist only after the course has loaded, so they are
        // null-checked. The rest are created in onActivityCreated.
        if (shotTracker != null) {
            shotTracker.unregisterListeners();
        }

        if (autoHoleAdvance != null) {
            autoHoleAdvance.stop();
        }

        if (gpsBoostDialog != null) {
            gpsBoostDialog.dismiss();
            gpsBoostDialog = null;
        }

        sensorSync.stop();

        courseLoader.disconnect();

        locationProvider.disconnectAll();

        scoreSession.stopRound();

        scoreRecorder.onDestroy();

    }

    // Listens for location updates and moves between holes accordingly
    private OnLocationListener locationListener = new OnLocationListener() {

        @Override
        public void onLocation(LocationFix locationFix) {

            // Tried on every fix; the method limits itself to the first qualifying fix.
            showGpsBoostDialog(locationFix);

            // A fix identical to the current one changes nothing.
            if (locationFix != null && currentFix != null && locationFix.toLocation().equals(currentFix.toLocation())) {
                return;
            }

            // While a move is pending, fixes are dropped until the presenter no longer reports
            // being on the hole.
            if (pendingMove) {
                pendingMove = shotTracker.isOnHole();

                if (pendingMove) {
                    return;
                }
            }

            // A move under 2 m still reaches the advancer, but the stored fix and visibility are
            // left unchanged. A fix 1.5 m away goes only to the advancer; one 3 m away replaces
            // currentFix. Small steps are measured from the stored fix, so they add up until a fix
            // lands 2 m from it.
            if (currentFix != null && locationFix != null && locationFix.toLocation().distanceTo(currentFix.toLocation()) < 2) {
                handleUserMovement(locationFix);
                return;
            }

            currentFix = locationFix;

            // The hole is redrawn only when the map changes from hidden to visible; fixes while it
            // stays visible just feed the advancer.
            if (updateMapVisibility()) {
                if (!mapVisible) {
                    mapVisible = true;
                    refreshHoleView();
                }
                handleUserMovement(currentFix);
                pendingMove = false;
            } else {
                mapVisible = false;
            }
        }
    };
    private boolean pendingMove = false;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing to do
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The club rows go to the tag reader helper.
        scoreRecorder.loadTagNumbers(data);

    }

    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();

        scoreRecorder.onPause();

        if (locationProvider != null) {
            // Location updates stop while paused, and onResume restarts them.
            locationProvider.disconnect(false);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        mapView.onResume();

        scoreRecorder.onResume();

        // A demo round uses a synthetic fix, so it never starts location updates or asks for
        // permission.
        if (!demoCourse) {
            updateProgress();

            if (LocationPermissions.isLocationGranted(getActivity())) {
                if (locationProvider != null) {
                    locationProvider.startAll();
                }
            } else {
                // Marking the map hidden makes the first visible fix after permission is granted
                // trigger refreshHoleView.
                mapVisible = false;
                LocationPermissions.showNoGpsDialog(getActivity());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected hole so onActivityCreated can restore it.
        HoleStateBundle.putSelectedHole(outState, hole);
    }

    @Override
    public void onStop() {
        super.onStop();
        scoreSession.saveIfNeeded();
    }

    @Override
    public void onFinishCancelled() {
    }

    public void pickHole(Location currentLocation, HoleSelectionDrawer.HoleChangeListener listener) {
        // The nearby hole numbers are handed to the activity's hole picker.
        HashSet<Integer> nearbyHoleIds = findNearbyHoleIds(HoleInfo.forCourse(course), currentLocation);
        ((ScoreMapActivity) getActivity()).pickHoles(listener, nearbyHoleIds);
    }

    /**
     * Shows progress, clears the label and resets the view before validating. An invalid hole
     * leaves progress showing under the no-map dialog.
     */
    public void onHoleChanged(com.valrelio.mobile.core.entities.Hole hole) {
        Log.v("!!!", "changed hole to " + hole.getIndex());

        progressView.setState(ContentProgressSwitcher.ViewState.PROGRESS);
        updateProgress();
        topLabel.setText("");
        this.hole = hole;
        mapView.resetView();
        if (!CourseHoleValidator.isHoleValid(course, this.hole.getIndex())) {
            showNoMapDialog();
            return;
        }

        // Geometry is rebuilt here for the new hole once the course exists.
        if (course != null) {
            holeGeometry = HoleLayout.forHole(course, this.hole.getIndex());
        }

        // apply right orientation
        if (holeGeometry != null) {
            // The map rotation is set using the new hole's green center. A demo round also moves
            // its synthetic fix to the new back cut.
            mapView.getMapEngine().setRotation(0, holeGeometry.getGreenCenter());
            if (demoCourse) {
                currentFix = GeoUtils.toGpsFixFromPoint(holeGeometry.getBackCut());
            }
        }

        refreshHoleView();

    }

    /**
     * The index comes from the advancer rather than from the hole field.
     */
    @Override
    public int getHoleIndex() {
        return autoHoleAdvance.getHoleIndex();
    }

}
