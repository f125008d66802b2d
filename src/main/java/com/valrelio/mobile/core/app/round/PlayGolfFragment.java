/*
 * Drives the screen where the user picks a course, tee, hole count and game type, then starts a
 * round. Once its activity exists it binds views, fills the spinners and restores saved game
 * settings. It then loads a course that was retained, passed in the intent or picked in
 * FindCourseActivity, reading course and tee rows through the ContentResolver. demandRoundStart
 * leads either to a conflict dialog or to beginRound. beginRound scores at once, or, for premium
 * courses with hole images, shows a one-time terms screen before preparing course data.
 * startScoring closes open rounds, inserts a new score row and launches the score screen. The
 * fields courseId, courseDefId, courseVersionId and hasHoleImage are filled by loadCourse and read
 * along that start path.
 */
package com.valrelio.mobile.core.app.round;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.mobile.core.app.base.BaseFragment;
import com.valrelio.mobile.core.app.dialogs.OptionDialog;
import com.valrelio.mobile.core.app.courses.FindCourseActivity;
import com.valrelio.mobile.core.app.score.OutsideViewAreaActivity;
import com.valrelio.mobile.core.app.score.ScoreScreenLauncher;
import com.valrelio.mobile.core.app.score.data.HoleLocation;
import com.valrelio.mobile.core.network.course.search.NearbyCourseSearch;
import com.valrelio.mobile.core.network.course.download.CourseDownloader;
import com.valrelio.mobile.core.helpers.ApiRequest;
import com.valrelio.mobile.core.helpers.LocationChecker;
import com.valrelio.mobile.core.helpers.FeatureFlags;
import com.valrelio.mobile.core.helpers.GameSettings;
import com.valrelio.mobile.core.provider.ContentUris;
import com.valrelio.mobile.core.crowe.CourseDataLoader;
import com.valrelio.mobile.core.db.CursorReader;
import com.valrelio.mobile.core.device.DeviceScanner;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.preferences.PreferencesHelper;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlayGolfFragment extends BaseFragment {

    private static final String TAG = "!!!PlayGolfFragment";
    /**
     * Request codes let onActivityResult tell which launched activity is returning a result.
     */
    private static final int REQ_SELECT_COURSE = 161;
    private static final int REQ_TERMS_CONDITIONS = 162;
    private static final int REQ_PREMIUM_MEMBERSHIP = 177;

    /**
     * Preferences key set once the terms screen returns RESULT_OK. beginRound reads it to skip
     * that screen afterwards.
     */
    private static final String TERMS_CONDITIONS_SHOWN = "terms_conditions_shown";
    @Bind(R.id.loading_nearby_course_progress) View mLoadingNearbyCourseProgress;
    @Bind(R.id.btn_course) TextView mCourseNameSelector;
    @Bind(R.id.gps_boost) Button mGpsBoost;
    @Bind(R.id.lb_shot_tracking) TextView mShotTrackingLabel;
    @Bind(R.id.holes_count_spinner) Spinner mHolesCountSpinner;
    @Bind(R.id.only_nine_holes_text) TextView mOnlyNineHolesView;
    @Bind(R.id.tee_spinner) Spinner mTeesSpinner;
    @Bind(R.id.game_type_spinner) Spinner mGameTypeSpinner;
    @Bind(R.id.demand_round_start) View mStartRoundButton;
    @Bind(R.id.notify_friends_switcher) Switch mNotifyFriends;
    @Bind(R.id.premium_gps_ad) View mPremiumGpsAd;
    @Bind(R.id.premium_gps_ad_divider) View mPremiumGpsAdDivider;
    @Bind(R.id.live_scoring_block) View mLiveScoringBlock;
    @Bind(R.id.live_scoring_divider) View mLiveScoringDivider;

    private ContentResolver contentResolver;
    /**
     * Row id of the chosen course, where values of 0 or below mean none. setRetainInstance keeps
     * it across recreation, which the courseId > 0 check in onActivityCreated relies on.
     */
    long courseId;
    private long scoreId;
    long courseDefId;
    private long courseVersionId;
    boolean noCourseSelected;
    private boolean nineHole;
    private boolean hasHoleImage;
    /**
     * Starts true but is cleared when the course comes from the intent or the picker. It stays
     * true only when courseId was set some other way. prepareCourse downloads only while it is
     * true.
     */
    boolean shouldDownloadCourse = true;
    private ProgressDialog progressDialog;
    private CourseDownloader courseLoader;
    private CourseDataLoader courseDataLoader;
    private NearbyCourseSearch nearbyCourseSearch;
    private ApiRequest gpsTracker;
    Location location;
    private DeviceScanner gpsBoostController;

    /**
     * -1 means no conflicting course is known. demandRoundStart compares a positive value against
     * courseDefId.
     */
    int conflictingCourseDefId = -1;

    private OptionDialog courseConflictDialog = new CourseConflictListener(this);

    /**
     * Maps a course's hole count onto the holes spinner. A 9-hole course forces position 1 and
     * locks the spinner. An 18-hole course unlocks it and restores the saved position. Any other
     * count, such as 27, throws, and that exception escapes loadCourse and refreshCourseUi.
     */
    private void setHolesCount(int count) {
        switch (count){
            case 9:
                mHolesCountSpinner.setSelection(1);
                mHolesCountSpinner.setEnabled(false);
                break;
            case 18:
                mHolesCountSpinner.setEnabled(true);
                GameSettings settings = new GameSettings(getActivity());
                mHolesCountSpinner.setSelection(settings.getHolesCount());
                break;
            default:
                throw new IllegalArgumentException("Not expected course holes count was retrieved from the DB: " + count);
        }
    }

    /**
     * Stores the location in the field so onHoleLocationFound can later check it against a green
     * position. The search result and error handlers are separate listener objects.
     */
    private void findNearbyCourses( Location location ) {
        this.location = location;
        nearbyCourseSearch = new NearbyCourseSearch(getActivity(), this.location, 30, 1);
        nearbyCourseSearch.setOnResultListener(new NearbyCoursesListener(this));
        nearbyCourseSearch.setOnErrorListener(new NearbyCoursesErrorListener(this));
    }

    private void onHoleLocationFound( HoleLocation holeLoc ) {
        LocationChecker locChecker = new LocationChecker(holeLoc.getGreenCenter());
        // A checkLocation result of 1 sends the user to OutsideViewAreaActivity instead of
        // scoring, and the loading dialog is closed first. Every other result starts scoring.
        if (locChecker.checkLocation(location) == 1) {
            hideLoading();
            OutsideViewAreaActivity.start(getActivity(), courseId, -1L);
        } else {
            startScoring();
        }
    }

    /**
     * Reads only the first row of the course query. When there is no row it returns false and
     * leaves all fields and views unchanged.
     */
    private boolean loadCourse(Uri courseUri) {
        boolean loaded = false;
        Cursor cursor = contentResolver.query(courseUri, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                mCourseNameSelector.setText(Html.fromHtml(CursorReader.getString(cursor, "name")));
                setHolesCount(CursorReader.getInt(cursor, "holes"));
                courseDefId = CursorReader.getLong(cursor, "courseDefId");
                courseVersionId = CursorReader.getLong(cursor, "courseVersionId");
                // Both conditions must hold: an image flag from the row or from Course, and a
                // version id of 0 or above. For example, hasHoleImage=1 with courseVersionId=-1
                // yields false.
                hasHoleImage = (CursorReader.getBoolean(cursor, "hasHoleImage")
                        || Course.hasCourseImage(cursor)) && courseVersionId >= 0L;
                loaded = true;
            }
        } finally {
            // Closing in finally releases the cursor even when setHolesCount throws on an
            // unexpected hole count.
            cursor.close();
        }
        return loaded;
    }

    @OnClick(R.id.btn_course)
    public void pickCourse() {
        startActivityForResult(new Intent(getActivity(), FindCourseActivity.class).setAction("action_courses_request"),
                REQ_SELECT_COURSE);
    }

    /**
     * Premium users on courses with hole images go through the terms screen once and then
     * prepareCourse. Everyone else gets the loading dialog and scores immediately, without the GPS
     * or course data steps.
     */
    final void beginRound() {
        FeatureFlags flags = FeatureFlags.getInstance();

        if (flags.isPremium() && hasHoleImage) {
            SharedPreferences prefs = PreferencesHelper.getPreferences(getActivity());
            boolean termsConditionsShown = prefs.getBoolean(TERMS_CONDITIONS_SHOWN, false);
            if (!termsConditionsShown){
                startActivityForResult(new Intent(getActivity(), TermsConditionsActivity.class), REQ_TERMS_CONDITIONS);
            } else {
                prepareCourse();
            }
        } else {
            showLoading();
            startScoring();
        }
    }

    private boolean loadTees(Uri courseUri) {
        List<Tee> tees = queryTees(courseUri);

        // The adapter is replaced even when the list is empty, so tees from a previously shown
        // course never remain selectable.
        ArrayAdapter<Tee> adapter = new ArrayAdapter<Tee>(getActivity(),
                R.layout.simple_spinner_item_univers_right, tees);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
        mTeesSpinner.setClickable(true);
        mTeesSpinner.setAdapter(adapter);
        return !tees.isEmpty();
    }

    private List<Tee> queryTees(Uri courseUri) {
        Uri teesUri = Uri.withAppendedPath(courseUri, "tee");
        // The projection order fixes the column indexes read below: 0 is _id and 1 is name.
        Cursor teesCursor = contentResolver.query(teesUri, new String[]{"_id", "name"}, null, null, null);
        List<Tee> tees = new ArrayList<>();
        try {
            if (teesCursor.moveToFirst()) {
                do {
                    tees.add(new Tee(teesCursor.getLong(0), teesCursor.getString(1)));
                } while (teesCursor.moveToNext());
            }
        } finally {
            teesCursor.close();
        }
        return tees;
    }

    /**
     * Game type is stored 1-based while the spinner is 0-based, so a stored 1 selects position 0.
     * saveNewRound adds the 1 back when writing score_type.
     */
    private void restoreSelections() {
        GameSettings settings = new GameSettings(getActivity());
        mGameTypeSpinner.setSelection(settings.getGameType() - 1);
        mNotifyFriends.setChecked(settings.isNotifyFriends());
        mHolesCountSpinner.setSelection(settings.getHolesCount());
    }

    /**
     * The non-premium branch leaves the ad views untouched, so they keep whatever visibility the
     * layout or earlier calls gave them.
     */
    private void updatePremiumViews() {
        if (FeatureFlags.getInstance().isPremium()) {
            mPremiumGpsAd.setVisibility(View.GONE);
            mPremiumGpsAdDivider.setVisibility(View.GONE);
            mLiveScoringBlock.setVisibility(View.VISIBLE);
            mLiveScoringDivider.setVisibility(View.VISIBLE);
        } else {
            mLiveScoringBlock.setVisibility(View.GONE);
            mLiveScoringDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeping the instance across configuration changes preserves courseId and the loaders, so
        // the course is not re-read from the intent.
        setRetainInstance(true);
        getActivity().setTitle(R.string.lb_play_golf);
        courseDataLoader = new CourseDataLoader(getActivity());
        ButterKnife.bind(this, getView());
        ArrayAdapter<CharSequence> gameTypeSpinerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sa_game_type, R.layout.simple_spinner_item_univers_right);
        gameTypeSpinerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
        mGameTypeSpinner.setAdapter(gameTypeSpinerAdapter);

        ArrayAdapter<CharSequence> holesCounSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sa_holes_count, R.layout.simple_spinner_item_univers_right);
        holesCounSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
        mHolesCountSpinner.setAdapter(holesCounSpinnerAdapter);

        restoreSelections();

        if (courseId > 0) {
            refreshCourseUi();
        } else {
            // With no retained course, the id comes from the launching intent, defaulting to -1
            // when the extra is missing.
            courseId = getActivity().getIntent().getLongExtra("course_id_extra", -1);
            shouldDownloadCourse = false;
            refreshCourseUi();
        }
        // The progress view for nearby courses stays visible only while no positive courseId is
        // known.
        noCourseSelected = !(courseId > 0);
        if (!noCourseSelected) {
            mLoadingNearbyCourseProgress.setVisibility(View.GONE);
        }
        gpsTracker = new ApiRequest(getActivity(), 102, new GpsTrackerListener(this));

        updatePremiumViews();

        // The GPS boost button and shot tracking label start in the disabled colour.
        // GpsBoostController is created with false and this fragment.
        mGpsBoost.setTextColor(getResources().getColor(R.color.play_golf_disabled));
        mShotTrackingLabel.setTextColor(getResources().getColor(R.color.play_golf_disabled));
        mGpsBoost.setOnClickListener(new GpsBoostClickListener(this));
        gpsBoostController = new GpsBoostController(this, getActivity(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SELECT_COURSE:
                if (resultCode == Activity.RESULT_OK) {
                    noCourseSelected = false;
                    // The picker returns a content URI whose last segment is the course row id.
                    // The UI is refreshed before downloading is turned off.
                    courseId = Long.parseLong(data.getData().getLastPathSegment());
                    refreshCourseUi();
                    shouldDownloadCourse = false;
                }
                break;
            case REQ_TERMS_CONDITIONS:
                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences prefs = PreferencesHelper.getPreferences(getActivity());
                    // The flag is written only on RESULT_OK, so cancelling the terms screen shows
                    // it again on the next round start.
                    prefs.edit().putBoolean(TERMS_CONDITIONS_SHOWN, true).apply();
                    prepareCourse();
                }
                break;
            case REQ_PREMIUM_MEMBERSHIP:
                // Only this exact result code refreshes the premium views. Any other result leaves
                // them as they were.
                if (resultCode == 2139) {
                    updatePremiumViews();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentResolver = getActivity().getContentResolver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_golf, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the dialog and stops the controller, search and download before the views go
        // away. courseDataLoader always exists here because onActivityCreated creates it.
        hideLoading();
        if (gpsBoostController != null) {
            gpsBoostController.release();
        }
        if (nearbyCourseSearch != null) {
            nearbyCourseSearch.cancel();
        }
        if (courseLoader != null) {
            courseLoader.cancel();
        }
        courseDataLoader.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gpsTracker != null) {
            // The tracker is paused while the fragment is not in the foreground, and onResume
            // reactivates it.
            gpsTracker.setActive(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The play-options header and section are shown only to premium users. GPS boost is
        // refreshed only if the device is also supported.
        if (FeatureFlags.getInstance().isPremium()) {
            getView().findViewById(R.id.header_play_options).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.section_play_options).setVisibility(View.VISIBLE);
            if (SkyApp.isDeviceSupported()) {
                gpsBoostController.refresh();
            }
        } else {
            getView().findViewById(R.id.header_play_options).setVisibility(View.GONE);
            getView().findViewById(R.id.section_play_options).setVisibility(View.GONE);
        }
        if (gpsTracker != null) {
            gpsTracker.activate();
        }
    }

    private void prepareCourse() {
        // When there is no stored location and GPS is off, nothing happens: no dialog, no message
        // and no scoring.
        if (location != null || ApiRequest.isGpsEnabled(getActivity())) {
            showLoading();
            // A download needs all three conditions. Otherwise the local course data loader is
            // used with courseVersionId.
            if (shouldDownloadCourse && hasHoleImage && FeatureFlags.getInstance().isPremium()) {
                downloadCourse();
            } else {
                loadCourseData();
            }
        }
    }

    private void downloadCourse() {
        courseLoader = new CourseDownloader(getActivity(), courseDefId, courseVersionId, true);
        courseLoader.setOnSuccessListener(new DownloadCourseListener(this));
        courseLoader.setOnErrorListener(new DownloadCourseErrorListener(this));
    }

    final void loadCourseData() {
        // If the data is already loaded this only closes the dialog. Otherwise CourseDataListener
        // receives the loader's result.
        if (courseDataLoader.isLoaded()) {
            hideLoading();
        } else {
            courseDataLoader.load(courseVersionId, new CourseDataListener(this));
        }
    }

    /**
     * After a successful save the score screen is launched, and scoreId is reset to 0 so the next
     * save inserts without an explicit _id. On failure only the dialog is closed.
     */
    private void startScoring() {
        if (saveNewRound()) {
            new ScoreScreenLauncher(getActivity(), scoreId)
                    .setCourseVersionId(courseVersionId)
                    .setNineHole(true)
                    .setHasHoleImage(hasHoleImage)
                    .launch();
            scoreId = 0;
        } else {
            hideLoading();
        }
    }

    /**
     * Returns true only after a score row is inserted with a positive id. Note that the update
     * below runs before the tee checks, so open rounds are completed even when this method then
     * returns false.
     */
    private boolean saveNewRound() {
        // Any unfinished round is marked complete before a new one is created.
        ContentValues cv = new ContentValues();
        cv.put("is_complete", 1);
        cv.put("sync_state", 0);
        contentResolver.update(ContentUris.buildUri("score"), cv, "is_complete=0", null);

        Tee selectedItem = (Tee) mTeesSpinner.getSelectedItem();

        if (selectedItem == null) {
            Toast.makeText(getActivity(), R.string.need_select_tee, Toast.LENGTH_LONG).show();
            return false;
        } else {
            long teeId = -1;

            // The selected tee is checked against a fresh query of the current course's tees. A
            // tee from a different course leaves teeId at -1 and is rejected.
            List<Tee> courseTees = queryTees(ContentUris.buildUri("course", courseId));

            for (Tee courseTee : courseTees) {
                if (courseTee.id == selectedItem.id) {
                    // validate tee
                    teeId = selectedItem.id;
                    break;
                }
            }

            if (teeId == -1) {
                Toast.makeText(getActivity(), R.string.selected_tee_not_belong_course, Toast.LENGTH_LONG).show();
                return false;
            }

            // score_type is position+1. Positions 0 and 1 start at hole 1 and 2 or more start at
            // hole 10. Any position above 0 is nine holes. For example, position 2 gives a
            // nine-hole round with start_hole 10 and back true.
            int scoreType = mGameTypeSpinner.getSelectedItemPosition() + 1;
            int startHole = mHolesCountSpinner.getSelectedItemPosition() < 2 ? 1 : 10;
            nineHole = mHolesCountSpinner.getSelectedItemPosition() > 0;
            ContentValues values = new ContentValues();
            values.put("course_id", courseId);
            values.put("tee_id", teeId);
            values.put("score_type", scoreType);
            values.put("nine_hole", nineHole);
            values.put("back", startHole == 10);
            // play_date is stored in whole seconds, not milliseconds.
            values.put("play_date", new Date().getTime() / 1000);
            values.put("start_hole", startHole);
            values.put("user_id", UserSettings.getInstance().userId);
            values.put("notify_off", !mNotifyFriends.isChecked());
            values.put("sync_state", 0);
            Uri uri = ContentUris.buildUri("score");
            // A positive scoreId left from a failed launch path is reused as the explicit row id.
            if (scoreId > 0L) {
                values.put("_id", scoreId);
            }
            // The new id is the last path segment of the returned URI, and 0 or less counts as a
            // failed insert.
            scoreId = Long.parseLong(contentResolver.insert(uri, values).getLastPathSegment());
            if (scoreId <= 0) {
                Log.e(TAG, "ERROR creating round. Can not insert new score.");
                return false;
            } else {
                return true;
            }
        }
    }

    final void refreshCourseUi() {
        // Skipped when the fragment has no activity or is detached, since the bound views may not
        // be usable then.
        if (getActivity() != null && !isDetached()) {
            if (courseId < 0L) {
                // A negative id disables the start button. Any other id enables it and attempts to
                // load that course.
                mStartRoundButton.setEnabled(false);
            } else {
                mLoadingNearbyCourseProgress.setVisibility(View.GONE);
                mStartRoundButton.setEnabled(true);
                Uri courseUri = ContentUris.buildUri("course", courseId);
                if (loadCourse(courseUri)) {
                    if (loadTees(courseUri)) {
                        mCourseNameSelector.setError(null);
                        mCourseNameSelector.setFocusable(false);
                    } else {
                        // With no tees, the selector is made focusable in touch mode so its error
                        // can show. The start button stays enabled, and demandRoundStart then
                        // ignores clicks because the tee spinner is empty.
                        mCourseNameSelector.setFocusableInTouchMode(true);
                        mCourseNameSelector.setError(getString(R.string.course_provides_no_tees));
                    }
                }
            }
        }
    }


    private void showLoading() {
        // Each call creates a new dialog. hideLoading dismisses only the most recent one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.loading_course_data));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    final void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @OnClick(R.id.demand_round_start)
    public void demandRoundStart() {
        // Clicks are ignored silently when the course has no tees or the course id is negative.
        boolean hasAnyTee = mTeesSpinner.getCount() > 0;
        if (!hasAnyTee || courseId < 0) {
            return;
        }
        boolean gameTypeSelected = mGameTypeSpinner.getSelectedItemPosition() >= 0;
        if (!gameTypeSelected) {
            // If no game type is selected, the spinner is opened instead of starting anything.
            mGameTypeSpinner.performClick();
        } else {
            // The dialog appears only when both ids are positive and differ. For example, a
            // conflicting id of 12 and a courseDefId of 15 shows it, while -1 goes straight to
            // beginRound.
            if (conflictingCourseDefId > 0 && courseDefId > 0 && courseDefId != conflictingCourseDefId) {
                courseConflictDialog.show(getFragmentManager(), "confirmCourseConflict");
            } else {
                beginRound();
            }
        }
    }

    @OnClick(R.id.premium_gps_ad_button)
    public void premiumGpsAdButton() {
        Intent intent = new Intent(getActivity(), PremiumUpgradeActivity.class);
        // Opens the upgrade screen at index 0. Its result returns through onActivityResult under
        // REQ_PREMIUM_MEMBERSHIP.
        intent.putExtra("EXTRA_SCREEN_INDEX", 0);
        startActivityForResult(intent, REQ_PREMIUM_MEMBERSHIP);
    }
}
