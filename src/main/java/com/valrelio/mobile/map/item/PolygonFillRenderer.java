package com.valrelio.mobile.map.item;

import android.graphics.PointF;
import android.opengl.GLES20;

import graphics.GlUtils;
import map.overlay.GlTexture;

import java.nio.FloatBuffer;

/**
 * Fills a polygon of x,y,z points (concave ones too, through the stencil buffer) with a texture.
 * A repeating texture tiles at one texel per map unit; any other texture is stretched over the
 * bounds of the mask polygon, or of the polygon itself without one. With a mask polygon only the
 * part inside the mask is drawn.
 */
public class PolygonFillRenderer extends MapItem {

    private final GlTexture texture;
    private final FloatBuffer polygonBuffer;
    private final int polygonCount;
    private final FloatBuffer maskBuffer;
    private final int maskCount;
    private final FloatBuffer quadBuffer;
    private final FloatBuffer texBuffer;

    public PolygonFillRenderer(float[] polygon, GlTexture texture) {
        this(polygon, texture, null);
    }

    public PolygonFillRenderer(float[] polygon, GlTexture texture, float[] mask) {
        this.texture = texture;
        polygonBuffer = GlUtils.toFloatBuffer(polygon);
        polygonCount = polygon.length / 3;
        maskBuffer = mask == null ? null : GlUtils.toFloatBuffer(mask);
        maskCount = mask == null ? 0 : mask.length / 3;
        float[] quad = GlUtils.computeBoundingQuad(polygon);
        quadBuffer = GlUtils.toFloatBuffer(quad);
        float[] frame = GlUtils.computeBoundingQuad(mask == null ? polygon : mask);
        float[] tex = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = quad[i * 3];
            float y = quad[i * 3 + 1];
            if (texture.isRepeat()) {
                tex[i * 2] = x / texture.getWidth();
                tex[i * 2 + 1] = -y / texture.getHeight();
            } else {
                // frame[0],frame[1] is the top-left corner, frame[6],frame[7] the bottom-right one.
                tex[i * 2] = (x - frame[0]) / Math.max(1f, frame[6] - frame[0]);
                tex[i * 2 + 1] = (frame[1] - y) / Math.max(1f, frame[1] - frame[7]);
            }
        }
        texBuffer = GlUtils.toFloatBuffer(tex);
    }

    @Override
    public void draw(float[] mvp, float rotation, PointF pivot) {
        if (polygonCount < 3) return;
        texture.upload();
        GlPrograms.markStencil(mvp, polygonBuffer, polygonCount, 1);
        if (maskBuffer != null) GlPrograms.markStencil(mvp, maskBuffer, maskCount, 2);
        GlPrograms.useStencil(maskBuffer != null ? 3 : 1);
        GlPrograms.drawTextured(mvp, quadBuffer, texBuffer, texture.getTextureId(),
                GLES20.GL_TRIANGLE_FAN, 4);
        GlPrograms.clearStencil();
    }
}
