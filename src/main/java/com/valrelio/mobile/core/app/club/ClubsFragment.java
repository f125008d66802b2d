/*
 * Shows the user's clubs from the user_clubs content URI and manages tagging clubs on a connected
 * device. onResume restarts loader 101, and showClubList turns its cursor into a count title and a
 * list adapter. Tag learning and keep-status work run on two Timer threads, started by
 * startTagLearning and startKeepStatusTimer and stopped by their stop methods and by onDestroy,
 * with tagLearningTimer guarded by tagLock. A result for request code 201 starts ClubTagUpdateTask
 * with the chosen club name and pendingClubTag, and any other result resumes tag learning. Club
 * changes are pushed through SyncService, and the clubs downloaded and uploaded broadcasts reach
 * clubsReceiver while it is registered.
 */
package com.valrelio.mobile.core.app.club;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.device.error.DeviceException;
import com.valrelio.device.session.DeviceSession;
import com.valrelio.device.session.ShotData;
import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.dialog.LoadingDialog;
import com.valrelio.mobile.core.app.base.BaseFragment;
import com.valrelio.mobile.core.device.DeviceScanner;
import com.valrelio.mobile.core.listener.ClubUtils;
import com.valrelio.mobile.core.listener.ContentUris;
import com.valrelio.mobile.core.sync.SyncService;
import com.valrelio.skycaddie.R;

import java.util.Date;
import java.util.Timer;

public class ClubsFragment
    extends BaseFragment
    implements LoaderManager.LoaderCallbacks<Cursor>
{
    @Bind(R.id.label_num_clubs)
    TextView mMyDeviceTitle;

    @Bind(R.id.listview_mybag)
    ListView mMyBagsListView;

    /**
     * Reset to null in onActivityCreated. startTagLearning does nothing while this or device is
     * null, refreshDevice returns early, and onDestroy closes it only when set.
     */
    DeviceSession deviceConnection;
    
    ShotData device;

    ClubSyncHelper clubSync;

    /**
     * Runs KeepStatusTask every 3000 ms while non-null; null means stopped, which is what allows
     * startKeepStatusTimer to create a new one.
     */
    private Timer keepStatusTimer;

    private Timer tagLearningTimer;

    /**
     * Guards creating and cancelling tagLearningTimer, so concurrent calls to startTagLearning can
     * never leave two learning timers running.
     */
    private final Object tagLock = new Object();

    /**
     * Wall-clock millis of the last successful refresh. Starting at 0 makes the first unforced
     * refreshDevice call refresh, because the gap from 0 is far above 60000 ms.
     */
    private long lastDeviceRefresh = 0;

    LoadingDialog progressDialog;

    /**
     * Tag waiting for a club choice. onActivityResult consumes it for request code 201 and clears
     * it whatever the result.
     */
    String pendingClubTag;

    /**
     * Created with the fragment so the same instance can be unregistered in onDestroy.
     */
    private BroadcastReceiver clubsReceiver = new ClubsReceiver(this);

    private DeviceScanner deviceCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // inject views using ButterKnife
        ButterKnife.bind(this, getView());

        // notify the system that this fragment has menu items to contribute.
        setHasOptionsMenu(true);

        // state initialisation
        device = null;
        // Both device fields start null on each activity creation, so tag learning stays idle
        // until they are set.
        deviceConnection = null;
        clubSync = new ClubSyncHelper(this);

        // clubs initialisation
        clubSync.initialize();

        // download clubs if possible, otherwise report the status
        if (ClubUtils.canSync(getActivity())) {
            registerClubsReceiver();
        } else {
            // When syncing isn't possible the receiver is never registered. The unregister call in
            // onDestroy still works because LocalBroadcastManager ignores receivers it doesn't
            // know.
            clubSync.setStatus(1, true);
        }

        // Kept in a field so onDestroy can stop it.
        deviceCallback = new DeviceCallback(this, getActivity(), true);

        if (!SkyApp.isDeviceAvailable()) {
            clubSync.setStatus(2, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // stop the keep status timer
        stopKeepStatusTimer();

        // write the tag of the chosen club, otherwise resume the tag learning
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                startTagUpdate(ClubSelectionActivity.getClubName(data.getExtras()), pendingClubTag);
            } else {
                startTagLearning(true);
            }
            // Cleared on both outcomes so a later result can't reuse a stale tag.
            pendingClubTag = null;
        } else {
            // Any other request code, such as 202 from the edit menu, restarts learning with a
            // forced refresh, because onOptionsItemSelected stopped it before opening the editor.
            startTagLearning(true);
        }
    }

    private void startTagUpdate(String clubType, String tag)
    {
        // The club type and the tag are passed to the task's execute in that order.
        new ClubTagUpdateTask(ClubsFragment.this).execute(clubType, tag);
    }

    final void startTagLearning(boolean forceRefresh)
    {
        // This unsynchronised pre-check skips the refresh when a timer already exists or no device
        // is connected. The null check is repeated under tagLock so that only one timer is
        // created.
        if (tagLearningTimer == null && device != null
            && deviceConnection != null) {

            refreshDevice(forceRefresh);

            synchronized (tagLock) {
                if (tagLearningTimer == null) {
                    tagLearningTimer = new Timer("TagLearning");
                    // A delay of 0 runs the first TagLearningTask at once on the timer thread,
                    // then every 2000 ms until stopTagLearning cancels it.
                    tagLearningTimer.schedule(new TagLearningTask(this), 0, 2000L);
                }
            }
        }
    }

    final void stopTagLearning()
    {
        synchronized (tagLock) {
            if (tagLearningTimer != null) {
                tagLearningTimer.cancel();
                // Nulling the field lets startTagLearning build a fresh timer, since a cancelled
                // Timer can't schedule tasks again.
                tagLearningTimer = null;
            }
        }
    }

    /**
     * Assigns the tag to the clubs of the given type and writes it to the device.
     * 
     * @param clubType
     * @param tag
     */
    final void assignClubTag(String clubType, String tag)
    {
        Uri clubsUri = ContentUris.uriFor("user_clubs");
        ContentValues values = new ContentValues();

        // remove tag
        values.put("tag", "");
        // Blanking the tag on every row that holds it, before assigning it, leaves the tag on one
        // club type only. If it belonged to driver rows and is now given to putters, the first
        // update empties the driver rows and the second sets it on every putter row.
        getActivity().getContentResolver().update(clubsUri, values,
            "tag = ?", new String[] { tag });

        // add tag
        values.put("tag", tag);
        getActivity().getContentResolver().update(clubsUri, values,
            "club_type = ?", new String[] { clubType });

        // write tag to the device
        try {
            // A failed device write is only printed, so the database keeps the new tag and the
            // sync request below still runs.
            DeviceTagWriter.writeTag(getActivity(), deviceConnection, tag);
        } catch (DeviceException e) {
            e.printStackTrace();
        }

        SyncService.requestSync(getActivity(), "user_clubs");
    }

    /**
     * Refreshes the device at most once a minute unless forced.
     */
    final void refreshDevice(boolean forceRefresh)
    {
        if (null == deviceConnection) {
            return;
        }

        long current = new Date().getTime();
        // Example: last refresh at 0 ms, now 30000 ms, not forced. 30000 is not above 60000, so
        // nothing happens. At 61000 ms the device is refreshed.
        if (forceRefresh || (current - lastDeviceRefresh) > 60 * 1000) { // 60s

            try {
                deviceConnection.refresh();
                // Stamped only after refresh succeeds, so a failed refresh is retried on the next
                // call instead of waiting a minute.
                lastDeviceRefresh = new Date().getTime();
            } catch (DeviceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers for the clubs download and upload broadcasts and starts
     * downloading the clubs.
     */
    private void registerClubsReceiver()
    {
        IntentFilter iff = new IntentFilter("com.valrelio.mobile.ACTION_CLUBS_DOWNLOADED");
        iff.addAction("com.valrelio.mobile.ACTION_CLUBS_UPLOADED");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clubsReceiver, iff);

        // Requested after registration so the broadcasts the sync produces can reach
        // clubsReceiver.
        SyncService.requestSync(getActivity(), "clubs");
    }

    final void disconnectDevice()
    {
        try {
            device.disconnect();
        } catch (DeviceException e) {
            e.printStackTrace();
        }
    }

    final void startKeepStatusTimer()
    {
        // The null guard keeps a second call from starting another timer. KeepStatusTask then runs
        // at once and every 3000 ms.
        if (keepStatusTimer == null) {
            keepStatusTimer = new Timer("KeepStatusTimer");
            keepStatusTimer.schedule(new KeepStatusTask(this), 0, 3000L);
        }
    }

    private void stopKeepStatusTimer()
    {
        if (keepStatusTimer != null) {
            keepStatusTimer.cancel();
        }
        // Set to null even when it was already null, so startKeepStatusTimer can always start a
        // new timer after this.
        keepStatusTimer = null;
    }

    public void showClubList(Loader<Cursor> loader, Cursor c)
    {
        // show the number of clubs in the title
        String s;
        final int count = c.getCount();
        // Only a count of exactly one uses the singular string. Zero and larger counts use
        // R.string.clubs, so 0 gives "0" followed by the plural, upper-cased.
        if (count == 1) {
            s = String.valueOf(count) + " " + getString(R.string.club);
        } else {
            s = String.valueOf(count) + " " + getString(R.string.clubs);
        }

        mMyDeviceTitle.setText(s.toUpperCase());

        // Assign the map the data we want to display as text in the list
        String[] clubsNamesMap = new String[] { "name",
            "tag" };

        // Assign the resource IDs to those views
        int[] viewIds = new int[] { R.id.club_name, R.id.club_learn_status };

        // A new adapter is built for each loaded cursor. The name column fills club_name and the
        // tag column fills club_learn_status in each row_my_bag row.
        MyBagAdapter adapter = new MyBagAdapter(getActivity(),
            R.layout.row_my_bag, c, clubsNamesMap, viewIds, 0);

        mMyBagsListView.setAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader<Cursor> loader = null;

        // Only loader 101 is handled; any other id returns null.
        if (id == 101) {
            loader = new CursorLoader(getActivity(),
                ContentUris.uriFor("user_clubs"), null, null, null, null);
        }

        return loader;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.clubs, menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_clubs, container, false);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // close things that are open
        stopTagLearning();
        stopKeepStatusTimer();
        if (deviceConnection != null) {
            try {
                deviceConnection.close();
            } catch (DeviceException e) {
                e.printStackTrace();
            }
        }

        // unregister to receive broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clubsReceiver);
        
        // deviceCallback is assigned in onActivityCreated, so this relies on that having run.
        deviceCallback.stop();
        
        // dismiss progress dialog if it is still open
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        if (item.getItemId() == R.id.clubs_edit) {
            // Learning is paused while clubs are edited. onActivityResult restarts it with a
            // forced refresh when request 202 returns.
            stopTagLearning();
            Intent intent = new Intent(this.getActivity(), AddClubsActivity.class);
            startActivityForResult(intent, 202);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // reload the clubs
        getLoaderManager().restartLoader(101, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The loader argument is passed along, but showClubList only reads the cursor.
        showClubList(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }
}
