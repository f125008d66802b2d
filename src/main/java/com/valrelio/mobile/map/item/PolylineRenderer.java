/*
 * Keeps a polyline's vertices in a FloatBuffer built from x,y,z triples and draws them in one
 * call, with a colour, a width and a draw mode picked from the filled and closed flags. An
 * optional clip polygon gets its own buffer at construction and is wrapped around each draw
 * through stencil calls. setPoints, setFilled and setWidth change state that the next draw reads.
 */
package com.valrelio.mobile.map.item;

import android.graphics.PointF;
import android.opengl.GLES20;

import graphics.GlUtils;

import java.nio.FloatBuffer;

/**
 * A line through x,y,z points in one RGBA colour, width in screen pixels. With a clip polygon
 * the line shows only inside that polygon.
 */
public class PolylineRenderer extends MapItem {

    private final float[] color;
    private final boolean closed;
    private final FloatBuffer clipBuffer;
    private final int clipCount;
    private float width;
    private boolean filled;
    private FloatBuffer vertexBuffer;
    private int count;

    public PolylineRenderer(float[] points, float[] rgba, boolean closed, float width) {
        this(points, rgba, closed, width, null);
    }

    public PolylineRenderer(float[] points, float[] rgba, boolean closed, float width, float[] clip) {
        this.color = rgba;
        this.closed = closed;
        this.width = width;
        clipBuffer = clip == null ? null : GlUtils.toFloatBuffer(clip);
        clipCount = clip == null ? 0 : clip.length / 3;
        setPoints(points);
    }

    protected void setPoints(float[] points) {
        vertexBuffer = GlUtils.toFloatBuffer(points);
        // Integer division drops a trailing partial triple, so 7 floats give 2 points; the buffer
        // and the count are always replaced together.
        count = points.length / 3;
    }

    /**
     * True paints the area the points enclose in the colour instead of the line.
     */
    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    protected int getDrawMode() {
        // Filled wins over closed, so a filled open line is still drawn as a fan; subclasses may
        // override the whole choice.
        if (filled) return GLES20.GL_TRIANGLE_FAN;
        return closed ? GLES20.GL_LINE_LOOP : GLES20.GL_LINE_STRIP;
    }

    @Override
    public void draw(float[] mvp, float rotation, PointF pivot) {
        // A single point or none draws nothing and touches no stencil state.
        if (count < 2) return;
        if (clipBuffer != null) {
            // The clip polygon is passed to markStencil and useStencil with reference 1 before the
            // line, and clearStencil runs after it, so clipping stays limited to this item's draw.
            GlPrograms.markStencil(mvp, clipBuffer, clipCount, 1);
            GlPrograms.useStencil(1);
        }
        GLES20.glLineWidth(width);
        GlPrograms.drawColored(mvp, vertexBuffer, color, getDrawMode(), count);
        if (clipBuffer != null) {
            GlPrograms.clearStencil();
        }
    }
}
