/*
 * Hosts the map's GL surface and turns touch input into controller and renderer calls. A single
 * tracked pointer drags whatever the controller selects at touch-down. While a selection holds,
 * scroll and scale gestures are refused; otherwise they go to MapRenderer, which accepts or
 * rejects each step against the map bounds. Frames are drawn only on requestRender. A timer runs
 * between onResume and onPause and applies a pending zoom and recenter once touches have stopped
 * for ten seconds.
 */
package app.map.render;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.Timer;
import java.util.TimerTask;

import map.overlay.MapController;

public class MapSurfaceView extends GLSurfaceView {

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MapController mapEngine;
    private MapRenderer renderer;
    private PointF pendingPan;
    private float panDelta;
    private Timer panTimer;
    /**
     * Volatile because the timer thread reads it while the UI thread writes it.
     */
    private volatile long lastTouchTime;
    /**
     * -1001 means no pointer is tracked.
     */
    private int activePointerId = -1001;
    private boolean isDragLocked;

    public MapSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        // RGBA with 8 bits each, a 16-bit depth buffer and an 8-bit stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        mapEngine = new MapController(this);
        renderer = new MapRenderer(mapEngine);
        setRenderer(renderer);
        // setRenderMode may only be called after setRenderer has run.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Idle means at least 10 seconds since the last touch event handled here.
     */
    private boolean isIdle() {
        return SystemClock.elapsedRealtime() - lastTouchTime >= 10000L;
    }

    public MapController getMapEngine() {
        return mapEngine;
    }

    public void resetView() {
        renderer.reset();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the current zoom so the renderer restores it when the map reloads after resume.
        renderer.onGestureStart();
        mapEngine.clear();
        panTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A cancelled Timer cannot be reused, so each resume creates a new one.
        panTimer = new Timer("AutoPanTimer");
        panTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs every second from scheduling, but acts only after 10 s without touches and
                // with a pending pan, and clears the pan afterwards so it runs once.
                if (!isIdle() || pendingPan == null) {
                    return;
                }
                Log.v("!!!", "surface call pan");
                mapEngine.setZoom(panDelta);
                renderer.recenterOn(pendingPan);
                requestRender();
                pendingPan = null;
            }
        }, 0L, 1000L);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The scale detector sees every event first, and its result is combined into the return
        // value.
        boolean isScale = scaleDetector.onTouchEvent(e);
        int pointIndex;
        float px, py;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = SystemClock.elapsedRealtime();
                // A pointer is tracked only when none is and the touch maps to a world point. The
                // controller's answer sets isDragLocked, which is reassigned only here.
                if (activePointerId == -1001) {
                    pointIndex = e.getActionIndex();
                    px = e.getX(pointIndex);
                    py = e.getY(pointIndex);
                    PointF worldPoint = renderer.screenToWorld(px, py);
                    if (worldPoint != null) {
                        activePointerId = e.getPointerId(0);
                        isDragLocked = mapEngine.selectMarkerAt(worldPoint);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                lastTouchTime = SystemClock.elapsedRealtime();
                if (activePointerId != -1001) {
                    // Looks up the tracked pointer by id because indices shift as other fingers go
                    // down or up.
                    pointIndex = e.findPointerIndex(activePointerId);
                    px = e.getX(pointIndex);
                    py = e.getY(pointIndex);
                    PointF worldPoint = renderer.screenToWorld(px, py);
                    if (worldPoint != null) {
                        mapEngine.dragTo(worldPoint);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                lastTouchTime = SystemClock.elapsedRealtime();
                pointIndex = e.getActionIndex();
                // Only lifting the tracked finger ends the drag; other fingers are ignored.
                if (e.getPointerId(pointIndex) == activePointerId) {
                    px = e.getX(pointIndex);
                    py = e.getY(pointIndex);
                    PointF worldPoint = renderer.screenToWorld(px, py);
                    if (worldPoint != null) {
                        mapEngine.endDrag(worldPoint);
                    }
                    activePointerId = -1001;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                lastTouchTime = SystemClock.elapsedRealtime();
                // Cancel releases the pointer without ending the drag in the controller.
                activePointerId = -1001;
                break;

            case MotionEvent.ACTION_UP:
                lastTouchTime = SystemClock.elapsedRealtime();
                if (activePointerId != -1001) {
                    pointIndex = e.findPointerIndex(activePointerId);
                    px = e.getX(pointIndex);
                    py = e.getY(pointIndex);
                    PointF worldPoint = renderer.screenToWorld(px, py);
                    if (worldPoint != null) {
                        mapEngine.endDrag(worldPoint);
                    }
                }
                activePointerId = -1001;
                break;
        }

        gestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e) || isScale;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            lastTouchTime = SystemClock.elapsedRealtime();
            if (!isDragLocked) {
                // Passes raw pixel distances. A rejected step is still reported as handled, and
                // nothing is redrawn.
                if (renderer.tryScroll(distanceX, distanceY)) {
                    requestRender();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            lastTouchTime = SystemClock.elapsedRealtime();
            PointF worldPoint = renderer.screenToWorld(e.getX(), e.getY());
            if (worldPoint != null) {
                mapEngine.onTap(worldPoint);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            lastTouchTime = SystemClock.elapsedRealtime();
            super.onLongPress(e);
            PointF worldPoint = renderer.screenToWorld(e.getX(), e.getY());
            if (worldPoint != null) {
                mapEngine.onPressDown(worldPoint);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastTouchTime = SystemClock.elapsedRealtime();
            PointF worldPoint = renderer.screenToWorld(e.getX(), e.getY());
            if (worldPoint != null) {
                // A double tap is passed to the controller's onLongPress, and only a tap on the
                // map reports handled.
                mapEngine.onLongPress(worldPoint);
                return true;
            }
            return super.onDoubleTap(e);
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private boolean hadScale;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // No scaling while a drag selection holds.
            if (isDragLocked) {
                return false;
            }
            float newZoom = mapEngine.getZoomAfterScale(detector.getScaleFactor());
            // The renderer anchors at the focus with the zoom this factor would give, and the
            // controller is zoomed only if the renderer accepts.
            if (renderer.beginScale(detector.getFocusX(), detector.getFocusY(), newZoom)) {
                mapEngine.zoomBy(detector.getScaleFactor(), true);
                hadScale = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (detector.isInProgress()) {
                float newZoom = mapEngine.getZoomAfterScale(detector.getScaleFactor());
                // When the renderer rejects the zoom, returning true drops that step. A false from
                // zoomBy makes the detector keep accumulating the factor into the next event.
                if (renderer.canScale(newZoom)) {
                    boolean result = mapEngine.zoomBy(detector.getScaleFactor(), false);
                    hadScale |= result;
                    return result;
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clears the controller's three zoom counters at the end of every gesture.
            mapEngine.zoomRequestCount = mapEngine.zoomChangeCount = mapEngine.zoomSkipCount = 0;
            renderer.endScale(hadScale);
        }
    }
}
