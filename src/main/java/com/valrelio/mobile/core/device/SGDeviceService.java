/*
 * Sticky Android service that gives every binding client one DeviceConnectionBinder, created on
 * the first bind and reused afterwards.
 */
package com.valrelio.mobile.core.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SGDeviceService extends Service {

	private void logCall(String cmd) {

	}

	private IBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		if (this.binder == null) {
			this.binder = new DeviceConnectionBinder(this);
		}
		return this.binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logCall("onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}
