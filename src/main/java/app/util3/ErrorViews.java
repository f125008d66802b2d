package app.util3;

import android.app.Activity;

import com.valrelio.skycaddie.R;

import app.dispatch.ActionListener;
import app.request.ParcelableRequest;
import app.request.SimpleParcelableRequest;

/**
 * Prompts for the common failures, as requests an ActionListener shows.
 */
public final class ErrorViews {

    private ErrorViews() {
    }

    /**
     * "No connection" with a Retry button; the caller sets the listener.
     */
    public static ParcelableRequest createNoInternetMessage(Activity activity) {
        return new SimpleParcelableRequest(activity.getString(R.string.no_connection), activity.getString(R.string.retry), -1);
    }

    /**
     * Says the data could not be loaded, with a Retry button that calls the listener.
     */
    public static void showNoDataMessage(Activity activity, ParcelableRequest.Listener listener) {
        new SimpleParcelableRequest(activity.getString(R.string.no_data), activity.getString(R.string.retry), -1)
                .setListener(listener).accept(new ActionListener(activity));
    }
}
