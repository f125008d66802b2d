package sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.valrelio.mobile.core.entities.ScoreRef;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.error.ApiErrorBase;
import app.photo.PhotoStore;
import app.scorecard2.ScoreDeleteTask;
import app.scorecard2.ScoreDetailTask;
import app.scorecard2.ScoreListTask;
import app.scorecard2.ScoreUploadTask;
import app.tasks.ScoreListTask.ScoreStamp;
import app.util3.ProviderUriBuilder;
import request2.FileDeleteRequest;

/**
 * Two-way score sync. sync_state on a score row: 0 = changed here, to upload; 1 = in step with
 * the server; 2 = deleted here, to delete on the server.
 */
public class ScoreSync extends SyncTask {

    /**
     * True while a score sync runs.
     */
    public static boolean syncing = false;

    public ScoreSync(Context context, ContentProviderClient provider, String authToken) {
        super(context, provider, authToken);
    }

    /**
     * Marks the local score for upload and asks for a score sync; the system runs it once the
     * network is there.
     */
    public static void requestSync(Context context, long localScoreId) {
        markForUpload(context, localScoreId);
        SyncAdapter.requestSync(context, "score");
    }

    static void markForUpload(Context context, long localScoreId) {
        ContentValues cv = new ContentValues();
        cv.put("sync_state", 0);
        context.getContentResolver().update(ProviderUriBuilder.buildItemUri("score", localScoreId), cv, null, null);
    }

    /**
     * Says "score and course sync in progress" when it starts and when it ends; listeners read
     * syncing to tell which.
     */
    public void sync() throws ApiErrorBase, IOException, ParserConfigurationException, SAXException {
        syncing = true;
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("score and course sync in progress"));
        try {
            deleteScores();
            uploadScores();
            downloadScores();
        } catch (RemoteException e) {
            throw new IOException(e);
        } finally {
            syncing = false;
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("score and course sync in progress"));
        }
    }

    /**
     * Deletes on the server the scores deleted here (sync_state 2); the task then drops the row.
     */
    private void deleteScores() throws RemoteException, ApiErrorBase {
        Cursor c = getProvider().query(ProviderUriBuilder.buildTableUri("score"),
                new String[] { "_id", "server_id" }, "sync_state = ?", new String[] { "2" }, null);
        try {
            while (c.moveToNext()) {
                long scoreId = c.getLong(0);
                long serverId = c.getLong(1);
                if (serverId > 0) {
                    new ScoreDeleteTask(getContext(), scoreId, serverId).executeSync(getAuthToken());
                } else {
                    getProvider().delete(ProviderUriBuilder.buildItemUri("score", scoreId), null, null);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Uploads the scores changed here (sync_state 0) and marks each one sent as in step.
     */
    void uploadScores() throws RemoteException, ApiErrorBase {
        Cursor c = getProvider().query(ProviderUriBuilder.buildTableUri("score"),
                new String[] { "_id" }, "sync_state = ?", new String[] { "0" }, null);
        try {
            while (c.moveToNext()) {
                long scoreId = c.getLong(0);
                ScoreRef ref = new ScoreUploadTask(getContext(), scoreId).executeSync(getAuthToken());
                if (ref != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("sync_state", 1);
                    getProvider().update(ProviderUriBuilder.buildItemUri("score", scoreId), cv, null, null);
                    uploadPhotos(scoreId);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Uploads the photos taken on the device for the round, kept per hole by PicturesActivity;
     * each upload deletes its local file.
     */
    private void uploadPhotos(long scoreId) throws RemoteException, ApiErrorBase {
        long serverId;
        Cursor c = getProvider().query(ProviderUriBuilder.buildItemUri("score", scoreId),
                new String[] { "server_id" }, null, null, null);
        try {
            serverId = c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
        PhotoStore store = new PhotoStore(getContext(), scoreId);
        File[] dirs = store.getPhotoDirectory().listFiles();
        for (File file : store.listPhotoFiles()) {
            new FileDeleteRequest(getContext(), serverId, null, file).executeSync(getAuthToken());
        }
        for (File dir : dirs) {
            if (dir.isDirectory()) {
                Integer hole = Integer.valueOf(dir.getName());
                for (File file : store.setSubdirId(hole).listPhotoFiles()) {
                    new FileDeleteRequest(getContext(), serverId, hole, file).executeSync(getAuthToken());
                }
            }
        }
    }

    /**
     * Brings down the scores that are new on the server or changed there since the local copy;
     * local rows waiting for upload or delete are left alone.
     */
    private void downloadScores() throws RemoteException, ApiErrorBase {
        List<ScoreStamp> stamps = new ScoreListTask(getContext()).executeSync(getAuthToken());
        if (stamps == null) {
            return;
        }
        for (ScoreStamp stamp : stamps) {
            Cursor c = getProvider().query(ProviderUriBuilder.buildTableUri("score"),
                    new String[] { "_id", "last_modified", "sync_state" }, "server_id = ?",
                    new String[] { Long.toString(stamp.getId()) }, null);
            try {
                if (!c.moveToFirst()) {
                    new ScoreDetailTask(getContext(), stamp.getId(), ProviderUriBuilder.buildTableUri("score"), true)
                            .executeSync(getAuthToken());
                } else if (c.getInt(2) == 1 && c.getLong(1) < stamp.getLastModified()) {
                    new ScoreDetailTask(getContext(), stamp.getId(), ProviderUriBuilder.buildItemUri("score", c.getLong(0)), false)
                            .executeSync(getAuthToken());
                }
            } finally {
                c.close();
            }
        }
    }
}
