/*
 * Writes errors to logcat at error level, either under the fixed app tag or under a caller's tag.
 * showErrorToast also shows the message to the user as a long toast.
 */
package app.util3;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * Error log of the app (logcat); showErrorToast also tells the user.
 */
public final class AppLog {

    private static final String TAG = "SkyCaddie";

    private AppLog() {
    }

    public static void logException(Throwable e) {
        // A throwable without a message is logged with the text "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logErrorTagged(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logErrorWithException(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static void showErrorToast(Activity activity, String tag, String message, Throwable e) {
        Log.e(tag, message, e);
        // With no activity, the error is only logged.
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
