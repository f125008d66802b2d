package com.valrelio.mobile.core.app.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import app.bluetooth.ui.DeviceSettings;
import app.location.LocationProvider;
import app.util3.ProviderUriBuilder;
import harness.AppHarness;
import harness.DeviceLinks;
import standin.device.StandInDevice;
import sync.SyncAdapter;

/**
 * The clubs jobs through their screens against the server stand-in: the bag after a sync, adding
 * and removing clubs, picking a club, and a tag learned from a device with the club table it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubsActivityTest {
    /**
     * Content authority used both to read the recorded sync status and to acquire the provider
     * client that the sync adapter writes through.
     */
    private static final String AUTHORITY = "com.valrelio.mobile.AppProvider";
    /**
     * Tag given to the driver and later expected on the 7 iron: in the local table, in the unit's
     * club table and in the server's bag.
     */
    private static final String TAG = "04A1B2C3D4E5F6";

    private final Context context = AppHarness.context();
    /**
     * Starts as an empty array so tearDown can pass it to DeviceLinks.forget even when a test made
     * no device; openBagWithDevice replaces it with a one-element array.
     */
    private StandInDevice[] units = new StandInDevice[0];
    /**
     * Held so tearDown can take a ClubsActivity opened by a test through pause, stop and destroy;
     * it stays null in tests that only build other screens.
     */
    private ActivityController<ClubsActivity> bagScreen;

    @After
    public void tearDown() {
        if (bagScreen != null) {
            bagScreen.pause().stop().destroy();
        }
        DeviceLinks.forget(units);
    }

    /** Runs the sync that the last requestSync asked for, as the system would. */
    private void runRequestedSync() throws Exception {
        // Takes the first account of the app's type, so a test must sign in before calling this;
        // with no such account the array is empty and the index throws.
        final Account account = AccountManager.get(context).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0];
        // Extras of the most recent sync request for this account and authority; passing them on
        // makes the adapter run the sync that was asked for.
        final Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        AppHarness.runInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
                new SyncAdapter(context).onPerformSync(account, extras, AUTHORITY, client, new SyncResult());
                // Each run acquires its own client and releases it once the adapter returns.
                client.release();
                return null;
            }
        });
    }

    /**
     * Builds each row's view fresh from the adapter instead of reading the list's children, so
     * rows off screen count too; a row showing "Woods", "Driver" and "Not learned" becomes
     * "Woods|Driver|Not learned".
     */
    private static List<String> rowTexts(AbsListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(adapter.getView(i, null, list), row);
            texts.add(String.join("|", row));
        }
        return texts;
    }

    /**
     * Walks the view tree depth first, a parent before its children, adding each TextView's text;
     * empty texts are skipped so a blank label leaves no empty field between bars.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof check sits in the loop condition, so a plain View runs no iteration and
        // the cast is only reached for a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Polls for up to 15 seconds until the list has an adapter with at least one row, the first
     * point at which rowTexts has anything to read.
     */
    private static void waitForRows(final AbsListView list) {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        }, 15000);
    }

    /** The server's bag of a user as {type: rfid}. */
    private static JSONObject serverBag(String user) throws Exception {
        JSONObject clubs = AppHarness.server().getState().bag(AppHarness.server().getState().findUserId(user)).getJSONObject("clubs");
        JSONObject byType = new JSONObject();
        for (Iterator<String> it = clubs.keys(); it.hasNext(); ) {
            JSONObject c = clubs.getJSONObject(it.next());
            // A later club of the same type overwrites an earlier one, so the result holds one
            // rfid per type and its length counts distinct types.
            byType.put(c.getString("type"), c.getString("rfid"));
        }
        return byType;
    }

    /**
     * Reads the tag column of the first local user_clubs row with this club_type; assertTrue fails
     * the test when no row exists, and the finally closes the cursor in that case too.
     */
    private String localTag(String clubType) {
        Cursor c = context.getContentResolver().query(ProviderUriBuilder.buildTableUri("user_clubs"), null,
                "club_type = ?", new String[]{clubType}, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex("tag"));
        } finally {
            c.close();
        }
    }

    @Test
    public void myBagAfterSync() throws Exception {
        AppHarness.signIn("golfer");
        // setup() runs create, start and resume, so the screen has already asked for its clubs
        // sync by the time the next line checks the dialog.
        bagScreen = Robolectric.buildActivity(ClubsActivity.class).setup();
        final Activity clubs = bagScreen.get();
        // The screen waits for the clubs sync's broadcast before it lets the loading dialog go.
        assertNotNull(clubs.getFragmentManager().findFragmentByTag("clubs_loading"));
        // Performs the sync the screen requested; only after it do the list fill and the loading
        // dialog go away.
        runRequestedSync();
        AbsListView bag = (AbsListView) clubs.findViewById(R.id.listview_mybag);
        waitForRows(bag);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clubs.getFragmentManager().findFragmentByTag("clubs_loading") == null;
            }
        }, 5000);

        // The label is the number of distinct types in the server's bag followed by " CLUBS"; a
        // bag of 11 types reads "11 CLUBS".
        assertEquals(serverBag("golfer").length() + " CLUBS", ((TextView) clubs.findViewById(R.id.label_num_clubs)).getText().toString());
        List<String> rows = rowTexts(bag);
        // Only the first row's position is checked, with the driver leading under Woods; the other
        // rows need only be present somewhere.
        assertEquals("Woods|Driver|Not learned", rows.get(0));
        assertTrue(rows.toString(), rows.contains("Wedges|Pitching Wedge|Not learned"));
        assertTrue(rows.toString(), rows.contains("Hybrids|3 Hybrid|Not learned"));
        assertTrue(rows.toString(), rows.contains("Putter|Putter|Not learned"));
    }

    @Test
    public void addAndRemoveClubsChangesTheServersBag() throws Exception {
        AppHarness.signIn("golfer");
        // No bag screen is open in this test, so the test requests the clubs sync itself.
        SyncAdapter.requestSync(context, "clubs");
        runRequestedSync();
        assertFalse(serverBag("golfer").has("4i"));
        assertTrue(serverBag("golfer").has("3w"));

        Activity add = Robolectric.buildActivity(AddClubsActivity.class).setup().get();
        AbsListView all = (AbsListView) add.findViewById(R.id.listAllClubs);
        waitForRows(all);
        List<String> rows = rowTexts(all);
        // Each club is found by the end of its row text, which is its name; a name that is not
        // listed runs i past the end and rows.get throws.
        for (String name : new String[]{"4 Iron", "3 Wood"}) {
            int i = 0;
            while (!rows.get(i).endsWith(name)) {
                i++;
            }
            ((CheckBox) all.getAdapter().getView(i, null, all).findViewById(R.id.club_selected)).performClick();
        }
        // The done menu item finishes the screen and requests the sync that runRequestedSync then
        // performs against the server.
        shadowOf(add).clickMenuItem(R.id.clubs_done);
        assertTrue(add.isFinishing());
        runRequestedSync();

        assertTrue(serverBag("golfer").has("4i"));
        assertFalse(serverBag("golfer").has("3w"));
        // The total is checked as well, so an extra addition or removal would fail here.
        assertEquals(11, serverBag("golfer").length());
    }

    @Test
    public void pickAClubReturnsItsNumberAndType() throws Exception {
        AppHarness.signIn("golfer");
        SyncAdapter.requestSync(context, "clubs");
        runRequestedSync();

        // Built after the sync, so the grid reads the bag that is now in the local table.
        Activity pick = Robolectric.buildActivity(ClubSelectionActivity.class).setup().get();
        AbsListView grid = (AbsListView) pick.findViewById(R.id.grid_clubs);
        waitForRows(grid);
        // the club buttons are laid out in columns with a width, before and after the screen sizes them
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(grid.getChildAt(0).getWidth() > 0);
        // Advances the main looper 100 ms so that delayed layout work runs; the check after it
        // also requires the first button to end inside the grid's width.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(grid.getChildAt(0).getWidth() > 0 && grid.getChildAt(0).getRight() <= grid.getWidth());
        // rowTexts gives one text per grid cell, the club's short name, so indexOf finds the 7
        // iron's position; the position also serves as the item id in the click.
        int i = rowTexts(grid).indexOf("7i");
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);

        ShadowActivity shadow = shadowOf(pick);
        // The pick comes back as an activity result rather than a new screen: RESULT_OK, the name
        // "7i" and the club id 19.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("7i", shadow.getResultIntent().getStringExtra("CLUB_NAME"));
        assertEquals(19, shadow.getResultIntent().getIntExtra("CLUB_ID", -1));
    }

    /**
     * A LINXGT reports a tag that the driver carries; the golfer says it is the 7 iron: the tag
     * moves to the 7 iron, the unit gets the club table with it, and the server's bag follows.
     */
    @Test
    public void tagLearnedFromLinxGtMovesAndReachesDeviceAndServer() throws Exception {
        AppHarness.signIn("golfer");
        Activity clubs = openBagWithDevice("LINXGT", LocationProvider.LINXGT);
        ContentValues driverTag = new ContentValues();
        driverTag.put("tag", TAG);
        // The driver gets the tag locally before the shot, so the tag matches a club other than
        // the one the golfer then names.
        context.getContentResolver().update(ProviderUriBuilder.buildTableUri("user_clubs"), driverTag, "club_type = ?", new String[]{"Dr"});

        final StandInDevice unit = units[0];
        // A shot carrying the tag makes the clubs screen start ClubSelectionActivity for a result,
        // which waitForClubQuestion picks up.
        unit.addShot(new StandInDevice.Shot(TAG, 51.5, -0.14, 1765800000000L, 3, 0));
        ShadowActivity.IntentForResult asked = waitForClubQuestion(clubs);
        // Answers as ClubSelectionActivity would, with the same id and name that the pick test
        // sees for the 7 iron.
        shadowOf(clubs).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("CLUB_ID", 19).putExtra("CLUB_NAME", "7i"));
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads clubTable and announcedClubs under the unit's lock so both come from one
                // moment; the wait ends once the table is non-empty and holds as many rows as the
                // unit was told to expect.
                synchronized (unit) {
                    return !unit.clubTable.isEmpty() && unit.clubTable.size() == unit.announcedClubs();
                }
            }
        }, 20000);

        // The driver has lost the tag: its tag column now holds the empty string, not null.
        assertEquals("", localTag("Dr"));
        assertEquals(TAG, localTag("7i"));
        StandInDevice.ClubRow sevenIron = null;
        // Scans the whole table for code 19; a later match would replace an earlier one.
        for (StandInDevice.ClubRow row : unit.clubTable) {
            if (row.code == 19) {
                sevenIron = row;
            }
        }
        assertNotNull(sevenIron);
        assertEquals("7I", sevenIron.label);
        assertEquals(TAG, sevenIron.tag);
        // Sends the moved tag up, after which the server shows it on "7i" and an empty rfid on
        // "Dr".
        runRequestedSync();
        assertEquals(TAG, serverBag("golfer").getString("7i"));
        assertEquals("", serverBag("golfer").getString("Dr"));
    }

    /** Another kind of unit still teaches the tag, but only a LINXGT is sent the club table. */
    @Test
    public void onlyLinxGtIsSentTheClubTable() throws Exception {
        AppHarness.signIn("golfer");
        Activity clubs = openBagWithDevice("GT2", LocationProvider.GT2);
        // A tag different from the LINXGT test's tag; the answer names the 6 iron with id 18.
        units[0].addShot(new StandInDevice.Shot("TAGGT2ABCDEF01", 51.5, -0.14, 1765800000000L, 3, 0));
        ShadowActivity.IntentForResult asked = waitForClubQuestion(clubs);
        shadowOf(clubs).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("CLUB_ID", 18).putExtra("CLUB_NAME", "6i"));
        // Waiting until the 6 iron holds the tag locally shows that learning has finished before
        // the table checks run.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "TAGGT2ABCDEF01".equals(localTag("6i"));
            }
        }, 20000);
        // Nothing is announced and nothing is sent: a GT2 gets no club table at all.
        assertEquals(0, units[0].announcedClubs());
        assertTrue(units[0].clubTable.isEmpty());
    }

    /**
     * Sets up one saved unit of the given kind, opens the bag screen, runs its sync and then
     * reports the session as connected. The last digit of the address is the provider's ordinal,
     * so units of different kinds get different addresses.
     */
    private Activity openBagWithDevice(String type, LocationProvider provider) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInDevice unit = new StandInDevice("C0:11:22:33:12:0" + provider.ordinal(), type + " 1201", type);
        units = new StandInDevice[]{unit};
        new DeviceSettings(context).saveDevice(unit.device, provider);
        bagScreen = Robolectric.buildActivity(ClubsActivity.class).setup();
        Activity clubs = bagScreen.get();
        runRequestedSync();
        SkyApp.getSession().onConnected();
        return clubs;
    }

    /**
     * Polls the clubs screen for up to 30 seconds for its next activity started for result. The
     * result is stored in a one-element array because the anonymous Callable can only read final
     * locals. The wait fails unless that activity is ClubSelectionActivity.
     */
    private static ShadowActivity.IntentForResult waitForClubQuestion(final Activity clubs) {
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                asked[0] = shadowOf(clubs).getNextStartedActivityForResult();
                return asked[0] != null;
            }
        }, 30000);
        assertEquals(ClubSelectionActivity.class.getName(), asked[0].intent.getComponent().getClassName());
        return asked[0];
    }
}
