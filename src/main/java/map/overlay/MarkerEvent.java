/*
 * Carries the marker an event concerns and whether a press was held; the one-argument constructor
 * sets pressed to false.
 */
package map.overlay;

/**
 * Marker event to pass to users
 */
public class MarkerEvent implements ListenerRegistry.Event {
    public final MarkerOverlay marker;
    public final boolean       pressed;
    public MarkerEvent(MarkerOverlay marker) {
        this.marker  = marker;
        this.pressed = false;
    }
    public MarkerEvent(MarkerOverlay marker,boolean pressed) {
        this.marker  = marker;
        this.pressed = pressed;
    }
}
