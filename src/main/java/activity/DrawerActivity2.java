/*
 * Adds a navigation drawer and a round-starting flow to activities built on DrawerActivity.
 * setContentView wires the drawer views and the ActionBarDrawerToggle, onStart rebuilds the drawer
 * menu from a Menu resource, and item clicks go through navigateToMenuItem, which either opens
 * another screen or starts the play flow. Play runs checkMembershipAndConnect, which may show an
 * upgrade offer, then reloads user settings and calls connectToServer. That asks for one location
 * fix, handled by StartRoundCallback and StartRoundListener, which reach back into locationHelper
 * and dismissProgress. One static DemoCourse is shared by all instances, and the class also
 * answers the previous-round and sign-out dialogs.
 */
package activity;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.valrelio.mobile.core.app.bluetooth.BluetoothActivity;
import com.valrelio.mobile.core.app.club.ClubsActivity;
import com.valrelio.mobile.core.app.courses.FindCourseActivity;
import com.valrelio.mobile.core.app.help.HelpActivity;
import com.valrelio.mobile.core.app.score.ScoreMapActivity;
import com.valrelio.mobile.core.app.settings.SettingsActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import app.database.ScoreSyncTask;
import app.dialog.PrevRoundDialog;
import app.preferences.AppPreferences;
import app.round2.RoundStorage;
import app.session.AccountCleaner;
import app.session.AuthTokenFetcher;
import app.session.DemoCourse;
import app.session.LocationPermissions;
import app.session.UserLocationHelper;
import app.session.UserSettingsLoader;
import app.session.UserStatus;
import app.task.BackgroundTask;
import app.util3.ProviderUriBuilder;
import sync.SyncAdapter;

public abstract class DrawerActivity2 extends DrawerActivity
        implements PrevRoundDialog.PrevRoundListener, SignOutDialog.SignOutListener {

  /**
   * Static, so the first DrawerActivity2 created builds it in onCreate and every later instance
   * reuses it, including its ready state.
   */
  protected static DemoCourse courseStore;


  View drawerView;
  ListView drawerList;

  private ActionBarDrawerToggle drawerToggle;
  private ImageButton navMenuButton;
  private AccountCleaner accountCleaner;

  /**
   * Set by connectToServer; package-private so StartRoundCallback can stop it once the fix
   * arrives.
   */
  UserLocationHelper locationHelper;
  /**
   * At most one spinner exists: showProgress does nothing while this is non-null, and
   * dismissProgress clears it so the next showProgress builds a fresh one. Example:
   * checkMembershipAndConnect shows it, then connectToServer calls showProgress again and the same
   * dialog stays up.
   */
  ProgressDialog progressDialog;
  final void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }
  /**
   * Both dialogs are built once per activity and reused each time they are shown.
   */
  private UpgradeDialog upgradeDialog = new UpgradeDialog();
  private SignOutDialog signOutDialog = new SignOutDialog();

  /**
   * Closes the drawer before acting, so it is already closing when a new screen starts or a dialog
   * appears.
   */
  private void handleDrawerItem(final MenuItem mItem) {
    getDrawerLayout().closeDrawer(drawerView);
    navigateToMenuItem(mItem.getItemId());
  }

  private void updateDrawerIndicator() {
    FragmentManager fm = getFragmentManager();
    // The drawer icon shows only with an empty fragment back stack; once an entry is pushed the
    // toggle gives up the home button, and onOptionsItemSelected pops the stack on it instead.
    final boolean atStart = (fm.getBackStackEntryCount() == 0);
    drawerToggle.setDrawerIndicatorEnabled(atStart);
  }

  private void setupDrawerList() {
    drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the MenuItems themselves, so the item's id drives
        // navigateToMenuItem.
        MenuItem mItem = (MenuItem) parent.getItemAtPosition(position);
        handleDrawerItem(mItem);
      }
    });
  }

  private void showPlayInProgress(long scoreId) {
    // Falls back to a fixed label when no course can be loaded for the score id.
    Course c = ContentActivity.loadScore(this, scoreId);
    String course = c != null ?c.getName() : "latest course";
    FragmentManager fm = getFragmentManager();
    DialogFragment dlg = PrevRoundDialog.newInstance(course);
    // Not cancelable, so back or a touch outside does not close it.
    dlg.setCancelable(false);
    dlg.show(fm, "DRAWER_PLAY_GOLF_GAME_IN_PROGRESS");
  }

  private void showProgress() {
    if (progressDialog != null) {
      return;
    }
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.please_wait));
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);
    progressDialog.show();
  }

  private void showSignOutConfirm() {
    signOutDialog.show(getFragmentManager(), "signoutConfirm");
  }

  /**
   * Restarts the dashboard as the only activity in a new task, carrying the score id in
   * EXTRA_PLAY_GOLF; both callers here pass -1.
   */
  private void openDashboardToPlay(long scoreId) {
    Intent intent = new Intent(this, HomeDashboardActivity.class);
    intent.putExtra("EXTRA_PLAY_GOLF", scoreId);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  /**
   * Same task reset as openDashboardToPlay, but the dashboard is asked to open its search.
   */
  private void openDashboardSearch() {
    Intent intent = new Intent(this, HomeDashboardActivity.class);
    intent.putExtra("EXTRA_START_SEARCH", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  /**
   * Drops the spinner and stops if the activity is going away or location isn't granted. Otherwise
   * it shows the spinner and waits for a fix, which StartRoundCallback turns into a round. The
   * helper is kept in locationHelper so the callback can stop it.
   */
  protected void connectToServer(boolean showPrevRound) {
    if (isDestroyed() || isFinishing()) {
      dismissProgress();
      return;
    }

    if (!LocationPermissions.isLocationGranted(this)) {
      LocationPermissions.showNoGpsDialog(this);
      dismissProgress();
      return;
    }

    showProgress();
    final StartRoundCallback callback = new StartRoundCallback(this,showPrevRound);
    // Balanced power accuracy with a single update; StartRoundCallback still stops the helper when
    // the fix arrives.
    locationHelper = new UserLocationHelper(this, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, callback).setNumUpdates(1);
    locationHelper.start();
  }

  /**
   * Returns early without an action bar, and expects its custom view to be set; a custom view
   * lacking the nav button just gets no click handler.
   */
  protected void setupNavButton() {
    ActionBar actionBar = getActionBar();
    if (actionBar == null) {
      return;
    }
    // Setup the ImageButton in the action bar to trigger the menu.
    View customNav = actionBar.getCustomView();
    navMenuButton = (ImageButton) customNav.findViewById(R.id.actionbar_navmenubutton);
    if (navMenuButton != null) {
      navMenuButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          toggleDrawer(drawerView);
        }
      });
    }
  }

  /**
   * Creates drawerToggle, which onPostCreate, onConfigurationChanged and onOptionsItemSelected all
   * depend on, and makes it the drawer layout's listener; its open and close callbacks are passed
   * on through the inherited notifyOpened and notifyClosed.
   */
  protected void setupDrawer() {

    addListener(new DrawerListener() {
      @Override
      public void onOpened() {
      }

      @Override
      public void onClosed() {
      }
    });

    drawerToggle = new ActionBarDrawerToggle(this, getDrawerLayout(), R.drawable.ic_navigation_drawer, 0, 0) {

      @Override
      public void onDrawerClosed(View drawerView) {
        notifyClosed();
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        notifyOpened();
      }
    };
    getDrawerLayout().setDrawerListener(drawerToggle);
    FragmentManager fm = getFragmentManager();
    // Keeps the drawer indicator in step with every back stack change.
    fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        updateDrawerIndicator();
      }
    });
    // A zero cache hint is transparent, so the list draws over the drawer background while
    // scrolling.
    drawerList.setCacheColorHint(0);
  }

  /**
   * Maps a drawer item id to an action. Ids that resolve to an intent are started after the
   * switch; cases that show a dialog or start their own flow return early, and a case for the
   * current screen breaks with no intent, so nothing happens. Any id without a case throws, so
   * every item in the drawer menus needs one here.
   */
  public void navigateToMenuItem(final int id) {
    Intent intent = null;
    boolean isTopLevel = true;
    switch (id) {
      case R.id.mi_play_golf:
        // On the score map with a round already recorded, the user is asked about that round
        // instead of starting a new one.
        if (this instanceof ScoreMapActivity) {
          long lastId = getLastScoreIdForActivity();
          if (lastId > 0) {
            showPlayInProgress(lastId);
            return;
          }
        }
        checkMembershipAndConnect();
        break;
      case R.id.mi_continue_round:
        // On the score map this item does nothing; elsewhere it goes straight to location and
        // continues the previous round.
        if (!(this instanceof ScoreMapActivity)) {
          connectToServer(true);
        }
        return;
      case R.id.mi_home:
        if (this instanceof HomeDashboardActivity) {
          break;
        }
        intent = new Intent(this, HomeDashboardActivity.class);
        break;
      case R.id.mi_find_a_course:
        // From the dashboard the search screen is pushed on top of it; from anywhere else the
        // dashboard is restarted and asked to open its search.
        if (this instanceof HomeDashboardActivity) {
          intent = new Intent(this, FindCourseActivity.class);
          isTopLevel = false;
        } else {
          openDashboardSearch();
          return;
        }
        break;
      case R.id.mi_account_settings:
        if (this instanceof SettingsActivity) {
          break;
        }
        intent = new Intent(this, SettingsActivity.class);
        break;
      case R.id.mi_bluetooth:

        // Needs the full permission set, not only location; without it a limited-functions notice
        // is shown instead.
        if(!LocationPermissions.hasRequiredPermissions(this)) {
          LocationPermissions.showLimitedFunctionsDialog(this);
          dismissProgress();
          return;
        }

        if (this instanceof BluetoothActivity) {
          break;
        }
        intent = new Intent(this, BluetoothActivity.class);
        break;
      // Unlike the other screens, help is started without checking the current activity.
      case R.id.mi_help:
        intent = new Intent(this, HelpActivity.class);
        break;
      case R.id.mi_clubs:
        if (this instanceof ClubsActivity) {
          break;
        }
        intent = new Intent(this, ClubsActivity.class);
        break;
      case R.id.mi_sign_out:
        showSignOutConfirm();
        break;
      case R.id.mi_version:
        break;
      default:
        throw new IllegalStateException("Slide menu click event on the item with id " + id
                + " that needs to be implemented.");
    }

    // Top-level targets replace the whole task and this activity finishes with no animation; only
    // the find-a-course push from the dashboard keeps the current task and activity. Example: home
    // from settings clears the task, starts the dashboard and finishes settings.
    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if(isTopLevel) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      }
      startActivity(intent);
      if(isTopLevel) {
        finish();
        overridePendingTransition(0, 0);
      }
    }
  }


  /**
   * Runs courseStore.loadDemoCourse in doInBackground and yields its Boolean result.
   */
  private class DemoCourseLoadTask extends BackgroundTask<Void, Void, Boolean> {

    private String courseName;

    DemoCourseLoadTask(String courseName) {
      this.courseName = courseName;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
      Log.v("!!!!","call mDemoCourseHelper.loadCourseData");
      return courseStore.loadDemoCourse(courseName);
    }
  }

  protected void loadDemoCourseIfNeeded(String courseName) {

    // Only on the dashboard itself.
    if (this.getClass().equals(HomeDashboardActivity.class) == false) {
      return;
    }

    // Needs signed-in user settings and skips the load once courseStore reports ready.
    if (UserSettings.getInstance() != null && !courseStore.isReady()) {
      new DemoCourseLoadTask(courseName).execute();
    }
  }

  /**
   * Starts the demo round only when the demo course has finished loading; otherwise shows an error
   * toast.
   */
  public void loadDemoCourse() {
    if (courseStore.isReady()) {
      courseStore.startDemoRound(this, true);
    }else{
      Toast.makeText(this, getString(R.string.error_load_demo_course), Toast.LENGTH_LONG).show();
    }
  }

  public void buildDrawerMenu() {
    long lastId = getLastScoreIdForActivity();
    // A recorded round (id above 0) selects the in-progress menu; 0 or less selects the usual one.
    int menuId = (lastId > 0L) ? R.menu.drawer_game_in_progress : R.menu.drawer_usual;
    // The PopupMenu only serves as a Menu to inflate into; it is never shown.
    PopupMenu popup = new PopupMenu(this, null);
    Menu menu = popup.getMenu();
    getMenuInflater().inflate(menuId, menu);
    UserStatus us = UserStatus.getInstance();
    // Users who are not premium lose the whole game-tracker group.
    if (!us.isPremiumUser()) {
      menu.removeGroup(R.id.group_gametracker_group);
    }
    DrawerMenuAdapter adapter = new DrawerMenuAdapter(this, menu);
    drawerList.setAdapter(adapter);
  }

  /**
   * Resets the task so the dashboard is the only activity.
   */
  @Override
  public void onPermissionMissing() {
    Intent intent = new Intent(this, HomeDashboardActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  @Override
  public void onMarkPractice() {
    // Only a recorded round (id above 0) is updated: it is marked complete with sync_state 0
    // through the content provider and a score sync is requested; the dashboard is restarted
    // either way.
    long scoreId = getLastScoreIdForActivity();
    if (scoreId > 0) {
      Uri sUri = ProviderUriBuilder.buildItemUri("score", scoreId);
      ContentValues cv = new ContentValues();
      cv.put("is_complete", 1);
      cv.put("sync_state", 0);
      getContentResolver().update(sUri, cv, null, null);

      SyncAdapter.requestSync(this, "score");
    }
    openDashboardToPlay(-1);
  }
  @Override
  public void onDeleteScore() {
    // Clears the stored round state and hands the score id to ScoreSyncTask, then restarts the
    // dashboard.
    long scoreId = getLastScoreIdForActivity();
    RoundStorage ls = new RoundStorage(this);
    ls.clear();
    new ScoreSyncTask(this).execute(new Long[]{scoreId});
    openDashboardToPlay(-1);
  }

  @Override
  public void onContinueRound() { }

  @Override
  public void onSignOut() {
    // Reached from the confirm button of SignOutDialog.
    accountCleaner.logOut();
  }

  public void toggleDrawer(final View drawerView) {
    if (getDrawerLayout().isDrawerOpen(drawerView)) {
      getDrawerLayout().closeDrawer(drawerView);
    } else {
      getDrawerLayout().openDrawer(drawerView);
    }
  }

  /**
   * Checks location permission, then, only while the stored flag is still true, offers an upgrade
   * to users who are neither on trial nor premium. Everyone else gets a spinner while settings
   * reload, then connectToServer on success, or a toast and no spinner on error.
   */
  public void checkMembershipAndConnect() {
    if (!LocationPermissions.isLocationGranted(this)) {
      LocationPermissions.showNoGpsDialog(this);
      dismissProgress();
      return;
    }

    SharedPreferences prefs = AppPreferences.getPreferences(this);
    String key = "membership_upgrade_dialog_show";
    boolean canShow = prefs.getBoolean(key, true);
    if (canShow && !UserSettings.getInstance().is_trial && !UserSettings.getInstance().isPremiumUser) {
      // The flag is cleared before the dialog shows, so UpgradeDialog.onCancel calling back here
      // falls through to the else branch.
      AppPreferences.getPreferences(this).edit().putBoolean(key, false).apply();
      // The upgrade title string doubles as the fragment tag.
      upgradeDialog.show(getFragmentManager(), getString(R.string.upgrade_title));
    } else {
      showProgress();
      UserSettingsLoader.loadUserSettings(this, new UserSettingsLoader.LoadCallback() {
        @Override
        public void onSuccess() {
          connectToServer(false);
        }

        @Override
        public void onError() {
          Toast.makeText(DrawerActivity2.this, R.string.cant_connect_to_the_server,
                  Toast.LENGTH_LONG).show();
          dismissProgress();
        }
      });
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Pass any configuration change to the drawer toggle
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On restore, activities without a secondary container drop the top back stack entry once.
    if (savedInstanceState != null) {
      if (!hasSecondaryContainer()) {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
      }
    }
    if (courseStore == null) {
      // Only the first instance creates the shared store, passing itself.
      courseStore = new DemoCourse(this, 67504L);
    }
    accountCleaner = new AccountCleaner(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    buildDrawerMenu();
    // The dashboard loads the demo course once the user is signed in.
    if (getClass().equals(HomeDashboardActivity.class) && UserSettings.getInstance() != null && !courseStore.isReady()) {
      // The fetched auth token is what reaches loadDemoCourseIfNeeded as its courseName argument.
      new AuthTokenFetcher(this).fetchAuthToken(new AuthTokenFetcher.AuthTokenCallback() {
        @Override
        public void onAuthToken(String token) {
          loadDemoCourseIfNeeded(token);
        }
      });
    }
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismisses any spinner still showing so it does not outlive the activity.
    dismissProgress();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    // The toggle handles the item only while its indicator is enabled, that is, with an empty back
    // stack; otherwise home pops one fragment, and if nothing was popped the superclass gets the
    // item.
    if (drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(menuItem)) {
      return true;
    }
    if (menuItem.getItemId() == android.R.id.home) {
      FragmentManager fm = getFragmentManager();
      if (fm.popBackStackImmediate()) {
        return true;
      }
    }
    return super.onOptionsItemSelected(menuItem);
  }

  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Syncs the indicator after restore; needs drawerToggle, which exists only if
    // setContentView(int) ran.
    drawerToggle.syncState();
  }

  @Override
  public void setContentView(final int layoutResID) {
    super.setContentView(layoutResID);
    drawerView = findViewById(R.id.left_drawer);
    drawerList = (ListView) findViewById(R.id.drawer_list);
    setupDrawer();
    setupDrawerList();
    setupNavButton();
  }

}
