package com.valrelio.mobile.map.item;

import android.graphics.PointF;
import android.opengl.GLES20;

import graphics.GlUtils;
import map.overlay.GlTexture;

import java.nio.FloatBuffer;

/**
 * A texture drawn on a quad given as four x,y,z corners: top-left, bottom-left, bottom-right,
 * top-right (the QuadShape order). A repeating texture tiles at one texel per map unit; any other
 * texture is stretched over the quad. The texture is uploaded on the first draw.
 */
public class PointRenderer extends MapItem {

    protected GlTexture texture;
    private float[] coords;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;

    public PointRenderer(float[] coords, GlTexture texture) {
        this.texture = texture;
        setBounds(coords);
    }

    public void setBounds(float[] coords) {
        this.coords = coords;
        vertexBuffer = GlUtils.toFloatBuffer(coords);
        texBuffer = null;
    }

    public float[] getCoords() {
        return coords;
    }

    private float[] buildTexCoords() {
        if (texture.isRepeat()) {
            float[] tex = new float[8];
            for (int i = 0; i < 4; i++) {
                tex[i * 2] = coords[i * 3] / texture.getWidth();
                tex[i * 2 + 1] = -coords[i * 3 + 1] / texture.getHeight();
            }
            return tex;
        }
        // Bitmap row 0 is the top edge, so the top corners take t = 0.
        return new float[]{0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f};
    }

    @Override
    public void draw(float[] mvp, float rotation, PointF pivot) {
        if (texture == null) return;
        texture.upload();
        if (texBuffer == null) texBuffer = GlUtils.toFloatBuffer(buildTexCoords());
        GlPrograms.drawTextured(mvp, vertexBuffer, texBuffer, texture.getTextureId(),
                GLES20.GL_TRIANGLE_FAN, 4);
    }
}
