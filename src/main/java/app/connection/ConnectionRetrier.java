/*
 * Runs API requests for a ConnectionOwner and reacts when the remote side dies. submit hands each
 * request to the owner's request tracker and then to the client for its key. A DeadObjectException
 * becomes a posted suspension with cause 1, which cancels the owner's connection and tells its
 * listeners. The retrying flag links tryReconnect and resumeConnection: the first sets it while
 * pending operations run, and the second clears it and posts onConnected(null) to the listeners.
 * The connect, failure and loss callbacks do nothing here.
 */
package app.connection;

import android.os.Bundle;
import android.os.DeadObjectException;

import app.api.GoogleApi;
import app.api.Result;
import app.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import normeza.Releasable;

public class ConnectionRetrier implements ConnectionCallbacks {
    /**
     * Set by tryReconnect when the owner's callbacks are busy and cleared only by
     * resumeConnection; it is also reported to listeners on suspension.
     */
    private boolean retrying = false;
    private final ConnectionOwner owner;

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult, GoogleApi<?> googleApi, boolean optional) {
    }

    @Override
    public void onConnectionLost() {
    }

    public ConnectionRetrier(ConnectionOwner connectionOwner) {
        this.owner = connectionOwner;
    }

    /**
     * Returns the same request whether it ran, was failed or hit a dead remote. The suspension is
     * posted through the owner rather than handled on the calling thread.
     */
    @Override
    public <A extends GoogleApi.AnyClient, T extends ApiRequest<? extends Result, A>> T submit(T request) {
        try {
            executeRequest(request);
        } catch (DeadObjectException e) {
            this.owner.post(new ConnectionOwner.Operation(this) {
                @Override
                public void run() {
                    ConnectionRetrier.this.onConnectionSuspended(1);
                }
            });
        }
        return request;
    }

    /**
     * Cancels the owner's connection first, then reports the cause together with the current
     * retrying flag.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        this.owner.cancelConnection(null);
        this.owner.listeners.onConnectionLost(cause, this.retrying);
    }

    /**
     * The request is enqueued in the tracker before any outcome is decided, so even a request
     * failed here is tracked.
     */
    private <A extends GoogleApi.AnyClient> void executeRequest(ApiRequest<? extends Result, A> apiRequest) throws DeadObjectException {
        this.owner.callbacks.requestTracker.enqueue(apiRequest);
        GoogleApi.Client client = this.owner.callbacks.getResultFor(apiRequest.getClientKey());
        // A disconnected client whose key the owner still lists gets status 17 and does not run.
        if (!client.isConnected() && this.owner.clients.containsKey(apiRequest.getClientKey())) {
            apiRequest.setFailedResult(new Status(17));
            return;
        }
        if (client instanceof Releasable) {
            ((Releasable) client).release();
            client = null;
        }
        ((ApiRequest) apiRequest).run(client);
    }

    /**
     * Returns true only after cancelling the connection when nothing is busy. While a retry is
     * marked it returns false at once. On a busy call it marks the retry, runs every pending
     * operation in turn and returns false.
     */
    @Override
    public boolean tryReconnect() {
        if (this.retrying) {
            return false;
        }
        if (this.owner.callbacks.isBusy()) {
            this.retrying = true;
            for (PendingOperation pendingOperation : this.owner.callbacks.pendingOperations) {
                pendingOperation.execute();
            }
            return false;
        }
        this.owner.cancelConnection(null);
        return true;
    }

    /**
     * Does nothing unless a retry is marked, so a second call with no new tryReconnect in between
     * posts nothing.
     */
    @Override
    public void resumeConnection() {
        if (this.retrying) {
            this.retrying = false;
            this.owner.post(new ConnectionOwner.Operation(this) {
                @Override
                public void run() {
                    ConnectionRetrier.this.owner.listeners.onConnected(null);
                }
            });
        }
    }
}
