/*
 * Keeps an axis-aligned rectangle as four x,y,z corners in one 12-float array. The top-left origin
 * at indices 0 and 1 is the only stored input, and setSize rebuilds the other three corners from
 * it. Translate therefore moves the origin and then re-derives the rest.
 */
package graphics;

import android.graphics.RectF;

import java.util.Arrays;

/**
 * Wrapper for computing the bounding quad of a shape
 */
public class QuadShape {
    private final float[] coords;

    public QuadShape(float originX, float originY, float width, float height) {
        coords = new float[12];
        Arrays.fill(coords, 0.0f);
        coords[0] = originX;
        coords[1] = originY;

        setSize(width, height);
    }

    public QuadShape(float[] coords) {
        this.coords = new float[12];
        Arrays.fill(this.coords, 0.0f);
        System.arraycopy(coords, 0, this.coords, 0, 12);
    }

    public RectF getBounds() {
        return new RectF(coords[0], coords[7], coords[6], coords[1]);
    }

    /**
     * Returns the live array, so edits by the caller change the shape.
     */
    public float[] getCoords() {
        return coords;
    }

    public void translate(float x, float y) {
        float right = coords[6];
        float left = coords[0];
        float top = coords[1];
        float bottom = coords[4];

        coords[0] = left + x;
        // Y is subtracted, so a positive y moves the quad down.
        coords[1] = top - y;

        setSize(right - left, top - bottom); //reset shape coords
    }

    /**
     * Height is subtracted from the origin y. For example, origin (0,10) with size 4 by 3 gives
     * corners (0,10),(0,7),(4,7),(4,10).
     */
    public void setSize(float width, float height) {
        coords[3] = coords[0];
        coords[4] = coords[1] - height;

        coords[6] = coords[0] + width;
        coords[7] = coords[4];

        coords[9] = coords[6];
        coords[10] = coords[1];
    }
}
