/*
 * Surface the renderer queries for world size and bounds and draws through with a matrix.
 */
package app.map.render;

import android.graphics.PointF;
import android.graphics.RectF;

public interface MapViewport {
    RectF getBounds();
    float getHeight();
    float getScale();
    void zoomAround(float rotateAngle, PointF center);
    void drawWithMatrix(float[] mMatix);
}
