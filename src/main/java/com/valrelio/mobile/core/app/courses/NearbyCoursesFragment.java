/*
 * Lists courses either near the user's position or matching a typed query, and opens the one the
 * user taps. Location fixes from a UserLocationHelper go to requestSearchByLocation, which either
 * starts a server request or just reloads the stored rows. A text query goes through searchByQuery
 * instead. When a server request returns, the matching CursorLoader is restarted to re-read the
 * local "course" table, and onLoadFinished shows the rows through one reused adapter. The fields
 * searchQuery, mSearchInProgress and searchPendingLocation are shared by these paths and decide
 * which mode is active and whether a location search may start now or must wait for a fix.
 */
package com.valrelio.mobile.core.app.courses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.valrelio.skycaddie.R;

import java.util.List;

import org.json.JSONObject;

import activity.SelectableListFragment;
import app.course.DistanceCursor;
import app.course.download.CroweDownloadTask;
import app.database.AppDatabase;
import app.model.LocationFix;
import app.request3.CourseSearchRequest;
import app.request3.NearbyCoursesRequest;
import app.session.LocationPermissions;
import app.session.OnLocationListener;
import app.session.UserLocationHelper;
import app.session.UserStatus;
import app.util3.AppLog;
import app.util3.GeoUtils;
import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.core.entities.Course;
import loading.ContentProgressSwitcher;
import server.ServerTask;

public class NearbyCoursesFragment extends SelectableListFragment {
	/**
	 * Loader ids. searchByLocation and searchByQuery restart loaders with the literals 2 and 1, so
	 * those literals must stay equal to these constants.
	 */
	private final static int NEARBY_COURSES_LOADER = 2;
	private final static int FIND_COURSES_LOADER = 1;

	private CourseCursorAdapter adapter;
	private UserLocationHelper locationProvider;
	private ServerTask<Void, JSONObject, List<Course>> searchTask;
	private CroweDownloadTask downloadTask;

	private Location lastSearchLocation;
	private Location currentLocation;

	private String searchQuery;

	TextView emptyView;
	EditText searchText;
	SearchView searchView;

	private ProgressDialog downloadDialog;

	private ContentProgressSwitcher stateSwitcher;

	private ServerTask.StartListener searchStartListener = new ServerTask.StartListener() {
		public void onStart() {
			// Every search request shares this listener, so any request, by location or by text,
			// switches the list to the progress view with the loading text.
			stateSwitcher.setProgressText(getString(R.string.loading));
			stateSwitcher
					.setState(ContentProgressSwitcher.ViewState.PROGRESS);
		}
	};

	private ServerTask.FinishListener searchFinishListener = new ServerTask.FinishListener() {
		@Override
		public void onFinish() {
			stateSwitcher
					.setState(ContentProgressSwitcher.ViewState.CONTENT);
			// Clearing the flag here and in the nearby result callback lets the next location
			// search pass the guard in searchByLocation.
			mSearchInProgress = false;
		};

	};
	/**
	 * Set before a location request starts and cleared when a request finishes or is cancelled;
	 * while set, further location searches are dropped.
	 */
	private boolean mSearchInProgress = false;
	/**
	 * Set when a nearby search is asked for before any fix has arrived. The next fix replays the
	 * search. searchByQuery clears it so a late fix cannot replace a text search.
	 */
	private boolean searchPendingLocation;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.nearby_courses);

		emptyView = (TextView) getView().findViewById(android.R.id.empty);

		searchText = (EditText) getView().findViewById(
				R.id.search_src_text);

		searchView = (SearchView) getView().findViewById(
				R.id.search_view);
		stateSwitcher = new ContentProgressSwitcher(getActivity(), getView()
				.findViewById(R.id.progressContainer), getView().findViewById(
				android.R.id.list), ContentProgressSwitcher.ViewState.CONTENT);

		// The helper must exist before refreshCourses. On first creation currentLocation is still
		// null, so a nearby request there only sets searchPendingLocation.
		startLocationUpdates();

		// A fresh start fetches from the server. A restore with a saved query only re-reads the
		// stored rows through initLoader.
		if (savedInstanceState == null) {
			Log.v("!!!Find", "savedInstanceState == null");
			refreshCourses();
		} else {
			Log.v("!!!Find", "call fillCoursesRestoreState");
			restoreState(savedInstanceState);
		}

		setupSearchView();
		setupExtras();
		
		searchView.clearFocus();
	}

	private void setupExtras() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String sortOrder;
		final String orderByFavorite = "favorite_sort_index != 0 DESC, favorite_sort_index ASC";

		switch (id) {
		case FIND_COURSES_LOADER:
			sortOrder = orderByFavorite + ", total_score DESC, rating DESC";

			return new CursorLoader(getActivity(), ProviderUriBuilder
					.buildTableUri("course"), null,
					"search_sort_index <> 0", null,
					sortOrder);

		case NEARBY_COURSES_LOADER:
			sortOrder = orderByFavorite + ", nearby_sort_index ASC";

			return new CursorLoader(getActivity(), ProviderUriBuilder
					.buildTableUri("course"), null,
					"nearby_sort_index <> 0", null,
					sortOrder);
		default:
			throw new IllegalStateException("Unimplemented loader's id: " + id);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_courses_list, container,
				false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismisses the dialog and cancels any search or download started by this view, so their
		// callbacks are not left tied to a view that is gone.
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}

		if (searchTask != null) {
			searchTask.cancel();
		}

		if (downloadTask != null) {
			downloadTask.cancel();
		}
		getActivity().setProgressBarIndeterminateVisibility(false);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The adapter's item is its cursor positioned at the tapped row. The id columns are read
		// from that cursor.
		Cursor item = (Cursor) adapter.getItem(position);

		final long versionId = item.getLong(item
				.getColumnIndex("courseVersionId"));

		final long courseId = item.getLong(item
				.getColumnIndex("courseDefId"));
		final boolean hasHoleImage = AppDatabase.getBoolean(item, "hasHoleImage");

		// A download comes first only when the version id is positive, the user is premium, and
		// the course has hole images or is mapped without them. Otherwise the course opens at once
		// with the flag false.
		if (versionId > 0
				&& UserStatus.getInstance().isPremiumUser()
				&& (hasHoleImage || Course.isCourseMappedWithoutImage(item))) {
			downloadDialog = new ProgressDialog(getActivity());
			downloadDialog.setMessage(getActivity().getString(
					R.string.download_course_message));
			// The dialog cannot be cancelled, so it stays up until the download gives a result or
			// fails.
			downloadDialog.setCancelable(false);
			downloadDialog.setIndeterminate(true);
			downloadDialog.show();

			downloadTask = new CroweDownloadTask(getActivity(), courseId,
					versionId, true);
			downloadTask
					.setErrorHandler(new ServerTask.ErrorHandler() {
						@Override
						public boolean onError(Throwable error) {
							downloadDialog.dismiss();
							Toast.makeText(getActivity(),
									R.string.download_crowe_problem_toast,
									Toast.LENGTH_LONG).show();
							return true;
						}
					});
			downloadTask.execute(new ServerTask.ResultCallback<Uri>() {
				@Override
				public void onResult(Uri result) {
					downloadDialog.dismiss();
					// A null Uri means the download finished but the course could not be saved, so
					// the course is not opened.
					if (result == null) {
						Toast.makeText(getActivity(),
								R.string.save_crowe_problem_toast,
								Toast.LENGTH_LONG).show();
					} else {
						openCourse(id, versionId, true);
					}
				}
			});
		} else {
			openCourse(id, versionId, false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onPause() {
		super.onPause();
		if (locationProvider != null) {
			// Pairs with startAll in onResume, so location updates run only while the fragment is
			// resumed.
			locationProvider.disconnect(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores the text of the current query. A submit matching searchQuery is ignored by the
		// listener, so the reload comes from refreshCourses below.
		searchView.setQuery(searchQuery, true);
		// Without location permission no updates start. refreshCourses still runs and, with no
		// fix, leaves a nearby search pending.
		if (LocationPermissions.isLocationGranted(getActivity())) {
			if (locationProvider != null) {
				locationProvider.startAll();
			}
		} else {
			LocationPermissions.showNoGpsDialog(getActivity());
		}

		Log.v("!!!Find", "onResume call fillCoursesAnew");
		refreshCourses();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The key must match the one read in restoreState.
		outState.putString("search_query_saved_state", searchQuery);
	}

	private void setupSearchView() {
		searchView.onActionViewExpanded();

		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String s) {
						Log.v("!!!Find", "onQueryTextChange");

						// Clearing the field while a query is active switches back to nearby mode.
						// Typing non-empty text starts nothing until it is submitted.
						if (TextUtils.isEmpty(s)
								&& !TextUtils.isEmpty(searchQuery)) {
							Log.v("!!!Find",
									"onQueryTextChange - requestSearchByLocation");
							requestSearchByLocation();
						}
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						Log.v("!!!Find", "onQueryTextSubmit");
						// Submitting the current query again only drops focus.
						if (!query.equals(searchQuery)) {
							if (TextUtils.isEmpty(query)) {
								Log.v("!!!Find",
										"onQueryTextSubmit - requestSearchByLocation");
								requestSearchByLocation();
							} else {
								searchByQuery(query);
							}
						}
						searchView.clearFocus();
						return true;
					}
				});
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		final int id = loader.getId();
		showLoadedCourses(id, data);
	}

	/**
	 * Sets the text shown when a loader returns no rows. Any other id leaves the text unchanged.
	 */
	private void showEmptyMessage(final int id) {
		switch (id) {
		case FIND_COURSES_LOADER:
			emptyView.setText(getString(R.string.no_courses_found));
			break;
		case NEARBY_COURSES_LOADER:
			emptyView.setText(getString(R.string.no_courses_in_the_neighbourhood));
			break;
		}
	}

	/**
	 * The mode comes from searchQuery: null or empty means nearby, anything else runs the query on
	 * the server again.
	 */
	private void refreshCourses() {
		if (TextUtils.isEmpty(searchQuery)) {
			Log.v("!!!Find", "fillCoursesAnew - requestSearchByLocation");
			requestSearchByLocation();
		} else {
			searchByQuery(searchQuery);
		}
	}

	private void restoreState(final Bundle savedInstanceState) {
		searchQuery = savedInstanceState.getString("search_query_saved_state");
		if (TextUtils.isEmpty(searchQuery)) {
			requestSearchByLocation();
		} else {
			// initLoader keeps the data of an existing loader with this id instead of querying
			// again.
			getLoaderManager().initLoader(FIND_COURSES_LOADER, null, this);
		}
	}

	private void startLocationUpdates() {
		locationProvider = new UserLocationHelper(getActivity(), LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
				new OnLocationListener() {
					@Override
					public void onLocation(LocationFix location) {
						// Every fix updates currentLocation, but only a pending request starts a
						// search. Later fixes do not search again by themselves.
						currentLocation = location.toLocation();
						Log.v("!!!Find", "onLocationChanged - " + currentLocation);
						if (searchPendingLocation) {
							searchPendingLocation = false;
							Log.v("!!!Find", "onLocationChanged - requestSearchByLocation");
							requestSearchByLocation();
						}
					}
				});
	}

	private void searchByLocation(final Location location) {
		// The query is cleared before the guards, so nearby mode is set even when the search
		// returns early.
		searchQuery = null;
		if (!isAdded() || isRemoving()) {
			return;
		}

		if (location == null) {
			AppLog.showErrorToast(getActivity(), logTag,
					"loadCoursesByLocation(): mLastLocation == null", null);
			return;
		}

		// A nearby search already running is not restarted. This call is dropped, and the search
		// running now gives the result.
		if (mSearchInProgress) {
			Log.v("!!!Find", "mSearchInProgress");
			return;
		}
		mSearchInProgress = true;

		// Cancels the request in flight, for example a text search, before this one replaces it.
		if (null != searchTask) {
			searchTask.cancel();
		}

		searchTask = new NearbyCoursesRequest(getActivity(), location, 10, 50);
		searchTask.setStartListener(searchStartListener);
		searchTask.setFinishListener(searchFinishListener);
		searchTask.execute(new ServerTask.ResultCallback<List<Course>>() {
			@Override
			public void onResult(List<Course> result) {

				// lastSearchLocation changes only when a result arrives. Both the distance check
				// in requestSearchByLocation and the DistanceCursor use this last position that
				// returned results.
				lastSearchLocation = location;
				// Restarts the nearby loader, id 2.
				getLoaderManager().restartLoader(2, null,
						NearbyCoursesFragment.this);
				mSearchInProgress = false;
			}
		});
	}

	private void searchByQuery(final String query) {
		searchQuery = query;
		// A text search cancels any nearby search still waiting for a fix.
		searchPendingLocation = false;

		if (!isAdded() || isRemoving()) {
			return;
		}

		if (null != searchTask) {
			searchTask.cancel();
			// The flag is cleared here because the nearby result callback of the cancelled task is
			// not counted on to clear it.
			mSearchInProgress = false;
		}

		searchTask = new CourseSearchRequest(getActivity(), query, 50);
		searchTask.setStartListener(searchStartListener);
		searchTask.setFinishListener(searchFinishListener);
		searchTask.execute(new ServerTask.ResultCallback<List<Course>>() {
			@Override
			public void onResult(List<Course> result) {
				// Restarts the text-search loader, id 1.
				getLoaderManager().restartLoader(1, null,
						NearbyCoursesFragment.this);
			}
		});
	}

	private void openCourse(final long courseId, final long courseDefinitionId,
			final boolean hasHoleImage) {
		// The item Uri is built from the first argument. The second goes into the result as the
		// version id.
		final Uri uri = ProviderUriBuilder.buildItemUri(
				"course", courseId);
		final Activity activity = getActivity();
		final Intent intent = activity.getIntent();
		// If the activity was started with this action, the course goes back to the caller as a
		// result and the activity closes. Otherwise the details screen opens.
		if ("action_courses_request".equals(intent.getAction())) {
			activity.setResult(
					Activity.RESULT_OK,
					new Intent()
							.setData(uri)
							.putExtra("courseVersionId",
									courseDefinitionId)
							.putExtra("hasHoleImage", hasHoleImage));
			activity.finish();
		} else {
			CourseDetailsActivity.start(getActivity(), courseId,
					courseDefinitionId);
		}
	}

	private void showLoadedCourses(final int id, Cursor data) {
		showEmptyMessage(id);

		// Nearby rows are wrapped so that distances are measured from the position of the last
		// search that returned results.
		if (id == NEARBY_COURSES_LOADER) {
			showCursor(new DistanceCursor(data, lastSearchLocation));
		} else {
			showCursor(data);
		}
		stateSwitcher.setState(ContentProgressSwitcher.ViewState.CONTENT);
	}

	private void requestSearchByLocation() {
		// Nearby mode from here on, also when only the stored rows are reloaded, so a later
		// refreshCourses does not repeat the last query.
		searchQuery = null;
		// If the new position is more than 100 away from the last search by
		// GeoUtils.distanceRoundedLocations, for example 150, a new server search starts. At 80
		// only the stored nearby rows are reloaded. A first search always goes to the server.
		if (currentLocation != null) {
			if (lastSearchLocation == null) {
				Log.v("!!!Find", "requestSearchByLocation - first search ");
			} else if (GeoUtils.distanceRoundedLocations(currentLocation,
					lastSearchLocation, false) > 100) {
				Log.v("!!!Find", "requestSearchByLocation - search dist change");
			} else {
				Log.v("!!!Find", "requestSearchByLocation - already has done search ");
				getLoaderManager().restartLoader(NEARBY_COURSES_LOADER, null, this);
				return;
			}		
			
			searchByLocation(currentLocation);
		} else {
			// With no fix yet, the request waits. The listener in startLocationUpdates starts it
			// when a position arrives.
			searchPendingLocation = true;
			Log.v("!!!Find", "requestSearchByLocation - mRequestedSearchByLocation=true");
		}
	}

	private void showCursor(Cursor cur) {
		// Fails fast when the fragment is detached, since the adapter needs a context.
		if (getActivity() == null) {
			throw new IllegalStateException("getActivity() == null");
		}

		// The adapter is created with the first result and reused afterwards. Later cursors are
		// swapped into it.
		if (adapter == null) {
			adapter = new CourseCursorAdapter(getActivity(), cur);
			setListAdapter(adapter);
		} else {
			adapter.swapCursor(cur);
		}
	}

}
