/*
 * Bound service that returns the binder of one lazily created, process-wide SyncAdapter for every
 * bind, whatever the intent's action.
 */
package com.valrelio.mobile.core.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sync.SyncAdapter;

public class SyncService extends Service
{
  private static SyncAdapter syncAdapter = null;

  private SyncAdapter getSyncAdapter() {
     if (syncAdapter == null) {
		 syncAdapter = new SyncAdapter(this);
     }
     return syncAdapter;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return getSyncAdapter().getSyncAdapterBinder();
  }
}
