package map.overlay;

import android.graphics.PointF;

/**
 * Event to be dispatched to listeners
 */
public class RotationEvent implements ListenerRegistry.Event {
    /**
     * The pivot is in screen pixels from the projection adapter, and the angle is in degrees.
     */
    private final PointF pivot ;
    private final double angle;

    /**
     * Create the event
     * @param pivot the point we'll pivit
     * @param angle in degrees
     */
    public RotationEvent(PointF pivot,double angle) {
        this.pivot= pivot;
        this.angle = angle;
    }

    public PointF getPivot() {
        return pivot;
    }

    public double getAngle() {
        return angle;
    }
}
