/*
 * Declares starting and stopping location updates delivered to a LocationListener, and reading the
 * last known Location.
 */
package location;

import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

public interface FusedLocationApi {
    p0.d_2<Status> requestLocationUpdates(p0.c_2 paramGoogleApiClient, LocationRequest paramLocationRequest, LocationListener paramLocationListener);

    p0.d_2<Status> removeLocationUpdates(p0.c_2 paramGoogleApiClient, LocationListener paramLocationListener);

    Location getLastLocation(p0.c_2 paramGoogleApiClient);
}
