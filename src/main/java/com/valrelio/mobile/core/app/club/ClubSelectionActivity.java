/*
 * Lets the user pick one club from a grid and returns it as an activity result to the fragment
 * that called startForResult. onCreate installs the tile click handler and starts loader 101,
 * whose callbacks read the user_clubs table into Club objects and give the grid a new adapter. A
 * tap returns CLUB_ID and CLUB_NAME with RESULT_OK and finishes the activity. onResume sizes the
 * grid columns from the content height.
 */
package com.valrelio.mobile.core.app.club;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import activity.BaseActivity;
import app.club.Club;
import app.club.ClubButtonAdapter;
import app.util3.ProviderUriBuilder;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;

public class ClubSelectionActivity extends BaseActivity {

	private GridView clubGrid;
	private ClubButtonAdapter clubAdapter;

	/**
	 * Takes the extras Bundle of the result Intent, where the name is stored under "CLUB_NAME".
	 */
	public static String getClubName(final Bundle result) {
		return result.getString("CLUB_NAME");
	}

	public static void startForResult(final Fragment fragment,
			final int requestCode) {
		Intent intent = new Intent(fragment.getActivity(),
				ClubSelectionActivity.class);
		fragment.startActivityForResult(intent, requestCode);

	}

	/**
	 * Scales dp by the display metrics and truncates to an int. For example, 10dp at density 2.0
	 * gives 20px.
	 */
	private int dpToPx(float dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, metrics);
		return px;
	}

	private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public void onLoadFinished(final Loader<Cursor> loader,
				final Cursor cursor) {

			ArrayList<Club> clubs = new ArrayList<Club>();

			// An empty cursor skips the loop, so the grid still gets an adapter, but with no
			// tiles.
			if (cursor.moveToFirst()) {

				// Column indexes are looked up once before the loop. Each row then becomes a Club
				// built from its number and club_type.
				final int columnClubType = cursor
						.getColumnIndex("club_type");
				final int columnNumber = cursor
						.getColumnIndex("number");

				do {
					clubs.add(new Club(cursor.getInt(columnNumber), cursor
							.getString(columnClubType)));

				} while (cursor.moveToNext());

			}

			// Each finished load replaces the adapter. The click handler reads this field.
			clubAdapter = new ClubButtonAdapter(ClubSelectionActivity.this,
					clubs);
			clubGrid.setAdapter(clubAdapter);
		}

		@Override
		public Loader<Cursor> onCreateLoader(final int arg0, final Bundle arg1) {
			// Only ID 101, the one passed to restartLoader in onCreate, gets a loader; any other
			// ID returns null.
			if (arg0 == 101) {
				return new CursorLoader(ClubSelectionActivity.this,
						ProviderUriBuilder
								.buildTableUri("user_clubs"), null,
						null, null, null);
			}

			return null;
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_club_selection);

		clubGrid = (GridView) findViewById(R.id.grid_clubs);
		clubGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				final Club club = clubAdapter.getItem(position);

				Intent result = new Intent();
				result.putExtra("CLUB_ID", club.getId());
				result.putExtra("CLUB_NAME", club.getName());

				setResult(RESULT_OK, result);
				finish();
			}
		});

		// restartLoader discards any existing loader with this ID, so the query runs again each
		// time the activity is created.
		getLoaderManager().restartLoader(101,
				null, loaderCallbacks);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The 50 ms delay lets the content view be laid out before its height is read.
		clubGrid.postDelayed(new Runnable() {

			@Override
			public void run() {
				View content = getWindow().getDecorView().findViewById(
						android.R.id.content);

				// Tile width is a fifth of the content height minus a 10dp gap. For example, a
				// height of 1000px at density 2.0 gives 200 - 20 = 180px.
				int columnWidth = content.getHeight()
						/ 5;
				// gap/tile
				columnWidth -= dpToPx(10f);
				clubGrid.setColumnWidth(columnWidth);
			}
		}, 50);

	}

}
