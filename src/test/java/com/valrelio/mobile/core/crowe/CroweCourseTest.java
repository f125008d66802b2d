/*
 * Exercises course map handling against the harness server. Downloads go through CroweDownloadTask
 * or the course list screen. Stored maps are read back through CroweServiceConnector and compared
 * field by field with the server's courses.json catalogue. Background work is awaited by polling
 * with waitFor while callbacks record results in small arrays, since anonymous callbacks can only
 * write into effectively final holders. Server request counts are compared before and after an
 * action, so earlier requests in the shared server state do not matter. Reflection reads two
 * private fields: the course's tee list and the drawer activity's static demo course store.
 */
package com.valrelio.mobile.core.crowe;

import static harness.AppHarness.context;
import static harness.AppHarness.makePremium;
import static harness.AppHarness.runInBackground;
import static harness.AppHarness.server;
import static harness.AppHarness.signIn;
import static harness.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.valrelio.mobile.core.app.courses.CourseDetailsActivity;
import com.valrelio.mobile.core.app.courses.FindCourseActivity;
import com.valrelio.mobile.core.app.score.OutsideViewAreaActivity;
import com.valrelio.mobile.core.app.score.ScoreMapActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import activity.DrawerActivity2;
import app.course.download.CroweDownloadTask;
import app.crowe.store.CroweFileHelper;
import app.preferences.AppPreferences;
import app.session.DemoCourse;
import golf.Course;
import golf.Green;
import golf.Hole;
import golf.Target;
import golf.Tee;
import harness.ShadowAccountManagerByFeatures;
import server.ServerTask;
import standin.StandInServer;

/**
 * Course map files: downloaded from the course-map service, kept encrypted, read back into a
 * golf.Course; the demo course from the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccountManagerByFeatures.class)
public class CroweCourseTest {

    /**
     * Reads the server's data file afresh on each call and returns the course whose courseDefId
     * matches; an id that is not there throws an AssertionError naming it.
     */
    private static JSONObject catalogueCourse(long courseDefId) throws Exception {
        String json = new String(Files.readAllBytes(new File(StandInServer.dataDir(), "courses.json").toPath()),
                StandardCharsets.UTF_8);
        JSONArray courses = new JSONObject(json).getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).getLong("courseDefId") == courseDefId) {
                return courses.getJSONObject(i);
            }
        }
        throw new AssertionError("no course " + courseDefId);
    }

    /**
     * Stored maps live in a "crowe" folder under the app's files directory, named after the slot
     * plus ".crowe", for example "latest.crowe" or "demo.crowe".
     */
    private static File storedFile(String name) {
        return new File(new File(context().getFilesDir(), "crowe"), name + ".crowe");
    }

    /** CroweDownloadTask as the course list runs it: execute, notify on failure. */
    private static Uri[] download(Activity activity, long courseDefId, long versionId) {
        // Slot 0 gets the callback's URI, which can be null. Slot 1 is set to Uri.EMPTY as a done
        // marker, so a null result can still be told apart from a callback that has not run yet.
        final Uri[] result = new Uri[2];
        CroweDownloadTask task = new CroweDownloadTask(activity, courseDefId, versionId, true);
        // Any error reported to the handler is rethrown as an AssertionError.
        task.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        task.execute(new ServerTask.ResultCallback<Uri>() {
            @Override
            public void onResult(Uri uri) {
                result[0] = uri;
                result[1] = Uri.EMPTY;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[1] != null;
            }
        }, 20000);
        return result;
    }

    /** A screen's read: CroweServiceConnector.requestCourse, the course on the main thread. */
    private static Course load(Activity activity, long versionId) {
        // A separate done flag is needed because the loaded course can be null, as it is for a
        // version that was never stored or a damaged file.
        final Course[] course = new Course[1];
        final boolean[] done = new boolean[1];
        final CroweServiceConnector connector = new CroweServiceConnector(activity);
        connector.requestCourse(versionId, new CroweCourseService.CourseCallback() {
            @Override
            public void onCourseLoaded(Course c) {
                course[0] = c;
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }, 20000);
        connector.release();
        return course[0];
    }

    /**
     * Compares a loaded course with its catalogue entry: hole and tee counts, the version id, the
     * par list as it appears in the first tee's text, and for each hole its targets and green
     * points.
     */
    private static void assertMatchesCatalogue(JSONObject c, Course course) throws Exception {
        JSONArray holes = c.getJSONArray("hole_list");
        assertEquals(holes.length(), course.getHoles().size());
        assertEquals(c.getInt("courseVersionId"), course.getHeader().getCourseVersionId());
        // The tee list is only reachable through the private zones field.
        Field zones = Course.class.getDeclaredField("zones");
        zones.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Tee> tees = (List<Tee>) zones.get(course);
        assertEquals(c.getJSONArray("tees").length(), tees.size());
        StringBuilder pars = new StringBuilder();
        for (int i = 0; i < holes.length(); i++) {
            pars.append(i == 0 ? "" : ", ").append(holes.getJSONObject(i).getInt("par"));
        }
        // Pars are joined as, for example, "4, 3, 5" for three holes and looked for as "Par=[4, 3,
        // 5]" in the first tee's string; that string also serves as the failure message.
        assertTrue(tees.get(0).toString(), tees.get(0).toString().contains("Par=[" + pars + "]"));
        for (int i = 0; i < holes.length(); i++) {
            JSONObject h = holes.getJSONObject(i);
            Hole hole = course.getHoles().get(i);
            JSONObject green = h.getJSONObject("green");
            List<Target> targets = hole.getTargets();
            // Each hole has the green centre as target type 0, then a type 61 target, then one
            // type 4 target per hazard in catalogue order; two hazards give 4 targets.
            assertEquals(2 + h.getJSONArray("hazards").length(), targets.size());
            assertEquals(0, targets.get(0).getTargetType());
            assertEquals(green.getJSONObject("center").getDouble("lat"), targets.get(0).getLatitude(), 1e-6);
            assertEquals(green.getJSONObject("center").getDouble("lon"), targets.get(0).getLongitude(), 1e-6);
            assertEquals(61, targets.get(1).getTargetType());
            for (int k = 0; k < h.getJSONArray("hazards").length(); k++) {
                JSONObject hazard = h.getJSONArray("hazards").getJSONObject(k);
                assertEquals(4, targets.get(2 + k).getTargetType());
                assertEquals(hazard.getDouble("lat"), targets.get(2 + k).getLatitude(), 1e-6);
            }
            Green g = hole.getPointVisitor();
            assertNotNull(g);
            // Front and back within a yard (1 yard ~ 9e-6 degrees), the centre as survey centre.
            assertEquals(green.getJSONObject("front").getDouble("lat"), g.getFront().getLatitude(), 1e-5);
            assertEquals(green.getJSONObject("front").getDouble("lon"), g.getFront().getLongitude(), 1e-5);
            assertEquals(green.getJSONObject("back").getDouble("lat"), g.getBack().getLatitude(), 1e-5);
            assertEquals(green.getJSONObject("back").getDouble("lon"), g.getBack().getLongitude(), 1e-5);
            assertEquals(green.getJSONObject("center").getDouble("lat"), g.getSurveyCenter().getLatitude(), 1e-5);
        }
    }

    /** The course list (FindCourseActivity) as a person uses it: search "north", tap the course. */
    private static Intent tapCourseInList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Activity list = Robolectric.buildActivity(FindCourseActivity.class,
                new Intent(context(), FindCourseActivity.class)).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewById(R.id.search_view) != null;
            }
        }, 5000);
        // The query text field inside the SearchView has no app id, so it is looked up by the
        // platform's search_src_text identifier.
        SearchView box = (SearchView) list.findViewById(R.id.search_view);
        EditText field = (EditText) box.findViewById(box.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        field.setText("north");
        // The search editor action submits the query, as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView rows = (ListView) list.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly one result row, so the query must match a single course.
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        }, 15000);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The assignment inside the condition keeps the intent from the poll that ends the
                // wait, because getNextStartedActivity removes each intent it returns from the
                // shadow's queue.
                return (next[0] = shadowOf(list).getNextStartedActivity()) != null;
            }
        }, 20000);
        assertEquals(CourseDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void premiumCourseListDownloadIsStoredEncryptedAndReadsBackAsTheCatalogueCourse() throws Exception {
        makePremium("golfer");
        signIn("golfer");
        Activity activity = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        List<Long> before = server().getState().courseMapRequests();

        tapCourseInList();
        // Tapping the course downloads version 91001 of course 71001 and records it as the latest
        // version.
        assertEquals(91001L, AppPreferences.getPreferences(context()).getLong("latest_crowe_version_id", -1));
        byte[] stored = Files.readAllBytes(storedFile("latest").toPath());
        // Only the first nine bytes are compared, so this checks that the file's start does not
        // read as "Crowe_2.0" in plain ASCII.
        assertFalse(new String(stored, 0, 9, StandardCharsets.US_ASCII).equals("Crowe_2.0"));

        assertMatchesCatalogue(catalogueCourse(71001), load(activity, 91001));

        // The same version again is a cache hit: nothing is fetched.
        tapCourseInList();
        // Across both taps, course 71001 is requested exactly once more than before; that one
        // request is the first tap's download.
        List<Long> after = server().getState().courseMapRequests();
        assertEquals(Collections.frequency(before, 71001L) + 1, Collections.frequency(after, 71001L));
    }

    @Test
    public void freeUsersCourseListDownloadsNoMap() throws Exception {
        signIn("basicuser");
        List<Long> before = server().getState().courseMapRequests();
        tapCourseInList();
        // Counts are compared rather than checked for absence, since the shared server state may
        // already hold requests for course 71001.
        assertEquals(Collections.frequency(before, 71001L), Collections.frequency(server().getState().courseMapRequests(), 71001L));
        assertFalse(storedFile("latest").exists());
    }

    @Test
    public void unknownCourseAndDamagedFileAreHandled() throws Exception {
        signIn("golfer");
        Activity activity = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();

        // An unknown course: the service's DebugMessage, no file, OutsideViewAreaActivity.
        assertNull(download(activity, 99999, 99999)[0]);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OutsideViewAreaActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(storedFile("latest").exists());
        // A version that was never stored loads nothing.
        assertNull(load(activity, 99999));

        // A damaged stored file: the course callback gets null.
        download(activity, 71002, 91002);
        // Cuts the stored file to half its length, rounded down to a multiple of 16 bytes, so a
        // 1000-byte file becomes 496; reading the shortened file must yield null rather than a
        // course.
        try (RandomAccessFile f = new RandomAccessFile(storedFile("latest"), "rw")) {
            f.setLength(f.length() / 2 / 16 * 16);
        }
        assertNull(load(activity, 91002));
    }

    @Test
    public void demoButtonOpensTheDemoCourseMapForAFreeUser() throws Exception {
        signIn("basicuser");
        final HomeDashboardActivity activity = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        final JSONObject demo = catalogueCourse(67504);
        // The dashboard loads the demo course in the background once the user is known.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Ready requires three things at once: the stored demo version id equals the
                // catalogue's courseVersionId, demo.crowe is non-empty, and the drawer's static
                // course store reports ready.
                return DemoCourse.getDemoCourseVersionId(context()) == demo.getLong("courseVersionId")
                        && storedFile("demo").length() > 0 && isDemoReady();
            }
        }, 20000);
        // The demo download must leave the latest-version preference alone, so it stays at its -1
        // default.
        assertEquals(-1L, AppPreferences.getPreferences(context()).getLong("latest_crowe_version_id", -1));

        // The demo button must open the map screen, which is checked through the started
        // activity's class and then by reading the demo map back.
        activity.findViewById(R.id.demo_course_button).performClick();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        }, 20000);
        assertEquals(ScoreMapActivity.class.getName(), next[0].getComponent().getClassName());

        assertMatchesCatalogue(demo, load(activity, demo.getLong("courseVersionId")));
    }

    @Test
    public void aDemoMapThatFailsToDownloadIsFetchedAgainNextTime() throws Exception {
        signIn("basicuser");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An ended session still gets the course's ids, but not its map.
        assertFalse(runInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new DemoCourse(activity, 67504L).loadDemoCourse("ended-session");
            }
        }));
        // A new DemoCourse for the same course still reports not ready, so nothing from the failed
        // load counts as a stored map and the next attempt downloads it again.
        assertFalse(new DemoCourse(activity, 67504L).isReady());
    }

    @Test
    public void aCachedMapEndingInZeroBytesReadsBackWhole() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A small map whose last two bytes are zero, so that any step trimming trailing zero bytes
        // would show in the final comparison.
        byte[] map = {'C', 'r', 'o', 'w', 'e', 2, 0, 0};
        // The reply is nested twice: the map is Base64 inside a CourseData/SystemCourses element,
        // and that XML text is Base64 again inside a base64Binary element, which is the form
        // parseAndStore takes.
        String inner = "<CourseData><SystemCourses>" + Base64.encodeToString(map, Base64.NO_WRAP) + "</SystemCourses></CourseData>";
        byte[] reply = ("<base64Binary>" + Base64.encodeToString(inner.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + "</base64Binary>").getBytes(StandardCharsets.UTF_8);
        CroweFileHelper helper = new CroweFileHelper(activity);
        assertTrue(helper.parseAndStore(reply));
        helper.saveCrowe(91001);
        // After parseAndStore and saveCrowe(91001), loadCrowe for that version must return a file
        // holding exactly the original bytes, trailing zeros included.
        assertArrayEquals(map, Files.readAllBytes(helper.loadCrowe(91001).toPath()));
    }

    /**
     * Opens DrawerActivity2's private courseStore field; the field is static, which is why
     * isDemoReady reads it with a null receiver.
     */
    private static Field courseStore() throws Exception {
        Field store = DrawerActivity2.class.getDeclaredField("courseStore");
        store.setAccessible(true);
        return store;
    }

    private static boolean isDemoReady() throws Exception {
        return ((DemoCourse) courseStore().get(null)).isReady();
    }


    @Test
    public void encryptionChangeWipesCachedMaps() throws Exception {
        signIn("golfer");
        Activity activity = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        // A map is downloaded first so that there is a stored file for the wipe to remove.
        download(activity, 71001, 91001);
        assertTrue(storedFile("latest").exists());
        // Storing 0 as encryption_version and then rerunning the application's onCreate must count
        // as an encryption change. The map file and the latest version id must be cleared, and the
        // changed flag must be reset afterwards.
        AppPreferences.getPreferences(context()).edit().putInt("encryption_version", 0).commit();

        RuntimeEnvironment.getApplication().onCreate();

        assertFalse(storedFile("latest").exists());
        assertEquals(-1L, AppPreferences.getPreferences(context()).getLong("latest_crowe_version_id", -1));
        assertFalse(AppPreferences.isEncryptionChanged(context()));
    }
}
