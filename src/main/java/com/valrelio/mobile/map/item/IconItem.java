package com.valrelio.mobile.map.item;

import android.graphics.Bitmap;

import graphics.QuadShape;
import map.overlay.GlTexture;

/**
 * A bitmap of its own drawn upright (turned around its centre) on a quad. Its texture is freed on
 * release.
 */
public class IconItem extends DotItem {

    public IconItem(QuadShape bounds, Bitmap bitmap) {
        super(bounds.getCoords(), bitmap == null ? null : new GlTexture(bitmap, false, 50, 50));
    }

    public void setBounds(QuadShape bounds) {
        setBounds(bounds.getCoords());
    }

    @Override
    public void release() {
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }
}
