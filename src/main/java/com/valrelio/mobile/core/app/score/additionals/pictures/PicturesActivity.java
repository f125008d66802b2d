/*
 * Shows the photos of one score in a grid, optionally limited to one hole, and lets the user add
 * photos with the camera. onCreate checks external storage and starts a CursorLoader on the score
 * row only when storage is readable. onLoadFinished then fetches the photo list from the server
 * when the row has a positive server_id, or lists local files through PhotoStore otherwise.
 * setPictures rebuilds the adapter and the selection handlers. A photo taken through takePicture
 * and onActivityResult is added to the adapter; that, like each clearSelection, calls markSynced
 * to update the score row and set result 627.
 */
package com.valrelio.mobile.core.app.score.additionals.pictures;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;

import activity.BaseActivity;

import app.database.AppDatabase;
import app.dialog.ConnectionDialogs;
import app.photo.PhotoFile;
import app.photo.PhotoStore;
import app.util3.DeviceAndParseUtils;
import app.util3.ProviderUriBuilder;

import com.valrelio.skycaddie.R;

import selection.ActionModeStarter;
import selection.MultiChoice;

import java.io.File;
import java.util.ArrayList;

import loading.ContentProgressSwitcher;

import request2.ItemListRequest;

import server.ServerTask;

public class PicturesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Opens the screen only with a network connection, using request code 76. The score id travels
     * under the key "local score_id", which onCreate requires.
     */
    public static void start(Activity activity, long scoreId)
    {
        if(!DeviceAndParseUtils.isNetworkConnected(activity)) {
            ConnectionDialogs.showNoInternetSectionDialog(activity);
        } else {
            activity.startActivityForResult(
                    new Intent(activity, PicturesActivity.class)
                            .putExtra("local score_id", scoreId),
                    76);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public static void startFromFragment(Fragment fragment, long scoreId)
    {
        if(!DeviceAndParseUtils.isNetworkConnected(fragment.getActivity())) {
            ConnectionDialogs.showNoInternetSectionDialog(fragment.getActivity());
        } else {
            fragment.startActivityForResult(
                    new Intent(fragment.getActivity(), PicturesActivity.class)
                            .putExtra("local score_id", scoreId),
                    76);
            fragment.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }


    /**
     * Set from the external storage state in onCreate. Readable but not writable hides the empty
     * view that starts the camera.
     */
    private boolean storageWritable;
    private boolean storageReadable;
    private PictureAdapter adapter;
    private long scoreId;
    /**
     * Null when the intent has no "hole_index"; it is passed to setSubdirId as is.
     */
    private Integer holeIndex;
    /**
     * Target file of the running camera request. It is saved in the instance state so it is still
     * known if the activity is recreated while the camera is open.
     */
    private File photoFile;

    GridView grid;
    View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the pending camera target saved by onSaveInstanceState.
        if(savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photo_file");
        }
        getActionBar().setTitle(getString(R.string.camera_actionbar_title));
        setContentView(R.layout.activity_pictures);
        grid = (GridView) findViewById(R.id.grid);
        emptyView = findViewById(android.R.id.empty);

        findViewById(android.R.id.empty).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                takePicture();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Both start methods put this key; a launch without it fails here.
        if(extras == null || !extras.containsKey("local score_id")) {
            throw new IllegalStateException("Expected extras not passed");
        }
        scoreId = extras.getLong("local score_id");

        if(extras.containsKey("hole_index")) {
            holeIndex = (Integer) extras.getSerializable("hole_index");
        }

        String state = Environment.getExternalStorageState();
        storageReadable = false;
        // Mounted means read and write, mounted read-only means read only, and any other state
        // means neither.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            storageReadable = storageWritable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            storageReadable = true;
            storageWritable = false;
        } else {
            storageWritable = false;
            storageReadable = false;
        }

        // An empty adapter first, so the grid has one before the load finishes, or when no load
        // runs.
        setPictures(new ArrayList<PhotoFile>());

        // Without readable storage no loader runs, and the empty view is never attached to the
        // grid.
        if(storageReadable) {
            getLoaderManager().initLoader(0, null, this);
            if(storageWritable) {
                grid.setEmptyView(emptyView);
            } else {
                // Read-only storage can't hold a new photo, so the tap-to-take empty view is
                // hidden.
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photo_file", photoFile);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void markSynced()
    {
        ContentValues cv = new ContentValues();
        // Writes only sync_state 0 to the score row.
        cv.put("sync_state", 0);
        getContentResolver().update(
                ProviderUriBuilder.buildItemUri("score", scoreId),
                cv, null, null);
        setResult(627);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // A null projection loads all columns; only server_id is read.
        return new CursorLoader(this, ProviderUriBuilder.buildItemUri("score", scoreId),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        cursor.moveToFirst();
        long serverScoreId = AppDatabase.getLong(cursor, "server_id");
        // A positive server_id means the list comes from the server; zero or less means local
        // files only.
        boolean scoreHasServerId = serverScoreId > 0;

        // Starts on the progress view only in the server case.
        ContentProgressSwitcher progressSwitcher =
                new ContentProgressSwitcher(this,
                        findViewById(R.id.progress),
                        findViewById(R.id.content),
                        scoreHasServerId ? ContentProgressSwitcher.ViewState.PROGRESS
                                : ContentProgressSwitcher.ViewState.CONTENT);

        if(scoreHasServerId) {
            // The server's list goes through PhotoStore.addAllPhotos for this score and holeIndex
            // before it is shown.
            new ItemListRequest(this, serverScoreId, holeIndex).execute(new ServerTask.ResultCallback<ArrayList<PhotoFile>>()
            {

                @Override
                public void onResult(ArrayList<PhotoFile> result)
                {
                    progressSwitcher.setState(ContentProgressSwitcher.ViewState.CONTENT);
                    setPictures(new PhotoStore(PicturesActivity.this, scoreId)
                            .setSubdirId(holeIndex)
                            .addAllPhotos(result));
                }
            });
        } else {
            setPictures(new PhotoStore(PicturesActivity.this, scoreId)
                    .setSubdirId(holeIndex)
                    .listAllPhotos());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    private void setPictures(ArrayList<PhotoFile> pictures)
    {
        // Rebuilt on each call. The clearSelection override makes each ended selection update the
        // score row.
        adapter = new PictureAdapter(PicturesActivity.this, pictures)
        {
            @Override
            public void clearSelection()
            {
                super.clearSelection();
                markSynced();
            }
        };

        grid.setAdapter(adapter);
        // Listeners are attached again because MultiChoice holds the adapter it was given.
        setUpSelection();
    }

    private void setUpSelection()
    {
        MultiChoice<PictureAdapter, PhotoFile> multiChoice =
                new MultiChoice<>(this, new ActionModeStarter()
                {
                    @Override
                    public ActionMode start(MultiChoice.Callback callback)
                    {
                        return startActionMode(callback);
                    }
                },
                adapter);

        grid.setOnItemClickListener(multiChoice.clickListener(new MultiChoice.Listener()
        {

            @Override
            public void onAddClicked()
            {
                takePicture();
            }

            @Override
            public void onItemClicked(int itemIndex)
            {
                // Opens the pager on the full list, starting at the tapped photo.
                PicturesGalleryActivity.start(PicturesActivity.this,
                        adapter.getPictures(),
                        adapter.getItem(itemIndex));
            }
        }));

        grid.setOnItemLongClickListener(multiChoice.longClickListener());
    }

    void takePicture()
    {
        // Takes a new file for each shot from PhotoStore, for this score and holeIndex.
        photoFile = new PhotoStore(PicturesActivity.this, scoreId)
                .setSubdirId(holeIndex)
                .newPhotoFile();

        // The camera app receives a FileProvider content URI along with read and write grants.
        Uri cameraImageUri = FileProvider.getUriForFile(
                PicturesActivity.this, getString(R.string.file_provider_authority), photoFile);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                        .setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION),
                3142);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful capture under request code 3142 adds the photo; a cancelled capture
        // leaves the grid unchanged.
        if(3142 == requestCode
                && RESULT_OK == resultCode) {
            // photoFile comes from the field, which onCreate restores if the activity was
            // recreated.
            PhotoFile photo = new PhotoFile(photoFile);
            adapter.add(photo);
            markSynced();
        }
    }
}
