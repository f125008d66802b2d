/*
 * Asks AccountManager for an auth token of a fixed account type and feature, and lets the
 * framework show account choice or login screens on top of the given activity. The token string
 * goes to a callback supplied by the caller. If the request is cancelled or fails, the activity is
 * finished instead of the callback being called.
 */
package app.session;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

public class AuthTokenFetcher {
  private Activity activity;

  public interface AuthTokenCallback {
    void onAuthToken(String token);
  }

  public AuthTokenFetcher(Activity activity) {
    if (activity == null) {
      throw new NullPointerException("activity");
    }
    this.activity = activity;
  }

  public void fetchAuthToken(final AuthTokenCallback callback) {
    AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {
      @Override public void run(AccountManagerFuture<Bundle> future) {
        if (future.isCancelled()) {
          activity.finish();
          return;
        }
        try {
          // getString yields null when the result bundle lacks the token key, and that null is
          // passed on to the callback as is.
          callback.onAuthToken(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
        } catch (Exception e) {
          e.printStackTrace();
          activity.finish();
        }
      }
    };

    AccountManager.get(activity).getAuthTokenByFeatures("com.valrelio.mobile.account", "com.valrelio.mobile.account.AUTHTOKEN",
        null, activity, null, null, authCallback, null);
  }
}
