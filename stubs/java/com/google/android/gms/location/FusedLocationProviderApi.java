/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), written
 * for this build. The fused provider runs inside Google Play services, which no machine running
 * this build has. This one hands on to Android's LocationManager: high-accuracy requests listen to
 * the GPS and network providers, other priorities to the network provider (or GPS where there is
 * no network provider), so a Robolectric run can feed fixes through ShadowLocationManager.
 * The listener type is the tree's location.LocationListener (Google's LocationListener).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import location.LocationListener;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registrations = new HashMap<>();

    /**
     * @return the newest last known fix of the GPS and network providers, or null
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null
                    || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * A listener already registered is registered again with the new request.
     */
    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);

        android.location.LocationListener forwarder = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (++delivered >= request.getNumUpdates()) {
                    manager.removeUpdates(this);
                    registrations.remove(listener);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        registrations.put(listener, forwarder);

        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        for (String provider : providersFor(manager, request.getPriority())) {
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, looper);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener forwarder = registrations.remove(listener);
        if (forwarder != null) {
            manager.removeUpdates(forwarder);
        }
    }

    private static List<String> providersFor(LocationManager manager, int priority) {
        List<String> providers = new ArrayList<>();
        List<String> all = manager.getAllProviders();
        boolean network = all.contains(LocationManager.NETWORK_PROVIDER);
        if (network) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if ((priority == LocationRequest.PRIORITY_HIGH_ACCURACY || !network)
                && all.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
