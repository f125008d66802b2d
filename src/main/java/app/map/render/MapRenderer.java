/*
 * Draws the map with OpenGL ES 2 through a MapViewport and converts screen pixels to world
 * coordinates. Each frame builds an orthographic box of the viewport's size divided by the
 * controller's zoom, centred on anchor, shifts it by panOffsetX/Y and rotates it about the
 * controller's centre point. Gesture methods try a candidate matrix and commit new pan offsets
 * only when the screen corners still unproject inside the viewport bounds. onSurfaceChanged must
 * run before any unprojection because it sets viewRect, the world sizes and focusPoint.
 */
package app.map.render;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import map.overlay.MapController;
import com.valrelio.mobile.map.item.MapItem;

class MapRenderer implements GLSurfaceView.Renderer {

    private final MapController mapEngine;
    private float panOffsetX = 0.0F;
    private float panOffsetY = 0.0F;
    /**
     * Half the extra world width added when the GL viewport is widened; set in onSurfaceChanged.
     */
    private float horizontalOffset;
    private Point surfaceSize;
    private boolean gestureActive = false;
    private final float[] modelMatrix = new float[16];
    /**
     * Rotated matrix of the last drawn frame; modelMatrix keeps the same frame without rotation.
     */
    private float[] lastMatrix = new float[16];
    private PointF anchor = new PointF(0.0F, 0.0F);
    private final float[] tempMatrix = new float[16];
    private final float[] scrollMatrix = new float[16];
    private boolean paused = false;
    private float savedScale;
    private float worldWidth;
    private float worldHeight;
    private PointF centerPoint;
    private PointF focusPoint;
    private RectF viewRect;
    private MapViewport projection;

    MapRenderer(MapController mapEngine) {
        this.mapEngine = mapEngine;
    }

    private void applyBaseMatrix(float[] matrix) {
        buildOrtho(matrix, mapEngine.getZoom().getZoom(), anchor);
    }

    /**
     * Example: getScale 200, zoom 2, centre x 0 and horizontalOffset 10 give width 100, left -50
     * and an x range of -40 to 60. The height uses worldHeight instead of the viewport.
     */
    private void buildOrtho(float[] matrix, float scale, PointF center) {
        float width = projection.getScale() / scale;
        float height = worldHeight / scale;
        float left = center.x - width / 2.0F;
        float bottom = center.y - height / 2.0F;
        float right = left + horizontalOffset;
        Matrix.orthoM(matrix, 0, right, right + width, bottom, bottom + height, 0.0F, 100.0F);
    }

    /**
     * Anchors on the centre of the tile overlay's extent and sets only the horizontal pan, taken
     * from the world x at a quarter of the surface height on the centre column.
     */
    private void initCenter() {
        Rect viewport = mapEngine.getTileOverlay().getExtent();
        anchor = new PointF(viewport.centerX(), viewport.centerY());
        centerPoint = new PointF(surfaceSize.x / 2, surfaceSize.y / 2);
        float[] matrix = new float[16];
        applyBaseMatrix(matrix);
        PointF unprojected = unprojectToWorld(centerPoint.x, centerPoint.y / 2.0F, matrix);
        float offsetX = unprojected.x - (float) viewport.centerX();
        panOffsetX = offsetX;
    }

    /**
     * Returns null for points outside viewRect or when w is zero. Pixels map to the range -1..1
     * with y flipped: width 1000 and x 750 give 0.5, and height 800 and y 200 give 0.5. The result
     * is that point pushed through the inverse matrix and divided by w.
     */
    private PointF unprojectToWorld(float screenX, float screenY, float[] matrix) {
        if (!viewRect.contains(screenX, screenY)) {
            return null;
        }
        float width = viewRect.width();
        float textureY = viewRect.height();
        float[] invertedMatrix = new float[16];
        float[] inputVec = new float[4];
        float[] outputVec = new float[4];
        // Screen coordinates are truncated to whole pixels before mapping to clip space
        float glX = (int) (screenX - viewRect.left) * 2.0F / width - 1.0F;
        float glY = (int) (textureY - (screenY - viewRect.top)) * 2.0F / textureY - 1.0F;
        inputVec[0] = glX;
        inputVec[1] = glY;
        inputVec[2] = -1.0F;
        inputVec[3] = 1.0F;
        Matrix.invertM(invertedMatrix, 0, matrix, 0);
        Matrix.multiplyMV(outputVec, 0, invertedMatrix, 0, inputVec, 0);
        if (outputVec[3] == 0.0) {
            Log.e("World coords", "ERROR!");
            return null;
        }
        return new PointF(outputVec[0] / outputVec[3], outputVec[1] / outputVec[3]);
    }

    private PointF unprojectPoint(PointF point, float[] matrix) {
        return unprojectToWorld(point.x, point.y, matrix);
    }

    private static boolean isInvalidPoint(PointF point) {
        return point == null || Double.isNaN(point.x) || Double.isNaN(point.y);
    }

    /**
     * projection stays null until the controller reports ready.
     */
    private void ensureProjection() {
        if (!mapEngine.isReady() || projection == null) {
            mapEngine.initialize();
            if (mapEngine.isReady()) {
                projection = mapEngine.getGlRenderer();
            }
        }
    }

    /**
     * Only the top-left and bottom-right pixels are tested, and each must unproject to a non-null
     * point inside the shrunk bounds.
     */
    private boolean isInsideBounds(float[] matrix, int margin) {
        RectF bounds = projection.getBounds();
        bounds.inset(margin, margin);
        PointF topLeft = unprojectToWorld(0.0F, 0.0F, matrix);
        if (topLeft != null && bounds.contains(topLeft.x, topLeft.y)) {
            PointF bottomRight = unprojectToWorld((float) (surfaceSize.x - 1), (float) (surfaceSize.y - 1), matrix);
            return bottomRight != null && bounds.contains(bottomRight.x, bottomRight.y);
        }
        return false;
    }

    /**
     * Uses the shared tempMatrix. The offset from anchorPoint to the world point under screenPoint
     * becomes the pan only if the view, translated by it, stays 20 units inside the bounds;
     * otherwise nothing changes.
     */
    private boolean tryScaleAround(float scale, PointF anchorPoint, PointF screenPoint) {
        buildOrtho(tempMatrix, scale, anchorPoint);
        PointF worldPoint = unprojectPoint(screenPoint, tempMatrix);
        if (worldPoint == null) {
            return false;
        }
        float dx = -(anchorPoint.x - worldPoint.x);
        float dy = -(anchorPoint.y - worldPoint.y);
        Matrix.translateM(tempMatrix, 0, dx, dy, 0.0F);
        if (isInsideBounds(tempMatrix, 20)) {
            panOffsetX = dx;
            panOffsetY = dy;
            return true;
        }
        return false;
    }

    PointF screenToWorld(float x, float y) {
        // Uses the last drawn matrix, rotation included, so touches match what is on screen.
        return unprojectToWorld(x, y, lastMatrix);
    }

    void onGestureStart() {
        paused = true;
        // Saved so onDrawFrame restores this zoom, instead of recentering, the next time the tile
        // overlay becomes ready.
        savedScale = mapEngine.getZoom().getZoom();
    }

    boolean canScale(float scale) {
        // A true result has already committed the new pan offsets.
        return anchor != null && tryScaleAround(scale, anchor, centerPoint);
    }

    boolean beginScale(float focusX, float focusY, float scale) {
        PointF focusScreen = new PointF(focusX, focusY);
        // The focus is unprojected with the unrotated frame matrix. On success it becomes the
        // anchor, and gestureActive blocks scrolling and recentering until endScale.
        PointF worldFocus = unprojectPoint(focusScreen, modelMatrix);
        if (worldFocus == null || !tryScaleAround(scale, worldFocus, focusScreen)) {
            return false;
        }
        centerPoint = focusScreen;
        anchor = worldFocus;
        gestureActive = true;
        return true;
    }

    void endScale(boolean hadScale) {
        gestureActive = false;
    }

    boolean tryScroll(float dx, float dy) {
        if (gestureActive) {
            return false;
        }
        float currentScale = mapEngine.getZoom().getZoom();
        // Pixel distances are divided by zoom to get world units. x is subtracted and y added
        // because screen y grows downward, so zoom 2 and dx 10 move pan x by -5.
        float newPanX = panOffsetX - dx / currentScale;
        float newPanY = panOffsetY + dy / currentScale;
        applyBaseMatrix(scrollMatrix);
        Matrix.translateM(scrollMatrix, 0, newPanX, newPanY, 0.0F);
        if (isInsideBounds(scrollMatrix, 10)) {
            panOffsetX = newPanX;
            panOffsetY = newPanY;
            return true;
        }
        return false;
    }

    /**
     * screenPoint is treated as a world point and becomes the anchor. The focus point's world
     * position is found under the last frame, under that frame shifted and unrotated, and under
     * the new base matrix. The pan becomes the difference of the last two. An invalid unprojection
     * returns early.
     */
    public void recenterOn(PointF screenPoint) {
        if (gestureActive) {
            return;
        }
        float[] tempMatrix = lastMatrix.clone();
        PointF oldFocus = unprojectPoint(focusPoint, tempMatrix);
        if (isInvalidPoint(oldFocus)) {
            return;
        }
        Matrix.translateM(tempMatrix, 0, oldFocus.x - screenPoint.x, oldFocus.y - screenPoint.y, 0.0F);
        MapItem.rotateAround(tempMatrix, -mapEngine.getRotation(), mapEngine.getCenterPoint());
        PointF newFocus = unprojectPoint(focusPoint, tempMatrix);
        if (isInvalidPoint(newFocus)) {
            return;
        }
        anchor = screenPoint;
        centerPoint = new PointF(focusPoint.x, focusPoint.y);
        float[] baseMatrix = new float[16];
        applyBaseMatrix(baseMatrix);
        PointF targetFocus = unprojectPoint(focusPoint, baseMatrix);
        if (isInvalidPoint(targetFocus)) {
            return;
        }
        panOffsetX = targetFocus.x - newFocus.x;
        panOffsetY = targetFocus.y - newFocus.y;
    }

    void reset() {
        gestureActive = false;
        panOffsetX = 0.0F;
        panOffsetY = 0.0F;
        paused = false;
        savedScale = 1.0F;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!mapEngine.isEnabled()) {
            Log.w("!!!!!", "map Engine not allow render");
        } else {
            if (mapEngine.getTileOverlay().isReady()) {
                // The ready flag is consumed so recentering or zoom restore happens once per
                // overlay load.
                mapEngine.getTileOverlay().markNotReady();
                if (!paused) {
                    initCenter();
                } else {
                    mapEngine.setZoom(savedScale);
                    paused = false;
                }
            }
            applyBaseMatrix(modelMatrix);
            Matrix.translateM(modelMatrix, 0, panOffsetX, panOffsetY, 0.0F);
            projection.zoomAround(mapEngine.getRotation(), mapEngine.getCenterPoint());
            float[] frameMatrix = modelMatrix.clone();
            MapItem.rotateAround(frameMatrix, mapEngine.getRotation(), mapEngine.getCenterPoint());

            GLES20.glClear(17408);
            projection.drawWithMatrix(frameMatrix);
            mapEngine.runPendingAction();
            lastMatrix = frameMatrix.clone();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Repeated calls with an unchanged size are ignored; onSurfaceCreated clears surfaceSize
        // so a new context is always set up.
        if (surfaceSize != null && surfaceSize.x == width && surfaceSize.y == height) {
            Log.w("!!!", "onSurfaceChanged with same size - ignored");
        } else {
            ensureProjection();
            surfaceSize = new Point(width, height);

            float renderWidth = (float) width;
            float renderHeight = (float) height;

            // Stretch the viewport width so it keeps the projection's aspect ratio
            float renderedWidth = projection.getHeight() / projection.getScale() * renderWidth;

            // Example: getHeight 300, getScale 200 and width 1000 give renderedWidth 1500,
            // emptySpace 500, emptyIncrement 66.7, horizontalOffset 33.3 and worldWidth 233.3, so
            // the GL viewport is 1500 pixels wide on a 1000-pixel surface.
            float emptySpace = renderedWidth - renderWidth;
            float emptyIncrement = emptySpace * (projection.getScale() / renderedWidth);

            GLES20.glViewport(0, 0, (int) renderedWidth, height);

            viewRect = new RectF(0.0F, 0.0F, renderedWidth, renderHeight);
            float horizontalOffset = emptyIncrement / 2.0F;
            worldWidth = projection.getScale() + horizontalOffset;
            this.horizontalOffset = horizontalOffset;
            worldHeight = projection.getHeight();

            // The bounds are not symmetric: they run from minus half the world size to 1.2 times
            // the width and 1.5 times the height.
            RectF bounds = new RectF(-worldWidth / 2.0F, -worldHeight / 2.0F, worldWidth * 1.2F, worldHeight * 1.5F);
            mapEngine.setBounds(bounds);

            // Bottom-centre pixel of the view, used by recenterOn as its reference point.
            focusPoint = new PointF((float) (surfaceSize.x / 2), viewRect.height() - 1.0F);
            paused = false;

            if (mapEngine.readyListener != null) {
                mapEngine.readyListener.onReady();
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClearStencil(0);
        surfaceSize = null;
        ensureProjection();
    }
}
