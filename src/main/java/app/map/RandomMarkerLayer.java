/*
 * Places one textured quad at a polygon point, flipped against the bounds height and nudged
 * randomly, and keeps the quad's centre so MapRenderer can apply rotateAround to each label about
 * it.
 */
package app.map;

import android.graphics.PointF;
import android.graphics.Rect;

import golf.PolygonPoint;

import graphics.QuadShape;

import map.ElementStyle;

import map.overlay.GlTexture;

import com.valrelio.mobile.map.item.PointRenderer;

public class RandomMarkerLayer extends MapLayer {
    private PointF center;
    private PointRenderer renderer;

    public RandomMarkerLayer(Rect bounds, ElementStyle config, GlTexture tile, PolygonPoint p) {
        super(config);
        float baseX = p.getOffset().getX(), baseY = bounds.height() - p.getOffset().getY();
        float[] coords = buildPoints(tile, baseX, baseY);

        renderer = new PointRenderer(coords, tile);
    }

    /**
     * Width is fixed at 100 and height keeps the texture's aspect, so a 64x32 tile gives 50.
     * Anchors are percentages of the quad, so anchors 50 and 100 on that quad shift it by -50 and
     * -50. Jitter falls in [-5, 5) before truncation to int.
     */
    private float[] buildPoints(GlTexture tile, float baseX, float baseY) {
        int shapeWidth = 100;
        float maxJitter = 10;
        // Shift the marker randomly by up to half the jitter in each direction
        int jitteredX = (int) (baseX + Math.random() * maxJitter - maxJitter / 2);
        int jitteredY = (int) (baseY + Math.random() * maxJitter - maxJitter / 2);

        int width = shapeWidth;
        int height = (int) ((float) tile.getHeight() / tile.getWidth() * width);
        QuadShape bounds = new QuadShape(jitteredX, jitteredY, width, height);
        bounds.translate(-tile.getAnchorX() * width / 100f, -tile.getAnchorY() * height / 100f);

        // Taken after the anchor shift, so it is the centre of the quad as drawn.
        center = new PointF(bounds.getBounds().centerX(), bounds.getBounds().centerY());
        return bounds.getCoords();
    }

    public PointF getCenter() {
        return center;
    }

    @Override
    public void draw(float[] mvp, float scale, PointF pivot) {
        renderer.draw(mvp, scale, pivot);
    }
}
