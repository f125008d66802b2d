/*
 * Base for drawable map layers: each keeps a fixed ElementStyle, must implement draw with the
 * matrix, scale and pivot, and may react to zoom in updateState.
 */
package app.map;

import android.graphics.PointF;

import map.ElementStyle;

import map.overlay.ZoomLevel;

public abstract class MapLayer {
    private final ElementStyle config;

    public MapLayer(ElementStyle config) {
        this.config = config;
    }

    public ElementStyle getConfig() {
        return config;
    }

    public abstract void draw(float[] mvp, float scale, PointF pivot);

    public void updateState(ZoomLevel viewState) {
    }
}
