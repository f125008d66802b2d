/*
 * Base Activity that places fragments into a content container and an optional secondary
 * container, and keeps a set of fragment placements that survives recreation. Fragments shown in
 * the secondary container are recorded in backStackSet. onSaveInstanceState adds one entry per
 * FragmentManager back-stack entry and saves the whole set as a list, and onStart removes those
 * back-stack entries again, so between those calls the set holds only secondary-container records.
 * restoreFragmentBackStack reads the list back and re-shows one saved fragment through
 * showFragment. It also keeps a local logout receiver registered for the activity's lifetime and a
 * connectivity receiver while resumed.
 */
package com.valrelio.mobile.core.app.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentManager.BackStackEntry;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valrelio.mobile.core.app.dialog.EnableBluetoothDialog;
import com.valrelio.mobile.core.db.CursorReader;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.entities.Score;
import com.valrelio.mobile.core.listener.ContentUris;
import com.valrelio.mobile.core.listener.Logger;
import com.valrelio.mobile.core.manager.CourseManager;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class BaseActivity extends Activity {
    /**
     * Simple name of the runtime subclass, not of BaseActivity.
     */
    public final String logTag = getClass().getSimpleName();

    /**
     * Created in onCreate, so any method that touches it needs onCreate to have run. It keeps
     * insertion order, and FragmentInfo equality allows at most one entry per fragment class and
     * container.
     */
    private LinkedHashSet backStackSet;  // Used between onSaveInstanceState() and onStart()

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Binding right after the layout is set means annotated views exist, so an override that
        // calls super can use its bound fields straight after.
        ButterKnife.bind(this);
    }

    EnableBluetoothDialog receiverHelper;

    protected void setWindowLayout() {
        setContentView(R.layout.window);
    }

    public Fragment addFragment(Class requiredFragmentClass) {
        // The launching Intent's extras become the fragment arguments and may be null.
        return addFragmentToContent(requiredFragmentClass, getIntent().getExtras());
    }


    /**
     * Adds a fragment if the container is empty and replaces it if a different class is there. If
     * the same class is already shown it returns that fragment untouched and ignores the new
     * arguments. The tag is the class's simple name, and each transaction is committed rather than
     * run immediately.
     */
    public Fragment setFragment(Class requiredFragmentClass, int containerId, Bundle arguments) {
        FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(containerId);
        if (fragment == null) {
            fragment = Fragment.instantiate(BaseActivity.this, requiredFragmentClass.getName(), arguments);
            fragmentManager.beginTransaction().add(containerId, fragment, requiredFragmentClass.getSimpleName()).commit();
        } else if (!fragment.getClass().equals(requiredFragmentClass)) {
            fragment = Fragment.instantiate(BaseActivity.this, requiredFragmentClass.getName(), arguments);
            fragmentManager.beginTransaction().replace(containerId, fragment, requiredFragmentClass.getSimpleName()).commit();
        }
        return fragment;
    }

    public Fragment replaceFragment(Class requiredFragmentClass, int containerId, Bundle arguments,
                                    boolean addToBackStack, boolean addToFragmentBackStackSet) {
        Fragment fragment = Fragment.instantiate(BaseActivity.this, requiredFragmentClass.getName(), arguments);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction().replace(
                containerId, fragment, requiredFragmentClass.getSimpleName());
        // Looked up before the commit takes effect, so this is the fragment currently in the
        // container, not the new one.
        Fragment previous = getFragmentManager().findFragmentById(containerId);
        // The back-stack name equals the tag given to replace(), and onSaveInstanceState and
        // onStart find each entry's fragment by that name and throw if it is missing. When the
        // container is empty, the fragment is placed with no back-stack entry.
        if (addToBackStack && previous != null) {
            fragmentTransaction.addToBackStack(requiredFragmentClass.getSimpleName());
        } else if (addToFragmentBackStackSet) {
            backStackSet.add(new BaseActivity$FragmentInfo(containerId, requiredFragmentClass, arguments));

        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        return fragment;
    }

    /**
     * Displays fragment in the secondary container if it is present, without back stack.
     * Otherwise the fragment is displayed in the content container with back stack.
     */
    public Fragment showFragment(Class requiredFragmentClass, Bundle arguments) {
        // Clearing first means that after a secondary-container show the set holds just that one
        // placement, which is what restoreFragmentBackStack expects.
        backStackSet.clear();

        if (hasSecondaryContainer()) {
            return replaceFragment(requiredFragmentClass, getSecondaryContainerId(),
                    arguments, false, true);
        } else {
            return showFragmentWithBackStack(requiredFragmentClass, arguments);
        }
    }

    public int getContentContainerId() {
        return R.id.content;
    }

    public Fragment showFragmentWithBackStack(Class requiredFragmentClass, Bundle arguments) {
        return replaceFragment(requiredFragmentClass, getContentContainerId(), arguments, true, false);
    }


    protected void restoreFragmentBackStack(Bundle savedInstanceState) {
        // The key must match the one written in onSaveInstanceState. A Bundle without it is
        // treated as an error, not as an empty list.
        ArrayList contentFragsBackStack = savedInstanceState.getParcelableArrayList("fragments back stack set");
        if (contentFragsBackStack == null)
            throw new IllegalStateException("contentFragsBackStack == null");

        // An empty list restores nothing. One entry is re-shown through showFragment, which
        // records it again. More than one only trips the assertion when assertions are enabled, is
        // logged, and restores nothing.
        if (contentFragsBackStack.size() > 0) {
            if (contentFragsBackStack.size() == 1) {
                BaseActivity$FragmentInfo fi = (BaseActivity$FragmentInfo) contentFragsBackStack.get(0);
                showFragment(fi.getFragmentClass(), fi.getArguments());
            } else {
                //TODO: Only one fragment in the back stack is expected for all subclasses of BaseActivity.
                //TODO: If it applies to your case either remove assert or modify this method.
                assert false : "FRAGMENTS_BACK_STACK is expected to contain only one FragmentInfo for this Activity.";
                Logger.log(logTag, "FRAGMENTS_BACK_STACK is expected to contain only one FragmentInfo for this Activity. "
                        + contentFragsBackStack.size() + " instead are found. " + contentFragsBackStack);
            }
        }
    }

    public Fragment addFragmentToContent(Class requiredFragmentClass, Bundle arguments) {
        return setFragment(requiredFragmentClass, getContentContainerId(), arguments);
    }

    public boolean hasSecondaryContainer() {
        // True only when the current layout has a view with the secondary container ID, which
        // subclasses supply by overriding getSecondaryContainerId.
        return findViewById(getSecondaryContainerId()) != null;
    }

    public int getSecondaryContainerId() {
        return -1;
    }

    public Fragment getCurrentFragment() {
        // Whichever container showFragment would use is the one inspected.
        if (hasSecondaryContainer()) return getFragmentManager().findFragmentById(getSecondaryContainerId());
        else return getFragmentManager().findFragmentById(getContentContainerId());
    }

    protected long getTodayScoreId() {
        return findTodayScoreId(this);
    }

    public void refreshCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        // Only a fragment implementing RefreshableFragment is refreshed. Any other fragment, or an
        // empty container, is ignored.
        if (fragment != null && fragment instanceof RefreshableFragment) {
            ((RefreshableFragment) fragment).refresh();
        }
    }

    /**
     * Queries the score URI for the newest score that is incomplete, has sync_state other than 2,
     * was last modified after the start of the current day, and is not on the excluded course. The
     * day start comes from SQLite's strftime('%s', 'now', 'start of day'), Unix seconds at UTC
     * midnight. LIMIT 1 is appended to the sort-order string, and ties on last_modified go to the
     * larger _ID. Returns -1 when no row matches.
     */
    public static long findTodayScoreId(Context context) {
        Cursor cursor = context.getContentResolver().query(
                ContentUris.getContentUri("score"), new String[]{BaseColumns._ID, "last_modified"},
                "score.sync_state <> 2 AND is_complete == 0"
                        + " AND last_modified > strftime('%s', 'now', 'start of day')"
                        + " AND course_id <> " + CourseManager.getExcludedCourseId(),
                null, "last_modified DESC, " + BaseColumns._ID + " DESC LIMIT 1");
        try {
            if (cursor.moveToFirst()) {
                return CursorReader.getLong(cursor, BaseColumns._ID);
            } else {
                return -1L;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the score row by ID, then the course it references, and returns null if either row is
     * missing. If either query returns more than one row it throws IllegalStateException, and the
     * finally block still closes the cursor.
     */
    public static Course loadCourseForScore(Context context, long mScoreId) {
        Course mCourse = null;

        Score mScore = null;
        Cursor cursor = context.getContentResolver().query(
                ContentUris.getItemUri("score", mScoreId),
                null, null, null, null);
        try {
            if (cursor.getCount() > 1) {
                throw new IllegalStateException("Score cursor should contain only one row");
            }

            if (cursor.moveToFirst()) {
                mScore = new Score(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The course lookup runs only when a score was found, using that score's course ID to
        // build the item URI.
        if (mScore != null) {
            cursor = context.getContentResolver().query(
                    ContentUris.getItemUri("course", mScore.getCourseId()),
                    null, null, null, null);
            try {
                if (cursor.getCount() > 1) {
                    throw new IllegalStateException("Course cursor should contain only one row");
                }
                if (cursor.moveToFirst()) {
                    mCourse = new Course(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return mCourse;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, through LocalBroadcastManager only.
     */
    final BroadcastReceiver logoutReceiver = new LogoutReceiver(this);

    private IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Registered in onResume and unregistered in onPause, so it gets connectivity broadcasts only
     * while resumed. The two calls must stay paired, because Context.unregisterReceiver throws for
     * a receiver that is not registered.
     */
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass must call super.onCreate before showing fragments, since showFragment and
        // replaceFragment use this set.
        backStackSet = new LinkedHashSet();
        registerLogoutReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each back-stack entry is turned into a FragmentInfo through the fragment found under its
        // name. This depends on replaceFragment using the same string for the tag and the
        // back-stack name.
        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
            BackStackEntry be = getFragmentManager().getBackStackEntryAt(i);
            Fragment fragment = getFragmentManager().findFragmentByTag(be.getName());
            if (fragment == null)
                throw new IllegalStateException("FragmentTransaction.replace() and FragmentTransaction.add() should be called with the same tag as used for FragmentTransaction.addToBackStack()");

            // fragment.getId() is the container the fragment sits in, so the record has the same
            // shape as those replaceFragment stores.
            backStackSet.add(new BaseActivity$FragmentInfo(fragment.getId(), fragment.getClass(), fragment.getArguments()));
        }
        // Saved as an ArrayList because a Bundle stores Parcelable lists, not sets. The
        // LinkedHashSet's insertion order carries over.
        outState.putParcelableArrayList("fragments back stack set", new ArrayList(backStackSet));

        // Both branches store the selected navigation tab's position under current_tab, and only
        // when a tab is selected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar().getSelectedTab() != null) {
                outState.putInt("current_tab", getActionBar().getSelectedTab().getPosition());
            }
        } else {
            if (getActionBar() != null && getActionBar().getSelectedTab() != null) {
                outState.putInt("current_tab", getActionBar().getSelectedTab().getPosition());
            }
        }

        // Called after the custom keys are put, on the same Bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ensureActionBarTitle();

        // Undoes the back-stack additions made in onSaveInstanceState so they do not build up
        // across save-and-start cycles. For example, with secondary fragment A recorded and
        // back-stack fragment B, saving gives the set {A, B}, and after this loop only A remains.
        // Removal matches on class and container alone, so differing arguments still match.
        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
            BackStackEntry be = getFragmentManager().getBackStackEntryAt(i);
            Fragment fragment = getFragmentManager().findFragmentByTag(be.getName());
            if (fragment == null)
                throw new IllegalStateException("FragmentTransaction.replace() and FragmentTransaction.add() should be called with the same tag as used for FragmentTransaction.addToBackStack()");

            backStackSet.remove(new BaseActivity$FragmentInfo(fragment.getId(), fragment.getClass(), fragment.getArguments()));
        }
    }

    /**
     * Registers the logout receiver with the local broadcast manager.
     */
    private void registerLogoutReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(" com.valrelio.ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                intentFilter);
    }

    /**
     * Looks up the action bar title; nothing further is done with it.
     */
    private void ensureActionBarTitle() {
        if (findActionBarTitle() != null) return;
    }

    /**
     * @return the TextView containing the title of the ActionBar, or null if it was not found
     */
    private TextView findActionBarTitle() {
        TextView actionBarTitleText = (TextView) findViewById(R.id.action_bar_title);
        if (actionBarTitleText == null) {
            // Falls back to the framework's own action_bar_title resource ID when the app's ID
            // finds no view.
            actionBarTitleText = (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
        }
        return actionBarTitleText;
    }
}
