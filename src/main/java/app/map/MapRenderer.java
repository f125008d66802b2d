/*
 * Renders a map onto a GL matrix as a fixed textured background quad plus layers built from
 * feature and marker lists. setFeatures stores new data, computes the extent and fit scale, and
 * flags a rebuild. The next drawWithMatrix, once a view state exists, rebuilds the fill, marker,
 * border and label layers and pushes the view state into them. Every change to the layer and label
 * lists happens inside the static lock shared with setViewState.
 */
package app.map;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import golf.HoleVueFeature;
import golf.Polygon;
import golf.PolygonPoint;

import java.util.ArrayList;
import java.util.List;

import map.ElementStyle;
import map.MapConfig;

import map.overlay.GlTexture;
import map.overlay.TextureCache;
import map.overlay.ZoomLevel;

import com.valrelio.mobile.map.item.MapItem;
import com.valrelio.mobile.map.item.PointRenderer;

import app.map.render.MapViewport;

public class MapRenderer implements MapViewport {
    /**
     * Static, so every renderer instance shares one monitor; it guards the layer and label lists
     * and the dirty flag.
     */
    private static final Object lock = new Object();
    /**
     * Corners as x, y, z triples spanning from minus one to plus two viewport widths and heights,
     * the same area getBounds reports.
     */
    static float[] baseVertices = new float[]{
        -1900f, 4600f, 0f,
        -1900f, -2300f, 0f,
        3800f, -2300f, 0f,
        3800f, 4600f, 0f,
    };
    private final TextureCache symbolSet;
    private final MapConfig catalog;
    /**
     * Layers flip y against this height of 2300.
     */
    private final Rect viewport = new Rect(0, 0, 1900, 2300);
    private PointRenderer baseLayer;
    private Rect extent;
    private boolean ready;
    private List<HoleVueFeature> features;
    private List<Polygon> markers;
    private List<MapLayer> layers = new ArrayList<>();
    private List<RandomMarkerLayer> labels = new ArrayList<>();
    /**
     * Set by setFeatures and cleared by drawWithMatrix after rebuilding, so layers are built on
     * the drawing side.
     */
    private boolean dirty;
    private float fitScale = 1.0f;
    /**
     * Stored by zoomAround and passed both to rotateAround and to every layer's draw.
     */
    private float zoom;
    private PointF pivot;
    private ZoomLevel viewState;


    public MapRenderer(MapConfig catalog, TextureCache symbolSet) {
        this.catalog = catalog;
        this.symbolSet = symbolSet;
        // The background quad uses texture id 1.
        baseLayer = new PointRenderer(baseVertices, symbolSet.getTexture(1));
    }


    private void addFeatureLabels(HoleVueFeature feature, ElementStyle config) {
        for (PolygonPoint p : feature.getFeaturePoints()) {
            // Picks one of the label textures starting at 64 at random
            int nrTextures = 3;
            // Math.random() * 30 lies in [0, 30), truncates to 0..29 and integer-divides by 10 to
            // 0, 1 or 2, giving ids 64 to 66 with equal odds; points whose texture is missing get
            // no label.
            int offset = (int) (Math.random() * (10 * nrTextures)) / 10;
            GlTexture src = symbolSet.getTexture(64 + offset);
            if (src != null)
                labels.add(new RandomMarkerLayer(viewport, config, src, p));
        }
    }

    /**
     * Seeds the box from the first point of the first feature, so both must exist. With y flipped
     * as 2300 minus y, values 300..1450 become 2000..850, height 1150 and fitScale 2300 / 1150 =
     * 2.0; if every point shares one y the height is 0 and fitScale becomes Infinity.
     */
    private void updateExtent() {
        HoleVueFeature featureBoundary = features.get(0);
        PolygonPoint p = featureBoundary.getFeaturePoints().get(0);

        extent = new Rect(p.getOffset().getX(), 2300 - p.getOffset().getY(),
            p.getOffset().getX(), 2300 - p.getOffset().getY());

        for (HoleVueFeature hole : features) {
            for (PolygonPoint point : hole.getFeaturePoints()) {
                extent.union(point.getOffset().getX(), 2300 - point.getOffset().getY());
            }
        }

        float maxHeight = extent.height();
        fitScale = getHeight() / maxHeight;
    }

    @Override
    public RectF getBounds() {
        return new RectF(-1900, -2300, 3800, 4600);
    }

    @Override
    public float getScale() {
        return 1900;
    }

    @Override
    public float getHeight() {
        return 2300;
    }

    @Override
    public void zoomAround(float zoom, PointF pivot) {
        this.zoom = zoom;
        this.pivot = pivot;
    }

    /**
     * Returns the first feature of type 8, or null; it supplies texture coordinates for marker
     * paths.
     */
    private HoleVueFeature findBaseFeature() {
        for (HoleVueFeature feature : features) {
            if (feature.getType() == 8) return feature;
        }
        return null;
    }

    /**
     * Layers draw in list order, so this sequence sets stacking: textured fills for types 2 to 11,
     * then marker paths, then border outlines on top. Type 64 yields only labels; other types are
     * logged and skipped.
     */
    private void rebuildLayers() {
        layers.clear();
        labels.clear();

        for (HoleVueFeature feature : features) {
            ElementStyle config = catalog.getElement(feature.getType());
            switch (feature.getType()) {
                case 64:
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    GlTexture src = symbolSet.getTexture(feature.getType());
                    if (src != null) layers.add(new PathLayer(viewport, feature, config, src));
                    break;
                }
                default: {
                    Log.w("CroweMapRenderer", "Unknown Type = " + feature.getType());
                }
            }
        }
        addMarkerLayers();
        addFeatureLayers();
        collectLabels();
    }

    private void addFeatureLayers() {
        for (HoleVueFeature feature : features) {
            ElementStyle config = catalog.getElement(feature.getType());
            switch (feature.getType()) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    if (config.hasNormalBorder())
                        layers.add(new PathLayer(viewport, feature, config));
                    break;
            }
        }
    }

    private void addMarkerLayers() {
        // Runs only when the render config enables it, the draw id is not -1 and setFeatures
        // supplied a marker list; every polygon reuses that id's texture.
        if (!catalog.getRender().isIGreenPro()) return;
        int drawType = catalog.getRender().getIGreenProId();
        if (markers != null && drawType != -1) {
            ElementStyle config = catalog.getElement(drawType);
            HoleVueFeature baseFeature = findBaseFeature();
            for (Polygon path : markers) {
                GlTexture src = symbolSet.getTexture(drawType);
                if (src != null)
                    layers.add(new PathLayer(viewport, path, config, src, baseFeature));
            }
        }
    }

    /**
     * Only type 64 features get labels, one per point.
     */
    private void collectLabels() {
        for (HoleVueFeature feature : features) {
            switch (feature.getType()) {
                case 64: {
                    ElementStyle config = catalog.getElement(feature.getType());
                    addFeatureLabels(feature, config);
                    break;
                }
            }
        }
    }

    @Override
    public void drawWithMatrix(float[] matrix) {
        // The background is drawn between two rotateAround calls with opposite signs about the
        // pivot; each label repeats this about its own centre.
        MapItem.rotateAround(matrix, -zoom, pivot);
        baseLayer.draw(matrix, zoom, pivot);
        MapItem.rotateAround(matrix, zoom, pivot);

        // Until setViewState has run once, only the background draws and any pending rebuild
        // waits.
        if (viewState == null) return;
        synchronized (lock) {
            if (dirty) {
                rebuildLayers();
                // New layers start without state, so the stored one is pushed in right after
                // rebuilding; the monitor is reentrant, so this nested lock is allowed.
                setViewState(viewState);
                dirty = false;
            }
            for (MapLayer l : layers) l.draw(matrix, zoom, pivot);
            for (RandomMarkerLayer l : labels) {
                MapItem.rotateAround(matrix, -zoom, l.getCenter());
                l.draw(matrix, zoom, pivot);
                MapItem.rotateAround(matrix, zoom, l.getCenter());
            }
        }
    }


    public void setFeatures(List<HoleVueFeature> input, List<Polygon> fairways) {
        synchronized (lock) {
            features = input;
            markers = fairways;
            // Old layers are dropped at once, so only the background shows until the next draw
            // rebuilds.
            layers.clear();
            labels.clear();
            updateExtent();
            ready = true;
            dirty = true;
        }
    }


    /**
     * Only clears the flag; it takes no lock and leaves layers in place.
     */
    public void markNotReady() {
        ready = false;
    }

    /**
     * Does not set dirty, so the lists stay empty until setFeatures is called again.
     */
    public void clearLayers() {
        synchronized (lock) {
            layers.clear();
            labels.clear();
        }
    }


    public Rect getExtent() {
        return extent;
    }

    public float getFitScale() {
        return fitScale;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Each label receives the state too, through the base no-op.
     */
    public void setViewState(ZoomLevel viewState) {
        synchronized (lock) {
            this.viewState = viewState;
            for (MapLayer l : layers) l.updateState(viewState);
            for (MapLayer l : labels) l.updateState(viewState);
        }
    }
}
