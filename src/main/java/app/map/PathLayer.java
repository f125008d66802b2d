/*
 * Builds GL renderers for one map shape: a textured fill, a border polyline, or both. Feature
 * points are flipped vertically against the bounds height, while Polygon points are used as given.
 * draw paints the fill before the line so the border sits on top, and updateState rescales the
 * border width with zoom.
 */
package app.map;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import golf.GreenPoint;
import golf.HoleVueFeature;
import golf.Polygon;
import golf.PolygonPoint;

import java.util.List;

import map.ElementStyle;

import map.overlay.GlTexture;
import map.overlay.ZoomLevel;

import com.valrelio.mobile.map.item.PolygonFillRenderer;
import com.valrelio.mobile.map.item.PolylineRenderer;

public class PathLayer extends MapLayer {
    private PolylineRenderer lineRenderer;
    private PolygonFillRenderer fillRenderer;

    /**
     * Outline only; when the style has no normal border no renderer is created and draw does
     * nothing.
     */
    public PathLayer(Rect bounds, HoleVueFeature feature, ElementStyle config) {
        super(config);
        float[] coords = buildFeaturePoints(feature.getFeaturePoints(), bounds.height());
        if (config.hasNormalBorder()) {
            lineRenderer = new PolylineRenderer(coords, buildColor(config), false, config.getBorderWidth());
        }
    }

    /**
     * Fill only, from the feature's flipped points and the given texture.
     */
    public PathLayer(Rect bounds, HoleVueFeature feature, ElementStyle config, GlTexture fill) {
        super(config);
        float[] coords = buildFeaturePoints(feature.getFeaturePoints(), bounds.height());
        fillRenderer = new PolygonFillRenderer(coords, fill);
    }

    /**
     * Vertices come from the polygon and texture coordinates from the hole's flipped points. The
     * border uses only the first getOffsetY() points, for example 5 of 12, and exists only when
     * that count is positive.
     */
    public PathLayer(Rect bounds, Polygon path, ElementStyle config, GlTexture mask, HoleVueFeature hole) {
        super(config);
        float[] vertices = buildPathPoints(path.getPoints());
        float[] texCoords = buildFeaturePoints(hole.getFeaturePoints(), bounds.height());

        fillRenderer = new PolygonFillRenderer(vertices, mask, texCoords);
        if (config.hasNormalBorder() && path.getOffsetY() > 0) {
            vertices = buildPathPoints(path.getPoints().subList(0, path.getOffsetY()));
            lineRenderer = new PolylineRenderer(vertices, buildColor(config), false, config.getBorderWidth(), texCoords);
            lineRenderer.setFilled(false);
        }
    }

    private float[] buildPathPoints(List<GreenPoint> points) {
        float[] coords = new float[points.size() * 3];
        int ptr = 0;
        for (GreenPoint p : points) {
            coords[ptr] = p.getX();
            coords[ptr + 1] = p.getY();
            coords[ptr + 2] = 0;
            ptr += 3;
        }
        return coords;
    }

    /**
     * Each point becomes x, maxHeight minus y, 0; with height 2300, an offset of (400, 300)
     * becomes (400, 2000, 0).
     */
    private float[] buildFeaturePoints(List<PolygonPoint> points, float maxHeight) {
        float[] coords = new float[points.size() * 3];
        int ptr = 0;
        for (PolygonPoint p : points) {
            coords[ptr] = p.getOffset().getX();
            coords[ptr + 1] = maxHeight - p.getOffset().getY();
            coords[ptr + 2] = 0;
            ptr += 3;
        }
        return coords;
    }

    /**
     * Colour channels scale from 0..255 to 0..1 and opacity is read as a percentage, so 80 becomes
     * alpha 0.8.
     */
    private float[] buildColor(ElementStyle config) {
        float[] color = new float[4];
        int rgb = config.getBorderColor();
        color[0] = Color.red(rgb) / 255f;
        color[1] = Color.green(rgb) / 255f;
        color[2] = Color.blue(rgb) / 255f;
        color[3] = config.getBorderOpacity() / 100f;
        return color;
    }

    @Override
    public void draw(float[] mvp, float scale, PointF pivot) {
        if (fillRenderer != null) fillRenderer.draw(mvp, scale, pivot);
        if (lineRenderer != null) lineRenderer.draw(mvp, scale, pivot);
    }

    @Override
    public void updateState(ZoomLevel viewState) {
        if (lineRenderer != null) {
            float minWidth = getConfig().getBorderWidth();
            float maxWidth = getConfig().getZoomedBorderWidth();
            // Nothing changes when both widths match. With widths 2 and 6 and a maxZoom of 5, zoom
            // 3 gives ratio (3 - 1) / 4 = 0.5 and width 4; zoom is not clamped, so values outside
            // 1..maxZoom extrapolate.
            if (minWidth != maxWidth) {
                // Interpolate the border width linearly over the zoom range
                float ratio = viewState.getZoom() - 1;
                ratio /= (ZoomLevel.maxZoom - 1);
                float borderWidth = minWidth + ((maxWidth - minWidth) * ratio);
                lineRenderer.setWidth(borderWidth);
            }
        }
    }
}
