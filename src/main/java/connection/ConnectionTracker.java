/*
 * Wraps Android service binding behind a process-wide singleton. bindTracked refuses to bind when
 * the intent names a component whose package PackageUtil.isSystemPackage reports true for, and
 * otherwise passes straight to Context.bindService. unbindTracked passes straight to
 * Context.unbindService. No binding is recorded, so callers must pair each successful bind with an
 * unbind.
 */
package connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import app.util2.PackageUtil;

public class ConnectionTracker {
    private static final Object lock = new Object();
    private static ConnectionTracker instance;
    private final List<String> emptyList = Collections.emptyList();
    private final List<String> bindList = emptyList;
    private final List<String> stoppedPackages = bindList;
    private final List<String> pendingList = stoppedPackages;

    private ConnectionTracker() {
    }

    /**
     * Intents without an explicit component are never refused here; only the component's package
     * name is checked.
     */
    private boolean isStoppedPackage(Context context, Intent intent) {
        ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            return false;
        }
        return PackageUtil.isSystemPackage(context, componentName.getPackageName());
    }

    /**
     * Creates the single instance lazily under the shared lock, so concurrent first calls still
     * build just one tracker.
     */
    public static ConnectionTracker getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ConnectionTracker();
            }
        }
        return instance;
    }

    @SuppressLint("UntrackedBindService")
    public void unbindTracked(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    public void onBound(Context context, ServiceConnection serviceConnection, String string2, Intent intent) {
    }


    @SuppressLint("UntrackedBindService")
    public boolean bindTracked(Context context, String tag, Intent intent, ServiceConnection serviceConnection, int flags) {
        // A refused bind returns false without calling bindService, the same way bindService
        // reports failure, so callers need no separate path.
        if (this.isStoppedPackage(context, intent)) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }

        return context.bindService(intent, serviceConnection, flags);
    }

    public void onUnbound(Context context, ServiceConnection serviceConnection) {
    }

}
