/*
 * Base Activity that places fragments in a main container (R.id.content) and, where the layout has
 * one, a secondary container. It records which fragment class, container and arguments were shown,
 * so that a single entry can be restored after recreation. Fragments pushed on the framework back
 * stack are tagged with their class's simple name. onSaveInstanceState turns those entries into
 * FragmentInfo records, adds them to the backStack set and saves the set, and restoreBackStack
 * replays it through switchFragment. The activity also finishes itself on a local logout
 * broadcast, shows a once-per-outage no-connection dialog on some score screens, and offers static
 * queries that load a score's course or find today's unfinished score.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.score.EnterScoreActivity;
import com.valrelio.mobile.core.app.score.ScoreMapActivity;
import com.valrelio.mobile.core.app.score.additionals.notes.NotesActivity;
import com.valrelio.mobile.core.app.score.additionals.pictures.PicturesActivity;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.entities.Round;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.database.AppDatabase;
import app.dialog.MessageDialog;
import app.preferences.AppPreferences;
import app.session.DemoCourse;
import app.util3.AppLog;
import app.util3.DeviceAndParseUtils;
import app.util3.ProviderUriBuilder;
import sync.ConnectivityHelper;

/**
 * Abstract Activity that allows easily displaying fragments in its
 * containers
 * */
public abstract  class ContentActivity extends Activity
{
    /**
     * Log tag, set once in the constructor to the concrete subclass's simple name.
     */
    protected final String tag;

    /**
     * Dialog created on connectivity loss. While it is non-null, no second dialog is made; only
     * the reconnect branch sets it back to null.
     */
    private MessageDialog noConnectionDialog;
    /**
     * Previous fragment for the purpose of retrieving it when moving back
     */
    private LinkedHashSet<FragmentInfo> backStack;

    /**
     * BroadcastReceiver for logout.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        // Registered in onCreate for the logout action. It unregisters itself first, then finishes
        // the activity, and ends the whole process only if the intent carries the boolean "kill
        // process" extra set to true.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(tag, "BroadcastReceiver for finish activity");
            LocalBroadcastManager.getInstance(ContentActivity.this)
                    .unregisterReceiver(finishReceiver);
            ContentActivity.this.finish();
            if(intent.getBooleanExtra("kill process", false))
            {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };
    /**
     * Matches the system connectivity-change broadcast. The receiver is registered with it in
     * onResume and removed in onPause, so only a resumed activity reacts.
     */
    private IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        // On a broadcast flagged as no connectivity, the no-connection dialog is shown at most
        // once per outage: SHOW_DISCONNECT is cleared before the dialog checks, so later loss
        // broadcasts are ignored until a reconnect sets it back to true. On any other connectivity
        // broadcast it acts only if the device is really connected; it then runs the reconnect
        // hook, dismisses the dialog if it is on screen, and re-arms the flag.
        @Override public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction()
                    .equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                {
                    // The flag is cleared even when no dialog ends up shown, for example on a
                    // screen that is not one of the four score screens. That outage then shows
                    // nothing anywhere until a reconnect.
                    if(AppPreferences.getPreferences(context).getBoolean("SHOW_DISCONNECT", true))
                    {
                        AppPreferences.getPreferences(context)
                                .edit()
                                .putBoolean("SHOW_DISCONNECT", false)
                                .apply();
                        // Two guards against a second dialog: this instance already made one, or
                        // the fragment manager still holds one under the "noConnection" tag, for
                        // example after recreation.
                        if(noConnectionDialog != null || getFragmentManager().findFragmentByTag("noConnection") != null)
                            return;

                        // There are no braces, so the activity-type check applies only while a
                        // game tracker is connected.
                        if(SkyApp.isLoggedIn() && SkyApp.getSession().getDevice().logger.isGtFamily())
                        if(ContentActivity.this instanceof ScoreMapActivity
                           || ContentActivity.this instanceof EnterScoreActivity
                           || ContentActivity.this instanceof PicturesActivity
                           || ContentActivity.this instanceof NotesActivity)
                        {
                            // The dialog is kept in the field so the reconnect branch can dismiss
                            // it later.
                            noConnectionDialog = MessageDialog.newInstance(getString(R.string.message_dlg_no_internet_connection_gt), getString(R.string.no_connection));

                            noConnectionDialog.show(getFragmentManager(), "noConnection");
                        }
                    }
                }
                else
                {
                    // The broadcast alone is not taken as proof of connection. The helper is asked
                    // again, and nothing at all happens if it reports no network.
                    if(DeviceAndParseUtils.isNetworkConnected(context))
                    {
                        ConnectivityHelper.onReconnected(context);
                        // dismiss is only called while the dialog is resumed. The field is cleared
                        // in either case, so the next outage can create a new dialog.
                        if(noConnectionDialog != null && noConnectionDialog.isResumed())
                        {
                            noConnectionDialog.dismiss();
                        }
                        noConnectionDialog = null;
                        AppPreferences.getPreferences(context)
                                .edit()
                                .putBoolean("SHOW_DISCONNECT", true)
                                .apply();
                    }
                }
            }
        }
    };


    /**
     * Loads the course played in the given score.
     *
     * @return the course, or null if the score or its course is not found
     */
    public static Course loadScore(Context context, long scoreId)
    {
        // Runs two queries: the score row by id, then the course row by the score's course id.
        // Each cursor is closed in its finally block, even when the row-count check throws.
        Round score=null;
        Cursor scoreCursor = context
                .getContentResolver()
                .query(ProviderUriBuilder.buildItemUri("score",
                        scoreId), null, null, null, null);
        try
        {
            // More than one row for an item URI is treated as a broken invariant and thrown,
            // rather than silently taking the first row.
            if(scoreCursor.getCount() > 1)
            {
                throw new IllegalStateException("Score cursor should contain only one row");
            }
            if(scoreCursor.moveToFirst())
            {
                score = new Round(scoreCursor);
            }
        }
        finally
        {
            if(scoreCursor != null)
            {
                scoreCursor.close();
            }
        }
        // Zero rows means the score does not exist, so the course lookup is skipped and null is
        // returned.
        if(score == null)
        {
            return null;
        }

        Cursor courseCursor = context
                .getContentResolver()
                .query(ProviderUriBuilder.buildItemUri("course",
                        score.getCourseId()), null, null, null, null);
        try
        {
            if(courseCursor.getCount() > 1)
            {
                throw new IllegalStateException("Course cursor should contain only one row");
            }
            if(courseCursor.moveToFirst())
            {
                // Returning inside try still runs the finally block, so the course cursor is
                // closed before the Course is handed back.
                return new Course(courseCursor);
            }
        }
        finally
        {
            if(courseCursor != null)
            {
                courseCursor.close();
            }
        }

        return null;
    }

    /**
     * Help method to get last incomplete score ID
     *
     * @param context
     *         Context to get ContentResolver from
     * @return Last incomplete score ID
     */
    public static long getLastScoreId(Context context)
    {
        // -1 is the sentinel for no matching score, and callers must check for it.
        long lastScoreId = -1;
        // Selects the newest score that is not complete, has a sync_state other than 2, was
        // modified since the start of the current UTC day, and is not on the demo course.
        // last_modified is compared with strftime('%s', ...), so the column must hold epoch
        // seconds. LIMIT 1 rides on the sort string, and ties on last_modified go to the higher
        // _id.
        Cursor scoreIdCursor = context
                .getContentResolver()
                .query(ProviderUriBuilder.buildTableUri("score"),
                        new String[] { "_id",
                                "last_modified" },
                        "score.sync_state <> 2 AND "
                                + "is_complete == 0 AND "
                                + "last_modified > strftime('%s', 'now', 'start of day') AND "
                                + "course_id <> " + DemoCourse.getDemoCourseId(), null,
                        "last_modified DESC, _id DESC LIMIT 1");
        try
        {
            if(scoreIdCursor.moveToFirst())
            {
                lastScoreId = AppDatabase.getLong(scoreIdCursor, "_id");
            }
        }
        finally
        {
            if(scoreIdCursor != null)
            {
                scoreIdCursor.close();
            }
        }
        return lastScoreId;
    }
    /**
     * Uses LocalBroadcastManager, so only broadcasts sent through the same local manager in this
     * process reach finishReceiver.
     */
    private void registerLogoutReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(" com.valrelio.ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                finishReceiver, filter);
    }

    /**
     * getClass() is the runtime subclass, so each concrete activity logs under its own name.
     */
    public ContentActivity()
    {
        tag = getClass().getSimpleName();
    }
    /**
     * Replaces one fragment with another and remember previous one
     *
     * @param toClassFragment
     *            class of a fragment
     * @param containerId
     *            id of a view container
     * @param args
     *            fragments parameters
     */
    public Fragment replaceFragment(Class<? extends Fragment> toClassFragment, int containerId, Bundle args, boolean checkParams, boolean addToBackStack)
    {
        // The fragment is tagged with its class's simple name. onSaveInstanceState and onStart
        // look up back-stack fragments by entry name, so this tag must equal the name passed to
        // addToBackStack.
        Fragment fragment = Fragment.instantiate(ContentActivity.this, toClassFragment.getName(), args);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(containerId, fragment, toClassFragment.getSimpleName());
        // Checked before commit, so it tells whether the container already holds a fragment.
        boolean isReplace = getFragmentManager().findFragmentById(containerId) == null ? false : true;
        // There are two exclusive paths. With checkParams set and an occupied container, the
        // transaction goes on the framework back stack under the class's simple name; otherwise,
        // if addToBackStack is set, a FragmentInfo is recorded in backStack instead. Example:
        // pushFragment into an empty container passes checkParams=true and addToBackStack=false,
        // so neither stack changes.
        if(checkParams && isReplace)
        {
            transaction.addToBackStack(toClassFragment.getSimpleName());
        }
        else if(addToBackStack)
        {
            FragmentInfo info = new FragmentInfo(containerId, toClassFragment, args);
            // backStack is created in onCreate, so this must not run earlier. The set compares
            // with FragmentInfo.equals, which ignores arguments, so a second entry for the same
            // class and container is dropped.
            backStack.add(info);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // commit only schedules the transaction, so the returned fragment may not be attached yet
        // when this method returns.
        transaction.commit();
        return fragment;
    }

    /**
     * Replaces fragment from the content container with another one
     *
     * @param toClassFragment
     *            class of a fragment
     * @param args
     *            fragments parameters
     */
    public Fragment pushFragment(Class<? extends Fragment> toClassFragment, Bundle args)
    {
        // Uses the main container with checkParams=true, so replacing an existing fragment there
        // can be undone with Back.
        Fragment f = replaceFragment(toClassFragment, getContainerId(), args, true, false);

        return f;
    }

    /**
     * Clears the back stack and shows the fragment in the secondary
     * container if there is one, otherwise in the main container.
     *
     * @param toClassFragment
     *            class of a fragment
     * @param args
     *            fragments parameters
     */
    public Fragment switchFragment(Class<? extends Fragment> toClassFragment, Bundle args)
    {
        Fragment f;
        // Clears only the recorded FragmentInfo set; the framework back stack is left as it is.
        backStack.clear();
        // With a secondary container, the new fragment goes there and is recorded in backStack.
        // Without one, it falls back to pushFragment in the main container.
        if(hasSecondaryContainer())
        {
            f = replaceFragment(toClassFragment, getSecondaryContainerId(), args, false, true);
        }
        else
        {
            f = pushFragment(toClassFragment, args);
        }

        return f;
    }


    /**
     * Shows the fragment in the main container, with the intent's extras as
     * its arguments
     *
     * @param toClassFragment
     *            class of a fragment
     */
    public Fragment showFragment(Class<? extends Fragment> toClassFragment)
    {
        // The launching intent's extras become the fragment arguments, so the fragment sees what
        // the activity was started with.
        return showFragmentInContainer(toClassFragment, getIntent().getExtras());
    }

    /**
     * Inserts fragment to a specified container. Replaces the fragment there
     * if it is of another class
     *
     * @param toClassFragment
     *            class of a fragment
     * @param containerId
     *            id of a view container
     * @param args
     *            fragments parameters
     */
    public Fragment showOrReplaceFragment(Class<? extends Fragment> toClassFragment, int containerId, Bundle args)
    {
        Fragment f;
        FragmentManager fm = getFragmentManager();
        // There are three cases. An empty container gets a new fragment added; a fragment of
        // exactly the requested class is returned as is; any other class is replaced. Class
        // equality is exact, so a subclass of toClassFragment counts as different.
        f = fm.findFragmentById(containerId);
        FragmentTransaction transaction;
        if(f == null)
        {
            f = Fragment.instantiate(this, toClassFragment.getName(), args);
            transaction = fm.beginTransaction().add(containerId, f, toClassFragment.getSimpleName());
        }
        else if(f.getClass().equals(toClassFragment))
        {
            // No transaction is made here, so the existing fragment keeps its old arguments and
            // the new args are ignored.
            return f;
        }
        else
        {
            f = Fragment.instantiate(this, toClassFragment.getName(), args);
            transaction = fm.beginTransaction().replace(containerId, f, toClassFragment.getSimpleName());
        }

        // Neither the add nor the replace goes on either back stack here.
        transaction.commit();
        return f;
    }

    /**
     * Shows fragment in the container specified in the interface
     *
     * @param toClassFragment
     *            class of a fragment
     * @param args
     *            fragments parameters
     */
    public Fragment showFragmentInContainer(Class<? extends Fragment> toClassFragment, Bundle args)
    {
        return showOrReplaceFragment(toClassFragment, getContainerId(), args);
    }

    /**
     * Retrieves current fragment that is shown in a tab
     *
     * @return the current fragment
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T getCurrentFragment()
    {
        // If the layout has a secondary container, its fragment is returned even when that
        // container is empty, so null may come back. The cast to T is unchecked, so a wrong T
        // fails only where the result is used.
        if(hasSecondaryContainer())
        {
            return (T) getFragmentManager().findFragmentById(getSecondaryContainerId());
        }
        return (T) getFragmentManager().findFragmentById(getContainerId());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before any fragment call, because replaceFragment, switchFragment and the
        // save and start hooks all dereference it.
        backStack = new LinkedHashSet<FragmentInfo>();

        // Paired with the unregister in onDestroy.
        registerLogoutReceiver();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with registerReceiver in onResume.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        registerReceiver(connectivityReceiver, connectivityFilter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Each framework back-stack entry is looked up by its name, which must equal the fragment
        // tag. The fragment's container id, class and arguments are added to backStack, and the
        // set drops duplicates by class and container.
        for(int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++)
        {
            FragmentManager.BackStackEntry fragment = getFragmentManager().getBackStackEntryAt(i);
            Fragment f = getFragmentManager().findFragmentByTag(fragment.getName());
            if(f == null)
            {
                throw new IllegalStateException("FragmentTransaction.replace() and FragmentTransaction.add() should be called with the same tag as used for FragmentTransaction.addToBackStack()");
            }

            FragmentInfo fragmentInfo = new FragmentInfo(f.getId(), f.getClass(), f.getArguments());

            backStack.add(fragmentInfo);
        }


        // The LinkedHashSet keeps insertion order, so the saved list holds the recorded switch and
        // replace entries first, then the back-stack entries in stack order.
        outState.putParcelableArrayList("fragments back stack set", new ArrayList<Parcelable>(backStack));

        // The selected tab position is saved under "current_tab"; in this class it is only
        // written.
        if(getActionBar() != null && getActionBar().getSelectedTab() != null)
        {
            outState.putInt("current_tab", getActionBar().getSelectedTab().getPosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Undoes onSaveInstanceState's additions by removing the entries derived from the
        // framework back stack, so backStack again holds only the records made by replaceFragment.
        // Removal matches on class and container only.
        for(int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++)
        {
            FragmentManager.BackStackEntry fragment = getFragmentManager().getBackStackEntryAt(i);
            Fragment f = getFragmentManager().findFragmentByTag(fragment.getName());
            if(f == null)
            {
                throw new IllegalStateException("FragmentTransaction.replace() and FragmentTransaction.add() should be called with the same tag as used for FragmentTransaction.addToBackStack()");
            }

            FragmentInfo fragmentInfo = new FragmentInfo(f.getId(), f.getClass(), f.getArguments());

            backStack.remove(fragmentInfo);
        }
    }

    /**
     * Return the main container ID.
     *
     * @return container ID
     */
    public int getContainerId()
    {
        return R.id.content;
    }

    /**
     * Subclasses, if needed, should override the method to return the
     * secondary container ID. Returns -1 if there is no
     * secondary container for this Activity instance.
     *
     * @return container ID or -1
     */
    public int getSecondaryContainerId()
    {
        // -1 means there is no secondary container; hasSecondaryContainer relies on
        // findViewById(-1) returning null.
        return -1;
    }

    /**
     * Instance shortcut for getLastScoreId, using this activity as the context.
     */
    protected long getLastScoreIdForActivity()
    {
        return getLastScoreId(this);
    }

    @Override
    public void setContentView(int resId)
    {
        super.setContentView(resId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // If the action bar's custom view contains R.id.mytext, the title goes into that TextView
        // and the window title is left unchanged. Otherwise the normal title is set. An action bar
        // must be present.
        View mytext = null;

        if(getActionBar().getCustomView() != null)
        {
            mytext = getActionBar().getCustomView()
                    .findViewById(R.id.mytext);
        }
        if(mytext != null)
        {
            ((TextView) mytext).setText(title);
        }
        else
        {
            super.setTitle(title);
        }
    }

    public boolean hasSecondaryContainer()
    {
        // True only when the inflated layout actually contains a view with the secondary id; the
        // default -1 never matches.
        return findViewById(getSecondaryContainerId()) != null;
    }

    /**
     * Refreshes the current fragment if it is Refreshable.
     */
    protected void refreshFragment()
    {
        // Goes through getCurrentFragment, so with a secondary container only that fragment is
        // refreshed.
        Fragment fragment = getCurrentFragment();
        if(fragment != null && fragment instanceof Refreshable)
        {
            ((Refreshable) fragment).refresh();
        }
    }

    protected void restoreBackStack(Bundle savedInstanceState)
    {
        // Reads the list written by onSaveInstanceState. A missing list is an error, not an empty
        // case.
        ArrayList<FragmentInfo> contentFragsBackStack = savedInstanceState.getParcelableArrayList("fragments back stack set");

        if(contentFragsBackStack == null)
        {
            throw new IllegalStateException("contentFragsBackStack == null");
        }

        // Only a single saved entry is replayed, through switchFragment, which clears backStack
        // and places the fragment in the secondary container if present, otherwise the main one.
        // Zero entries do nothing; two or more are logged as an error and nothing is restored.
        if(contentFragsBackStack.size() > 0)
        {
            if(contentFragsBackStack.size() == 1)
            {
                FragmentInfo fragment = contentFragsBackStack.get(0);
                ContentActivity.this.switchFragment(fragment.getFragmentClass(), fragment.getArguments());
            }
            else
            {
                AppLog.logErrorTagged(tag,
                        "FRAGMENTS_BACK_STACK"
                                + " is expected to contain only one FragmentInfo for this Activity. "
                                + contentFragsBackStack.size() + " instead are found. " + contentFragsBackStack);
            }
        }
    }

    /**
     * A fragment that can be refreshed by its Activity
     */
    public interface Refreshable
    {
        /**
         * Redraw the sub-module part
         */
        public void refresh();
    }

    /**
     * <p>
     * A class to wrap FragmentInfo which consists of
     * container Id, Class of Fragment instance, and Bundle and arguments.
     * </p>
     *
     */
    public static class FragmentInfo implements Parcelable
    {

        /** Class of fragment */
        private final Class<? extends Fragment> fragmentClass;
        /** Container Id of fragment */
        private final Integer contaierId;
        /** Arguments Bundle */
        private final Bundle arguments;

        /**
         *
         * @param idTab
         *            The id of the fragment's container
         * @param cls
         *            Class of the fragment
         * @param args
         *            Arguments Bundle
         */
        FragmentInfo(Integer idTab, Class<? extends Fragment> cls, Bundle args)
        {
            // The container id is stored as Integer, and writeToParcel unboxes it, so it must be
            // non-null when parcelled.
            contaierId = idTab;
            fragmentClass = cls;
            arguments = args;
        }

        public Bundle getArguments() {
            return arguments;
        }

        Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable needs this public static CREATOR field; it rebuilds instances through the
         * Parcel constructor.
         */
        @SuppressWarnings("unchecked")
        public static final Parcelable.Creator<FragmentInfo> CREATOR = new Creator<FragmentInfo>() {

            @Override
            public FragmentInfo createFromParcel(Parcel source) {
                return new FragmentInfo(source);
            }

            @Override
            public FragmentInfo[] newArray(int size) {
                return new FragmentInfo[size];
            }
        };


        /**
         * Equality uses only the fragment class and container id, ignoring arguments. backStack
         * therefore keeps at most one entry per class and container.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            if(obj == null)
                return false;
            if(getClass() != obj.getClass())
                return false;
            FragmentInfo other = (FragmentInfo) obj;
            if(fragmentClass == null)
            {
                if(other.fragmentClass != null)
                    return false;
            }
            else if(!fragmentClass.equals(other.fragmentClass))
                return false;
            if(contaierId == null)
            {
                if(other.contaierId != null)
                    return false;
            }
            else if(!contaierId.equals(other.contaierId))
                return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Combines the same two fields as equals with the usual 31 multiplier, so equal
            // objects hash alike.
            result = prime * result + ((fragmentClass == null) ? 0 : fragmentClass.hashCode());
            result = prime * result + ((contaierId == null) ? 0 : contaierId.hashCode());
            return result;
        }

        @Override
        public String toString()
        {
            return "FragmentInfo [mContainerId=" + contaierId + ", mCls=" + fragmentClass + ", mArgs=" + arguments + "]";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The field order here must match the Parcel constructor: the class as Serializable,
            // the container id as an int, then the arguments.
            dest.writeSerializable(fragmentClass);
            dest.writeInt(contaierId);
            dest.writeBundle(arguments);
        }

        /**
         * Read from the object from Parcel..
         *
         * @param src
         *            The source Parcel
         */
        FragmentInfo(Parcel src) {
            // Reads the fields back in the order writeToParcel wrote them.
            fragmentClass = (Class<? extends Fragment>) src.readSerializable();
            contaierId = src.readInt();
            arguments = src.readBundle();
        }
    }
    @SuppressLint("InflateParams")
    protected void setupActionBarView()
    {
        ActionBar ab = getActionBar();
        if(ab == null)
        {
            return;
        }
        // Passing only DISPLAY_SHOW_CUSTOM replaces every other display option, so the title and
        // home icon are hidden and only the custom view shows.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // Inflated with a null parent, so the size comes from the ActionBar.LayoutParams given
        // here: wrap width, full height, centred. setTitle looks for R.id.mytext in this view.
        ab.setCustomView(getLayoutInflater().inflate(R.layout.abs_layout, null),
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
    protected void setWindowLayout()
    {
        // Goes through setContentView(int), so a subclass override such as DrawerActivity's also
        // runs.
        setContentView(R.layout.window);
    }
}
