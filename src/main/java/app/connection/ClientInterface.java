/*
 * Callbacks a client receives for account changes, connection up and down, and sign-in responses,
 * on top of GoogleApi.Client.
 */
package app.connection;

import app.api.GoogleApi;
import normeza.AccountAccessor;

public interface ClientInterface extends GoogleApi.Client {
    void onAccountChanged(AccountAccessor accountAccessor, boolean enabled);

    void onConnected();

    void onDisconnected();

    void onSignInResponse(SignInResponse signInResponse);
}
