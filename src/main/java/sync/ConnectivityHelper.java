package sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.error.ApiErrorBase;

/**
 * Uploads the scores of a round in progress that were saved while offline, once the network is
 * back.
 */
public class ConnectivityHelper extends SyncTask {

    public ConnectivityHelper(Context context, ContentProviderClient provider, String authToken) {
        super(context, provider, authToken);
    }

    /**
     * Keeps the score for upload when the network returns.
     */
    public static void queueScoreUpload(Context context, long localScoreId) {
        ScoreSync.markForUpload(context, localScoreId);
        SyncAdapter.requestSync(context, "score_in_progress");
    }

    public static void onReconnected(Context context) {
        SyncAdapter.requestSync(context, "score_in_progress");
    }

    public void sync() throws ApiErrorBase, IOException, ParserConfigurationException, SAXException {
        try {
            new ScoreSync(getContext(), getProvider(), getAuthToken()).uploadScores();
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }
}
