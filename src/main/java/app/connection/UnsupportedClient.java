/*
 * GoogleApiClient whose overridden methods all throw one UnsupportedOperationException carrying
 * the message given at construction.
 */
package app.connection;

import app.api.GoogleApiClient;

public class UnsupportedClient extends GoogleApiClient {
    /**
     * Created once and rethrown on every call, so its stack trace shows where the client was
     * constructed, not the failing call.
     */
    private final UnsupportedOperationException error;

    @Override
    public boolean isConnected() {
        throw this.error;
    }

    @Override
    public boolean isConnecting() {
        throw this.error;
    }

    @Override
    public void unregisterConnectionFailedListener(GoogleApiClient.ConnectionFailedListener connectionFailedListener) {
        throw this.error;
    }

    public UnsupportedClient(String message) {
        this.error = new UnsupportedOperationException(message);
    }

    @Override
    public void connect() {
        throw this.error;
    }

    @Override
    public void disconnect() {
        throw this.error;
    }

    @Override
    public void registerConnectionFailedListener(GoogleApiClient.ConnectionFailedListener connectionFailedListener) {
        throw this.error;
    }
}
