package com.valrelio.mobile.map.item;

import android.graphics.PointF;

import map.overlay.GlTexture;

/**
 * A marker texture on a quad that stays upright on screen: it is turned back by the map rotation
 * around the texture's anchor point (percentages of the quad from its top-left corner).
 */
public class DotItem extends PointRenderer {

    private final float[] upright = new float[16];

    public DotItem(float[] coords, GlTexture texture) {
        super(coords, texture);
    }

    @Override
    public void draw(float[] mvp, float rotation, PointF pivot) {
        if (texture == null) return;
        float[] c = getCoords();
        // c[0],c[1] is the top-left corner and c[6],c[7] the bottom-right one.
        PointF anchor = new PointF(c[0] + (c[6] - c[0]) * texture.getAnchorX() / 100f,
                c[1] - (c[1] - c[7]) * texture.getAnchorY() / 100f);
        System.arraycopy(mvp, 0, upright, 0, 16);
        rotateAround(upright, -rotation, anchor);
        super.draw(upright, rotation, pivot);
    }
}
