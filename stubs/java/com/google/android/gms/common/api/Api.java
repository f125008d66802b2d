/*
 * Stand-in for Google Play services' Api (play-services-base), written for this build.
 * The fused-location client needs Google Play services, which no machine running this build has;
 * LocationServices names its API with this type. The stand-in client serves only that one API.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
