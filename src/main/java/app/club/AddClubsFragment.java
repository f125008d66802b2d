/*
 * Lets the user pick which club types are in their bag. On resume it loads every row of the clubs
 * table ordered by sort_order and hands the cursor to a ClubCheckAdapter, which tracks the checked
 * types. When the done menu item is chosen, the difference between the initial and current
 * selections is written to the user_clubs table in one batch, a sync of that table is requested
 * and the activity finishes.
 */
package app.club;

import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.List;

import activity.BaseFragment;
import app.util3.ProviderUriBuilder;
import sync.SyncAdapter;

public class AddClubsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Set in onCreateView but given its adapter only in onLoadFinished, so it has no adapter until
	 * the first load completes.
	 */
	private ListView clubList;


	/**
	 * Adds and removes club types according to the list items
	 * that are marked as selected. The selection is compared with
	 * the initial one to compute the set of insertions and removals
	 * needed.
	 */
	private void saveChanges()
	{
		ClubCheckAdapter adapter = (ClubCheckAdapter) clubList.getAdapter();
		// Before the first load finishes there is no adapter and nothing is saved, though the
		// activity still finishes.
		if (adapter == null)
			return;
		List<String> initialList = adapter.getInitialTypes();
		List<String> currentList = adapter.getSelectedTypes();
		List<String> addList = new ArrayList<String>(currentList);
		List<String> removeList = new ArrayList<String>(initialList);
		// Subtracting each list from a copy of the other gives the changes: initial [A, B] and
		// current [B, C] yield removals [A] and additions [C], and types in both lists produce no
		// operation.
		for (String s : currentList)
			removeList.remove(s);
		for (String s : initialList)
			addList.remove(s);

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri baseUri = ProviderUriBuilder.buildTableUri("user_clubs");
		// One ContentValues is reused, and each loop iteration overwrites club_type before its
		// insert is built.
		ContentValues content = new ContentValues();
		for (String clubType : addList)
		{
			content.put("club_type", clubType);
			operations.add(ContentProviderOperation.newInsert(baseUri).withValues(content).build());
		}
		for (String clubType : removeList)
			operations.add(
				ContentProviderOperation
					.newDelete(baseUri)
					.withSelection("club_type = ?", new String[] { clubType })
					.build());
		// All inserts come before all deletes in the batch; a failure is only logged, and the sync
		// below is still requested.
		try
		{
			getActivity().getContentResolver().applyBatch("com.valrelio.mobile.AppProvider", operations);
		}
		catch (OperationApplicationException | RemoteException e)
		{
			e.printStackTrace();
		}
		SyncAdapter.requestSync(getActivity(), "user_clubs");
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		ClubCheckAdapter adapter = new ClubCheckAdapter(
			getActivity(),
			R.layout.row_add_club, //layout
			cursor, //cursor
			new String[] { "name", "userclub_id" }, //from
			new int[] { R.id.club_name,R.id.club_selected }, //to
			0 //flags
			);
		// A new adapter per load reads the selection again from the new cursor, so checks not yet
		// saved are dropped when the data reloads.
		clubList.setAdapter(adapter);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		/*...........................................................................
		 * The club list is from the generic club table, so it should not have any
		 * selection arguments.
		 */
		return new CursorLoader(
			getActivity(),
			ProviderUriBuilder.buildTableUri("clubs"),
			null,
			null,
			null,
			"sort_order");
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_clubs, menu);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle)
	{
		View rootView = inflater.inflate(R.layout.fragment_add_clubs, container, false);
		clubList = (ListView) rootView.findViewById(R.id.listAllClubs);
		// Without this, onCreateOptionsMenu is not called and the done item never appears.
		setHasOptionsMenu(true);
		return rootView;
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.clubs_done)
		{
			saveChanges();
			getActivity().finish();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// If a loader with this id already exists, initLoader reuses it and delivers its last
		// result instead of creating a new one.
		getLoaderManager().initLoader(1001, null, this);
	}
}
