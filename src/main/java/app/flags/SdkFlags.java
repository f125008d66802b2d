/*
 * Lazily obtains one private preferences store and caches it in a static field, so once it is
 * non-null every later call returns that same instance, whichever Context is passed.
 */
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import connection.TaskHelper;

public class SdkFlags {
    private static SharedPreferences preferences;

    public static SharedPreferences getPreferences(final Context context) {
        // Locking on the SharedPreferences class object serialises concurrent first callers, so
        // the lookup through TaskHelper.await runs once rather than racing.
        synchronized (SharedPreferences.class) {
            if (preferences == null) {
                preferences = TaskHelper.await(new Callable<SharedPreferences>() {
                    @Override
                    public SharedPreferences call() {
                        return context.getSharedPreferences("google_sdk_flags", Context.MODE_PRIVATE);
                    }
                });
            }
            return preferences;
        }
    }
}
