/*
 * Wraps a MapRenderer as a MapViewport and passes bounds, scale, height and drawing straight to
 * it. zoomAround records the zoom factor and pivot before forwarding them. After each draw, the
 * host's overlay items can then be re-transformed with the same matrix and the last recorded zoom
 * state.
 */
package app.overlay;

import android.graphics.PointF;
import android.graphics.RectF;

import app.map.MapRenderer;
import app.map.render.MapViewport;
import com.valrelio.mobile.map.item.MapItem;
import map.overlay.MapController;
import map.overlay.ZoomLevel;

public class ZoomableOverlay implements MapViewport {
    private final Object lock = new Object();
    private MapRenderer delegate;
    private final MapController host;
    private float zoom;
    private PointF pivot;

    public ZoomableOverlay(MapRenderer delegate,
                           final MapController host) {
        this.delegate = delegate;
        this.host = host;
    }

    @Override
    public RectF getBounds() {
        return delegate.getBounds();
    }

    @Override
    public float getScale() {
        return delegate.getScale();
    }

    @Override
    public void zoomAround(float zoomFactor, PointF pt) {
        // Kept for drawWithMatrix; until the first call, zoom is 0 and pivot is null.
        zoom = zoomFactor;
        pivot = pt;
        delegate.zoomAround(zoomFactor, pt);
    }

    @Override
    public void drawWithMatrix(final float[] matrix) {
        delegate.drawWithMatrix(matrix);

        // The runnable reads zoom and pivot when it runs, not when it is queued, so a later
        // zoomAround call changes the values the items receive.
        synchronized (lock) {
            host.disposeThen(new Runnable() {
                @Override
                public void run() {
                    for (MapItem mapItem : host.getOverlayItems()) {
                        mapItem.updateTransform(matrix, zoom, pivot);
                    }
                }
            });
        }
    }

    @Override
    public float getHeight() {
        return delegate.getHeight();
    }

    public void attach(ZoomLevel viewport) {
        delegate.setViewState(viewport);
    }

    public void reset() {

    }
}
