/*
 * Tests for the hole map of a round in ScoreMapActivity. openRound signs in, downloads the course
 * data and map, inserts a score row and starts the game setup, returning the intent it starts;
 * openMap builds the activity from that intent, waits for the fragment's course and then makes the
 * GL surface. Location fixes, drags, taps and grid clicks drive the screen, and the checks read
 * private fields of the fragment, its "shotTracker" presenter and the map controller through
 * field, comparing labels with distances worked out by yards. After each test the harness's
 * background work is let finish.
 */
package com.valrelio.mobile.core.app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.course.download.CroweDownloadTask;
import app.dialog.score.HoleFinishedDialog;
import app.request3.CourseDataRequest;
import app.setup.GameSetupBuilder;
import app.util3.ProviderUriBuilder;
import harness.AppHarness;
import map.overlay.MapController;
import map.overlay.ZoomLevel;

/**
 * The hole map of a round on a stand-in course (hole 1: tee 32.86907,-116.901836, green centre
 * 32.871556,-116.899353). Robolectric draws no GL frames: the tests read the presenter's and the
 * map controller's state, and play the GL thread's part in making the surface.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreMapTest {

    /**
     * The same course, map version and tee ids that ScoreMapShotTagsTest opens its round with;
     * TEE_ID equals RoundDetailsTest.TEE.
     */
    static final long COURSE_ID = 71001, VERSION_ID = 91001, TEE_ID = 910101;

    @After
    public void letBackgroundWorkFinish() {
        // Runs after each test so background work one test started is finished before the next
        // begins.
        AppHarness.finishBackgroundWork();
    }

    /** Downloads the course map as the course screens do, stores a round and opens it for play. */
    static Intent openRound(final Activity activity, final long courseId, final long versionId, long teeId, String user) throws Exception {
        // The token serves both downloads; the course data request runs before the map download,
        // within one background call.
        final String token = AppHarness.signIn(user);
        AppHarness.runInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                new CourseDataRequest(activity, courseId).executeSync(token);
                return new CroweDownloadTask(activity, courseId, versionId, false).executeSync(token);
            }
        });
        // score_type 4, 18 holes starting at hole 1, play date in seconds since the epoch, the
        // signed-in user's id and sync_state 1.
        ContentValues values = new ContentValues();
        values.put("course_id", courseId);
        values.put("tee_id", teeId);
        values.put("score_type", 4);
        values.put("nine_hole", false);
        values.put("back", 0);
        values.put("start_hole", 1);
        values.put("play_date", System.currentTimeMillis() / 1000L);
        values.put("user_id", com.valrelio.mobile.core.preferences.UserSettings.getInstance().userId);
        values.put("sync_state", 1);
        Uri row = activity.getContentResolver().insert(ProviderUriBuilder.buildTableUri("score"), values);
        // The new row's id is the last path segment of the returned Uri; the builder then chooses
        // the screen the round opens in, the map or score entry, as
        // freeUserGetsTheMapOnTheDemoCourseOnly shows.
        new GameSetupBuilder(activity, Long.parseLong(row.getLastPathSegment()))
                .setCourseVersionId(versionId).setNewRound(true).setMapAvailable(true).start();
        final Intent[] started = new Intent[1];
        // Setup works in the background, so the host is polled for up to 30000 until it has
        // started something; the one-element array carries the intent out of the callback.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        }, 30000);
        return started[0];
    }

    /** Plays the GL thread's part: the surface is made and sized, so the map engine gets ready. */
    static void surfaceReady(ScoreMapActivity activity) throws Exception {
        // The renderer is read by reflection from glHolder's first child, then called as the GL
        // thread would, with null GL objects and a 1080 by 1920 surface.
        android.view.ViewGroup holder = (android.view.ViewGroup) activity.findViewById(com.valrelio.skycaddie.R.id.glHolder);
        Object renderer = field(holder.getChildAt(0), "renderer");
        android.opengl.GLSurfaceView.Renderer r = (android.opengl.GLSurfaceView.Renderer) renderer;
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1080, 1920);
    }

    static Object field(Object target, String name) throws Exception {
        // Walks from the object's class up through its superclasses and returns the first field of
        // that name, so a subclass's field hides one of the same name above it; only when no class
        // has it does it throw.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A fix from the device's GPS and network providers, as the location services deliver it. */
    static void fix(double lat, double lon) {
        // Updates are asked for once a second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each fix is sent twice, as a "gps" and a "network" location with 5 m accuracy and the
        // current wall-clock and elapsed times.
        android.location.LocationManager lm = (android.location.LocationManager) AppHarness.context().getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{"gps", "network"}) {
            android.location.Location l = new android.location.Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
        }
        // Idling the main looper lets the listeners run, so the screen has taken the fix when this
        // returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ScoreMapActivity openMap(String user) throws Exception {
        return openMap(user, COURSE_ID, VERSION_ID, TEE_ID);
    }

    static ScoreMapActivity openMap(String user, long courseId, long versionId, long teeId) throws Exception {
        // Location permissions are granted before the map opens, and the round must have opened on
        // the map, not score entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = openRound(host, courseId, versionId, teeId, user);
        assertEquals(ScoreMapActivity.class.getName(), intent.getComponent().getClassName());
        final ScoreMapActivity map = Robolectric.buildActivity(ScoreMapActivity.class, intent).setup().get();
        final Object fragment = map.getCurrentFragment();
        // The course loads in the background; the surface is made only after the fragment holds
        // it.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(fragment, "course") != null;
            }
        }, 30000);
        surfaceReady(map);
        return map;
    }

    /** Yards on the course's flat grid: 121677.5 yards a degree of latitude, cos(lat) of that east. */
    static int yards(LatLng a, double lat, double lon) {
        // Example: 0.001 degrees north gives 121.7 yards; east uses 6.96256E06 times π/180, about
        // 121520 yards a degree, times the cosine of a's latitude, and the sum is rounded to whole
        // yards as the labels show them.
        double north = (a.latitude - lat) * 121677.5;
        double east = (a.longitude - lon) * Math.cos(Math.toRadians(a.latitude)) * 6.96256E06 * Math.PI / 180;
        return (int) Math.round(Math.hypot(north, east));
    }

    static java.util.List<String> lineTexts(Object controller) throws Exception {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // The texts of the controller's ground overlays in list order; in these tests, player to
        // aim first, then aim to green.
        for (Object line : (java.util.List<?>) field(controller, "groundOverlays")) {
            texts.add((String) field(line, "text"));
        }
        return texts;
    }

    /** Drags the marker at a point to another as a finger does: press, move past the slop, let go. */
    static void drag(MapController controller, LatLng from, LatLng to) {
        // Screen points come from the controller's projection; selectMarkerAt must find a marker
        // at the start point, or the assertion fails.
        MapController.PointConverter screen = controller.getProjectionAdapter();
        assertTrue(controller.selectMarkerAt(screen.toScreen(from)));
        controller.onPressDown(screen.toScreen(from));
        android.graphics.PointF end = screen.toScreen(to);
        // The move to 50 px up and left of the end takes the drag past the touch slop before the
        // final move and the release at the end point.
        controller.dragTo(new android.graphics.PointF(end.x - 50, end.y - 50));
        controller.dragTo(end);
        controller.endDrag(end);
    }

    /**
     * Hole 1 of course 71001: the green's centre, front and back, and the water the aim starts on.
     */
    static final LatLng GREEN_1 = new LatLng(32.871556, -116.899353), FRONT_1 = new LatLng(32.871462, -116.899447),
            BACK_1 = new LatLng(32.87165, -116.899259), WATER_1 = new LatLng(32.870334, -116.899909);

    @Test
    public void mapShowsDistancesFromThePlayerAndTheDraggedAim() throws Exception {
        AppHarness.makePremium("golfer");
        ScoreMapActivity map = openMap("golfer");
        // On the tee of hole 1 (stand-in course 71001, yards).
        double lat = 32.86907, lon = -116.901836;
        // This fix puts the player on hole 1's tee, the point the distances below are measured
        // from.
        fix(lat, lon);
        Object presenter = field(map.getCurrentFragment(), "shotTracker");
        MapController controller = (MapController) field(presenter, "mapView");
        // The aim goes to the water in play; the lines show player to aim and aim to green, the
        // top label the green's centre.
        assertEquals(WATER_1, field(presenter, "aimedPoint"));
        assertEquals(java.util.Arrays.asList(String.valueOf(yards(WATER_1, lat, lon)),
                String.valueOf(yards(WATER_1, GREEN_1.latitude, GREEN_1.longitude))), lineTexts(controller));
        assertEquals(String.valueOf(yards(GREEN_1, lat, lon)),
                ((android.widget.TextView) map.findViewById(com.valrelio.skycaddie.R.id.tvTopLabel)).getText().toString());

        // Zoomed in close, the markers carry the distances to the green's front (the flag) and back
        // (the back cut).
        controller.setZoom(ZoomLevel.maxZoom);
        // At maxZoom the front marker's title is its distance from the player; the back cut, the
        // first of the presenter's markers, sits within half a yard of BACK_1, since its distance
        // rounds to 0.
        assertEquals(String.valueOf(yards(FRONT_1, lat, lon)), field(field(presenter, "frontMarker"), "title"));
        Object backCut = ((java.util.List<?>) field(presenter, "markers")).get(0);
        LatLng backCutAt = (LatLng) field(backCut, "position");
        assertEquals(0, yards(BACK_1, backCutAt.latitude, backCutAt.longitude));
        assertEquals(String.valueOf(yards(BACK_1, lat, lon)), field(backCut, "title"));
        // Zoom goes back to 1 before the drag.
        controller.setZoom(1);

        // The player drags the aim to the fairway short of the green.
        LatLng to = new LatLng(32.8710, -116.8998);
        drag(controller, WATER_1, to);
        LatLng aimed = (LatLng) field(presenter, "aimedPoint");
        // Converting through screen points loses precision, so the new aim need only be within one
        // yard of the drop point; the line labels are then checked against the aim actually
        // stored.
        assertTrue(yards(to, aimed.latitude, aimed.longitude) <= 1);
        assertEquals(java.util.Arrays.asList(String.valueOf(yards(aimed, lat, lon)),
                String.valueOf(yards(aimed, GREEN_1.latitude, GREEN_1.longitude))), lineTexts(controller));
    }

    @Test
    public void quickVueCourseRefusesTheAimDragAndItsHolesWithoutAViewGoToScoreEntry() throws Exception {
        AppHarness.makePremium("golfer");
        // Stand-in course 72001 is QuickVue, with hole views for holes 1 to 9 only.
        ScoreMapActivity map = openMap("golfer", 72001, 92001, 920101);
        fix(33.50807, -111.926842);
        Object presenter = field(map.getCurrentFragment(), "shotTracker");
        LatLng aim = (LatLng) field(presenter, "aimedPoint");
        drag((MapController) field(presenter, "mapView"), aim, new LatLng(33.5095, -111.9255));
        // The drag is refused: the aim is unchanged and the course's drag message is the latest
        // dialog.
        assertEquals(aim, field(presenter, "aimedPoint"));
        assertEquals(map.getString(com.valrelio.skycaddie.R.string.quickvue_drag_message),
                shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());

        // Hole 10 has no view: the dialog says so, and OK opens score entry (once) without hole views.
        ((android.widget.GridView) map.findViewById(com.valrelio.skycaddie.R.id.hole_selection_drawer)).performItemClick(null, 9, 9);
        // Grid position 9 is hole 10; idling lets the dialog fragment be added before it is looked
        // up by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DialogFragment noMap = (android.app.DialogFragment) map.getFragmentManager().findFragmentByTag("noMapForHole");
        android.app.AlertDialog alert = (android.app.AlertDialog) noMap.getDialog();
        assertEquals(map.getString(com.valrelio.skycaddie.R.string.no_map_for_back_holes_quickVue), shadowOf(alert).getMessage().toString());
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent entry = shadowOf(map).getNextStartedActivity();
        assertEquals(EnterScoreActivity.class.getName(), entry.getComponent().getClassName());
        assertTrue(entry.getBooleanExtra("no_hole_vue", false));
        // No second start follows, and the map activity finishes.
        assertEquals(null, shadowOf(map).getNextStartedActivity());
        assertTrue(map.isFinishing());
    }

    /**
     * Green centre of hole 2 on course 71001.
     */
    static final LatLng GREEN_2 = new LatLng(32.87158, -116.897464);

    @Test
    public void walkingToTheNextTeeOffersTheNextHole() throws Exception {
        AppHarness.makePremium("golfer");
        ScoreMapActivity map = openMap("golfer");
        Object fragment = map.getCurrentFragment();
        // On the green of hole 1 for ten seconds, then off to the tee of hole 2.
        fix(GREEN_1.latitude, GREEN_1.longitude);
        // Eleven seconds on the green, then the fix near tee 2; the 31 further seconds give the
        // map time to offer to finish hole 1.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        double lat = 32.871345, lon = -116.899053;
        fix(lat, lon);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);

        HoleFinishedDialog dialog = (HoleFinishedDialog) ((android.app.Fragment) fragment).getChildFragmentManager()
                .findFragmentByTag(HoleFinishedDialog.TAG);
        assertNotNull(dialog);
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        assertEquals("Finished with hole 1?", shadowOf(alert).getTitle().toString());
        // Confirming moves the map to hole 2; the looper is idled so the change is done before it
        // is read.
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Hole 2 is on the map, its green's distance in the top label.
        Object presenter = field(fragment, "shotTracker");
        assertEquals(2, ((app.round.HoleLayout) field(presenter, "hole")).getHoleNumber());
        assertEquals(String.valueOf(yards(GREEN_2, lat, lon)),
                ((android.widget.TextView) map.findViewById(com.valrelio.skycaddie.R.id.tvTopLabel)).getText().toString());
    }

    static HoleFinishedDialog finishedDialog(Object fragment) {
        // Returns null while no hole-finished dialog is attached to the fragment's child manager.
        return (HoleFinishedDialog) ((android.app.Fragment) fragment).getChildFragmentManager().findFragmentByTag(HoleFinishedDialog.TAG);
    }

    /**
     * Polls for up to 30000 until the dialog's presence matches shown, so it serves both for the
     * dialog appearing and for it being taken back.
     */
    static void waitForDialog(final Object fragment, final boolean shown) {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (finishedDialog(fragment) != null) == shown;
            }
        }, 30000);
    }

    static void unitAt(standin.device.StandInDevice unit, double lat, double lon, int hole) {
        unit.hole = hole;
        unit.lat = lat;
        unit.lon = lon;
    }

    @Test
    public void aCourseDeviceOnTheNextHoleOffersIt() throws Exception {
        AppHarness.makePremium("golfer");
        // A LinxGT unit on tee 1, which reports the hole it counts the player on.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The unit starts on hole 1's tee, reporting hole 1, the hole the map opens on.
        standin.device.StandInDevice unit = new standin.device.StandInDevice("C0:11:22:33:99:02", "LINXGT 9902", "LINXGT");
        unitAt(unit, 32.86907, -116.901836, 1);
        AppHarness.signIn("golfer");
        new app.bluetooth.ui.DeviceSettings(AppHarness.context()).saveDevice(unit.device, app.location.LocationProvider.LINXGT);
        try {
            final app.braderia.CroweMapFragment fragment = (app.braderia.CroweMapFragment) openMap("golfer").getCurrentFragment();
            // Waits until the fragment is interactive and its presenter has a hole, so the unit's
            // later changes reach a ready map.
            AppHarness.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return fragment.isInteractive() && field(field(fragment, "shotTracker"), "hole") != null;
                }
            }, 30000);
            // On tee 2 the unit counts hole 2: the map asks; back towards green 1 on hole 1, the
            // question is taken back.
            unitAt(unit, 32.871345, -116.899053, 2);
            waitForDialog(fragment, true);
            assertEquals("Finished with hole 1?", shadowOf((android.app.AlertDialog) finishedDialog(fragment).getDialog()).getTitle().toString());
            // Back on green 1 with hole 1 reported, the dialog goes away; on tee 2 again it
            // returns, and confirming moves the map to hole 2.
            unitAt(unit, GREEN_1.latitude, GREEN_1.longitude, 1);
            waitForDialog(fragment, false);
            unitAt(unit, 32.871345, -116.899053, 2);
            waitForDialog(fragment, true);
            ((android.app.AlertDialog) finishedDialog(fragment).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(2, ((app.round.HoleLayout) field(field(fragment, "shotTracker"), "hole")).getHoleNumber());
        } finally {
            // In finally, so the unit's link is dropped even when an assertion fails.
            harness.DeviceLinks.forget(unit);
        }
    }

    @Test
    public void markMeasuresFromTheSpotWhereTheMapOpened() throws Exception {
        AppHarness.makePremium("golfer");
        openMap("golfer");
        fix(32.86907, -116.901836);
        // The first fix, on tee 1, is where the map opened; the second, a short way off, is where
        // the mark distance is measured to.
        fix(32.8700, -116.9010);
        android.content.SharedPreferences mark = AppHarness.context().getSharedPreferences("mark_distance", 0);
        float[] metres = new float[1];
        // distanceBetween gives metres; the stored distance must match within half a metre, and
        // the stored latitude the first fix within 1e-5 degrees.
        android.location.Location.distanceBetween(32.8700, -116.9010, 32.86907, -116.901836, metres);
        assertEquals(32.86907, mark.getFloat("latitude", 0), 1e-5);
        assertEquals(metres[0], mark.getFloat("distance", 0), 0.5);
    }

    @Test
    public void freeUserGetsTheMapOnTheDemoCourseOnly() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Another course opens in score entry.
        Intent other = openRound(host, COURSE_ID, VERSION_ID, TEE_ID, "basicuser");
        assertEquals(EnterScoreActivity.class.getName(), other.getComponent().getClassName());

        // The demo course, loaded as the demo button does, opens on its map.
        final app.session.DemoCourse demo = new app.session.DemoCourse(host, 67504L);
        final String token = AppHarness.signIn("basicuser");
        // loadDemoCourse runs in the background with the sign-in token and must return true before
        // the demo round starts.
        assertTrue(AppHarness.runInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return demo.loadDemoCourse(token);
            }
        }));
        demo.startDemoRound(host, true);
        final Intent[] started = new Intent[1];
        // The host is polled for up to 30000 for the intent the demo round starts.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(host).getNextStartedActivity();
                return started[0] != null;
            }
        }, 30000);
        assertEquals(ScoreMapActivity.class.getName(), started[0].getComponent().getClassName());
        final ScoreMapActivity map = Robolectric.buildActivity(ScoreMapActivity.class, started[0]).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(map.getCurrentFragment(), "course") != null;
            }
        }, 30000);
        // The surface is made only once the fragment holds the course, as in openMap.
        surfaceReady(map);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No GPS on the demo: the player stands at hole 1's back cut and the map shows the hole.
        Object presenter = field(map.getCurrentFragment(), "shotTracker");
        assertEquals(1, ((app.round.HoleLayout) field(presenter, "hole")).getHoleNumber());
        assertNotNull(field(presenter, "userLocation"));
    }

    static android.app.DialogFragment editShotDialog(Object fragment) {
        // Idling first lets pending fragment transactions commit, so a dialog just asked for can
        // be found; null means none is shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (android.app.DialogFragment) ((android.app.Fragment) fragment).getFragmentManager().findFragmentByTag("edit_shot");
    }

    static void pickClub(Object fragment, int position) {
        // Throws if no edit dialog is shown.
        final android.widget.GridView clubs = (android.widget.GridView) editShotDialog(fragment).getView().findViewById(com.valrelio.skycaddie.R.id.grid_clubs);
        // The user's clubs load in the background.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clubs.getAdapter() != null;
            }
        }, 30000);
        // Position indexes the user's club grid; in the shots test, 0 gives club 7 and 1 gives
        // club 8.
        clubs.performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static java.util.List<String> storedShots() {
        java.util.List<String> rows = new java.util.ArrayList<>();
        android.database.Cursor c = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildTableUri("shot_tracking_shots"),
                null, null, null, "hole_number, shot_number");
        while (c.moveToNext()) {
            rows.add("hole " + c.getInt(c.getColumnIndex("hole_number")) + " #" + c.getInt(c.getColumnIndex("shot_number"))
                    + " club " + c.getInt(c.getColumnIndex("club_type")) + " type " + c.getInt(c.getColumnIndex("shot_type"))
                    + String.format(java.util.Locale.US, " %.4f,%.4f", c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude"))));
        }
        // The cursor is closed only when the loop ends without throwing.
        c.close();
        return rows;
    }

    @Test
    public void shotsAddedEditedDraggedDeletedAndMovedAreStoredAndSynced() throws Exception {
        AppHarness.makePremium("golfer");
        ScoreMapActivity map = openMap("golfer");
        // Clubs 7 and 8 go into the clubs table and the user's clubs, so the club grid has entries
        // to pick.
        for (int type = 7; type <= 8; type++) {
            ContentValues club = new ContentValues();
            club.put("type", type);
            club.put("name", type + "i");
            club.put("class", "iron");
            club.put("number", String.valueOf(type));
            club.put("sort_order", type);
            map.getContentResolver().insert(ProviderUriBuilder.buildTableUri("clubs"), club);
            ContentValues mine = new ContentValues();
            mine.put("club_type", type);
            map.getContentResolver().insert(ProviderUriBuilder.buildTableUri("user_clubs"), mine);
        }
        fix(32.86907, -116.901836);
        Object fragment = map.getCurrentFragment();
        MapController controller = (MapController) field(field(fragment, "shotTracker"), "mapView");
        MapController.PointConverter screen = controller.getProjectionAdapter();

        // A press on the map adds a shot there with the club picked: one on hole 2, two on hole 1.
        android.widget.GridView holes = (android.widget.GridView) map.findViewById(com.valrelio.skycaddie.R.id.hole_selection_drawer);
        // Position 1 is hole 2; the press adds a shot there once a club is picked, then position 0
        // returns to hole 1.
        holes.performItemClick(null, 1, 1);
        controller.onPressDown(screen.toScreen(new LatLng(32.8716, -116.8978)));
        pickClub(fragment, 0);
        holes.performItemClick(null, 0, 0);
        fix(32.86907, -116.901836);
        LatLng a = new LatLng(32.8700, -116.9008), b = new LatLng(32.8712, -116.8994);
        controller.onPressDown(screen.toScreen(a));
        pickClub(fragment, 0);
        controller.onPressDown(screen.toScreen(b));
        pickClub(fragment, 0);
        // Shot numbers count per hole, so hole 2's shot is #1 though it was added first.
        assertEquals(java.util.Arrays.asList("hole 1 #1 club 7 type 9 32.8700,-116.9008", "hole 1 #2 club 7 type 9 32.8712,-116.8994",
                "hole 2 #1 club 7 type 9 32.8716,-116.8978"), storedShots());

        // Tapping the first shot changes its club; dragging the second moves it.
        controller.onTap(screen.toScreen(a));
        // Position 1 picks club 8.
        pickClub(fragment, 1);
        LatLng b2 = new LatLng(32.8715, -116.8984);
        drag(controller, b, b2);
        // The new club turns the first shot's type from 9 to 10; the drag moves the second shot
        // and turns its type from 9 to 3; hole 2's shot is untouched.
        assertEquals(java.util.Arrays.asList("hole 1 #1 club 8 type 10 32.8700,-116.9008", "hole 1 #2 club 7 type 3 32.8715,-116.8984",
                "hole 2 #1 club 7 type 9 32.8716,-116.8978"), storedShots());

        // The first shot is deleted; the second is moved to hole 2 in the hole grid, after the
        // earlier shot there.
        controller.onTap(screen.toScreen(a));
        // Delete removes the first shot; move then waits for a hole pick, and position 1 sends the
        // dragged shot to hole 2 as #2, after the shot already there.
        editShotDialog(fragment).getView().findViewById(com.valrelio.skycaddie.R.id.delete_shot_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.onTap(screen.toScreen(b2));
        editShotDialog(fragment).getView().findViewById(com.valrelio.skycaddie.R.id.move_shot_button).performClick();
        holes.performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("hole 2 #1 club 7 type 9 32.8716,-116.8978", "hole 2 #2 club 7 type 3 32.8715,-116.8984"),
                storedShots());

        // The tracked round is synced.
        long round = ((app.shot.ShotRoundTracker) field(fragment, "scoreSession")).getRound().getId();
        // The latest sync request for the first account of the harness type carries
        // "shot_tracking_round/" followed by the tracked round's id.
        android.accounts.Account account = android.accounts.AccountManager.get(map).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0];
        android.os.Bundle extras = org.robolectric.shadows.ShadowContentResolver.getStatus(account, "com.valrelio.mobile.AppProvider").syncExtras;
        assertEquals("shot_tracking_round/" + round, extras.getString("sync_content"));
    }

    @Test
    public void draggedPlayerIsAVirtualStartUntilDeleted() throws Exception {
        AppHarness.makePremium("golfer");
        ScoreMapActivity map = openMap("golfer");
        double lat = 32.86907, lon = -116.901836;
        fix(lat, lon);
        Object fragment = map.getCurrentFragment();
        // The tracker holds the virtual start as its last location.
        app.shot.ShotRoundTracker tracker = (app.shot.ShotRoundTracker) field(fragment, "scoreSession");
        MapController controller = (MapController) field(field(fragment, "shotTracker"), "mapView");
        android.widget.TextView top = (android.widget.TextView) map.findViewById(com.valrelio.skycaddie.R.id.tvTopLabel);

        // The player's marker, held and dragged, sets the virtual start: the green is measured
        // from there, also after the next fix. It is no shot: nothing is stored.
        LatLng start = new LatLng(32.8695, -116.9012);
        // The drag starts at the player's fix; the fix after it does not replace the virtual
        // start.
        drag(controller, new LatLng(lat, lon), start);
        fix(lat, lon);
        android.location.Location virtual = tracker.getLastLocation();
        assertTrue(yards(start, virtual.getLatitude(), virtual.getLongitude()) <= 1);
        // The top label measures the green from the virtual start, not from the fix.
        assertEquals(String.valueOf(yards(GREEN_1, virtual.getLatitude(), virtual.getLongitude())), top.getText().toString());
        assertTrue(storedShots().isEmpty());

        // A tap on it asks to delete it; yes measures from the player again.
        controller.onTap(controller.getProjectionAdapter().toScreen(new LatLng(virtual.getLatitude(), virtual.getLongitude())));
        // Idling lets the confirm dialog fragment be added before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ((android.app.DialogFragment) map.getFragmentManager()
                .findFragmentByTag("confirmDelete")).getDialog();
        assertEquals(map.getString(com.valrelio.skycaddie.R.string.confirm_del_virtual_user_location), shadowOf(confirm).getMessage().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After yes the tracker has no last location, and the label is back to the distance from
        // the fix.
        assertEquals(null, tracker.getLastLocation());
        assertEquals(String.valueOf(yards(GREEN_1, lat, lon)), top.getText().toString());
    }

    @Test
    public void farFromTheCourseTheMapGivesWay() throws Exception {
        AppHarness.makePremium("golfer");
        ScoreMapActivity map = openMap("golfer");
        // Ten miles off on hole 2: the "oops" bar instead of the map.
        ((android.widget.GridView) map.findViewById(com.valrelio.skycaddie.R.id.hole_selection_drawer)).performItemClick(null, 1, 1);
        // 0.145 degrees of latitude is about 0.145 × 121677.5 ≈ 17643 yards, about ten miles north
        // of hole 1's green; position 1 has selected hole 2.
        fix(32.871556 + 0.145, -116.899353);
        assertEquals(android.view.View.VISIBLE, map.findViewById(com.valrelio.skycaddie.R.id.oops_layout).getVisibility());
        assertEquals(android.view.View.INVISIBLE, map.findViewById(com.valrelio.skycaddie.R.id.map_content).getVisibility());

        // Across the ocean: the map closes for the outside-the-course screen.
        fix(51.5, -0.12);
        // The map finishes and starts OutsideViewAreaActivity.
        assertTrue(map.isFinishing());
        assertEquals(OutsideViewAreaActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scoreEntryOpensOnTheMapsHoleAndComesBackToAHole() throws Exception {
        AppHarness.makePremium("golfer");
        ScoreMapActivity map = openMap("golfer");
        fix(32.86907, -116.901836);
        ((android.widget.GridView) map.findViewById(com.valrelio.skycaddie.R.id.hole_selection_drawer)).performItemClick(null, 2, 2);
        // The grid position 2 picked above is hole 3; the scorecard button starts score entry and
        // closes the map.
        map.findViewById(com.valrelio.skycaddie.R.id.open_scorecard_button).performClick();
        Intent entry = shadowOf(map).getNextStartedActivity();
        assertEquals(EnterScoreActivity.class.getName(), entry.getComponent().getClassName());
        // The Hole extra is a Parcelable of the app's own class, so the extras need its class
        // loader before getParcelableExtra.
        entry.setExtrasClassLoader(com.valrelio.mobile.core.entities.Round.class.getClassLoader());
        // Grid position 2 arrives as index 3.
        assertEquals(3, ((com.valrelio.mobile.core.entities.Hole) entry.getParcelableExtra("current hole index extra")).getIndex());
        assertTrue(map.isFinishing());

        // Score entry sends the player back to the map of the hole it shows.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start opens the map on hole 5 with the score read back from the entry intent; the intent
        // is recorded on the host, and the new activity is built from it.
        ScoreMapActivity.start(host, 5, ScoreMapActivity.scoreFromIntent(entry), VERSION_ID);
        final ScoreMapActivity back = Robolectric.buildActivity(ScoreMapActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(back.getCurrentFragment(), "course") != null;
            }
        }, 30000);
        surfaceReady(back);
        // The fix comes after the surface is made; the presenter then shows hole 5.
        fix(32.86907, -116.901836);
        assertEquals(5, ((app.round.HoleLayout) field(field(back.getCurrentFragment(), "shotTracker"), "hole")).getHoleNumber());
    }
}
