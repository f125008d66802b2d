/*
 * Event with final fields that carry a map position and a flag telling whether the change came
 * from the user.
 */
package map.overlay;

import com.google.android.gms.maps.model.LatLng;

public class PositionEvent implements ListenerRegistry.Event {

    public final LatLng position;
    public final boolean fromUser;

    public PositionEvent(LatLng latLng, boolean user) {
        position = latLng;
        fromUser = user;
    }
}
