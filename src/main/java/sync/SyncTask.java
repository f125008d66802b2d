/*
 * Common base for sync jobs, holding the context, provider client and auth token they need. The
 * constructor rejects a null for any of the three with a NullPointerException that names it, so
 * the getters never return null.
 */
package sync;

import android.content.ContentProviderClient;
import android.content.Context;

public abstract class SyncTask {
    private final Context context;
    private final ContentProviderClient provider;
    private final String authToken;

    public SyncTask(Context context, ContentProviderClient provider, String authToken) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        if (provider == null) {
            throw new NullPointerException("ContentProviderClient is null");
        }
        if (authToken == null) {
            throw new NullPointerException("AuthToken is null");
        }

        this.context = context;
        this.provider = provider;
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public ContentProviderClient getProvider() {
        return provider;
    }

    public Context getContext() {
        return context;
    }
}
