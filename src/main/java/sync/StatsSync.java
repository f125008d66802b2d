package sync;

import android.content.ContentProviderClient;
import android.content.Context;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.error.ApiErrorBase;
import app.scores.ScorecardTask;
import app.scores.StatsUpdateTask;
import app.sync3.SettingsSyncTask;

/**
 * Brings down the stat types, the user's stat settings and the stat averages. With settingsOnly
 * set, only the stat settings are synced.
 */
public class StatsSync extends SyncTask {
    private final boolean settingsOnly;

    public StatsSync(Context context, ContentProviderClient provider, String authToken, boolean settingsOnly) {
        super(context, provider, authToken);
        this.settingsOnly = settingsOnly;
    }

    public void sync() throws ApiErrorBase, IOException, ParserConfigurationException, SAXException {
        if (!settingsOnly) {
            new ScorecardTask(getContext()).executeSync(getAuthToken());
        }
        new SettingsSyncTask(getContext()).executeSync(getAuthToken());
        if (!settingsOnly) {
            new StatsUpdateTask(getContext()).executeSync(getAuthToken());
        }
    }
}
