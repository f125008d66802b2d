/*
 * Stand-in for Google Play services' LocationServices (play-services-location), written for this
 * build. The fused-location client needs Google Play services, which no machine running this build
 * has; this one hands on to Android's LocationManager (see FusedLocationProviderApi).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
