package map.overlay;

/**
 * Holds state when the user is zooming in and out
 */
public final class ZoomLevel {

    /**
     * Static, so setMaxZoom on any instance changes the ceiling for every ZoomLevel, including
     * temporary ones.
     */
    public static float maxZoom = 7;
    private float zoom = 1.0f;


    /**
     * Accessor for the latest zoom level value
     * @return the zoom level
     */
    public float getZoom() {
        return zoom;
    }
    /**
     * Reset our zoom level
     */
    public void reset() { this.zoom = 1.0f; }

    /**
     * Change the zoom by the specified factor
     * @param factor vale to multiply the zoom by
     */
    public void multiplyBy(float factor)  {
        zoom *= factor;
        // The lower bound is applied last, so 1 wins if maxZoom drops below 1. Example: zoom 6
        // times 1.5 with max 7 clamps to 7.
        zoom = Math.max(1,Math.min(zoom, maxZoom));
    }

    /**
     * Set the specified zoom factor, range is bound to
     *  1 to the maximum zoom
     * @param newZoom level
     */
    public void setZoom(float newZoom) {
        this.zoom = Math.max(1,Math.min(newZoom,maxZoom));
    }

    /**
     * Set the maximum zoom level
     * @param newMaxZoom the new maximum zoom level
     */
    public void setMaxZoom(float newMaxZoom) {
        maxZoom = newMaxZoom;
    }


}
