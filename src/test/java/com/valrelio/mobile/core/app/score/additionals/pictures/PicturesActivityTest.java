/*
 * Drives the round photo screens end to end under Robolectric. The round's details screen starts
 * the pictures grid. The camera is played by writing a generated JPEG into the file whose provider
 * URI was handed out. Uploads and listings run on background threads against the harness server.
 * Each helper follows the same shape: trigger a click, read the started intent from the activity
 * shadow, build the target activity from it, then poll with AppHarness.waitFor until background
 * loading has replaced what the view showed. The window is laid out at a fixed 720x1280 wherever
 * views must exist before they can be found or clicked.
 */
package com.valrelio.mobile.core.app.score.additionals.pictures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ActionMenuItemView;
import com.valrelio.mobile.core.app.score.RoundDetailsActivity;
import com.valrelio.mobile.core.app.score.RoundDetailsTest;
import com.valrelio.mobile.core.app.score.ShadowPackageMonitor;
import com.valrelio.skycaddie.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.photo.PhotoFile;
import app.photo.PhotoStore;
import app.util3.ProviderUriBuilder;
import harness.AppHarness;
import request2.FileDeleteRequest;
import request2.ItemListRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class PicturesActivityTest {

    /**
     * Encodes a blank RGB image of the given size as JPEG bytes with the JVM's ImageIO, so tests
     * get real image files without a camera or an asset.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Opens the pictures grid from the details screen and returns it once its listing has loaded.
     * The cells argument is the grid count expected then: photos plus one extra last cell once
     * there is any photo (one photo gives 2), and 0 when there are none.
     */
    private static PicturesActivity openPictures(RoundDetailsActivity details, final int cells) {
        // A phone's shared storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        details.findViewById(R.id.view_score_pictures).performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(76, started.requestCode);
        // Only create() runs here, so the adapter set during creation can be captured before the
        // rest of the lifecycle starts the load.
        ActivityController<PicturesActivity> controller = Robolectric.buildActivity(PicturesActivity.class, started.intent).create();
        final PicturesActivity pictures = controller.get();
        // The grid's first adapter is empty; the listed photos come in a new one.
        final ListAdapter empty = pictures.grid.getAdapter();
        controller.start().postCreate(null).resume().visible();
        // Polls until the grid holds an adapter other than the first one, with a limit of 10000;
        // comparing by identity works because the loaded list arrives in a new adapter object.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pictures.grid.getAdapter() != empty;
            }
        }, 10000);
        assertEquals(cells, pictures.grid.getAdapter().getCount());
        layOut(pictures);
        return pictures;
    }

    /**
     * Measures and lays out the whole window at exactly 720x1280, so that grid cells, pager pages
     * and action bar menu item views exist and can be found or clicked.
     */
    private static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    /**
     * Takes a photo: the camera app gets a content URI of the app's file provider and writes the
     * picture into the file behind it.
     */
    private static File takePhoto(PicturesActivity pictures, Runnable press) throws Exception {
        // The click must start the camera for a result; the checks that follow pin its action, its
        // request code and that the output URI comes from the app's file provider.
        press.run();
        ShadowActivity.IntentForResult camera = shadowOf(pictures).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(3142, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.valrelio.skycaddie.fileprovider", output.getAuthority());
        // The camera result carries no data intent, since the picture's location was already given
        // in EXTRA_OUTPUT; receiving the result makes the activity add the new photo to the grid.
        shadowOf(pictures).receiveResult(camera.intent, Activity.RESULT_OK, null);
        PictureAdapter adapter = (PictureAdapter) pictures.grid.getAdapter();
        // The new photo is the second-to-last item because the last cell is the extra one; with a
        // count of 2 it is item 0.
        File photo = adapter.getItem(adapter.getCount() - 2).getLocalFile();
        assertEquals(output, FileProvider.getUriForFile(pictures, "com.valrelio.skycaddie.fileprovider", photo));
        // The image is written only after the result, standing in for the camera having filled the
        // file; tests later compare against these bytes.
        java.nio.file.Files.write(photo.toPath(), jpeg(64, 48));
        return photo;
    }

    private static String token() {
        return AccountManager.get(AppHarness.context()).peekAuthToken(
                new Account("golfer", AppHarness.ACCOUNT_TYPE), AppHarness.TOKEN_TYPE);
    }

    /**
     * Reads server_id, the first requested column of the score row. The row must exist, because
     * the result of moveToFirst is not checked. The cursor is closed even when reading throws.
     */
    private static long serverId(long scoreId) {
        Cursor c = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildItemUri("score", scoreId),
                new String[]{"server_id", "sync_state"}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * Runs the request synchronously on a background thread with the account's token, sending the
     * file for the round's server id; a null hole sends it with no hole number.
     */
    private static void upload(final long serverId, final Integer hole, final File file) throws Exception {
        AppHarness.runInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new FileDeleteRequest(AppHarness.context(), serverId, hole, file).executeSync(token());
            }
        });
    }

    /**
     * Lays the window out first, since action bar menu item views only appear after layout, then
     * clicks the delete item found among them.
     */
    private static void pressDelete(Activity activity) {
        layOut(activity);
        View delete = find(activity.getWindow().getDecorView(), R.id.mi_delete);
        assertNotNull(delete);
        delete.performClick();
    }

    /**
     * Depth-first search of the view tree for an action bar menu item view whose menu item has the
     * given id; returns null when no view matches.
     */
    private static View find(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void takeUploadListAndDeletePhotosOfARound() throws Exception {
        long scoreId = RoundDetailsTest.finishedRound("golfer", new JSONObject());
        RoundDetailsActivity details = RoundDetailsTest.open(scoreId, false);
        // A new round has no photos, so the grid opens with 0 cells and its empty view is what
        // starts the camera.
        final PicturesActivity pictures = openPictures(details, 0);

        File photo = takePhoto(pictures, new Runnable() {
            @Override
            public void run() {
                pictures.findViewById(android.R.id.empty).performClick();
            }
        });
        assertEquals(new File(pictures.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photos/" + scoreId),
                photo.getParentFile());
        // One photo plus the extra cell makes 2.
        assertEquals(2, pictures.grid.getAdapter().getCount());
        assertEquals(627, shadowOf(pictures).getResultCode());
        // Kept to compare with what the server later serves for this photo.
        final byte[] taken = java.nio.file.Files.readAllBytes(photo.toPath());

        // The round's score sync uploads it and the local copy goes; the round lists it from the
        // server.
        RoundDetailsTest.sync("golfer", "score");
        // Reopening the grid afterwards finds the one server photo plus the extra cell.
        assertFalse(photo.exists());
        final PicturesActivity again = openPictures(details, 2);
        PhotoFile listed = (PhotoFile) again.grid.getAdapter().getItem(0);
        assertTrue(listed.hasUrl());
        // Downloads the scaled image from its server URL and expects exactly the bytes that were
        // taken.
        try (InputStream in = new URL(listed.getScaledUrl()).openStream()) {
            assertArrayEquals(taken, in.readAllBytes());
        }

        // A second photo, taken with the grid's last cell, then selected and deleted.
        File second = takePhoto(again, new Runnable() {
            @Override
            public void run() {
                // Clicking the last position, the extra cell, also starts the camera.
                again.grid.performItemClick(null, again.grid.getAdapter().getCount() - 1, 0);
            }
        });
        assertEquals(3, again.grid.getAdapter().getCount());
        // A long click on position 1, the second photo, selects it so that the delete menu item
        // acts on it.
        again.grid.getOnItemLongClickListener().onItemLongClick(again.grid, null, 1, 1);
        pressDelete(again);
        assertFalse(second.exists());
        // Only the server photo is left: deleting the selection removed both its local file and
        // its grid entry.
        assertEquals(Arrays.asList(listed), ((PictureAdapter) again.grid.getAdapter()).getPictures());
    }

    @Test
    public void galleryShowsServerAndLocalPhotosAndHidesItsBars() throws Exception {
        long scoreId = RoundDetailsTest.finishedRound("golfer", new JSONObject());
        RoundDetailsActivity details = RoundDetailsTest.open(scoreId, false);
        // Two photos are placed for the round. The first is uploaded with no hole, and the second
        // stays only as a local file, so the grid shows 2 photos plus the extra cell.
        File up = new PhotoStore(details, scoreId).newPhotoFile();
        java.nio.file.Files.write(up.toPath(), jpeg(80, 60));
        upload(serverId(scoreId), null, up);
        java.nio.file.Files.write(new PhotoStore(details, scoreId).newPhotoFile().toPath(), jpeg(60, 80));
        PicturesActivity pictures = openPictures(details, 3);

        // Clicking the first photo starts the gallery, which is then built from that intent.
        pictures.grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(pictures).getNextStartedActivity();
        final PicturesGalleryActivity gallery = Robolectric.buildActivity(PicturesGalleryActivity.class, open).setup().get();
        layOut(gallery);
        assertEquals("1 of 2", gallery.getActionBar().getTitle().toString());
        // Waits until the pager has both pages and each image has a drawable, laying out again on
        // each poll so that pages added as loading finishes get created.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layOut(gallery);
                return gallery.pager.getChildCount() == 2
                        && ((ImageView) gallery.pager.getChildAt(0)).getDrawable() != null
                        && ((ImageView) gallery.pager.getChildAt(1)).getDrawable() != null;
            }
        }, 10000);

        gallery.pager.setCurrentItem(1);
        assertEquals("2 of 2", gallery.getActionBar().getTitle().toString());
        assertTrue(gallery.getActionBar().isShowing());
        // The bar is showing at this point and is expected to be hidden after 5 seconds of main
        // looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(gallery.getActionBar().isShowing());
    }

    @Test
    public void photosAreKeptPerHoleAndListedByHole() throws Exception {
        final long scoreId = RoundDetailsTest.finishedRound("golfer", new JSONObject());
        final long serverId = serverId(scoreId);
        // New files of the round go into its own folder under the app's external pictures
        // directory. setSubdirId(3) sends them into a "3" subfolder, and round keeps that
        // subfolder for its later listing and naming calls.
        PhotoStore round = new PhotoStore(AppHarness.context(), scoreId);
        File dir = new File(AppHarness.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photos/" + scoreId);
        assertEquals(dir, round.newPhotoFile().getParentFile());
        File hole3 = round.setSubdirId(3).newPhotoFile();
        assertEquals(new File(dir, "3"), hole3.getParentFile());

        java.nio.file.Files.write(hole3.toPath(), jpeg(8, 8));
        File top = new File(dir, "a.jpg");
        java.nio.file.Files.write(top.toPath(), jpeg(8, 8));
        // A non-JPEG file in the round's folder, which is expected to be left out of both
        // listings.
        java.nio.file.Files.write(new File(dir, "b.txt").toPath(), new byte[1]);
        // The round's photos, hole folders first; the hole's own folder alone.
        assertEquals(Arrays.asList(new PhotoFile(hole3), new PhotoFile(top)),
                new PhotoStore(AppHarness.context(), scoreId).listAllPhotos());
        assertEquals(Arrays.asList(hole3), round.listPhotoFiles());
        // The next photo of the same second gets a file of its own.
        assertFalse(hole3.equals(round.newPhotoFile()));

        // Three uploads with holes 3, 5 and none, in that order, so that the server listing can
        // show both its ordering and its filtering.
        upload(serverId, 3, hole3);
        upload(serverId, 5, top);
        File none = new PhotoStore(AppHarness.context(), scoreId).newPhotoFile();
        java.nio.file.Files.write(none.toPath(), jpeg(8, 8));
        upload(serverId, null, none);
        List<Integer> all = holes(serverId, null);
        // Newest first.
        assertEquals(Arrays.asList(null, 5, 3), all);
        assertEquals(Arrays.asList(3), holes(serverId, 3));
    }

    /**
     * Lists the round's photos from the server through ItemListRequest on a background thread,
     * filtered by hole unless hole is null. Returns each photo's hole number in listed order, with
     * null for photos that have none.
     */
    private static List<Integer> holes(final long serverId, final Integer hole) throws Exception {
        ArrayList<PhotoFile> listed = AppHarness.runInBackground(new Callable<ArrayList<PhotoFile>>() {
            @Override
            public ArrayList<PhotoFile> call() throws Exception {
                return new ItemListRequest(AppHarness.context(), serverId, hole).executeSync(token());
            }
        });
        List<Integer> out = new ArrayList<>();
        for (PhotoFile p : listed) {
            out.add(p.getHoleNum());
        }
        return out;
    }
}
