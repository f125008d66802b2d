/*
 * Gives both location callbacks empty bodies, so a subclass overrides only the one it needs.
 */
package location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public abstract class LocationCallbackAdapter {
    public void onLocationResult(LocationResult paramLocationResult) {
    }

    public void onLocationAvailability(LocationAvailability paramLocationAvailability) {
    }
}
