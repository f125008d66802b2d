/*
 * Bound service that returns the binder of one lazily created SkyAccountAuthenticator, and only
 * for account-authenticator bind requests.
 */
package com.valrelio.mobile.core.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import sync.SkyAccountAuthenticator;

public class AuthenticationService extends Service
{
  /**
   * Static, so the first service instance becomes its context and later instances reuse it.
   */
  private static SkyAccountAuthenticator authenticator = null;

  private SkyAccountAuthenticator getAuthenticator() {
     if (authenticator == null) {
		 authenticator = new SkyAccountAuthenticator(this);
     }
     return authenticator;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
	  Log.i("Authenticator", "onBind: "+intent);
	  if ("android.accounts.AccountAuthenticator".equals(intent.getAction())){
		  return getAuthenticator().getIBinder();
	  }
	  return null;
  }
}
