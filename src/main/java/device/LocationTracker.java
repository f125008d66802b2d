/*
 * Polls the logged-in session's device for location fixes and delivers them to a listener. A
 * DeviceConnectionReceiver calls startTracking on each connected broadcast, and also at once when
 * already logged in. startTracking picks a polling interval from the device's logger type, obtains
 * a LocationSource and starts a Timer that reads and forwards a fix on each tick. Logging out or
 * destroy cancels the timer and clears the started flag so a later connect can restart.
 */
package device;

import android.content.Context;

import com.valrelio.mobile.core.SkyApp;

import java.util.Timer;
import java.util.TimerTask;

import app.ble.BaseDevice;
import app.errors.DeviceException;
import app.errors.ErrorDetailException;
import app.tracking.device.DeviceInfoReader;
import app.location.LocationProvider;
import app.model.LocationFix;
import app.tracking.device.LocationSource;

public class LocationTracker {
    private final LocationListener listener;
    private DeviceConnectionReceiver connectionReceiver;
    private volatile LocationSource provider;
    private volatile Timer timer;
    private long intervalMs;
    /**
     * Guards startTracking so repeated connected broadcasts do not create a second timer; only
     * stopTracking clears it.
     */
    private boolean notifiedConnected;

    public LocationTracker(final Context context, LocationListener listener) {
        this.listener = listener;
        // Passing true makes the receiver call startTracking from inside this constructor when the
        // user is already logged in.
        connectionReceiver = new DeviceConnectionReceiver(context, true) {
            @Override
            public void onConnected() {
                startTracking();
            }

            @Override
            public void onDisconnected() {

            }
        };
    }

    private void updateLocation() {
        if (SkyApp.isLoggedIn()) {
            LocationSource source = provider;
            if (source == null) return;
            try {
                notifyLocation(source.readLocation());
            } catch (DeviceException e) {
                e.printStackTrace();
                // A failed read is reported to the listener as a null fix rather than skipped.
                notifyLocation(null);
            }
        } else {
            stopTracking();
        }
    }

    private void log(String msg) {
    }

    private void notifyLocation(LocationFix locations) {
        log("notifyLocation = " + locations);
        if (listener != null) {
            listener.onLocationUpdated(locations);
        }
    }

    private void startTracking() {
        if (!notifiedConnected && SkyApp.isLoggedIn()) {
            BaseDevice device = SkyApp.getSession().getDevice();
            if (device == null) return;
            log("notifyOnConnected");
            notifiedConnected = true;
            try {
                LocationProvider activeLogger = device.logger;
                // Interval example: an SW2 logger polls every 500 ms, LINXGT or LX4 every 900 ms,
                // another Linx-family logger every 500 ms and any other every 3000 ms.
                if (activeLogger == LocationProvider.SW2) {
                    intervalMs = 500;
                } else if (activeLogger == LocationProvider.LINXGT || activeLogger == LocationProvider.LX4) {
                    intervalMs = 900;
                } else {
                    intervalMs = activeLogger.isLinxFamily() ? 500 : 3000;
                }
                provider = new DeviceInfoReader(device).getLocationSource();
            } catch (ErrorDetailException e) {
                e.printStackTrace();
                // Without a location source no timer starts and onTrackingStarted is not called,
                // yet notifiedConnected stays true, so further connect broadcasts are ignored
                // until stopTracking runs.
                provider = null;
            }

            if (provider != null) {
                if (listener != null) {
                    listener.onTrackingStarted();
                }
                scheduleUpdates();
            }
        }
    }

    /**
     * Listeners hear onTrackingStopped only when a timer was actually running.
     */
    private synchronized void stopTracking() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            provider = null;
            log("notifyOnDISCONNECTED");
            if (listener != null) {
                listener.onTrackingStopped();
            }
        }
        notifiedConnected = false;
    }

    private void scheduleUpdates() {
        // This direct read runs on the caller's thread. The timer's zero delay triggers a second
        // read right after on the LocationTimer thread, where all later listener calls happen.
        updateLocation();
        log("start timer for get location");
        timer = new Timer("LocationTimer");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateLocation();
            }
        }, 0, intervalMs);
    }

    public void destroy() {
        log("onDestroy");
        connectionReceiver.unregister();
        stopTracking();
    }

    public interface LocationListener {
        void onLocationUpdated(LocationFix locationFix);
        void onTrackingStarted();

        void onTrackingStopped();
    }
}
