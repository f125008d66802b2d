/*
 * Chooses between an external tracker's fixes and a fallback LocationProvider. The tracker
 * callback feeds each fix to handleLocation, which stops the fallback on the first valid fix and
 * passes fixes to the listener on the UI thread. Invalid fixes arm a 6-second timer that restarts
 * the fallback and then drops tracker fixes for 5 seconds. The flags are written from tracker
 * callbacks and timer threads, and disconnect() ends tracking and both timers.
 */
package app.bluetooth.ui;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

import app.model.LocationFix;
import app.session.LocationProvider;
import app.session.UserLocationHelper;
import device.LocationTracker;

public class DeviceLocationProvider {

    private final Activity activity;
    private LocationProvider listener;
    private Timer badLocationTimer;
    private Timer ignoreTimer;

    /**
     * Set only by disconnect(); keeps a tracking-stopped callback from restarting the fallback
     * provider afterwards.
     */
    private boolean disconnected = false;
    /**
     * True while tracker fixes are being delivered and the fallback provider is stopped.
     */
    private volatile boolean usingFobLocation = false;
    private volatile boolean ignoringLocation = false;

    private LocationTracker sgClient;

    public DeviceLocationProvider(Activity activity, LocationProvider listener) {
        this.activity = activity;
        this.listener = listener;

        this.sgClient = new LocationTracker(activity, new LocationTracker.LocationListener() {
            @Override
            public void onTrackingStopped() {
                // When tracking ends on its own, both timers are cancelled and the flags cleared,
                // so the next valid fix switches back to the tracker.
                if (!disconnected) {
                    log("SG device disconnected - switch back to google client");
                    stopBadLocationTimer();
                    if (ignoreTimer != null) ignoreTimer.cancel();
                    ignoringLocation = false;
                    usingFobLocation = false;
                    listener.start();
                }
            }

            @Override
            public void onTrackingStarted() {
            }

            @Override
            public void onLocationUpdated(LocationFix newfix) {
                newfix = UserLocationHelper.applyFakeOffset(newfix);
                log("fob location =" + newfix);
                handleLocation(newfix);
            }
        });
    }

    /*
     Start badLocationTimer when location update has bad location. After 6 sec switch to google location.
     Then ignore all bad locations from fob (for 5sec). Then wait for a good location again and repeat process.
     */
    private static boolean isValidLocation(LocationFix loc) {
        // A zero latitude or longitude counts as no fix, so (0.0, 12.5) is treated as invalid.
        return loc != null && loc.lat != 0 && loc.lon != 0;
    }

    private void log(String text) {
    }

    private void handleLocation(final LocationFix location) {
        // During the 5-second window after a fallback switch, every tracker fix is dropped, valid
        // or not.
        if (ignoringLocation) {
            log("Ignore location");
            return;
        }

        if (isValidLocation(location)) {
            stopBadLocationTimer();
            if (!usingFobLocation) {
                log("mUseFobLocationProvider and disconnect google");
                usingFobLocation = true;
                listener.stop();
            }

            // Fixes arrive on tracker or timer threads; the listener is called on the activity's
            // UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log("notifyListeners with location");
                    listener.onLocationResult(location);
                }
            });
        } else {
            startBadLocationTimer();
        }
    }

    private void startBadLocationTimer() {
        // Arms only once, and only while tracker fixes are in use; an invalid fix while the
        // fallback already runs changes nothing.
        if (badLocationTimer != null || !usingFobLocation) {
            log("startBadLocationTimer - already started or not use device location");
            return;
        }

        log("startBadLocationTimer");

        badLocationTimer = new Timer("BadLocationTimer");
        // Example: an invalid fix at 0 s and no valid one by 6 s, so the fallback restarts and
        // tracker fixes are ignored until 11 s; the next valid fix after that stops the fallback
        // again.
        badLocationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log("No good external location - switch to google location");
                startIgnoreTimer();
                usingFobLocation = false; // reset that - once we'll get good data - we'll set it
                listener.start();
                badLocationTimer = null;
            }
        }, 6000);
    }

    private void startIgnoreTimer() {
        log("startIgnoreTimer");
        ignoringLocation = true;

        ignoreTimer = new Timer("IgnoreLocationTimer");
        ignoreTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log("finish ignore timer");
                ignoringLocation= false;
            }
        }, 5000);
    }

    private void stopBadLocationTimer() {
        // Reads the field once, so a timer task clearing it at the same moment cannot cause a null
        // dereference between the check and cancel.
        Timer timer = badLocationTimer;
        if (timer == null) return;

        log("STOP bad location timer");

        timer.cancel();
        badLocationTimer = null;

    }

    public void disconnect() {
        log("disconnect SGDeviceLocationProvider");
        stopBadLocationTimer();
        if (ignoreTimer != null) ignoreTimer.cancel();
        disconnected = true;
        sgClient.destroy();
    }

    public boolean isUsingFobLocation() {
        return usingFobLocation;
    }
}
