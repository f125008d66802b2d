/*
 * Keeps weak references to pending calls and task listeners and fails them on cancellation. The
 * Boolean on each entry selects whether cancelUnforced reaches it; cancelAll reaches every entry.
 */
package app.connection;

import app.api.PendingResult;
import app.api.Result;
import app.api.StatusResult;
import app.tasks2.TaskListener;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ResultTracker {
    /**
     * Weak keys let calls that are no longer referenced elsewhere drop out; synchronizedMap guards
     * single operations only.
     */
    private final Map<PendingCall<?>, Boolean> resultCallbacks = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<TaskListener<?>, Boolean> listenerCallbacks = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Both maps are copied while holding their own monitors, then the copies are walked, so
     * callbacks that remove entries during failing cannot break the iteration. Pending calls are
     * failed with the status, and listeners are handed a StatusResult wrapping it.
     */
    private void cancelPending(boolean all, Status status) {
        Map<PendingCall<?>, Boolean> resultsCopy;
        synchronized (this.resultCallbacks) {
            resultsCopy = new HashMap<>(this.resultCallbacks);
        }
        Map<TaskListener<?>, Boolean> listenersCopy;
        synchronized (this.listenerCallbacks) {
            listenersCopy = new HashMap<>(this.listenerCallbacks);
        }
        for (Map.Entry<PendingCall<?>, Boolean> entry : resultsCopy.entrySet()) {
            if (all || entry.getValue().booleanValue()) {
                entry.getKey().forceFail(status);
            }
        }
        for (Map.Entry<TaskListener<?>, Boolean> entry : listenersCopy.entrySet()) {
            if (all || entry.getValue().booleanValue()) {
                entry.getKey().deliverResult(new StatusResult(status));
            }
        }
    }

    /**
     * The entry is removed again when the call reports its result, so only calls still outstanding
     * remain.
     */
    void track(final PendingCall<? extends Result> pendingCall, boolean marked) {
        this.resultCallbacks.put(pendingCall, Boolean.valueOf(marked));
        pendingCall.setResultCallback(new PendingResult.ResultCallback() {
            @Override
            public void onResult(Status status) {
                ResultTracker.this.resultCallbacks.remove(pendingCall);
            }
        });
    }

    /**
     * True while either map still holds an entry.
     */
    boolean hasPending() {
        return !this.resultCallbacks.isEmpty() || !this.listenerCallbacks.isEmpty();
    }

    public void cancelUnforced() {
        cancelPending(false, ApiAvailability.UNFORCED_CANCELED);
    }

    public void cancelAll() {
        cancelPending(true, CommonStatuses.FORCED_CANCELED);
    }
}
