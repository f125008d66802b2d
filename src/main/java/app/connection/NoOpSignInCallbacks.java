/*
 * Every callback of the sign-in response stub has an empty body, so any result delivered to this
 * object is discarded.
 */
package app.connection;

import app.common.ConnectionResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class NoOpSignInCallbacks extends SignInResponse.Stub {
    @Override
    public void onComplete(ConnectionResult connectionResult, IntentResult intentResult) {
    }

    @Override
    public void onResult(Status status) {
    }

    @Override
    public void onSignInSuccess(Status status, GoogleSignInAccount googleSignInAccount) {
    }

    @Override
    public void onSignOutStatus(Status status) {
    }
}
