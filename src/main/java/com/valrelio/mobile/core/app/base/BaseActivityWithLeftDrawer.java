/*
 * Gives activities a left navigation drawer. setContentView installs the layout and then wires the
 * drawer toggle and the item-click listener. onStart fills the drawer from a menu that depends on
 * whether a game is in progress. Selections go through onSlideMenuItemSelected, which either
 * restarts the task on another activity or starts the game, sync or sign-out flows. The sync and
 * membership flows share one ProgressDialog field. courseManager is static, so every instance
 * shares the one made by the first onCreate.
 */
package com.valrelio.mobile.core.app.base;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.Bind;

import com.valrelio.mobile.core.app.dialogs.DrawerCallbacks;
import com.valrelio.mobile.core.app.dialogs.GameInProgressDialog;
import com.valrelio.mobile.core.app.dialogs.OptionDialog;
import com.valrelio.mobile.core.app.bluetooth.BluetoothActivity;
import com.valrelio.mobile.core.app.club.ClubsActivity;
import com.valrelio.mobile.core.app.help.HelpActivity;
import com.valrelio.mobile.core.app.score.ScoreMapActivity;
import com.valrelio.mobile.core.app.score.utils.ScoreSaver;
import com.valrelio.mobile.core.app.settings.SettingsActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.mobile.core.managers.ApiRequest;
import com.valrelio.mobile.core.managers.CourseManager;
import com.valrelio.mobile.core.managers.FeatureFlags;
import com.valrelio.mobile.core.managers.MembershipFlow;
import com.valrelio.mobile.core.managers.SyncScheduler;
import com.valrelio.mobile.core.db.ScoreRepository;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.provider.ContentUris;
import com.valrelio.mobile.core.preferences.PreferencesHelper;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.mobile.core.sync.SyncService;
import com.valrelio.skycaddie.R;

public abstract class BaseActivityWithLeftDrawer extends BaseActivityWithDrawer implements DrawerCallbacks, 
	SlideMenuListener {

	@Bind(R.id.drawer_list)
	ListView mDrawerItemsListView;
	
	@Bind(R.id.left_drawer)
	View mLeftDrawer;

	ActionBarDrawerToggle drawerToggle;
	/**
	 * Both option dialogs are made once per activity instance and reused each time they are shown.
	 */
	private OptionDialog upgradeDialog = new GameDialogListener(this);
	private OptionDialog signOutDialog = new SignOutDialogListener();

	private SyncScheduler syncScheduler;
	ProgressDialog progressDialog;
	protected static CourseManager courseManager;
	
	ApiRequest apiRequest;
	
	/**
	 * When no course is found for the score, the dialog names "latest course". It is not
	 * cancelable, so the user has to pick one of its options to close it.
	 */
	private void showGameInProgressDialog(long score_id) {
		Course course = loadCourseForScore(this, score_id);
		String courseName = "latest course";
		if (course != null)
			courseName = course.getName();
		
		FragmentManager fm = getFragmentManager();
		GameInProgressDialog gameInProgressDialog = GameInProgressDialog.newInstance(courseName);
		gameInProgressDialog.setCancelable(false);
		gameInProgressDialog.show(fm, "DRAWER_PLAY_GOLF_GAME_IN_PROGRESS");
	}

	/**
	 * Sends the item id down the same path as other slide-menu selections, after the drawer layout
	 * call on the left drawer view.
	 */
	private void onDrawerItemSelected(final MenuItem item) {
		getDrawerLayout().i(mLeftDrawer);
		onSlideMenuItemSelected(item.getItemId());
	}
	
	/**
	 * Callers that end or discard a game pass -1. NEW_TASK together with CLEAR_TASK replaces the
	 * whole task, so Back cannot return to this screen.
	 */
	private void startHomeWithGame(long score_id) {
		Intent intent = new Intent(this, HomeDashboardActivity.class);
		intent.putExtra("EXTRA_PLAY_GOLF", score_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void setupDrawerItemClickListener() {
		mDrawerItemsListView.setOnItemClickListener(new DrawerItemClickListener(this));
	}
	
	/**
	 * The drawer indicator and home icon show only when the fragment back stack is empty. With one
	 * entry, isRoot is false, so the home button pops the stack in onOptionsItemSelected instead.
	 */
	private void updateDrawerToggleState() {
		boolean isRoot = getFragmentManager().getBackStackEntryCount() == 0;
		drawerToggle.setDrawerIndicatorEnabled(isRoot);
		getActionBar().setDisplayShowHomeEnabled(isRoot);
	}
	
	/**
	 * The null check keeps a single dialog: calls made while one is showing do nothing.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field lets the next showProgressDialog create a new dialog.
			progressDialog = null;
		}
	}

	private void startSearch() {
		Intent intent = new Intent(this, HomeDashboardActivity.class);
		intent.putExtra("EXTRA_START_SEARCH", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void showSignOutDialog() {
		signOutDialog.show(getFragmentManager(), "signoutConfirm");
	}

	/**
	 * When the current activity already is the target screen, no intent is built, so choosing it
	 * does nothing. Play golf inside ScoreMapActivity with a positive in-progress id only shows
	 * the in-progress dialog. Continue round syncs and finishes, except in ScoreMapActivity.
	 * Version does nothing.
	 */
	public void onSlideMenuItemSelected(final int slideMenuItemId) {
		Intent intent = null;
		
		switch (slideMenuItemId) {
		case R.id.mi_home:
			if (!(this instanceof HomeDashboardActivity))
				intent = new Intent(this, HomeDashboardActivity.class);
			break;
		case R.id.mi_find_a_course:
			startSearch();
			break;
		case R.id.mi_clubs:
			if (!(this instanceof ClubsActivity))
				intent = new Intent(this, ClubsActivity.class);
			break;
		case R.id.mi_bluetooth:
			if (!(this instanceof BluetoothActivity))
				intent = new Intent(this, BluetoothActivity.class);
			break;
		case R.id.mi_play_golf:
			if (this instanceof ScoreMapActivity) {
				long score_id = getInProgressScoreId();
				if (score_id > 0) {
					showGameInProgressDialog(score_id);
					return;
				}
				checkMembershipAndStartGame();
			} else
				checkMembershipAndStartGame();
			break;
		case R.id.mi_continue_round:
			if (!(this instanceof ScoreMapActivity))
				startSync(true);
			break;
		case R.id.mi_account_settings:
			if (!(this instanceof SettingsActivity))
				intent = new Intent(this, SettingsActivity.class);
			break;
		case R.id.mi_help:
			intent = new Intent(this, HelpActivity.class);
			break;
		case R.id.mi_sign_out:
			showSignOutDialog();
			break;
		case R.id.mi_version:
			break;
		default:
			// The assert fires only when assertions are enabled; the throw makes an unhandled id
			// fail either way.
			assert false;
			throw new IllegalStateException(
				"Slide menu click event on the item with id " +
				slideMenuItemId + " that needs to be implemented.");
		}

		// The current activity is finished, and the transition animation is suppressed with 0, 0.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * If the activity is destroyed or finishing, no dialog is shown and any open one is dismissed.
	 * The request is kept in apiRequest, and finishActivity is handed to SyncCallback.
	 */
	protected void startSync(boolean finishActivity) {
		if (isDestroyed()||isFinishing()) {
			hideProgressDialog();
			return;
		}
		showProgressDialog();
		apiRequest = new ApiRequest(this, 102, new SyncCallback(this, finishActivity)).setAction(1);
		apiRequest.execute();
	}

	/**
	 * Runs only when the class is exactly HomeDashboardActivity, not a subclass. It also needs
	 * UserSettings to exist and no demo course to be available. It depends on onCreate having set
	 * the static courseManager.
	 */
	public void loadUserPreferences(final String path) {
		if (getClass().equals(HomeDashboardActivity.class)
				&& UserSettings.getInstance() != null && !courseManager.isDemoCourseAvailable()) {

			new SettingsLoader(this, path).execute(new Void[0]);
		}
	}

	/**
	 * When a game is in progress, its score row is marked complete with sync_state 0 and a score
	 * sync is requested. The app goes home in every case.
	 */
	@Override
	public void onGameFinished() {
		final long current_score_id = getInProgressScoreId();
		if (current_score_id > 0) {
			Uri uri = ContentUris.buildUri("score", current_score_id);
			ContentValues values = new ContentValues();
			values.put("is_complete", 1);
			values.put("sync_state", 0);

			getContentResolver().update(uri, values, null, null);
			SyncService.requestSync(this, "score");
		}
		startHomeWithGame(-1);
	}

	@Override
	protected void setWindowLayout() {
		setContentView(R.layout.window_with_drawer);
	}
	
	/**
	 * Builds the drawer items rather than a title: the game-in-progress or usual menu is chosen
	 * from the score id. The gametracker group is dropped when that feature is off.
	 */
	public void findActionBarTitle() {
		final MenuBuilder menu = new MenuBuilder(this);
		final boolean gameInProgress = getInProgressScoreId() > 0;
		final int menuResId = gameInProgress ? R.menu.drawer_game_in_progress
				: R.menu.drawer_usual;
		getMenuInflater().inflate(menuResId, menu);
		if (!FeatureFlags.getInstance().isGameTrackerEnabled())
			menu.removeGroup(R.id.group_gametracker_group);

		mDrawerItemsListView.setAdapter(new DrawerAdapter(this, menu));
	}

	public void loadDemoCourse() {
		if (!courseManager.isDemoCourseAvailable())
			Toast.makeText(this, getString(R.string.error_load_demo_course),
					Toast.LENGTH_LONG).show();
		else
			courseManager.openDemoCourse(this, true);
	}
	
	/**
	 * The upgrade dialog appears at most once: the preference defaults to true and is written
	 * false before the dialog shows. It applies only to users who are neither on trial nor
	 * premium. If the preference is already false, UserSettings is not read.
	 */
	public void checkMembershipAndStartGame() {
		if (PreferencesHelper.getPreferences(this).getBoolean("membership_upgrade_dialog_show",true) &&
				!UserSettings.getInstance().is_trial && !UserSettings.getInstance().isPremiumUser) {
			PreferencesHelper.getPreferences(this).edit().putBoolean("membership_upgrade_dialog_show", false).apply();
			upgradeDialog.show(getFragmentManager(),getString(R.string.upgrade_title));
		} else {
			showProgressDialog();
			MembershipFlow.start(this, new UpgradeCallback(this));
		}
	}

	/**
	 * Needs mDrawerItemsListView to be bound, because of the final call. drawerToggle must be set
	 * here before onPostCreate, onConfigurationChanged or onOptionsItemSelected use it.
	 */
	protected void initDrawerToggle() {
		addListener(new DrawerOpenListener(this));
		drawerToggle = new DrawerToggleListener(this, this, getDrawerLayout(),
				R.drawable.ic_navigation_drawer, 0, 0);

		getDrawerLayout().setDrawerListener(drawerToggle);

		getFragmentManager().addOnBackStackChangedListener(new BackStackListener(this));

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		mDrawerItemsListView.setCacheColorHint(0);		
	}

	/**
	 * The id is read first, the ScoreSaver is reset, and then that score row is deleted before
	 * going home.
	 */
	@Override
	public void discardCurrentGame() {
		final long score_id = getInProgressScoreId();

		new ScoreSaver(this).reset();
		new ScoreRepository(this).delete(new Long[]{score_id});
		
		startHomeWithGame(-1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * On a restore without a secondary container, one back-stack entry is popped. courseManager is
	 * created only while the static field is still null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && !hasSecondaryContainer())
			getFragmentManager().popBackStack();

		if (courseManager == null)
			courseManager = new CourseManager(this, 67504);

		syncScheduler = new SyncScheduler(this);

	}

	/**
	 * Dismisses any open progress dialog as the activity goes away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideProgressDialog();
	}
	
	/**
	 * The toggle gets the item only while its indicator is on. Otherwise the home item pops the
	 * back stack at once, and if nothing was popped the superclass handles the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		return drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item) ||
        		(item.getItemId() == android.R.id.home && getFragmentManager().popBackStackImmediate()) ||
        		super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	/**
	 * The drawer is rebuilt on every start, so it follows changes in the in-progress game state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		findActionBarTitle();
	}
	
	@Override
	public void onDrawerStateChanged() {
	}

	@Override
	public void openHomeDashboard() {
		Intent intent = new Intent(this, HomeDashboardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Uses the scheduler that onCreate creates.
	 */
	@Override
	public void refreshReminders() {
		syncScheduler.schedule();
	}

	/**
	 * Every call re-runs the toggle setup and click wiring, so each layout set through here,
	 * including window_with_drawer from setWindowLayout, gets a working drawer.
	 */
	@Override
	public void setContentView(final int layoutResId) {
		super.setContentView(layoutResId);
		initDrawerToggle();
		setupDrawerItemClickListener();
	}
}
