/*
 * Callback receiving each new Location; FusedLocationApi takes it when starting and stopping
 * updates.
 */
package location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
