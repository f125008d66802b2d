/*
 * Settings screen for starting a golf round: the user picks a course, tee, hole count, game type
 * and a notify-friends option, then starts play. The course id comes from the hosting activity's
 * intent, from a course-search activity, or from the first nearby-course result for the first
 * location fix. Starting a round runs a chain of steps: a course-conflict dialog, a one-time terms
 * screen, an optional Crowe file download, a course load and a proximity check. Only then does
 * saveRound insert a score row and GameSetupBuilder launch setup. Fields such as courseId,
 * courseVersionId, hasCourseImage, location, croweFileNeeded and progressDialog carry state
 * between these asynchronous callbacks and onActivityResult.
 */
package app.conflictdialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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

import com.google.android.gms.location.LocationRequest;
import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.mobile.core.app.bluetooth.BluetoothPopupActivity;
import com.valrelio.mobile.core.app.courses.FindCourseActivity;
import com.valrelio.mobile.core.app.round.TermsConditionsActivity;
import com.valrelio.mobile.core.app.score.OutsideViewAreaActivity;
import com.valrelio.mobile.core.crowe.CroweCourseService;
import com.valrelio.mobile.core.crowe.CroweServiceConnector;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import activity.BaseFragment;

import app.database.AppDatabase;
import device.DeviceConnectionReceiver;
import app.course.download.CroweDownloadTask;
import app.setup.GameSetupBuilder;
import golf.Course;
import app.location.LocationProvider;
import app.model.CourseLocationFix;
import app.model.LocationFix;
import app.model.ReaderInfo;
import app.preferences.AppPreferences;
import app.util3.ProviderUriBuilder;
import app.request3.NearbyCoursesRequest;
import app.round.HoleLayout;
import server.ServerTask;
import app.session.LocationPermissions;
import app.session.OnLocationListener;
import app.session.ProximityChecker;
import app.session.RoundDefaults;
import app.session.UserLocationHelper;
import app.session.UserStatus;

public class PlayGolfFragment extends BaseFragment {

	/**
	 * Request codes passed to startActivityForResult and setTargetFragment; onActivityResult
	 * switches on them, so each must stay distinct.
	 */
	private static final int COURSE_SEARCH_REQUEST_CODE = 161;
	private static final int TERMS_AND_CONDITIONS_REQUEST = 162;
	private static final int CONFLICT_CHECKED = 163;
	private static final int PREMIUM_UPGRADE_REQUEST_CODE = 177;

	private TextView courseButton;
	private Spinner holesCountSpinner;
	private Spinner teeSpinner;
	private Button gpsBoostButton;
	private TextView shotTrackingLabel;
	private Spinner gameTypeSpinner;
	private View demandRoundStartButton;
	private Switch notifyFriendsSwitch;

	private DeviceConnectionReceiver statusUpdater;
	private TextView onlyNineHolesText;
	private View premiumGpsAd;
	private View premiumGpsAdDivider;
	private View liveScoringBlock;
	private View liveScoringDivider;

	private long courseId;
	private boolean nineHole;
	private ContentResolver contentResolver;
	private long roundId;
	private ProgressDialog progressDialog;
	private View nearbyCourseProgress;
	private NearbyCoursesRequest nearbyCourseLoader;
	private CroweDownloadTask croweDownloader;
	private long courseDefId;
	private long courseVersionId;
	/**
	 * When true, prepareRound downloads the Crowe file before loading the course; it is set true
	 * when the course comes from a nearby-course search.
	 */
	private boolean croweFileNeeded = true;
	private Location location;
	private UserLocationHelper locationHelper;
	/**
	 * True while no course is chosen; location fixes then trigger a nearby-course search instead
	 * of only updating the location.
	 */
	private boolean awaitingCourse;
	private boolean hasCourseImage;
	private CroweServiceConnector croweService;
	/**
	 * Stays -1 until a CourseLocationFix arrives; startRoundIfReady compares it with courseDefId
	 * to detect a course conflict.
	 */
	private int linxCourseDefId = -1;
	/**
	 * One dialog instance is reused for every conflict check; its result returns through
	 * onActivityResult with CONFLICT_CHECKED.
	 */
	private CourseConflictDialog courseConflictDialog = new CourseConflictDialog();

	/**
	 * Fills the tee spinner from the course's tee rows and returns false when the course has none;
	 * refreshCourseInfo uses that result to flag the course button with an error.
	 */
	private boolean populateTees(Uri courseUri) {
		List<Tee> teeList = queryTees(courseUri);
		final ArrayAdapter<Tee> teeAdapter = new ArrayAdapter<Tee>(getActivity(), R.layout.simple_spinner_item_univers_right, teeList);
		teeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
		teeSpinner.setClickable(true);
		teeSpinner.setAdapter(teeAdapter);
		return !teeList.isEmpty();
	}

	/**
	 * Inserts the score row for the new round from the current spinner and switch values, and
	 * stores its id in roundId; returns false and shows a toast when no tee is chosen or the
	 * insert yields no positive id.
	 */
	private boolean saveRound() {
		// Before the new round is created, every score row still marked incomplete is marked
		// complete and reset to sync_state 0.
		final ContentValues defaultScoreValues = new ContentValues();
		defaultScoreValues.put("is_complete", 1);
		defaultScoreValues.put("sync_state", 0);
		contentResolver.update(ProviderUriBuilder.buildTableUri("score"), defaultScoreValues,
				"is_complete=0", null);

		final Tee selectedTee = (Tee) teeSpinner.getSelectedItem();
		if (selectedTee == null) {
			Toast.makeText(getActivity(), R.string.need_select_tee, Toast.LENGTH_LONG).show();
			return false;
		}

		// The selected tee is checked against a fresh query of this course's tees, so a tee left
		// in the spinner from another course is rejected.
		long selectedTeeId = -1;
		final List<Tee> tees = queryTees(ProviderUriBuilder.buildItemUri("course", courseId));
		for (Tee tee : tees) {
			if (tee.id == selectedTee.id) {
				selectedTeeId = selectedTee.id;
				break;
			}
		}
		if (selectedTeeId == -1) {
			Toast.makeText(getActivity(), R.string.selected_tee_not_belong_course, Toast.LENGTH_LONG).show();
			return false;
		}

		// The game type is stored 1-based, matching restoreRoundSettings, which subtracts 1 from
		// the saved score type.
		final int scoreType = gameTypeSpinner.getSelectedItemPosition() + 1;
		// Hole spinner position 0 gives 18 holes from hole 1, position 1 gives nine holes from
		// hole 1, and position 2 gives nine holes from hole 10 with back set.
		final int startHole = holesCountSpinner.getSelectedItemPosition() < 2 ? 1 : 10;
		nineHole = holesCountSpinner.getSelectedItemPosition() > 0;
		final ContentValues values = new ContentValues();
		values.put("course_id", courseId);
		values.put("tee_id", selectedTeeId);
		values.put("score_type", scoreType);
		values.put("nine_hole", nineHole);
		values.put("back", startHole == 10);
		// The play date is stored in whole seconds: a time of 1,700,000,000,500 ms becomes
		// 1,700,000,000.
		values.put("play_date", new Date().getTime() / 1000);
		values.put("start_hole", startHole);
		values.put("user_id", UserSettings.getInstance().userId);
		values.put("notify_off", !notifyFriendsSwitch.isChecked());
		values.put("sync_state", 0);

		Uri newRoundUri = ProviderUriBuilder.buildTableUri("score");
		// A positive roundId left from an earlier attempt is passed as _id, so the insert reuses
		// that id instead of getting a new one.
		if (roundId > 0) {
			values.put("_id", roundId);
		}
		// The new row id is read from the last path segment of the URI returned by the insert.
		roundId = Long.parseLong(contentResolver.insert(newRoundUri, values).getLastPathSegment());
		if (roundId <= 0) {
			Log.e("!!!PlayGolfFragment", "ERROR creating round. Can not insert new score.");
			return false;
		}
		return true;
	}

	/**
	 * Saves the round and opens game setup, or closes the loading dialog when saving fails.
	 */
	private void startRound() {
		if (saveRound()) {
			new GameSetupBuilder(getActivity(), roundId)
					.setCourseVersionId(courseVersionId)
					.setNewRound(true)
					.setMapAvailable(hasCourseImage)
					.start();
			// Resetting roundId makes the next round get a fresh row id instead of reusing this
			// one.
			roundId = 0;
		} else {
			dismissLoading();
		}
	}

	/**
	 * Loads the course through the Crowe service and hands its first hole to handleCroweCourse.
	 * When the service is unavailable it only closes the loading dialog, so no round starts.
	 */
	private void fetchCroweCourse() {
		if (croweService.isUnavailable()) {
			dismissLoading();
			return;
		}
		croweService.loadCourse(courseVersionId, new CroweCourseService.CourseCallback() {
			@Override
			public void onCourseLoaded(Course course) {
				if (course == null) {
					dismissLoading();
					Toast.makeText(getActivity(), "Problem during get course", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					// HoleLayout.forHole throws IllegalStateException when hole 1 can't be laid
					// out; that is reported with the missing-targets message.
					final HoleLayout firstCroweHole = HoleLayout.forHole(course, 1);
					handleCroweCourse(firstCroweHole);
				} catch (IllegalStateException ignored) {
					dismissLoading();
					Toast.makeText(getActivity(), R.string.crowe_course_missing_targets, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Shows the loading dialog and either downloads the Crowe file first or loads the course
	 * directly. With no known location and GPS disabled, nothing happens.
	 */
	private void prepareRound() {
		if (location != null || UserLocationHelper.isGpsEnabled(getActivity())) {
			showLoadingDialog();
			// The download runs only for premium users on courses with an image when the file is
			// still flagged as needed; downloadCroweFile clears the flag and then calls
			// fetchCroweCourse.
			if (croweFileNeeded && hasCourseImage && UserStatus.getInstance().isPremiumUser()) {
				downloadCroweFile();
			} else {
				fetchCroweCourse();
			}
		}
	}

	/**
	 * Reloads the course name, hole count, ids and tees for courseId. It returns early while
	 * detached, because the views and getActivity would be unavailable.
	 */
	private void refreshCourseInfo() {
		if (getActivity() == null || isDetached()) {
			return;
		}
		// A negative courseId means no course is selected yet, so starting is disabled.
		if (courseId < 0) {
			demandRoundStartButton.setEnabled(false);
			return;
		}
		nearbyCourseProgress.setVisibility(View.GONE);
		// Start is enabled only once a location is known; the location listener enables it later
		// when a fix arrives.
		demandRoundStartButton.setEnabled(location != null);

		final Uri courseUri = ProviderUriBuilder.buildItemUri("course", courseId);
		// When the course row isn't found, the tee spinner and the course button's error state
		// keep their previous values.
		if (!loadCourseDetails(courseUri)) {
			return;
		}
		if (populateTees(courseUri)) {
			courseButton.setError(null);
			courseButton.setFocusable(false);
		} else {
			courseButton.setFocusableInTouchMode(true);
			courseButton.setError(getString(R.string.course_provides_no_tees));
		}
	}

	/**
	 * Records the location and asks the server for nearby courses, passing the fix with the values
	 * 30 and 1; the finish listener hides the progress view whether or not a result arrived.
	 */
	private void loadNearbyCourses(Location userLocation) {
		location = userLocation;
		nearbyCourseLoader = new NearbyCoursesRequest(getActivity(), location, 30, 1);
		nearbyCourseLoader.setFinishListener(new ServerTask.FinishListener() {
			@Override
			public void onFinish() {
				nearbyCourseProgress.setVisibility(View.GONE);
			}
		});
		nearbyCourseLoader.execute(new ServerTask.ResultCallback<List<com.valrelio.mobile.core.entities.Course>>() {
			@Override
			public void onResult(List<com.valrelio.mobile.core.entities.Course> result) {
				// The first result is used only while still awaiting a course, so a course picked
				// through search in the meantime is not overwritten.
				if (!result.isEmpty() && awaitingCourse) {
					courseId = result.get(0).getRowId();
					courseDefId = result.get(0).getCourseDefinitionId();
					refreshCourseInfo();
					// A course found nearby gets the Crowe file download on the next premium
					// start.
					croweFileNeeded = true;
				}
				// Cleared after any result, even an empty list, so later location fixes no longer
				// start searches.
				awaitingCourse = false;
			}
		});
	}

	/**
	 * Shows the live-scoring block for premium users and hides it otherwise. The upgrade ad is
	 * hidden for premium users but never re-shown here.
	 */
	private void updateLiveScoringVisibility() {
		boolean premiumUser = UserStatus.getInstance().isPremiumUser();
		if (premiumUser) {
			premiumGpsAd.setVisibility(View.GONE);
			premiumGpsAdDivider.setVisibility(View.GONE);
		}
		liveScoringBlock.setVisibility(premiumUser ? View.VISIBLE : View.GONE);
		liveScoringDivider.setVisibility(premiumUser ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each call replaces progressDialog with a new non-cancelable dialog; dismissLoading closes
	 * only the latest one.
	 */
	private void showLoadingDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(R.string.loading_course_data));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * Premium users on a course with an image see the terms screen once, tracked by a preference
	 * flag, before the prepareRound chain. Everyone else gets the round saved right away.
	 */
	private void checkTermsAndStart() {
		if (UserStatus.getInstance().isPremiumUser() && hasCourseImage) {
			if (!AppPreferences.getPreferences(getActivity()).getBoolean("terms_conditions_shown", false)) {
				startActivityForResult(new Intent(getActivity(), TermsConditionsActivity.class), TERMS_AND_CONDITIONS_REQUEST);
			} else {
				prepareRound();
			}
		} else {
			showLoadingDialog();
			startRound();
		}
	}

	/**
	 * Checks the user's distance to hole 1's green centre. Proximity level 1 opens
	 * OutsideViewAreaActivity instead of starting the round.
	 */
	private void handleCroweCourse(HoleLayout hole) {
		ProximityChecker proximity = new ProximityChecker(hole.getGreenCenter());
		int proximityLevel = proximity.getProximityLevel(location);
		if (proximityLevel == 1) {
			dismissLoading();
			OutsideViewAreaActivity.start(getActivity(), courseId, -1);
		} else {
			startRound();
		}
	}

	/**
	 * Restores saved defaults into the spinners and switch; getScoreType is 1-based, so 1 selects
	 * spinner position 0.
	 */
	private void restoreRoundSettings() {
		final RoundDefaults roundDefaults = new RoundDefaults(getActivity());
		gameTypeSpinner.setSelection(roundDefaults.getScoreType() - 1);
		notifyFriendsSwitch.setChecked(roundDefaults.isNotifyFriends());
		holesCountSpinner.setSelection(roundDefaults.getHolesSelection());
	}

	/**
	 * Locks the hole spinner to position 1 (nine holes from hole 1) for nine-hole courses and
	 * restores the saved choice for 18-hole courses; any other count from the database throws.
	 */
	private void applyHoleCount(int holeCount) {
		switch (holeCount) {
			case 9:
				holesCountSpinner.setSelection(1);
				holesCountSpinner.setEnabled(false);
				break;
			case 18:
				holesCountSpinner.setEnabled(true);
				final RoundDefaults roundDefaults = new RoundDefaults(getActivity());
				holesCountSpinner.setSelection(roundDefaults.getHolesSelection());
				break;
			default:
				throw new IllegalArgumentException("Not expected course holes count was retrieved from the DB: " + holeCount);
		}
	}

	/**
	 * Downloads the Crowe file for courseDefId and courseVersionId. On a saved file it clears
	 * croweFileNeeded and continues to fetchCroweCourse; on an error or a null URI it closes the
	 * loading dialog and shows a toast.
	 */
	private void downloadCroweFile() {
		croweDownloader = new CroweDownloadTask(getActivity(), courseDefId, courseVersionId, true);
		croweDownloader.setErrorHandler(new ServerTask.ErrorHandler() {
			@Override
			public boolean onError(Throwable e) {
				dismissLoading();
				Toast.makeText(getActivity(), "Problem during download crowe file for course", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		croweDownloader.execute(new ServerTask.ResultCallback<Uri>() {
			@Override
			public void onResult(Uri result) {
				if (result == null) {
					dismissLoading();
					Toast.makeText(getActivity(), "Problem during save downloaded crowe file", Toast.LENGTH_LONG).show();
					return;
				}
				croweFileNeeded = false;
				fetchCroweCourse();
			}
		});
	}

	/**
	 * Reads the _id and name of each tee row under the course URI's tee path; returns an empty
	 * list when there are no rows and closes the cursor in every case.
	 */
	private List<Tee> queryTees(Uri courseUri) {
		final Cursor cursor = contentResolver.query(Uri.withAppendedPath(courseUri, "tee"), new String[] {
				"_id", "name" }, null, null, null);
		final ArrayList<Tee> teeList = new ArrayList<Tee>();
		try {
			if (cursor.moveToFirst()) {
				do {
					teeList.add(new Tee(cursor.getLong(0), cursor.getString(1)));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return teeList;
	}

	/**
	 * Null-checked because the loading dialog is created only on the first start attempt, while
	 * onDestroyView also calls this.
	 */
	private void dismissLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Reads the course row into the views and fields; returns false when the row is missing.
	 */
	private boolean loadCourseDetails(final Uri courseUri) {
		final Cursor cursor = contentResolver.query(courseUri, null, null, null, null);
		try {
			if (!cursor.moveToFirst()){
				return false;
			}
			courseButton.setText(Html.fromHtml(AppDatabase.getString(cursor, "name")));
			applyHoleCount(AppDatabase.getInt(cursor, "holes"));
			courseDefId = AppDatabase.getLong(cursor, "courseDefId");
			courseVersionId = AppDatabase.getLong(cursor, "courseVersionId");
			// A course counts as having an image when it has a hole image or is mapped without
			// one, but only with a non-negative courseVersionId.
			hasCourseImage = (AppDatabase.getBoolean(cursor, "hasHoleImage")
					|| com.valrelio.mobile.core.entities.Course.isCourseMappedWithoutImage(cursor)) && courseVersionId >= 0;
		} finally {
			cursor.close();
		}
		return true;
	}

	/**
	 * The chosen course returns as a URI whose last path segment is the course id, handled under
	 * COURSE_SEARCH_REQUEST_CODE.
	 */
	public void openCourseSearch() {
		startActivityForResult(new Intent(getActivity(), FindCourseActivity.class)
				.setAction("action_courses_request"), COURSE_SEARCH_REQUEST_CODE);
	}

	/**
	 * A premium upgrade is reported back with result code 2139, which triggers a live-scoring
	 * visibility refresh.
	 */
	public void openPremiumUpgrade() {
		final Intent upgradeIntent = new Intent(getActivity(), PremiumUpgradeActivity.class);
		upgradeIntent.putExtra("EXTRA_SCREEN_INDEX", 0);
		startActivityForResult(upgradeIntent, PREMIUM_UPGRADE_REQUEST_CODE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is retained, so courseId survives recreation and the intent extra is read
		// only when no course is held yet.
		setRetainInstance(true);
		getActivity().setTitle(R.string.lb_play_golf);

		croweService = new CroweServiceConnector(getActivity());
		nearbyCourseProgress = getView().findViewById(R.id.loading_nearby_course_progress);
		courseButton = (TextView) getView().findViewById(R.id.btn_course);
		gpsBoostButton = (Button) getView().findViewById(R.id.gps_boost);
		shotTrackingLabel = (TextView) getView().findViewById(R.id.lb_shot_tracking);
		holesCountSpinner = (Spinner) getView().findViewById(R.id.holes_count_spinner);
		onlyNineHolesText = (TextView) getView().findViewById(R.id.only_nine_holes_text);
		teeSpinner = (Spinner) getView().findViewById(R.id.tee_spinner);
		gameTypeSpinner = (Spinner) getView().findViewById(R.id.game_type_spinner);
		demandRoundStartButton = getView().findViewById(R.id.demand_round_start);
		notifyFriendsSwitch = (Switch) getView().findViewById(R.id.notify_friends_switcher);
		premiumGpsAd = getView().findViewById(R.id.premium_gps_ad);
		premiumGpsAdDivider = getView().findViewById(R.id.premium_gps_ad_divider);
		liveScoringBlock = getView().findViewById(R.id.live_scoring_block);
		liveScoringDivider = getView().findViewById(R.id.live_scoring_divider);

		getView().findViewById(R.id.premium_gps_ad_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPremiumUpgrade();
			}
		});
		getView().findViewById(R.id.btn_course).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCourseSearch();
			}
		});
		getView().findViewById(R.id.demand_round_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRoundIfReady();
			}
		});

		final ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.sa_game_type, R.layout.simple_spinner_item_univers_right);
		typeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
		gameTypeSpinner.setAdapter(typeAdapter);
		
		final ArrayAdapter<CharSequence> holesAdapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.sa_holes_count, R.layout.simple_spinner_item_univers_right);
		holesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
		holesCountSpinner.setAdapter(holesAdapter);

		restoreRoundSettings();

		// With no course yet, the id comes from the intent extra, defaulting to -1, and no Crowe
		// file download is flagged.
		if (!(courseId > 0)) {
			courseId = getActivity().getIntent().getLongExtra("course_id_extra", -1);
			croweFileNeeded = false;
		}

		refreshCourseInfo();

		// Without a positive course id, location fixes go to the nearby-course search.
		awaitingCourse = !(courseId > 0);
		if (!awaitingCourse) {
			nearbyCourseProgress.setVisibility(View.GONE);
		}
		// Each fix from a LinX-style device can carry a course definition id; it is kept for the
		// conflict check in startRoundIfReady.
		locationHelper = new UserLocationHelper(getActivity(), LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, new OnLocationListener() {
			@Override
			public void onLocation(LocationFix location) {
				if (location instanceof CourseLocationFix) {
					CourseLocationFix clf = (CourseLocationFix) location;
					linxCourseDefId = clf.courseDefId;
					Log.v("!!!!", "LinX CourseDefId="+linxCourseDefId);
				}
				
				// While awaitingCourse stays true until a search result comes back, each fix
				// starts another nearby-course request.
				if (awaitingCourse) {
					nearbyCourseProgress.setVisibility(View.GONE);
					loadNearbyCourses(location.toLocation());
				} else {
					// Once a course is known, fixes only update the location and enable start for
					// a positive courseId.
					PlayGolfFragment.this.location = location.toLocation();
					demandRoundStartButton.setEnabled(courseId > 0);
				}
			}
		});

		updateLiveScoringVisibility();
		gpsBoostButton.setTextColor(getResources().getColor(R.color.play_golf_disabled));
		shotTrackingLabel.setTextColor(getResources().getColor(R.color.play_golf_disabled));
		gpsBoostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent bluetoothIntent = new Intent(getActivity(), BluetoothPopupActivity.class);
				startActivity(bluetoothIntent);
			}
		});
		// Updates the GPS-boost button with the connected device's type prefix and name, and
		// enables the shot-tracking label for GT-family and LINXGT loggers; disconnection leaves
		// the views unchanged.
		statusUpdater = new DeviceConnectionReceiver(getActivity(), false) {
			@Override
			public void onDisconnected() {
			}
			@Override
			public void onConnected() {
				if (!SkyApp.getSession().isConnected()) {
					return;
				}
				ReaderInfo readerInfo = SkyApp.getSession().getSettings();
				if (isAdded() && !isDetached() && readerInfo != null) {
					gpsBoostButton.setTextColor(getResources().getColor(android.R.color.black));
					// GT1- is the default prefix, kept for GT-family loggers other than GT2,
					// LINXGT and LX4 and for any logger not listed below.
					String readerName = "GT1-";
					
					LocationProvider locProvider = SkyApp.getSession().getDevice().logger;
					if (locProvider.isGtFamily() || locProvider == LocationProvider.LINXGT) {
						if (locProvider == LocationProvider.GT2) {
							readerName = "GT2-";
						} else if (locProvider == LocationProvider.LINXGT) {
							readerName = "LINXGT-";
		
						} else if (locProvider == LocationProvider.LX4) {
							readerName = "LX4-";
						}
						shotTrackingLabel.setTextColor(getResources().getColor(android.R.color.black));
						shotTrackingLabel.setText((locProvider == LocationProvider.LX4)?R.string.with_auto_swing:R.string.with_smart_tags);
						
					} else if (locProvider == LocationProvider.LINX) {
						readerName = "LINX-";
						
					} else if (locProvider == LocationProvider.SR1) {
						readerName = "SR-";	
					
					} else if (locProvider == LocationProvider.LX3) {
						readerName = "LX3-";
								
					} else if (locProvider == LocationProvider.SW2) {
						readerName = "SW2-";
						
					}
					
					// The prefix and the device name appear on two lines through the HTML line
					// break.
					gpsBoostButton.setText(Html.fromHtml(readerName+"<BR/>"+SkyApp.getSession().getDevice().deviceName));
				}
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PREMIUM_UPGRADE_REQUEST_CODE:
				// Any other result from the upgrade screen leaves the visibility as it is.
				if (resultCode == 2139) {
					updateLiveScoringVisibility();
				}
				break;
			case COURSE_SEARCH_REQUEST_CODE:
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				awaitingCourse = false;
				// A course picked in search ends the nearby-course wait before the course info is
				// reloaded.
				courseId = Long.parseLong(data.getData().getLastPathSegment());
				refreshCourseInfo();
				croweFileNeeded = false;
				break;
			case TERMS_AND_CONDITIONS_REQUEST:
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// The terms flag is saved only on RESULT_OK; after that, checkTermsAndStart goes
				// straight to prepareRound.
				AppPreferences.getPreferences(getActivity()).edit().putBoolean("terms_conditions_shown", true).apply();
				prepareRound();
				break;
			// The conflict dialog continues to the terms and start checks whatever result code it
			// returns.
			case CONFLICT_CHECKED:
				checkTermsAndStart();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content resolver is taken here, before onActivityCreated runs the first queries.
		contentResolver = getActivity().getContentResolver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_play_golf, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dismissLoading();
		// Stops the device receiver and cancels running server tasks so their callbacks don't
		// touch destroyed views.
		if (statusUpdater != null) {
			statusUpdater.unregister();
		}
		if (nearbyCourseLoader != null) {
			nearbyCourseLoader.cancel();
		}
		if (croweDownloader != null) {
			croweDownloader.cancel();
		}
		croweService.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (locationHelper != null) {
			locationHelper.disconnect(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Play options are visible only to premium users; the device label is refreshed here in
		// case a connection already exists.
		if (UserStatus.getInstance().isPremiumUser()) {
			getView().findViewById(R.id.header_play_options).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.section_play_options).setVisibility(View.VISIBLE);
			if (SkyApp.getSession().isConnected()) {
				statusUpdater.onConnected();
			}
		} else {
			getView().findViewById(R.id.header_play_options).setVisibility(View.GONE);
			getView().findViewById(R.id.section_play_options).setVisibility(View.GONE);
		}
		// Location updates start only with permission; otherwise a no-GPS dialog is shown and the
		// start button stays disabled.
		if (LocationPermissions.isLocationGranted(getActivity())) {
			if (locationHelper != null) {
				locationHelper.startAll();
			}
		} else {
			LocationPermissions.showNoGpsDialog(getActivity());
		}
	}

	/**
	 * Runs when the start button is tapped. It quietly returns while there are no tees or no
	 * course, opens the game-type picker when none is selected, and then runs the conflict, terms
	 * and start chain.
	 */
	public void startRoundIfReady() {
		boolean enabled = teeSpinner.getCount() > 0;
		if (!enabled) {
			return;
		}
		enabled = courseId >= 0;
		if (!enabled) {
			return;
		}
		enabled = gameTypeSpinner.getSelectedItemPosition() >= 0;
		if (!enabled) {
			gameTypeSpinner.performClick();
			return;
		}
		// A conflict exists only when both ids are positive and differ, for example a device
		// reporting 42 while the chosen course has 57.
		if (linxCourseDefId > 0 && courseDefId > 0 && (courseDefId != linxCourseDefId)) {
			courseConflictDialog.setTargetFragment(this, CONFLICT_CHECKED);
			courseConflictDialog.show(getFragmentManager(), "confirmCourseConflict");
			return;
		}
		checkTermsAndStart();
	}

	/**
	 * Used to keep tee data in const format (id, name) in tee spinner.
	 */
	private static class Tee {

		private final long id;
		private final String name;

		public Tee(long id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The spinner's ArrayAdapter calls toString for display, so each tee is shown by its name.
		 */
		@Override
		public String toString() {
			return name;
		}

	}

}
