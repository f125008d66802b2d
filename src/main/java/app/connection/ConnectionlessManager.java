/*
 * Runs a fixed set of API clients whose readiness comes from a single availability check rather
 * than from live connections. connect() asks the runtime to check all client entries, and
 * AvailabilityCallback, run on the looper through HandlerExecutor, fills currentResults and
 * chooses the best error. Requests enqueued while that check is outstanding wait in pendingCalls.
 * When no error is chosen they are replayed in order; otherwise connecting is cleared and the
 * callbacks get the error. All state is read and written under the shared lock, and stateChanged
 * is signalled after each check result and on reset.
 */
package app.connection;

import android.content.Context;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import app.api.AvailabilityException;
import app.api.GoogleApi;
import app.api.Result;
import app.common.AvailabilityChecker;
import app.common.ConnectionResult;
import app.tasks2.CompletionCallback;
import app.tasks2.Task;
import com.google.android.gms.common.api.Status;
import normeza.ClientSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class ConnectionlessManager implements ClientController {
    /**
     * True from connect() until reset() or a failed check; a second connect() while it is set does
     * nothing.
     */
    private boolean connecting;
    /**
     * Stays null until the availability check completes; null together with connecting means the
     * check is still outstanding.
     */
    private Map<ApiKey<?>, ConnectionResult> currentResults;
    /**
     * When non-null, its entries override the checked results before the best error is chosen
     * again.
     */
    private Map<ApiKey<?>, ConnectionResult> pendingResults;
    /**
     * The failure chosen by findBestResult; a non-null value after the check means the connect
     * attempt failed.
     */
    private ConnectionResult pendingError;
    private final AvailabilityChecker availability;
    private final ClientCallbacks callbacks;
    private final Condition stateChanged;
    private final ClientSettings clientSettings;
    /**
     * Maps each API to whether it is optional; every client's API must be a key, or unboxing the
     * lookup fails.
     */
    private final Map<GoogleApi<?>, Boolean> optionalApis;
    private final Lock lock;
    private final Looper looper;
    private final boolean autoResolve;
    /**
     * Requests that arrived while the check was outstanding, kept in FIFO order for flushQueue or
     * reset.
     */
    private final Queue<ApiRequest<?, ?>> pendingCalls = new LinkedList<>();
    private final Map<GoogleApi.ClientKey<?>, ClientEntry<?>> clients = new HashMap<>();
    private final Map<GoogleApi.ClientKey<?>, ClientEntry<?>> signInClients = new HashMap<>();
    private final boolean needsSignIn;
    private final ApiAvailability runtime;

    /**
     * Completion handler for the availability task. It ignores results that arrive after reset()
     * has cleared connecting, so a stale check cannot bring back state.
     */
    private class AvailabilityCallback implements CompletionCallback<Void> {
        @Override
        public void onComplete(Task<Void> task) {
            ConnectionlessManager.this.lock.lock();
            try {
                if (ConnectionlessManager.this.connecting) {
                    if (task.isSuccessful()) {
                        // On success every client is recorded as ConnectionResult.SUCCESS.
                        ConnectionlessManager.this.currentResults = new ArrayMap<>(ConnectionlessManager.this.clients.size());
                        for (ClientEntry<?> clientEntry : ConnectionlessManager.this.clients.values()) {
                            ConnectionlessManager.this.currentResults.put(clientEntry.getKey(), ConnectionResult.SUCCESS);
                        }
                    } else {
                        if (task.getException() instanceof AvailabilityException) {
                            AvailabilityException availabilityException = (AvailabilityException) task.getException();
                            // In the mixed sign-in case each result is copied one by one. A result
                            // that needsResolution accepts is stored as a new ConnectionResult
                            // with code 16 instead of the original.
                            if (ConnectionlessManager.this.needsSignIn) {
                                ConnectionlessManager.this.currentResults = new ArrayMap<>(ConnectionlessManager.this.clients.size());
                                for (ClientEntry<?> clientEntry : ConnectionlessManager.this.clients.values()) {
                                    ApiKey<?> key = clientEntry.getKey();
                                    ConnectionResult result = availabilityException.getResult(clientEntry);
                                    if (ConnectionlessManager.this.needsResolution(clientEntry, result)) {
                                        ConnectionlessManager.this.currentResults.put(key, new ConnectionResult(16));
                                    } else {
                                        ConnectionlessManager.this.currentResults.put(key, result);
                                    }
                                }
                            } else {
                                // Otherwise the exception's result map is used as is.
                                ConnectionlessManager.this.currentResults = availabilityException.getResults();
                            }
                            // Can be null when every failure belongs to an optional API with no
                            // resolution and a code that is not user-resolvable; the manager then
                            // counts as connected.
                            ConnectionlessManager.this.pendingError = ConnectionlessManager.this.findBestResult();
                        } else {
                            // Any other exception clears all results and forces a failure with
                            // code 8.
                            Log.e("ConnectionlessGAC", "Unexpected availability exception", task.getException());
                            ConnectionlessManager.this.currentResults = Collections.emptyMap();
                            ConnectionlessManager.this.pendingError = new ConnectionResult(8);
                        }
                    }
                    if (ConnectionlessManager.this.pendingResults != null) {
                        ConnectionlessManager.this.currentResults.putAll(ConnectionlessManager.this.pendingResults);
                        ConnectionlessManager.this.pendingError = ConnectionlessManager.this.findBestResult();
                    }
                    // flushQueue calls enqueue, which takes this same lock again while it is held
                    // here, so the lock passed in must allow reentry.
                    if (ConnectionlessManager.this.pendingError == null) {
                        ConnectionlessManager.this.updateScopes();
                        ConnectionlessManager.this.flushQueue();
                    } else {
                        ConnectionlessManager.this.connecting = false;
                        ConnectionlessManager.this.callbacks.onFailure(ConnectionlessManager.this.pendingError);
                    }
                    // Wakes every thread waiting on the condition, whether the check succeeded or
                    // failed.
                    ConnectionlessManager.this.stateChanged.signalAll();
                }
            } finally {
                ConnectionlessManager.this.lock.unlock();
            }
        }
    }

    /**
     * While connecting with no results yet, the request is queued for replay. With autoResolve on
     * and error code 4 recorded for this client, the request is failed in place and returned
     * without running. Otherwise it is tracked and handed to the client entry
     * for its key; a key with no entry throws NullPointerException.
     */
    @Override
    public <Api extends GoogleApi.AnyClient, T extends ApiRequest<? extends Result, Api>> T enqueue(T request) {
        GoogleApi.ClientKey<?> clientKey = request.getClientKey();
        this.lock.lock();
        try {
            // The lock covers only the queueing decision; tracking and execution happen outside
            // it.
            if (this.currentResults == null && this.connecting) {
                this.pendingCalls.add(request);
                return request;
            }
        } finally {
            this.lock.unlock();
        }
        if (!this.autoResolve || !failIfUnavailable(request)) {
            this.callbacks.requestTracker.enqueue(request);
            return (T) ((ClientEntry) this.clients.get(clientKey)).execute(request);
        }
        return request;
    }

    /**
     * Builds one ClientEntry per client key, matching each key to its API through optionalApis and
     * to that API's ConnectionInfo, which may be absent. Clients that report requiresSignIn are
     * also kept in signInClients.
     */
    public ConnectionlessManager(Context context, Lock lock, Looper looper, AvailabilityChecker availabilityChecker, Map<GoogleApi.ClientKey<?>, GoogleApi.Client> clientsByKey, ClientSettings clientSettings, Map<GoogleApi<?>, Boolean> optionalApis, GoogleApi.ClientBuilder<? extends ClientInterface, AuthOptions> clientBuilder, ArrayList<ConnectionInfo> connectionInfos, ClientCallbacks clientCallbacks, boolean autoResolve) {
        this.lock = lock;
        this.looper = looper;
        this.stateChanged = lock.newCondition();
        this.availability = availabilityChecker;
        this.callbacks = clientCallbacks;
        this.optionalApis = optionalApis;
        this.clientSettings = clientSettings;
        this.autoResolve = autoResolve;
        HashMap apisByKey = new HashMap();
        for (GoogleApi<?> googleApi : optionalApis.keySet()) {
            apisByKey.put(googleApi.getKey(), googleApi);
        }
        HashMap infosByApi = new HashMap();
        Iterator<ConnectionInfo> iterator = connectionInfos.iterator();
        while (iterator.hasNext()) {
            ConnectionInfo info = iterator.next();
            infosByApi.put(info.api, info);
        }
        // Example: API A supports sign-in and is optional, and API B does not support sign-in. A
        // sets anySignIn, B clears allSignIn, and requiredSignIn stays false, so needsSignIn is
        // true. If A were required, requiredSignIn would make it false.
        boolean anySignIn = false;
        boolean requiredSignIn = false;
        boolean allSignIn = true;
        for (Map.Entry<GoogleApi.ClientKey<?>, GoogleApi.Client> entry : clientsByKey.entrySet()) {
            GoogleApi<?> api = (GoogleApi) apisByKey.get(entry.getKey());
            GoogleApi.Client client = entry.getValue();
            if (client.isSignInSupported()) {
                if (!optionalApis.get(api).booleanValue()) {
                    anySignIn = true;
                    requiredSignIn = true;
                } else {
                    anySignIn = true;
                }
            } else {
                allSignIn = false;
            }
            ClientEntry<?> clientEntry = new ClientEntry<>(context, api, looper, client, (ConnectionInfo) infosByApi.get(api), clientSettings, clientBuilder);
            this.clients.put(entry.getKey(), clientEntry);
            if (client.requiresSignIn()) {
                this.signInClients.put(entry.getKey(), clientEntry);
            }
        }
        // Only true when some, but not all, clients use sign-in and every such API is optional
        this.needsSignIn = anySignIn && !allSignIn && !requiredSignIn;
        this.runtime = ApiAvailability.getInstance();
    }

    /**
     * Returns the manager to its idle state. Each queued request has its cancel callback cleared
     * and is then cancelled, oldest first, and waiters are woken.
     */
    @Override
    public void reset() {
        this.lock.lock();
        try {
            this.connecting = false;
            this.currentResults = null;
            this.pendingResults = null;
            this.pendingError = null;
            while (!this.pendingCalls.isEmpty()) {
                ApiRequest<?, ?> request = this.pendingCalls.remove();
                request.setCancelCallback(null);
                request.cancel();
            }
            this.stateChanged.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Clears any earlier results and starts one availability check over all client entries. The
     * completion listener runs on the looper's thread, not the caller's.
     */
    @Override
    public void connect() {
        this.lock.lock();
        try {
            if (this.connecting) {
                return;
            }
            this.connecting = true;
            this.currentResults = null;
            this.pendingResults = null;
            this.pendingError = null;
            this.runtime.prepare();
            this.runtime.checkAvailability(this.clients.values()).addOnCompleteListener(new HandlerExecutor(this.looper), new AvailabilityCallback());
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    /**
     * After connect() and before the check: false. After a check with no chosen error: true. After
     * a failed check: false, and isConnecting is also false.
     */
    @Override
    public boolean isConnected() {
        this.lock.lock();
        try {
            return this.currentResults != null && this.pendingError == null;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * True only between connect() and the check's completion.
     */
    @Override
    public boolean isConnecting() {
        this.lock.lock();
        try {
            return this.currentResults == null && this.connecting;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Null before the check completes, or when the API's key has no client entry.
     */
    public ConnectionResult getResultFor(GoogleApi<?> googleApi) {
        return lookupResult(googleApi.getKey());
    }

    /**
     * Publishes the required scopes plus the scopes of each optional API whose result is a
     * success. With no ClientSettings the published set is empty.
     */
    private void updateScopes() {
        ClientSettings clientSettings = this.clientSettings;
        if (clientSettings == null) {
            this.callbacks.requiredScopes = Collections.emptySet();
            return;
        }
        HashSet scopes = new HashSet(clientSettings.getRequiredScopes());
        Map<GoogleApi<?>, ClientSettings.ApiSettings> optionalApiSettings = this.clientSettings.getOptionalApiSettings();
        for (GoogleApi<?> googleApi : optionalApiSettings.keySet()) {
            ConnectionResult result = getResultFor(googleApi);
            if (result != null && result.isSuccess()) {
                scopes.addAll(optionalApiSettings.get(googleApi).scopes);
            }
        }
        this.callbacks.requiredScopes = scopes;
    }

    /**
     * All five conditions must hold: the result failed, it has no resolution, the API is optional,
     * the client entry supports sign-in, and the error code is user-resolvable.
     */
    private boolean needsResolution(ClientEntry<?> clientEntry, ConnectionResult connectionResult) {
        return !connectionResult.isSuccess() && !connectionResult.hasResolution() && this.optionalApis.get(clientEntry.getApi()).booleanValue() && clientEntry.getOptions().isSignInSupported() && this.availability.isUserResolvable(connectionResult.getErrorCode());
    }

    /**
     * Returns true only when the client's recorded result has code 4. The request is then failed
     * with a status built from the runtime's message for that client and the callbacks' session
     * id.
     */
    private <Api extends GoogleApi.AnyClient, T extends ApiRequest<? extends Result, Api>> boolean failIfUnavailable(T request) {
        GoogleApi.ClientKey<?> clientKey = request.getClientKey();
        ConnectionResult result = lookupResult(clientKey);
        if (result == null || result.getErrorCode() != 4) {
            return false;
        }
        request.setFailedResult(new Status(4, null, this.runtime.getUnavailableMessage(this.clients.get(clientKey).getKey(), this.callbacks.getSessionId())));
        return true;
    }

    /**
     * Reads under the lock; null when there are no results yet, when the key has no entry, or when
     * the results lack that entry's key.
     */
    private ConnectionResult lookupResult(GoogleApi.ClientKey<?> clientKey) {
        ConnectionResult connectionResult;
        this.lock.lock();
        try {
            ClientEntry<?> clientEntry = this.clients.get(clientKey);
            Map<ApiKey<?>, ConnectionResult> results = this.currentResults;
            if (results == null || clientEntry == null) {
                connectionResult = null;
            } else {
                connectionResult = results.get(clientEntry.getKey());
            }
            return connectionResult;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Every client must have an entry in currentResults. Skips successes, and skips failures of
     * optional APIs that have no resolution and are not user-resolvable. Picks the lowest priority
     * value; on a tie within a group the first one iterated is kept. Code-4 errors under
     * autoResolve are ranked apart and win only when their value is strictly lower than another
     * failure's; alone they give null, and failIfUnavailable then fails their calls. Example:
     * another failure at priority 2 and a code-4 at priority 1 give the code-4 result, while both
     * at 1 give the other.
     */
    private ConnectionResult findBestResult() {
        ConnectionResult bestResult = null;
        int bestPriority = 0;
        int bestUnavailablePriority = 0;
        ConnectionResult bestUnavailable = null;
        for (ClientEntry<?> clientEntry : this.clients.values()) {
            GoogleApi<?> api = clientEntry.getApi();
            ConnectionResult result = this.currentResults.get(clientEntry.getKey());
            if (result.isSuccess()) {
                continue;
            } else if (!this.optionalApis.get(api).booleanValue() || result.hasResolution() || this.availability.isUserResolvable(result.getErrorCode())) {
                if (result.getErrorCode() == 4 && this.autoResolve) {
                    int priority = api.getClientBuilder().getPriority();
                    if (bestUnavailable == null || bestUnavailablePriority > priority) {
                        bestUnavailablePriority = priority;
                        bestUnavailable = result;
                    }
                } else {
                    int priority = api.getClientBuilder().getPriority();
                    if (bestResult == null || bestPriority > priority) {
                        bestResult = result;
                        bestPriority = priority;
                    }
                }
            }
        }
        return (bestResult == null || bestUnavailable == null || bestPriority <= bestUnavailablePriority) ? bestResult : bestUnavailable;
    }

    /**
     * Replays queued requests oldest first through enqueue, so each one is either failed in place
     * or executed. The callbacks are told once the queue is empty.
     */
    private void flushQueue() {
        while (!this.pendingCalls.isEmpty()) {
            enqueue(this.pendingCalls.remove());
        }
        this.callbacks.onQueueFlushed(null);
    }
}
