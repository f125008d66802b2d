package com.valrelio.mobile.map.item;

import android.opengl.GLES20;

/**
 * A straight line from start to end (x,y,z each), solid or dashed.
 */
public class PolylineItem extends PolylineRenderer {

    /**
     * Length of a dash and of the gap after it, in map units.
     */
    private static final float DASH = 20f;

    private final boolean dashed;

    public PolylineItem(float[] start, float[] end, float[] rgba, float width, boolean dashed) {
        super(dashed ? dashes(start, end) : new float[]{start[0], start[1], 0f, end[0], end[1], 0f},
                rgba, false, width);
        this.dashed = dashed;
    }

    /**
     * Pairs of points, one pair per dash, for GL_LINES.
     */
    private static float[] dashes(float[] start, float[] end) {
        float dx = end[0] - start[0];
        float dy = end[1] - start[1];
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        int n = Math.max(1, (int) Math.ceil(length / (2 * DASH)));
        float[] points = new float[n * 6];
        for (int i = 0; i < n; i++) {
            float from = i * 2 * DASH / Math.max(length, 1f);
            float to = Math.min(1f, (i * 2 + 1) * DASH / Math.max(length, 1f));
            points[i * 6] = start[0] + dx * from;
            points[i * 6 + 1] = start[1] + dy * from;
            points[i * 6 + 3] = start[0] + dx * to;
            points[i * 6 + 4] = start[1] + dy * to;
        }
        return points;
    }

    @Override
    protected int getDrawMode() {
        return dashed ? GLES20.GL_LINES : super.getDrawMode();
    }
}
