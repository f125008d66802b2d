/*
 * Collects the user's position from the fused location API, passes each fix to the registered
 * OnLocationListener objects and remembers the latest one. start() builds the GoogleApiClient on
 * first use and connects it. On connection the last known fix is delivered, then periodic updates
 * are requested unless only one update was asked for. Every incoming fix goes through
 * applyFakeOffset, which, when the static fake switch is on, swaps in a fixed point, optionally
 * jittered, and can step the hole number. startAll also attaches a DeviceLocationProvider, and
 * Google updates stop while that provider reports using the fob.
 */
package app.session;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import app.bluetooth.ui.DeviceLocationProvider;
import app.model.CourseLocationFix;
import app.model.LocationFix;
import app.util3.GeoUtils;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.common.ConnectionResult;
import location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * store current course location for user and notify listeners about location changes
 */
public class UserLocationHelper implements LocationProvider {
    /**
     * One-shot flag: the next withCoords call on a CourseLocationFix increments routeIndex, uses
     * it as the hole number, then clears the flag.
     */
    public static boolean advanceRoute;
    /**
     * When true, applyFakeOffset also adds a small random offset to the fake coordinates.
     */
    private static boolean fakeJitterEnabled;
    /**
     * used only when fakeLocationEnabled=true
     */
    public static int routeIndex = 1;


    /**
     * @return copy of location, applied Fake offset or source location if Fake Location disabled
     */
    public static LocationFix applyFakeOffset(final LocationFix location) {
        // With faking off, the same instance comes back unchanged, null included.
        if (!fakeLocationEnabled) {
            return location;
        }

        if (location == null) return null;

        // Builds a new fix at fixed coordinates; the source fix is not modified.
        LocationFix fakeLocation = withCoords(location, 32.498985, -90.19479  );

        if (fakeJitterEnabled) {
            // Each coordinate moves up or down by less than 0.0001 degrees, since Math.random() is
            // in [0,1). For example, a latitude of 32.498985 ends strictly between 32.498885 and
            // 32.499085.
            final double lowerLat = fakeLocation.lat - Math.random() / 10000.D;
            final double lowerLon = fakeLocation.lon - Math.random() / 10000.D;
            fakeLocation = withCoords(fakeLocation,
                    Math.random() > 0.5 ? fakeLocation.lat + Math.random() / 10000.D : lowerLat,
                    Math.random() > 0.5 ? fakeLocation.lon + Math.random() / 10000.D : lowerLon);
        }

        return fakeLocation;
    }

    /**
     * Static and false by default, so fixes pass through unchanged unless it is set.
     */
    private static boolean fakeLocationEnabled;

    /**
     * Course fixes keep their version, mode, time and provider, get a constant course definition
     * id, and keep a non-zero hole number or else take routeIndex. Plain fixes carry only lat,
     * lon, fix and provider, so fields such as time are not copied.
     */
    private static LocationFix withCoords(final LocationFix location, double lat, double lng) {
        final LocationFix.LocationFixBuilder b;
        if (location instanceof CourseLocationFix) {
            final CourseLocationFix ret = (CourseLocationFix) location;
            byte hole = ret.holeNumber != 0 ? ret.holeNumber : (byte) routeIndex;
            if (advanceRoute) {
                // Pre-increment: with routeIndex 1 the hole becomes 2; the byte cast wraps once
                // the index passes 127.
                hole = (byte) ++routeIndex;
                Log.v("!!!!", "advance to " + routeIndex);
                advanceRoute = false;
            }
            b = new CourseLocationFix.CourseLocationFixBuilder()
                    .setCourseDefId(11936)
                    .setCourseVersionId(ret.courseVersionId)
                    .setHoleNumber(hole).setMode(ret.mode).setTime(ret.time).setProvider(ret.provider).setFix((byte) 2).setLat(lat).setLon(lng);
        } else {
            b = new LocationFix.LocationFixBuilder().setLat(lat).setLon(lng)
                    .setFix((byte) 2).setProvider(location.provider);
        }
        return b.build();
    }


    /**
     * Location update interval, milliseconds.
     */
    private static final int LOCATION_INTERVAL_BACKGROUND = 1000;

    private GoogleApiClient googleClient;
    private DeviceLocationProvider deviceProvider;

    private static void logInfo(String info) {
        // logging is disabled
    }

    /**
     * Reports only the GPS provider; false when no LocationManager is available.
     */
    public static boolean isGpsEnabled(Context context){
        LocationManager mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean onGPS = false;
        if(mLocationManager!=null) {
            onGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return onGPS;
    }

    /**
     * Gates dispatch: fixes arriving while false are stored but not passed to listeners.
     */
    private boolean started = false;

    private final List<OnLocationListener> listeners = new ArrayList<>();

    private LocationFix lastLocation = null;

    private final Activity activity;
    private final LocationRequest locationRequest;

    public UserLocationHelper(Activity activity, OnLocationListener listener) {
        this(activity, LocationRequest.PRIORITY_HIGH_ACCURACY, listener);
    }

    public UserLocationHelper(Activity activity, int priority, OnLocationListener listener) {
        this.activity = activity;
        addListener(listener);


        // Built once per instance; setNumUpdates changes it later and must be called before start
        // for the single-update check in onConnected to apply.
        locationRequest = LocationRequest.create()
                .setPriority(priority)
                .setFastestInterval(LOCATION_INTERVAL_BACKGROUND) // lowest interval.
                .setInterval(LOCATION_INTERVAL_BACKGROUND);

    }


    private void connectGoogleClient() {
        // One client per helper; later start calls reconnect the same client.
        if (googleClient != null) {
            return;
        }

        googleClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // A fix that is already available is delivered before any updates are
                        // requested. If such a fix exists and locationRequest.getNumUpdates() equals 1, no
                        // update request is made.
                        final Location location = LocationServices.FusedLocationApi.getLastLocation(googleClient);
                        // With no last known fix, updates are requested whatever the update count.
                        if (location != null) {
                            final LocationFix fix = applyFakeOffset(GeoUtils.toGpsFix(location));
                            onLocationResult(fix);
                            // With the request's default count, which is unlimited, updates are
                            // always requested after the initial fix.
                            if (locationRequest.getNumUpdates() == 1) {
                                return;
                            }
                        }
                        requestLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.w("UserLocationHelper", "onConnectionSuspended. Code: " + i);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.w("UserLocationHelper",
                                "Can not connect to Google API. ( Error code: " + connectionResult.getErrorCode() + ")");
                    }
                })
                .build();
    }

    private LocationListener googleListener =  new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            logInfo("google location received : " + location);
            final LocationFix fix = applyFakeOffset(GeoUtils.toGpsFix(location));
            // While the device provider uses the fob, the Google fix is dropped and stop() removes
            // updates and disconnects, though started stays true.
            if (deviceProvider != null && deviceProvider.isUsingFobLocation()) {
                logInfo("Google location come but use FOB - disconnect google");
                stop();
            } else {
                onLocationResult(fix);
            }
        }
    };

    private void requestLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, googleListener);
    }

    @Override
    public void start() {
        started = true;
        connectGoogleClient();
        // Connecting triggers onConnected, which delivers the first fix and requests updates.
        if (!googleClient.isConnected()) {
            logInfo("connect google client");
            googleClient.connect();
        } else {
            logInfo("google client already connected");
        }
    }

    @Override
    public void onLocationResult(LocationFix location) {
        // Stored before the started check, so getLastLocation reflects fixes received while
        // stopped.
        lastLocation = location;
        if (!started) {
            return;
        }

        // Each listener is called separately; an exception is printed and the remaining listeners
        // still receive the fix.
        for (OnLocationListener listener : listeners) {
            try {
                listener.onLocation(location);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        // Leaves started and the client object in place; updates are removed only while connected,
        // and IllegalStateException from a client in transition is swallowed.
        if (googleClient != null) {
            try {
                if (googleClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, googleListener);
                }
                if (googleClient.isConnected() || googleClient.isConnecting()) {
                    googleClient.disconnect();
                }
            } catch (IllegalStateException ex) {
                // ignored
            }
        }
    }

    /**
     * Add location listener.
     * @param listener OnLocationListener listener
     */
    public void addListener(OnLocationListener listener) {
        // Null and already registered listeners, by equals, are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns this for chaining; call it before start.
     */
    public UserLocationHelper setNumUpdates(int numUpdates) {
        locationRequest.setNumUpdates(numUpdates);
        return this;
    }


    public void startAll() {
        start();
        // The device provider is created after the Google client starts and receives this helper.
        deviceProvider = new DeviceLocationProvider(activity, this);

    }

    public void disconnectAll() {
        logInfo("UserLocation - disconnect()");
        disconnect(true);
    }


    //permanent = true also removes all listeners
    public void disconnect(boolean permanent) {
        logInfo("UserLocation - disconnect()");
        if (permanent) {
            listeners.clear();
        }

        if (deviceProvider != null) {
            deviceProvider.disconnect();
            deviceProvider = null;
        }

        stop();
        started = false;
    }


    /**
     * May be null, or a fix received while stopped.
     */
    public LocationFix getLastLocation() {
        return lastLocation;
    }

    public void removeListener(OnLocationListener listener) {
        listeners.remove(listener);
    }

}
