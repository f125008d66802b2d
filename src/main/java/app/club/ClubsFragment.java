package app.club;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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

import app.dialog.ProgressDialogFragment;
import app.errors.DeviceException;
import app.errors.ErrorDetailException;
import app.location.LocationProvider;
import app.model.ShotRecord;
import app.ble.BaseDevice;
import app.tracking.device.CommandSender;
import app.tracking.device.RecordFetcher;
import app.util3.DeviceAndParseUtils;
import app.util3.ProviderUriBuilder;
import activity.BaseFragment;
import device.DeviceConnectionReceiver;
import sync.SyncAdapter;
import app.tracking.device.DeviceInfoReader;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.club.AddClubsActivity;
import com.valrelio.mobile.core.app.club.ClubSelectionActivity;
import com.valrelio.skycaddie.R;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the user's bag and learns tag UIDs from the device. It polls shot records, asks which club
 * an unknown tag belongs to, then stores the tag and pushes the club table to the device.
 */
public class ClubsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	TextView countLabel;
	ListView bagList;
	private RecordFetcher recordFetcher;
	private CommandSender activeClub;
	private DeviceConnectionReceiver deviceConnector;
	private long lastRefreshTime = 0;
	private Timer learningTimer;
	/**
	 * Guards creation and cancellation of learningTimer. UI callbacks start the timer, and the
	 * timer's own thread stops it.
	 */
	private final Object lock = new Object();
	private static final int CLUB_PHONE_REQ = 201;
	private static final int CLUB_BAG_REQ = 202;
	private String pendingClubName; //club name during phone activity
	private Timer statusTimer;
	private ProgressDialogFragment loadingDialog;


	/**
	 * Each clubs download or upload broadcast reloads the bag and reports bit 1 to the gate. Once
	 * the gate has passed, further reports are ignored.
	 */
	private BroadcastReceiver clubsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			getLoaderManager().restartLoader(101, null, ClubsFragment.this);
			startupGate.markReady(1, true);
		}
	};


	/**
	 * Keeps the loading dialog up until both the clubs have been synced (bit 1)
	 * and the device has been opened (bit 2), then pushes the clubs to the device.
	 */
	private class StartupGate
	{
		/**
		 * 3 is bit 1 (clubs synced) plus bit 2 (device reported).
		 */
		private final int targetMask = 3;
		private int readyMask = 0; //all false
		/**
		 * Every report is ANDed into this flag. A single false report suppresses the device push.
		 */
		private boolean allowSync = true;


		/**
		 * Runs on a background thread because populateClubs talks to the device. Errors are only
		 * logged. The dialog is dismissed either way, which also starts fast tag learning when a
		 * record session exists.
		 */
		private void runInitialSync()
		{
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... arg0)
				{
					try
					{
						ClubDataLoader.populateClubs(getActivity(), activeClub, null);
					}
					catch (DeviceException e)
					{
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onCancelled(Void result)
				{
					super.onCancelled(result);
					dismissLoading();
				}

				@Override
				protected void onPostExecute(Void result)
				{
					super.onPostExecute(result);
					dismissLoading();
				}
			}.execute();
		}


		private void dismissLoading()
		{
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			if (recordFetcher != null)
				startTagLearning(true);
		}


		private void showLoading()
		{
			// Prevents a second dialog if showLoading is called again before dismissal.
			if (loadingDialog == null)
			{
				loadingDialog = ProgressDialogFragment
					.newInstance(getActivity().getString(R.string.loading_clubs_message));
				loadingDialog.show(getFragmentManager(), "clubs_loading");
			}
		}


		/**
		 * Clears the ready state so that the gate can be passed again.
		 */
		void resetGate()
		{
			readyMask = 0; //all not ready
			allowSync = true;
		}


		/**
		 * With both bits set, the clubs are pushed only if every report allowed it. Otherwise the
		 * gate is reset with bit 1 kept, so it waits only for a later device report. For example,
		 * markReady(1,true) then markReady(2,false) leaves readyMask at 1.
		 */
		void markReady(int bit, boolean allow)
		{
			if (readyMask == targetMask)
				return;
			readyMask |= bit;
			allowSync &= allow;
			if (readyMask == targetMask)
			{
				if (allowSync)
				{
					showLoading();
					runInitialSync();
				}
				else
				{
					dismissLoading();
					resetGate();
					markReady(1, true);
				}
			}
		}
	};
	private StartupGate startupGate;


	/**
	 * Polls the device for shot records and, when one carries a tag
	 * that is not a status message, asks the user which club it belongs to.
	 */
	class TagLearningTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Nothing is polled while logged out.
			if (!SkyApp.isLoggedIn())
				return;
			List<ShotRecord> records = null;
			try
			{
				records = recordFetcher.fetchRecords();
			}
			catch (DeviceException e)
			{
				e.printStackTrace();
			}
			// With no records, the device only gets a keep-alive start, at most once a minute.
			if (records == null || (records.size() == 0))
			{
				refreshIfStale(false); //refresh if required
				return;
			}

			sendKeepAlive();

			// Learning stops before the selection screen opens, so only one prompt can appear. It
			// restarts from onActivityResult, or below when no usable tag is found.
			stopTagLearning();
			pendingClubName = null;
			/*..................................................................
			 * Look for a club that isn't on the list of bogons
			 */
			for (ShotRecord sr : records)
			{
				if (!sr.valid)
					continue;
				// Status and ignored tags are matched on the trimmed uid. pendingClubName keeps
				// sr.uid as received.
				final String uid = sr.uid.trim();
				if (uid.equalsIgnoreCase("A-PowerOn"))
					continue;
				if (uid.equalsIgnoreCase("A-1stSBAS"))
					continue;
				if (uid.equalsIgnoreCase("I-GPS Location"))
					continue;
				if (uid.equalsIgnoreCase("A-1stFix"))
					continue;
				/*
				 * The 'ignored' tags also slip through the net
				 */
				if (ShotRecord.isNullUid(uid))
					continue;
				if (ShotRecord.isPlaceholderUid(uid))
					continue;
				/*
				 * It looks like we have an original club UID
				 */
				pendingClubName = sr.uid;
				// Only the first usable record of a poll is handled.
				break;
			}
			if (pendingClubName != null)
			{
				ClubSelectionActivity.startForResult(ClubsFragment.this, CLUB_PHONE_REQ);
				// Keeps the device polled while the selection screen is open.
				startStatusTimer();
			}
			else
			{
				//we found no non-bogon clubs
				startTagLearning(true); //restart learning
			}
		}
	}


	/**
	 * Does nothing if learning is already running or no record session is open. With fast set, a
	 * start is sent now; otherwise only if the last one is over a minute old. Polling begins at
	 * once and repeats every 2000 ms.
	 */
	private void startTagLearning(boolean fast)
	{
		if (learningTimer != null)
			return;
		if (recordFetcher == null) //can't get tag names
			return;
		refreshIfStale(fast);
		synchronized(lock)
		{
			// Checked again under the lock so that two callers cannot create two timers.
			if (learningTimer == null)
			{
				learningTimer = new Timer("TagLearning");
				learningTimer.schedule(new TagLearningTask(), 0, 2000);
			}
		}
	}


	private void stopStatusTimer()
	{
		if (statusTimer != null)
			statusTimer.cancel();
		statusTimer = null;
	}


	private void stopTagLearning()
	{
		synchronized(lock)
		{
			if (learningTimer != null)
			{
				learningTimer.cancel();
				learningTimer = null;
			}
		}
	}


	/**
	 * The tag is cleared from all rows first, so it ends up on one club type only, then it is set
	 * on every row of the chosen type. This runs off the UI thread because it uses the content
	 * resolver and the device.
	 */
	private void assignTag(String clubType, String pendingClubName)
	{
		/*
		 * Clear the tag identifier from any other entries
		 */
		Uri clubLocation = ProviderUriBuilder.buildTableUri("user_clubs");
		ContentValues noValues = new ContentValues();
		noValues.put("tag", "");
		getActivity()
		.getContentResolver()
		.update(
			clubLocation,
			noValues,
			"tag = ?",
			new String[] { pendingClubName });

		/*
		 * Add the pending tag to the selected club type
		 */
		ContentValues tagCV = new ContentValues();
		tagCV.put("tag", pendingClubName);
		getActivity()
			.getContentResolver()
			.update(
				clubLocation,
				tagCV,
				"club_type = ?",
				new String[] { clubType });

		/*
		 * Push the clubs to the device, flagging the newly tagged one,
		 * then request a sync to the back end.
		 */
		try
		{
			ClubDataLoader.populateClubs(getActivity(), activeClub, pendingClubName);
		}
		catch (DeviceException e)
		{
			e.printStackTrace();
		}
		SyncAdapter.requestSync(getActivity(), "user_clubs");
	}


	/**
	 * A wait dialog is shown for the duration. Tag learning restarts only after the assignment has
	 * finished.
	 */
	private void assignClubInBackground(final String clubType, final String pendingClubName)
	{
		new AsyncTask<String, Void, Void>()
		{
			ProgressDialogFragment dialog;

			@Override
			protected Void doInBackground(String... params)
			{
				assignTag(params[0], params[1]);
				return null;
			}

			@Override
			protected void onCancelled(Void result)
			{
				super.onCancelled(result);
				dialog.dismiss();
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				startTagLearning(false);
				dialog.dismiss();
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				dialog =ProgressDialogFragment.newInstance(getString(R.string.please_wait));
				dialog.show(getFragmentManager(), "wait");
			}
		}.execute(clubType, pendingClubName);
	}


	private void registerReceivers()
	{
		IntentFilter iflt = new IntentFilter("com.valrelio.mobile.ACTION_CLUBS_DOWNLOADED");
		iflt.addAction("com.valrelio.mobile.ACTION_CLUBS_UPLOADED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clubsReceiver, iflt);
		SyncAdapter.requestSync(getActivity(), "clubs");
	}


	/**
	 * Times are in milliseconds, and 60000 is one minute. lastRefreshTime starts at 0, so the
	 * first call always refreshes. It is updated only after a successful start, so a failed start
	 * is retried on the next call.
	 */
	private void refreshIfStale(boolean fast)
	{
		if (activeClub == null)
			return;
		long interval = (new Date()).getTime() - lastRefreshTime;
		/*
		 * We will refresh the status frame with a start at least once
		 * per minute to keep
		 * the device alive.
		 */
		if (fast || (interval > 60000))
		{
			try
			{
				activeClub.start();
				lastRefreshTime = (new Date()).getTime();
			}
			catch (DeviceException e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		countLabel = (TextView) getView().findViewById(R.id.label_num_clubs);
		bagList = (ListView) getView().findViewById(R.id.listview_mybag);
		setHasOptionsMenu(true);
		recordFetcher = null;
		activeClub = null;

		/*
		 * Show the loading dialog until the clubs sync and the device
		 * have both reported in
		 */
		startupGate = new StartupGate();
		startupGate.showLoading();

		// Without a network no sync broadcast will arrive, so bit 1 is reported immediately.
		if (DeviceAndParseUtils.isNetworkConnected(getActivity()))
			registerReceivers();
		else
			startupGate.markReady(1, true);

		deviceConnector = new DeviceConnectionReceiver(getActivity(), true)
		{
			@Override
			public void onConnected()
			{
				/*
				 * There are two channels: the communication session for records and
				 * the control link to send club IDs. We can fetch records even if
				 * the control link can't operate.
				 */
				BaseDevice device = SkyApp.getSession().getDevice();
				DeviceInfoReader di = new DeviceInfoReader(device);
				try
				{
					recordFetcher = di.openRecordFetcher();
				}
				catch (ErrorDetailException e)
				{
					e.printStackTrace();
				}
				if (recordFetcher != null)
				{
					// The command sender is opened only for a LINXGT logger that also has a record
					// session. Without one, bit 2 reports false and the push is skipped.
					boolean doingGpsLinxv5 = device.logger == LocationProvider.LINXGT;
					if (doingGpsLinxv5)
					{
						/*
						 * We can also send clubs back to the device
						 */
						try
						{
							activeClub = di.openCommandSender();
						}
						catch (ErrorDetailException e)
						{
							e.printStackTrace();
						}
					}
				}
				startupGate.markReady(2, activeClub != null);
			}

			@Override
			public void onDisconnected()
			{
				stopTagLearning();
				stopStatusTimer();
				recordFetcher = null;
				activeClub = null;
			}
		};
		// When logged out, the device push is suppressed through the gate.
		if (!SkyApp.isLoggedIn())
		{
			startupGate.markReady(2, false);
		}
	}


	/**
	 * A fetch start serves as the keep-alive once records are flowing.
	 */
	private void sendKeepAlive()
	{
		try
		{
			recordFetcher.startFetch();
		}
		catch (DeviceException e)
		{
			e.printStackTrace();
		}
	}


	private void startStatusTimer()
	{
		if (statusTimer != null)
			return;
		statusTimer = new Timer("KeepStatusTimer");
		statusTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				/*............................................................
				 * Keep polling the device while the club selection is open;
				 * any records received trigger a keep-alive.
				 */
				List<ShotRecord> records = null;
				RecordFetcher session = recordFetcher;
				if (session == null)
					return;
				try
				{
					records = session.fetchRecords();
				}
				catch (DeviceException e)
				{
					e.printStackTrace();
				}
				if ((records != null) && (records.size() > 0))
					sendKeepAlive();
			}
		}, 0, 3000);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The status timer is stopped for any result, because the screen that needed it has
		// closed.
		stopStatusTimer();
		if (requestCode == CLUB_PHONE_REQ)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String type = ClubSelectionActivity.getClubName(data.getExtras());
				assignClubInBackground(type, pendingClubName); /*...........
				 * This will request a sync to the back end and send the changed
				 * tag information. When that is done, we will restart
				 * the tag learning session.
				 */
			}
			else
			{
				startTagLearning(true);
			}
			// Cleared after its value has been handed to the background task.
			pendingClubName = null;
		}
		else
		{
			startTagLearning(true); /*................................
			 * Change in edit clubs?
			 */
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		// Only loader 101 is handled; any other id yields null.
		if (loaderId == 101)
		{
			return new CursorLoader(
				getActivity(),
				ProviderUriBuilder.buildTableUri("user_clubs"),
				null,
				null,
				null,
				null);
		}
		else
		{
			// An invalid id was passed in
			return null;
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.clubs, menu);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		View rootView = inflater.inflate(R.layout.fragment_clubs, container, false);
		return rootView;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopTagLearning();
		stopStatusTimer();
		if (activeClub != null)
		{
			try
			{
				activeClub.stop();
			}
			catch (DeviceException e)
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(getActivity())
			.unregisterReceiver(clubsReceiver);

		deviceConnector.unregister();
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		int count = cursor.getCount();
		// 1 gives "1 CLUB", and 0 or 2 give "0 CLUBS" or "2 CLUBS".
		String numClubsMessage = ((count == 1)
			? (count + " " + getString(R.string.club))
			: (count + " " + getString(R.string.clubs)));
		countLabel.setText(numClubsMessage.toUpperCase());
		ClubBagAdapter adapter = new ClubBagAdapter(
			getActivity(),
			R.layout.row_my_bag, //layout
			cursor, //cursor
			new String[] { "name", "tag" }, //from
			new int[] { R.id.club_name, R.id.club_learn_status }, //to
			0 //flags
			);
		bagList.setAdapter(adapter);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.clubs_edit)
		{
			/* 
			 * Stop club activity while changing the clubs
			 */
			stopTagLearning();
			startActivityForResult(new Intent(getActivity(), AddClubsActivity.class), CLUB_BAG_REQ);
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// The loader is restarted on every resume so edits made in the add-clubs screen appear.
		getLoaderManager().restartLoader(101, null, this);
	}
}
