package com.valrelio.mobile.core.app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.valrelio.mobile.core.app.round.PlayGolfActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.preferences.AppPreferences;
import app.request3.CourseSearchRequest;
import com.valrelio.mobile.core.entities.Course;
import server.ServerTask;
import harness.AppHarness;

/** Find a course: by name, nearby, pick one for a round, its details, and search suggestions. */
@RunWith(RobolectricTestRunner.class)
public class FindCourseTest {
    /**
     * Static and incremented on each location, so every location fed during the run is strictly
     * newer than the last, in both wall time and elapsed realtime.
     */
    private static long fixTime = 1;

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHarness.signIn("golfer");
    }

    /**
     * A null action opens the plain search screen, which lists nearby courses;
     * "action_courses_request" opens it to pick a course for a result. It waits up to 5 seconds
     * for the search view, and returns the controller so callers can pause and resume the screen.
     */
    private ActivityController<FindCourseActivity> open(String action) {
        Intent intent = new Intent(context, FindCourseActivity.class).setAction(action);
        ActivityController<FindCourseActivity> controller = Robolectric.buildActivity(FindCourseActivity.class, intent).setup();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().findViewById(R.id.search_view) != null;
            }
        }, 5000);
        return controller;
    }

    /** Types the text into the search box and presses the keyboard's search key. */
    private static void search(Activity activity, String text) {
        SearchView box = (SearchView) activity.findViewById(R.id.search_view);
        // The platform SearchView offers no getter for its text field, so the field is found by
        // the framework id resolved from its name at runtime.
        EditText field = (EditText) box.findViewById(box.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        field.setText(text);
        // Firing the search action on the field submits the text as the key would; an empty string
        // is submitted too, which the clearing test uses.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A fix from the network provider, which the list's balanced-power request listens to. */
    private void feedLocation(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20);
        // With fixTime at 1, the first location is stamped 1 ms after now in wall time and 1 s
        // after now in elapsed realtime; the next one gets 2 ms and 2 s.
        fix.setTime(System.currentTimeMillis() + fixTime);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixTime++ * 1000000000L);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The rows of the list as "facility:course", top first. */
    private static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> out = new ArrayList<>();
        // Returning an empty list before any adapter is set lets waitForRows poll from the moment
        // the screen opens.
        if (list.getAdapter() == null) {
            return out;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row view from the adapter, so rows beyond the visible area are included.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.facility_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.course_name)).getText());
        }
        return out;
    }

    private static void waitForRows(final Activity activity, final List<String> expected) {
        try {
            AppHarness.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rows(activity).equals(expected);
                }
            }, 15000);
        } catch (AssertionError e) {
            // If the wait gives up with an AssertionError, the comparison is made again as
            // assertEquals, so the failure shows the expected and actual rows rather than a bare
            // timeout.
            assertEquals(expected, rows(activity));
        }
    }

    private static void clickRow(Activity activity, String name) {
        ListView list = list(activity);
        // The name must be a current row, or indexOf gives -1; the adapter's own item id is passed
        // with the click.
        int i = rows(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** The "label: value" rows of the course details. */
    private static List<String> detailRows(Activity activity) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.llv_detail);
        List<String> out = new ArrayList<>();
        // Each child of the details container is one row holding a key view and a value view,
        // joined here as "key: value".
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.txt_key)).getText() + ": "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.txt_value)).getText());
        }
        return out;
    }

    @Test
    public void searchByNameListsMatchingCourses() {
        // The dashboard's drawer opens the search.
        Activity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        // Looks for the find-a-course entry by its menu item id rather than by its position, and
        // clicks each entry that matches.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == R.id.mi_find_a_course) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getAdapter().getItemId(i));
            }
        }
        // Runs the click's posted work so the drawer's intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent find = shadowOf(home).getNextStartedActivity();
        assertEquals(FindCourseActivity.class.getName(), find.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the search screen from
        // it.
        Activity activity = Robolectric.buildActivity(FindCourseActivity.class, find).setup().get();
        search(activity, "oak hollow");
        // Both courses of the facility, the better rated first.
        waitForRows(activity, Arrays.asList("Oak Hollow Golf Club:Oaks", "Oak Hollow Golf Club:Canyon"));
    }

    @Test
    public void nearbySearchListsNearestFirst() {
        Activity activity = open(null).get();
        // Every nearby test feeds this same location, so their expected lists match one another.
        feedLocation(32.79, -116.96);
        // Within the 10 miles of the search; the Arizona course is not.
        waitForRows(activity, Arrays.asList("Oak Hollow Golf Club:Oaks", "Oak Hollow Golf Club:Canyon",
                "Demo Links:Championship", "Lakeside Municipal:North"));
    }

    @Test
    public void courseRequestReturnsThePickedCourse() throws Exception {
        // Made premium before opening, since for a premium golfer the pick downloads the mapped
        // course before the screen returns.
        AppHarness.makePremium("golfer");
        Activity activity = open("action_courses_request").get();
        search(activity, "lakeside municipal");
        waitForRows(activity, Arrays.asList("Lakeside Municipal:North"));
        clickRow(activity, "Lakeside Municipal:North");
        // A premium golfer gets the mapped course downloaded before it goes back.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 15000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent picked = shadowOf(activity).getResultIntent();
        // The result carries the course's content URI with its id, plus the version id and the
        // hole-image flag.
        assertEquals(Uri.parse("content://com.valrelio.mobile.AppProvider/course/71001"), picked.getData());
        assertEquals(91001L, picked.getLongExtra("courseVersionId", 0));
        assertTrue(picked.getBooleanExtra("hasHoleImage", false));
    }

    @Test
    public void courseDetailsShowTheCourseAndStartARound() {
        Activity list = open(null).get();
        search(list, "canyon");
        waitForRows(list, Arrays.asList("Oak Hollow Golf Club:Canyon"));
        clickRow(list, "Oak Hollow Golf Club:Canyon");
        // In the plain mode, a row click starts the details screen instead of returning a result.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());

        final Activity activity = Robolectric.buildActivity(CourseDetailsActivity.class, details).setup().get();
        // The title stays empty until the details arrive, so its length is the signal that they
        // are ready.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.txt_title)).getText().length() > 0;
            }
        }, 15000);
        assertEquals("Oak Hollow Golf Club:Canyon", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("4500 Canyon Road\nFairview, CA 92019", ((TextView) activity.findViewById(R.id.txt_address)).getText().toString());
        assertEquals("(619) 555-0142", ((TextView) activity.findViewById(R.id.txt_phone)).getText().toString());
        // containsAll checks only that these rows are present, not their order or that no other
        // row is shown.
        assertTrue(detailRows(activity).containsAll(Arrays.asList("Holes: 18", "Holevue: No", "Quickvue: No",
                "Weekday fees: $35", "Season start: January", "Pro shop: Yes", "Architect: M. Hale")));

        activity.findViewById(R.id.help_quickvue).performClick();
        // The Quickvue help button opens an alert, read back as the latest dialog.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());

        activity.findViewById(R.id.button_select).performClick();
        Intent round = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayGolfActivity.class.getName(), round.getComponent().getClassName());
        // The round is started with the id and version id of the course shown.
        assertEquals(71003L, round.getLongExtra("course_id_extra", 0));
        assertEquals(91003L, round.getLongExtra("course_ver_id_extra", 0));
    }

    @Test
    public void providerSuggestsStoredCourses() {
        Activity activity = open(null).get();
        // The broad search comes first so the courses are written locally; the suggestion query
        // below goes to the app's provider, not to the server.
        search(activity, "CA");
        waitForRows(activity, Arrays.asList("Demo Links:Championship", "Oak Hollow Golf Club:Oaks",
                "Lakeside Municipal:North", "Oak Hollow Golf Club:Canyon"));
        Cursor c = context.getContentResolver().query(
                Uri.parse("content://com.valrelio.mobile.AppProvider/search_suggest_query/Oak"), null, null, null, null);
        List<String> suggestions = new ArrayList<>();
        while (c.moveToNext()) {
            suggestions.add(c.getString(c.getColumnIndex("suggest_text_1")) + "=" + c.getLong(c.getColumnIndex("suggest_intent_data_id")));
        }
        c.close();
        // Sorted because the provider's order is not what is under test; sort(null) uses the
        // natural String order.
        suggestions.sort(null);
        assertEquals(Arrays.asList("Oak Hollow Golf Club:Canyon=71003", "Oak Hollow Golf Club:Oaks=71002"), suggestions);
    }

    @Test
    public void failedAndEmptySearchesLeaveTheListUsable() {
        ActivityController<FindCourseActivity> controller = open(null);
        Activity activity = controller.get();
        // The server cannot be reached: the nearby search fails with a message.
        AppPreferences.getPreferences(context).edit().putString("server_address", "127.0.0.1:9").commit();
        AppHarness.forgetServerConfig();
        feedLocation(32.79, -116.96);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast ends the wait; its text is not checked.
                return ShadowToast.getLatestToast() != null;
            }
        }, 15000);
        // Back on line, the next nearby search (on return to the screen) runs.
        AppHarness.pointAppAtServer();
        // Pause then resume runs the nearby search again; no new location is fed, so it uses the
        // one given above.
        controller.pause().resume();
        waitForRows(activity, Arrays.asList("Oak Hollow Golf Club:Oaks", "Oak Hollow Golf Club:Canyon",
                "Demo Links:Championship", "Lakeside Municipal:North"));
        // A name nothing matches: an empty list and its message.
        search(activity, "nowhere golf");
        waitForRows(activity, new ArrayList<String>());
        // The empty view shows the no-courses text while the list has no rows.
        assertEquals(context.getString(R.string.no_courses_found),
                ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void longPressSelectsRowsUntilBackEndsTheSelection() {
        Activity activity = open(null).get();
        search(activity, "oak hollow");
        waitForRows(activity, Arrays.asList("Oak Hollow Golf Club:Oaks", "Oak Hollow Golf Club:Canyon"));
        ListView list = list(activity);
        // Calls the long-click listener directly for position 1, the Canyon row, with id 71003 as
        // in the suggestions test.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 71003);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        assertTrue(list.isItemChecked(1));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full key press, down then up, the way a hardware back key arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back ends the selection, not the screen.
        assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aPagedSearchKeepsOnlyItsPage() {
        Activity activity = open(null).get();
        search(activity, "ca");
        waitForRows(activity, Arrays.asList("Demo Links:Championship", "Oak Hollow Golf Club:Oaks",
                "Lakeside Municipal:North", "Oak Hollow Golf Club:Canyon"));
        // The same search a page of two long: only its courses keep a place in the search order.
        final boolean[] done = new boolean[1];
        // A second request, sent directly rather than through the search box, with a page size of
        // 2; the callback only flags completion and its result is not checked.
        new CourseSearchRequest(activity, "ca", 2).execute(new ServerTask.ResultCallback<List<Course>>() {
            @Override
            public void onResult(List<Course> result) {
                done[0] = true;
            }
        });
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }, 15000);
        // Courses with a non-zero search_sort_index are the ones that hold a place in the search
        // order; they are read back sorted by that index.
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.valrelio.mobile.AppProvider/course"),
                null, "search_sort_index <> 0", null, "search_sort_index");
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        // Of the four earlier results, only the first two in that order keep a non-zero index.
        assertEquals(Arrays.asList("Demo Links:Championship", "Lakeside Municipal:North"), names);
    }

    @Test
    public void withGpsOffThePromptLeadsToLocationSettings() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before the screen opens, so the prompt is already shown when setup returns.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity activity = open(null).get();
        // The prompt is a DialogFragment tagged "GpsEnabledPrompt"; its message and its positive
        // button are read from the dialog.
        AlertDialog prompt = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("GpsEnabledPrompt")).getDialog();
        assertEquals(context.getString(R.string.need_gps_enabled_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the button's posted work so the settings intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void clearingTheSearchBoxGoesBackToNearbyCourses() {
        ActivityController<FindCourseActivity> controller = open(null);
        Activity activity = controller.get();
        feedLocation(32.79, -116.96);
        List<String> nearby = Arrays.asList("Oak Hollow Golf Club:Oaks", "Oak Hollow Golf Club:Canyon",
                "Demo Links:Championship", "Lakeside Municipal:North");
        waitForRows(activity, nearby);
        search(activity, "demo");
        waitForRows(activity, Arrays.asList("Demo Links:Championship"));
        // An empty search brings back the nearby list instead of leaving the list empty.
        search(activity, "");
        waitForRows(activity, nearby);
        // Still nearby after leaving the screen and coming back.
        controller.pause().resume();
        // Runs the work posted on resume before checking that the list is still the nearby one.
        shadowOf(Looper.getMainLooper()).idle();
        waitForRows(activity, nearby);
    }
}
