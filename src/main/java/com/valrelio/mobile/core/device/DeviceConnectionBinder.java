/*
 * Keeps at most one connection to the Bluetooth device whose address is saved in the device
 * settings, and exposes it to bound clients. onConnected starts a thread that disconnects and then
 * connects. connectToDevice either rebroadcasts an existing connection, arms a wait timer while no
 * usable saved device exists, or builds, opens and reads the device and then broadcasts connected.
 * After a connect passes open and the info read without an exception, a status timer checks every
 * 2 seconds and, once the connection has closed, tears it down with a disconnect broadcast and
 * connects again. Connect, disconnect and reconnect synchronize on the binder, so timer threads
 * and the onConnected thread never run them at once.
 */
package com.valrelio.mobile.core.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.valrelio.skycaddie.R;

import java.util.Timer;
import java.util.TimerTask;

import app.ble.BaseDevice;
import app.bluetooth.ui.DeviceSettings;
import app.config.DeviceConfig;
import app.tracking.device.DeviceInfoReader;
import app.errors.DeviceException;
import app.errors.ErrorDetailException;
import app.model.ReaderInfo;
import device.DeviceConnectionReceiver;
import device.DeviceService;

class DeviceConnectionBinder extends Binder implements DeviceService {

	/**
	 * Repeating 2-second check on its own timer thread that recovers a connection which has closed
	 * underneath the binder; LOCK guards creating and cancelling the timer.
	 */
	private class StatusTimer {

		private Timer timer;
		private final Object LOCK = new Object();

		void startPolling() {
			if (timer != null) {
				log("UpdateStatus - already started");
				return;
			}
			log("UpdateStatus - start timer");
			synchronized (LOCK) {
				timer = new Timer("UpdateStatus");
				timer.schedule(new TimerTask() {
					@Override
					public void run() {

						// A null connection means no connect has completed, so nothing is done.
						// Stopping first keeps the check from firing again while the reconnect
						// below runs.
						if (connection != null && !connection.isOpen()) {
							log("status timer: device disconnected");
							stopPolling();
							log("status timer: disconnectFromDevice");
							disconnectFromDevice(true);
							log("status timer: connectToDevice");
							connectToDevice();
						}
					}
				}, 2000, 2000);
			}
		}

		void stopPolling() {
			log("cancel updateStatus");
			synchronized (LOCK) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		}
	}

	/**
	 * Retries connectToDevice once a saved device can be resolved; the first check and each repeat
	 * are timeoutMs apart.
	 */
	private class WaitTimer {

		private Timer timer;
		private final Object LOCK = new Object();

		private long timeoutMs;

		WaitTimer(long timeoutMs) {
			this.timeoutMs = timeoutMs;
		}

		void startWaiting() {
			if (timer != null) {
				log("waitForDevice - already started");
				return;
			}
			log("waitForDevice - start timer");
			synchronized (LOCK) {
				timer = new Timer("WaitConnection");
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Only the saved address is checked here. If the device still has no name,
						// connectToDevice arms this timer again.
						if (getSavedDevice() != null) {
							stopWaiting();
							log("waitForDevice - try connectToDevice");
							connectToDevice();
						}
					}
				}, this.timeoutMs, this.timeoutMs);
			}
		}

		void stopWaiting() {
			log("cancel waitForDevice");
			synchronized (LOCK) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		}
	}

	private BluetoothAdapter bluetoothAdapter;
	private BaseDevice connection;
	private ReaderInfo deviceInfo;

	private final Context context;
	private final WaitTimer waitTimer;
	private final StatusTimer statusTimer;

	DeviceConnectionBinder(Context context) {
		this.context = context;
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		// The retry interval comes from a string resource, so a non-numeric value makes the
		// constructor throw NumberFormatException.
		this.waitTimer = new WaitTimer(Long.parseLong(context
				.getString(R.string.fob_reconnect_timeout_msec)));
		this.statusTimer = new StatusTimer();
	}

	private synchronized void connectToDevice() {
		log("connectToDevice");

		if (this.connection != null) {
			log("connectToDevice - already exists - broadcastConnected");
			DeviceConnectionReceiver.sendConnected(context);
			return;
		}

		BluetoothDevice device = getSavedDevice();

		if (device == null) {
			log("connectToDevice - no device configured - wait");
			waitTimer.startWaiting();
			return;
		}

		if (TextUtils.isEmpty(device.getName())) {
			log("connectToDevice - device name NULL (or empty) - wait");
			waitTimer.startWaiting();
			return;
		}

		log("connectToDevice - create device and open. device name="
				+ device.getName());

		log("saved device type ="
				+ DeviceSettings.readDeviceType(context));

		BaseDevice newDevice = new DeviceConfig().withDevice(device)
				.withContext(context)
				.withDeviceType(DeviceSettings.readDeviceType(context)).build();

		try {
			newDevice.open();

			if (newDevice.isOpen()) {

				log("device status: Opened. Wait 2 sec before get device info");

				try {
					// The pause gives the newly opened device 2 seconds before its info is read.
					// An interrupt is printed and the read goes ahead at once.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				loadDeviceInfo(newDevice);

				// The connection is published only after the info read succeeds, so a throwing
				// read leaves connection null and the catch blocks close the new device.
				this.connection = newDevice;
				DeviceConnectionReceiver.sendConnected(context);
			}
			statusTimer.startPolling();
		} catch (DeviceException e) {
			log("error during open connection and get device status");
			e.printStackTrace();
			log("1. call close device.");
			// On DeviceException the device is closed, a disconnect is broadcast, and the wait
			// timer schedules another attempt. On ErrorDetailException (a type with no profile)
			// the device is only closed.
			newDevice.close();
			log("2. broadcast disconnected.");
			DeviceConnectionReceiver.sendDisconnected(context);
			log("3. start wait before try connection again.");
			waitTimer.startWaiting();
		} catch (ErrorDetailException e) {
			e.printStackTrace();
			newDevice.close();
		}
	}

	/**
	 * Both timers are stopped first so neither can start a new connect while state is cleared.
	 * deviceInfo is reset so the next connection reloads it.
	 */
	private synchronized void disconnectFromDevice(boolean isBroadcast) {
		log("disconnectFromDevice");
		waitTimer.stopWaiting();
		statusTimer.stopPolling();
		if (this.connection != null) {
			this.connection.close();
		}
		this.connection = null;
		this.deviceInfo = null;
		if (isBroadcast) {
			log("disconnectDevice : broadcastDisconnected");
			DeviceConnectionReceiver.sendDisconnected(context);
		}
	}

	/**
	 * Returns null when there is no adapter, Bluetooth is off, or no address is saved. The address
	 * is upper-cased because BluetoothAdapter.getRemoteDevice rejects lower-case hex digits.
	 */
	private BluetoothDevice getSavedDevice() {
		BluetoothDevice device = null;
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			String address = DeviceSettings.readDeviceAddress(context);
			if (!TextUtils.isEmpty(address)) {
				device = bluetoothAdapter.getRemoteDevice(address.toUpperCase());
			}
		}
		return device;
	}

	private void loadDeviceInfo(BaseDevice connection)
			throws DeviceException, ErrorDetailException {
		deviceInfo = new DeviceInfoReader(connection).getInfo().readPosition();
	}

	private void log(String msg) {
		Log.v("!!!! SGDeviceService", msg);
	}

	/**
	 * Disconnects without a broadcast, so listeners see only the outcome of the fresh connect
	 * attempt.
	 */
	private synchronized void reconnect() {
		log("reconnectToDevice: disconnect and connect");
		disconnectFromDevice(false);
		connectToDevice();
	}

	@Override
	public void onConnected() {
		log("connectMyDevice - start connect thread");
		// The work runs on a new thread because a connect blocks for the open and a 2-second
		// sleep.
		new Thread(new Runnable() {
			@Override
			public void run() {
				reconnect();
			}
		}).start();
	}

	@Override
	public ReaderInfo getSettings() {
		// Device info loads lazily while connected. On failure it is printed and null is returned.
		// The connection is read once, as the status timer may drop it meanwhile; the method is not
		// synchronized, so callers on the main thread don't wait for a connect.
		BaseDevice current = connection;
		if (current != null && current.isOpen() && deviceInfo == null) {
			try {
				loadDeviceInfo(current);
			} catch (ErrorDetailException | DeviceException e) {
				e.printStackTrace();
			}
		}
		return deviceInfo;
	}

	@Override
	public boolean isConnected() {
		return (connection != null) && connection.isOpen();
	}

	@Override
	public BaseDevice getDevice() {
		return connection;
	}
}
