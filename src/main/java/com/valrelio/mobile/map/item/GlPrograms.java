/*
 * Holds the two shader programs shared by the map items, and the stencil steps that let them fill
 * concave shapes. Every draw first calls ensurePrograms, which compiles and links both programs
 * again whenever the current EGL context differs from the one they were built for, because program
 * ids from another context are not valid. drawTextured and drawColored each bind their program,
 * set uniforms and attribute pointers, draw, and then disable the attributes. markStencil,
 * useStencil and clearStencil run in that order around a draw: mark one or more bits, limit
 * drawing to them, then clear.
 */
package com.valrelio.mobile.map.item;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * The two shader programs the map items draw with: a textured one and a flat-colour one. They are
 * built once per GL context, on first use.
 */
final class GlPrograms {

    /**
     * Positions are multiplied by the per-frame matrix; texture coordinates pass unchanged to the
     * fragment stage.
     */
    private static final String TEXTURE_VERTEX =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 aTexCoord;" +
            "varying vec2 vTexCoord;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "  vTexCoord = aTexCoord;" +
            "}";
    private static final String TEXTURE_FRAGMENT =
            "precision mediump float;" +
            "uniform sampler2D uTexture;" +
            "varying vec2 vTexCoord;" +
            "void main() {" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord);" +
            "}";
    private static final String COLOR_VERTEX =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "}";
    /**
     * Every fragment gets the same vColor, alpha included, which the blend state then applies.
     */
    private static final String COLOR_FRAGMENT =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() {" +
            "  gl_FragColor = vColor;" +
            "}";

    /**
     * eglGetCurrentContext is per thread, so these fields must be used from the thread that holds
     * the map's GL context.
     */
    private static EGLContext context;
    private static int textureProgram;
    private static int colorProgram;

    private GlPrograms() {
    }

    private static void ensurePrograms() {
        EGLContext current = EGL14.eglGetCurrentContext();
        // The cached context is null on first use and never equals the current one, so the first
        // call always builds; a different context, such as one made for a recreated surface,
        // builds again.
        if (!current.equals(context)) {
            context = current;
            textureProgram = buildProgram(TEXTURE_VERTEX, TEXTURE_FRAGMENT);
            colorProgram = buildProgram(COLOR_VERTEX, COLOR_FRAGMENT);
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Compile errors go to logcat with the driver's info log; the shader id is returned either
        // way.
        if (status[0] == 0) {
            Log.e("GlPrograms", "shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static int buildProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * Draws x,y,z vertices with a texture bound to unit 0, blended by the texture's alpha.
     */
    static void drawTextured(float[] mvp, FloatBuffer vertices, FloatBuffer texCoords, int textureId,
                             int mode, int count) {
        ensurePrograms();
        GLES20.glUseProgram(textureProgram);
        // Straight-alpha blending gives src*a + dst*(1-a); for example, a pixel with alpha 0.25
        // keeps 75% of the colour already under it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, matching the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(textureProgram, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(textureProgram, "uMVPMatrix"), 1, false, mvp, 0);
        int position = GLES20.glGetAttribLocation(textureProgram, "vPosition");
        int texCoord = GLES20.glGetAttribLocation(textureProgram, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 12 bytes is three floats per vertex (x, y, z); texture coordinates use 8
        // bytes, two floats (s, t).
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(mode, 0, count);
        // Leaves no attribute array enabled between draws.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Draws x,y,z vertices in one RGBA colour, blended by its alpha.
     */
    static void drawColored(float[] mvp, FloatBuffer vertices, float[] rgba, int mode, int count) {
        ensurePrograms();
        GLES20.glUseProgram(colorProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // rgba holds four floats from 0 to 1 in red, green, blue, alpha order.
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(colorProgram, "vColor"), 1, rgba, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(colorProgram, "uMVPMatrix"), 1, false, mvp, 0);
        int position = GLES20.glGetAttribLocation(colorProgram, "vPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, vertices);
        GLES20.glDrawArrays(mode, 0, count);
        GLES20.glDisableVertexAttribArray(position);
    }

    /**
     * Inverts the given stencil bits under a polygon (as a triangle fan), without touching the
     * colour buffer: after the call a bit is set exactly where the polygon, concave or not, lies.
     */
    static void markStencil(float[] mvp, FloatBuffer polygon, int count, int bit) {
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        // Colour writes are off, so the fan changes only the stencil and not the screen.
        GLES20.glColorMask(false, false, false, false);
        // The write mask limits inversion to the given bit, so bit 1 for the polygon and bit 2 for
        // a mask polygon do not disturb each other.
        GLES20.glStencilMask(bit);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0xff);
        // Each covered fragment inverts its bit. A fan from the first vertex covers a point inside
        // the polygon an odd number of times and a point outside an even number, so concave shapes
        // come out right; for example, a point under two overlapping triangles is flipped twice
        // and ends unset.
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INVERT);
        drawColored(mvp, polygon, new float[]{0f, 0f, 0f, 1f}, GLES20.GL_TRIANGLE_FAN, count);
        GLES20.glColorMask(true, true, true, true);
        // Later draws leave the stencil unchanged, while the test stays enabled for useStencil.
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
    }

    /**
     * Lets the next draws through only where all the given stencil bits are set.
     */
    static void useStencil(int bits) {
        // A pixel passes where (stencil & bits) == bits; with bits 3 it needs both bit 1 and bit
        // 2, that is, it must lie inside both the polygon and the mask.
        GLES20.glStencilFunc(GLES20.GL_EQUAL, bits, bits);
    }

    /**
     * Clears the stencil buffer and turns the test off again.
     */
    static void clearStencil() {
        // The write mask is opened to all eight bits first, because glClear honours it and
        // markStencil left it narrowed to one bit.
        GLES20.glStencilMask(0xff);
        GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
    }
}
