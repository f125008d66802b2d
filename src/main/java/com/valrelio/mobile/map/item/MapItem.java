package com.valrelio.mobile.map.item;

import android.graphics.PointF;
import android.opengl.Matrix;

/**
 * Something the map draws with GLES20 in map coordinates (y grows upward). Items are drawn on the
 * GL thread; a hidden item is skipped.
 */
public abstract class MapItem {

    private boolean visible = true;

    /**
     * Rotates the matrix in place by angle degrees around pivot (the origin when pivot is null).
     * Rotating by -angle around the same pivot undoes it.
     */
    public static void rotateAround(float[] matrix, float angle, PointF pivot) {
        float x = pivot == null ? 0f : pivot.x;
        float y = pivot == null ? 0f : pivot.y;
        Matrix.translateM(matrix, 0, x, y, 0f);
        Matrix.rotateM(matrix, 0, angle, 0f, 0f, 1f);
        Matrix.translateM(matrix, 0, -x, -y, 0f);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Draws the item with this frame's matrix, map rotation (degrees) and rotation pivot.
     */
    public void updateTransform(float[] mvp, float rotation, PointF pivot) {
        if (visible) draw(mvp, rotation, pivot);
    }

    public abstract void draw(float[] mvp, float rotation, PointF pivot);

    /**
     * Frees what the item holds on the GL side; the default holds nothing.
     */
    public void release() {
    }
}
