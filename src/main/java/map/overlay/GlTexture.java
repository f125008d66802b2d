/*
 * Wraps a bitmap, its anchor offsets and a wrap flag, and turns it into a GL texture on demand.
 * upload() creates the texture once, records its id and recycles the bitmap, so the size is read
 * in the constructor. Both upload() and release() issue GL calls and need a current GL context.
 */
package map.overlay;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * OpenGL texture wrapping a bitmap
 */
public class GlTexture {

    private final Bitmap  bitmap;
    private final int     anchorX;
    private final int     anchorY;
    private final int     width;
    private final int     height;
    private final boolean repeat;
    /**
     * Minus one means not uploaded; isUploaded() and the early return in upload() rely on this.
     */
    private int      textureId;

    public GlTexture(Bitmap   bitmap,
                     boolean  wrap,
                     int      anchorX,
                     int      anchorY) {
        this.bitmap    = bitmap;
        this.textureId = -1;
        this.repeat    = wrap;
        this.anchorX = anchorX;
        this.anchorY= anchorY;
        // The size is read now because upload() recycles the bitmap, after which it can no longer
        // be queried.
        this.width = bitmap.getWidth();
        this.height= bitmap.getHeight();
    }

    public void release() {
        if (this.isUploaded()) {
            GLES20.glDeleteTextures(1,new int[]{textureId},0);
        }
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public boolean isUploaded() {
        return textureId != -1;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void upload() {
        // A repeat call returns here, so the bitmap is never uploaded or recycled twice.
        if (this.isUploaded()) return;
        // generate the texture name
        int[] textureNames = new int[1];
        GLES20.glGenTextures(1, textureNames, 0);
        // Start using the texture.
        GLES20.glActiveTexture(  GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureNames[0]);
        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        // With repeat set the texture tiles beyond its edges; otherwise edge pixels are stretched
        // outward.
        int textureRepeat = this.repeat?GLES20.GL_REPEAT:GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, textureRepeat);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, textureRepeat);
        // Load the bitmap in to the texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Frees the bitmap's pixels once they are on the GPU, so the same bitmap cannot be
        // uploaded again.
        bitmap.recycle();
        // commit to our class' texture
        this.textureId = textureNames[0];
    }

}
