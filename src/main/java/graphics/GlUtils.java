/*
 * Helpers that prepare vertex data for OpenGL: computeBoundingQuad reduces a polygon of x,y,z
 * triples to the four corners of its axis-aligned box, and toFloatBuffer copies any float array
 * into a buffer that GL calls can read.
 */
package graphics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public final class GlUtils {
    /**
     * Corners come out as top-left, bottom-left, bottom-right, top-right, with z left at 0. For
     * example, points (1,5) and (3,2) give (1,5),(1,2),(3,2),(3,5). Values past the last whole
     * triple are ignored.
     */
    public static float[] computeBoundingQuad(float[] poly) {
        float min_x = Float.MAX_VALUE;
        float min_y = min_x;
        float max_y = 0.0f;
        float max_x = 0.0f;
        int numPoints = poly.length / 3;

        for (int i = 0; i < numPoints; i++) {
            int j = i * 3;
            float x = poly[j];
            float y = poly[j + 1];
            if (x > max_x) {
                max_x = x;
            }
            if (y > max_y) {
                max_y = y;
            }
            if (x < min_x) {
                min_x = x;
            }
            if (y < min_y) {
                min_y = y;
            }
        }

        float[] quad = new float[12];
        Arrays.fill(quad, 0.0f);
        quad[0] = min_x;
        quad[1] = max_y;
        quad[3] = min_x;
        quad[4] = min_y;
        quad[6] = max_x;
        quad[7] = min_y;
        quad[9] = max_x;
        quad[10] = max_y;

        return quad;
    }

    public static FloatBuffer toFloatBuffer(float[] array) {
        // GL vertex pointers read direct storage in native byte order, at 4 bytes per float.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        ((Buffer) floatBuffer).position(0);
        return floatBuffer;
    }
}
