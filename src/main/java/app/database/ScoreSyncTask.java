/*
 * Deletes a score in the background. A score with a server_id above 0 is marked with sync_state 2,
 * and a ScoreDeleteTask is run synchronously with the account's auth token. A score never sent to
 * the server is simply deleted through the content resolver. The Boolean result reports whether
 * that path finished without an exception.
 */
package app.database;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;

import app.task.BackgroundTask;
import app.error.ApiErrorBase;
import app.scorecard2.ScoreDeleteTask;
import app.util3.ProviderUriBuilder;
import server.ServerTask;

public class ScoreSyncTask extends BackgroundTask<Long, Void, Boolean>
{
    private Activity activity;

    public ScoreSyncTask(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Returns the score's server_id, or 0 when the URI matches no row.
     */
    private int getServerId(Uri scoreUri)
    {
        int serverId = 0;
        Cursor cursor = activity.getContentResolver().query(scoreUri, new String[]{ "server_id" }, null, null, null);

        try
        {
            if (cursor.moveToFirst())
                serverId = AppDatabase.getInt(cursor, "server_id");
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return serverId;
    }

    @Override
    protected Boolean doInBackground(Long... scoreIds)
    {
        // Only the first id is used; ids below 1 return false at once.
        long scoreId = scoreIds[0];
        boolean success;

        if (scoreId < 1)
            return false;

        Uri scoreUri = ContentUris.withAppendedId(ProviderUriBuilder.buildTableUri("score"), scoreId);
        int serverId = getServerId(scoreUri);
        boolean deleteFromServer = serverId > 0;

        if (deleteFromServer)
        {
            ContentValues values = new ContentValues();
            // The row is flagged before the network call, so it carries sync_state 2 even if the
            // server delete then fails.
            values.put("sync_state", 2);
            activity.getContentResolver().update(scoreUri, values, null, null);

            ServerTask<Void, JSONObject, Boolean> task = new ScoreDeleteTask(activity, scoreId, serverId);

            try
            {
                task.executeSync(ServerTask.getAuthToken(activity));

                success = true;
            }
            catch (AuthenticatorException | OperationCanceledException | IOException | ApiErrorBase e)
            {
                // A failed server delete is logged and reported as false rather than thrown.
                e.printStackTrace();

                success = false;
            }
        }
        else
        {
            activity.getContentResolver().delete(scoreUri, null, null);

            success = true;
        }

        return success;
    }
}
