/*
 * Lists courses found either by a text query or near the user's location. With no query the
 * fragment asks its LocationActivity for a location, and onLocationReceived leads to a
 * NearbyCourseSearch; with a query, startSearch creates a TextCourseSearch. Loader 1 serves text
 * results and loader 2 nearby ones, as showEmptyText and showCourses treat them, and their cursors
 * reach setCourseCursor through onLoadFinished. searchQuery decides the mode: it is saved in
 * onSaveInstanceState, cleared by location searches and re-applied on every resume. Clicking a row
 * either downloads the course first behind a progress dialog or opens it directly.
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
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.mobile.core.task.course.CourseSearch;
import com.valrelio.mobile.core.task.course.SearchCallback;
import com.valrelio.mobile.core.task.course.SearchListener;
import com.valrelio.mobile.core.task.course.search.NearbyCourseSearch;
import com.valrelio.mobile.core.task.course.search.TextCourseSearch;
import com.valrelio.mobile.core.task.course.download.CourseDownloader;
import com.valrelio.mobile.core.app.base.BaseListFragment;
import com.valrelio.mobile.core.app.base.LocationActivity;
import com.valrelio.mobile.core.api.ApiRequest;
import com.valrelio.mobile.core.api.FeatureFlags;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.listener.ContentUris;
import com.valrelio.mobile.core.listener.DistanceConverter;
import com.valrelio.mobile.core.listener.Logger;
import com.valrelio.mobile.core.db.CursorReader;
import com.valrelio.skycaddie.R;

import ua.altedor.nabir.widget.a_2;

public class FindCourseListFragment
    extends BaseListFragment
{
    /**
     * Bundle key under which searchQuery survives recreation; restoreSearchState reads it back.
     */
    public static final String SAVED_STATE_QUERY = "search_query_saved_state";

    @Bind(android.R.id.empty)
    TextView mEmptyText;

    @Bind(R.id.search_src_text)
    EditText mSearchSrcText;

    @Bind(R.id.search_view)
    SearchView mSearchView;

    a_2 contentSwitcher;

    /**
     * Only read here, by showCourses, to wrap loader 2 results in NearbyCursor.
     */
    Location lastLocation;

    /**
     * Created on the first cursor by setCourseCursor; later cursors are swapped into it.
     */
    private FindCourseListFragment$CourseAdapter courseAdapter;

    private CourseSearch courseSearch;

    private CourseDownloader courseDownload;

    ProgressDialog downloadDialog;

    /**
     * Null or empty selects nearby mode in resumeSearch and restoreSearchState; any text selects a
     * text search.
     */
    String searchQuery;

    /**
     * Sets the empty text message according to the last search mode.
     * 
     * @param loaderId
     */
    private void showEmptyText(int loaderId)
    {
        // Ids other than 1 and 2 leave the previous empty text in place.
        switch (loaderId) {
            case 1:
                mEmptyText.setText(getString(R.string.no_courses_found));
                break;
            case 2:
                mEmptyText.setText(getString(R.string.no_courses_in_the_neighbourhood));
                break;
        }
    }

    /**
     * Shows received courses.
     */
    private void showCourses(int loaderId, Cursor courses)
    {
        // show proper empty list message depending on the search mode
        showEmptyText(loaderId);

        // Nearby results are wrapped with lastLocation before display; text results are shown as
        // loaded.
        if (loaderId == 2) {
            setCourseCursor(new NearbyCursor(courses, lastLocation));
        } else {
            setCourseCursor(courses);
        }

        contentSwitcher.b(ua.altedor.nabir.widget.d.CONTENT);
    }

    public void onLocationReceived(Location location)
    {
        if (location != null) {
            // The location goes through DistanceConverter and ApiRequest before
            // loadCoursesByLocation uses it; a null location is ignored.
            loadCoursesByLocation(ApiRequest.from(DistanceConverter.convert(location)).getLocation());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // rename title
        getActivity().setTitle(R.string.nearby_courses);

        // inject views with ButterKnife
        ButterKnife.bind(this, getView());

        // set fragment content switcher
        contentSwitcher = new a_2(getActivity(),
            getView().findViewById(R.id.progressContainer),
            getView().findViewById(android.R.id.list), ua.altedor.nabir.widget.d.CONTENT);

        // start a search or restore the saved one
        if (savedInstanceState == null) {
            resumeSearch();
        } else {
            // Restoring runs after view binding, so restoreSearchState can write the saved text
            // straight into mSearchSrcText.
            restoreSearchState(savedInstanceState);
        }

        // initialise visual elements
        setupSearchView();
        setSearchTextColor();

        // clear the focus
        mSearchView.clearFocus();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // resumeSearch and restoreSearchState cast the activity to LocationActivity, so attaching
        // to any other activity fails here instead of with a ClassCastException later.
        if (!(activity instanceof LocationActivity)) {
            throw new IllegalStateException("Fragment should be attached "
                + "to the activity extending LocationUpdatingActivity.");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        Loader<Cursor> loader;

        switch (id) {
            case 1:
                // Text mode selects rows with a nonzero search_sort_index. Favourites (nonzero
                // favorite_sort_index) come first, because the comparison yields 1 or 0 and sorts
                // descending. The rest are then ordered by favourite order, total_score and
                // rating.
                loader = new CursorLoader(getActivity(),
                    ContentUris.uriFor("course"),
                    null,
                    "search_sort_index <> 0", null,
                    "favorite_sort_index != 0 DESC, favorite_sort_index ASC, "
                        + "total_score DESC, "
                        + "rating DESC");
                break;
            case 2:
                // Nearby mode selects rows with a nonzero nearby_sort_index, puts favourites
                // first, then sorts by that index ascending.
                loader = new CursorLoader(getActivity(),
                    ContentUris.uriFor("course"),
                    null,
                    "nearby_sort_index <> 0", null,
                    "favorite_sort_index != 0 DESC, favorite_sort_index ASC, "
                        + "nearby_sort_index ASC");
                break;
            default:
                // Any id other than 1 or 2 throws.
                throw new IllegalStateException("Unimplemented loader's id: "
                    + id);
        }

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_courses_list, container, false);

        return view;
    }

    @Override
    public void onCourseCursorLoaded(Loader loader, Cursor courses)
    {
        // The loader id picks the display mode in showCourses.
        showCourses(loader.getId(), courses);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // dismiss the download dialog
        if (downloadDialog != null && downloadDialog.isShowing()) {
            // The dialog is non-cancelable, so it is dismissed here when the view is destroyed.
            downloadDialog.dismiss();
        }
        // stop any searches if still active
        if (courseSearch != null) {
            // Pending searches and downloads are cancelled together with the view.
            courseSearch.cancel();
        }
        if (courseDownload != null) {
            courseDownload.cancel();
        }

        // turn off progress bar
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Opens the clicked course. A course with a version and hole images is
     * downloaded first while a progress dialog is shown.
     */
    @Override
    public void onListItemClick(ListView prLv, View prV, int prPos, long id)
    {
        super.onListItemClick(prLv, prV, prPos, id);

        // get the selected item
        Cursor curRow = (Cursor) courseAdapter.getItem(prPos);
        long courseVersionId = curRow.getLong(curRow.getColumnIndex("courseVersionId"));
        long courseDefId = curRow.getLong(curRow.getColumnIndex("courseDefId"));
        boolean hasMap = CursorReader.getBoolean(curRow, "hasHoleImage");

        // The download path needs a positive courseVersionId, the download feature flag, and
        // either hole images or Course.hasQuickVue. Any other row opens at once.
        if (courseVersionId > 0 && FeatureFlags.getInstance().isCourseDownloadEnabled()
            && (hasMap || Course.hasQuickVue(curRow))) {
            // create a new modal progress dialog
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setMessage(getActivity().getString(R.string.download_course_message));
            // Non-cancelable and indeterminate, so only code can close it, as onDestroyView does.
            downloadDialog.setCancelable(false);
            downloadDialog.setIndeterminate(true);
            downloadDialog.show();

            // start the download asynchronously
            courseDownload = new CourseDownloader(getActivity(), courseDefId, courseVersionId, true);
            courseDownload.setDownloadListener(new DownloadListener(this));
            // The completion listener gets the row id and version id, the same values the direct
            // path passes to openCourse.
            courseDownload.setCompleteListener(new DownloadCompleteListener(
                this, id, courseVersionId));
        } else {
            // The row id serves as courseDefId, and false is passed as downloadCorrection.
            openCourse(id, courseVersionId, false);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The raw Loader hands data over as Object, so it is cast to Cursor here.
        onCourseCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // restore the search query
        mSearchView.setQuery(searchQuery, true);
        // Each resume reissues the search for the current mode. startSearch and
        // loadCoursesByLocation cancel any running search before creating a new one, so repeated
        // resumes don't stack searches.
        resumeSearch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Null is stored in nearby mode, which restoreSearchState treats as a request for a
        // location.
        outState.putString(SAVED_STATE_QUERY, searchQuery);
    }

    void openCourse(long courseDefId, long courseVersionId, boolean downloadCorrection)
    {
        Uri coursesDefUri = ContentUris.uriForId("course", courseDefId);
        Activity ctx = getActivity();

        // When the activity was started with action_courses_request, the caller gets the course
        // URI, the version id and the downloadCorrection flag (as hasHoleImage) back, and the
        // activity closes. Otherwise the details screen opens.
        if ("action_courses_request".equals(ctx.getIntent().getAction())) {
            // return the course result
            ctx.setResult(Activity.RESULT_OK,
                new Intent().setData(coursesDefUri)
                    .putExtra("courseVersionId", courseVersionId)
                    .putExtra("hasHoleImage", downloadCorrection));
            ctx.finish();
        } else {
            CourseDetailsActivity.start(getActivity(), courseDefId, courseVersionId);
        }
    }

    private void setCourseCursor(Cursor courses)
    {
        if (getActivity() == null) {
            // Results that arrive after detach throw here instead of building an adapter without a
            // context.
            throw new IllegalStateException("getActivity() == null");
        }
        // The first cursor creates and installs the adapter. Later ones are swapped in, and
        // swapCursor returns the old cursor without closing it.
        if (courseAdapter == null) {
            courseAdapter = new FindCourseListFragment$CourseAdapter(getActivity(), courses);
            setListAdapter(courseAdapter);
        } else {
            courseAdapter.swapCursor(courses);
        }
    }

    private void restoreSearchState(Bundle savedInstanceState)
    {
        searchQuery = savedInstanceState.getString(SAVED_STATE_QUERY);

        // A restored query fills the search text and initialises loader 1 so the earlier text
        // results show again. No query means a location is requested, as in resumeSearch.
        if (TextUtils.isEmpty(searchQuery)) {
            ((LocationActivity) getActivity()).requestLocationUpdate();
        } else {
            mSearchSrcText.setText(searchQuery);
            getLoaderManager().initLoader(1, null, this);
        }
    }

    /**
     * Static entry point so other classes in the package can reach the private startSearch.
     */
    static void startSearchStatic(FindCourseListFragment findCourseListFragment, String query)
    {
        findCourseListFragment.startSearch(query);
    }

    /**
     * Stores the query first, even when the fragment is no longer added, so a later resume or
     * saved state still uses it. Only while attached does it cancel the previous search and create
     * a TextCourseSearch wired to the shared listener, callback and a new result handler.
     */
    private void startSearch(String query)
    {
        // save the requested query
        searchQuery = query;

        // ignore the call when search is started after fragment was detached
        if (isAdded() && !isRemoving()) {
            if (courseSearch != null) {
                courseSearch.cancel();
            }
            courseSearch = new TextCourseSearch(
                getActivity(), query, 50);
            courseSearch.setSearchListener(searchListener);
            courseSearch.setSearchCallback(searchCallback);
            courseSearch.setResultHandler(new SearchResultHandler(this));
        }
    }

    /**
     * Clearing searchQuery switches later resumes and saved state to nearby mode. A null location
     * is reported through Logger instead of starting a search.
     */
    private void loadCoursesByLocation(Location lastKnownLocation)
    {
        // reset the search query string
        searchQuery = null;

        // ignore the call if the search is triggered after the fragment was detached.
        if (isAdded() && !isRemoving()) {
            if (lastKnownLocation != null) {
                if (courseSearch != null) {
                    courseSearch.cancel();
                }
                courseSearch = new NearbyCourseSearch(
                    getActivity(), lastKnownLocation,
                    10,
                    50);
                courseSearch.setSearchListener(searchListener);
                courseSearch.setSearchCallback(searchCallback);
                courseSearch.setResultHandler(new NearbyResultHandler(this, lastKnownLocation));
            } else {
                Logger.report(getActivity(), logTag, "loadCoursesByLocation(): "
                    + "mLastLocation == null", null);
            }
        }
    }

    private void setupSearchView()
    {
        // Expanding the SearchView right away shows its text field without a tap.
        mSearchView.onActionViewExpanded();
        mSearchView.setOnQueryTextListener(new QueryTextHandler(this));
    }

    private void setSearchTextColor()
    {
        mSearchSrcText.setTextColor(getResources().getColor(R.color.text_gray));
    }

    /**
     * Field initialisers run at construction, so both listeners exist before onActivityCreated
     * first calls resumeSearch and a search is created.
     */
    private SearchListener searchListener = new SearchListenerImpl(this);

    private SearchCallback searchCallback = new SearchCallbackImpl(this);

    /** Executes current search query if available or nearby query */
    private void resumeSearch()
    {
        // A null or empty query asks the LocationActivity for a location update; otherwise the
        // text search is restarted with the stored query.
        if (TextUtils.isEmpty(this.searchQuery)) {
            ((LocationActivity) getActivity()).requestLocationUpdate();
        } else {
            startSearch(this.searchQuery);
        }
    }
}
