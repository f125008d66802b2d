/*
 * Holds a map selection: a position and start and end distance-band markers; reset clears both
 * markers but leaves the position.
 */
package app.round2;

import com.google.android.gms.maps.model.LatLng;

import app.round.DistanceBand;

public class MapSelectionState {
    private DistanceBand endMarker;
    private DistanceBand startMarker;
    private LatLng position;

    public void setPosition(com.google.android.gms.maps.model.LatLng latLng) {

        this.position = latLng;
    }

    public void reset() {
        endMarker = null;
        startMarker = null;
    }
}
