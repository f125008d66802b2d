/*
 * Immutable sign-in options passed as GoogleApi options. The Builder is the only way shown to
 * create them, and it yields every flag false and every String and Long null; DEFAULT holds one
 * such instance. The getters return the stored fields unchanged.
 */
package app.connection;

import app.api.GoogleApi;

public final class AuthOptions implements GoogleApi.ApiOptions {
    public static final AuthOptions DEFAULT = new Builder().build();
    private final boolean forceCodeExchange;
    private final boolean idTokenRequested;
    private final String serverClientId;
    private final boolean requestProfile;
    private final boolean requestEmail;
    private final String hostedDomain;
    private final Long expirationTime;
    private final Long clientLifetime;

    public static final class Builder {
        /**
         * Ignores any state and always passes the same all-false, all-null arguments.
         */
        public AuthOptions build() {
            return new AuthOptions(false, false, null, false, null, false, null, null);
        }
    }

    /**
     * The parameter order differs from the field order: hostedDomain comes before requestEmail,
     * and callers must follow the parameter order.
     */
    private AuthOptions(boolean forceCodeExchange, boolean idTokenRequested, String serverClientId, boolean requestProfile, String hostedDomain, boolean requestEmail, Long expirationTime, Long clientLifetime) {
        this.forceCodeExchange = forceCodeExchange;
        this.idTokenRequested = idTokenRequested;
        this.serverClientId = serverClientId;
        this.requestProfile = requestProfile;
        this.requestEmail = requestEmail;
        this.hostedDomain = hostedDomain;
        this.expirationTime = expirationTime;
        this.clientLifetime = clientLifetime;
    }

    public final String getServerClientId() {
        return this.serverClientId;
    }

    public final boolean isIdTokenRequested() {
        return this.idTokenRequested;
    }

    public final boolean isForceCodeExchange() {
        return this.forceCodeExchange;
    }

    public final boolean isRequestEmail() {
        return this.requestEmail;
    }

    public final String getHostedDomain() {
        return this.hostedDomain;
    }

    public final boolean isRequestProfile() {
        return this.requestProfile;
    }

    public final Long getExpirationTime() {
        return this.expirationTime;
    }

    public final Long getClientLifetime() {
        return this.clientLifetime;
    }
}
