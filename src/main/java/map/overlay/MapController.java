package map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import app.map.MapRenderer;
import app.map.render.MapSurfaceView;
import app.map.render.MapViewport;
import app.overlay.ZoomableOverlay;
import geo.MapProjection;
import golf.Course;
import golf.GreenPoint;
import golf.Hole;
import golf.HoleVue;
import golf.Polygon;
import graphics.GeoUtils;
import map.MapConfig;
import com.valrelio.mobile.map.item.MapItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Handles all state related to our map view
 */
public class MapController {

    /**
     * Static, so every controller shares this one lock. It keeps zoom hand-off to the overlays in
     * notifyOverlaysZoom apart from the releases in disposeThen.
     */
    private static final Object      syncLock      = new Object();
    private              RectF       bounds;
    private              float       rotation      = 0;
    private              PointF      centerPoint;
    private final        MapSurfaceView view;
    private final        Context     context;
    /**
     * Both overlay lists are synchronized wrappers, so any iteration must hold the list's own
     * monitor, as findMarkerAt and getOverlayItems do.
     */
    private final        List<SegmentOverlay> groundOverlays= Collections.synchronizedList(
                             new ArrayList<SegmentOverlay>());
    private final        List<MarkerOverlay>  markers       = Collections.synchronizedList(
                             new ArrayList<MarkerOverlay>());
    /**
     * Icon textures are cached by drawable resource id, so repeated addMarker calls with the same
     * icon decode the bitmap once. clear() empties this map.
     */
    private              HashMap<Integer,     GlTexture> textureMap= new HashMap<>();
    private              MapConfig        mapConfig;
    private              TextureCache     textureCache;
    private              MapRenderer             renderer;
    private              ZoomableOverlay viewport;
    private              MapProjection   projection;
    public               ReadyListener   readyListener;
    private              MarkerOverlay    selectedMarker;
    /**
     * Overlays removed from the live lists wait here until disposeThen or clear() releases them,
     * so a draw already in progress never sees a released overlay. This is a plain list and is not
     * synchronized.
     */
    private              List<Overlay>    disposables   = new ArrayList<>();
    private              boolean          dragging;
    /**
     * -1 means no hole is selected. setLevel ignores an unchanged index, and clear() resets this
     * to -1 so the next setLevel reloads.
     */
    private              int              levelIndex    = -1;
    private              Course    buildingData;
    private              boolean          ready;



    /**
     * ZoomLevel never goes below 1, so the -1 sentinel always differs from the first real zoom and
     * the first zoomBy always counts as a change.
     */
    public              float                   lastZoom      = -1;
    private             ZoomLevel               zoom          = new ZoomLevel();
    private             List<ZoomListener>      zoomListeners = new ArrayList<>();
    /**
     * Every zoomBy call increments zoomRequestCount, then exactly one of zoomChangeCount or
     * zoomSkipCount.
     */
    public              int                     zoomRequestCount = 0;
    public              int                     zoomChangeCount  = 0;
    public              int                     zoomSkipCount    = 0;

    /**
     * Did the user press and hold?
     */
    private boolean longPressed;

    private          boolean                        enabled       = false;
    private          Runnable                       pendingAction;
    private ListenerRegistry<CameraEventHandler>    cameraDispatcher = new ListenerRegistry<>(
                                                                    new ListenerRegistry.EventCallback<CameraEventHandler>() {
                                                                @Override
                                                                public boolean handle(CameraEventHandler listener, ListenerRegistry.Event data) {
                                                                    listener.handle(data);
                                                                    return true;
                                                                }
                                                            });
    private ListenerRegistry<EventHandler>          clickDispatcher= new ListenerRegistry<>(
                                                                new ListenerRegistry.EventCallback<EventHandler>() {
                                                            @Override
                                                            public boolean handle(EventHandler listener, ListenerRegistry.Event data) {
                                                                listener.onEvent(data);
                                                                return true;
                                                            }
                                                        });
    private ListenerRegistry<MarkerClickHandler>    markerClickDispatcher = new ListenerRegistry<>(
                                                                    new ListenerRegistry.EventCallback<MarkerClickHandler>() {
                                                                @Override
                                                                public boolean handle(MarkerClickHandler listener, ListenerRegistry.Event data) {
                                                                    listener.handle(data);
                                                                    return true;
                                                                }
                                                            });

    private ListenerRegistry<EventHandler>          tapDispatcher= new ListenerRegistry<>(
                                                                new ListenerRegistry.EventCallback<EventHandler>() {
                                                            @Override
                                                            public boolean handle(EventHandler listener, ListenerRegistry.Event data) {
                                                                listener.onEvent(data);
                                                                return true;
                                                            }
                                                        });
    /**
     * Built without a default callback. The constructor registers one callback per drag event code
     * instead.
     */
    private ListenerRegistry<DragHandler>           dragDispatcher= new ListenerRegistry<>();
    /**
     * Before a level has set the projection, conversions return the origin instead of throwing.
     * Taps before data loads therefore report LatLng(0,0).
     */
    private      PointConverter    projectionAdapter = new PointConverter() {
        @Override
        public PointF toScreen(LatLng point) {
            return projection != null ? projection.toPoint(point) : new PointF(0,0);
        }

        @Override
        public LatLng fromScreen(PointF point) {
            return projection != null ? projection.toLatLng(point) : new LatLng(0,0);
        }
    };

    /**
     * Create the controller for a view
     * @param view the view we're associated with
     */
    public MapController(MapSurfaceView view) {
        this.view = view;
        this.context = view.getContext();
        // 10 = should drag start, 11 = drag move, 12 = drag end
        dragDispatcher.putDispatcher(10, new ListenerRegistry.EventCallback<DragHandler>() {
            @Override
            public boolean handle(DragHandler listener, ListenerRegistry.Event data) {
                return listener.onDragStart(data);
            }
        });
        dragDispatcher.putDispatcher(11, new ListenerRegistry.EventCallback<DragHandler>() {
            @Override
            public boolean handle(DragHandler listener, ListenerRegistry.Event data) {
                listener.onDragMove(data);
                return true;
            }
        });
        dragDispatcher.putDispatcher(12, new ListenerRegistry.EventCallback<DragHandler>() {
            @Override
            public boolean handle(DragHandler listener, ListenerRegistry.Event data) {
                listener.onDragEnd(data);
                return true;
            }
        });

    }

    /**
     * Is the map overlay enabled?
     * @return true if yes
     */
    public boolean isEnabled() {
        return enabled;
    }

    //----------------------------------------
    //                  HELPERS
    //----------------------------------------
        /**
     * Clear all layers and expire the discarded layers.
     * @param clearData if true, request a render afterwards
     */
    private void resetState(boolean clearData) {
        zoom.reset();
        lastZoom = -1;
        // Both flushes pass false so that at most one render is requested, at the end.
        flushMarkers(false);
        flushGroundOverlays(false);
        if (clearData) this.requestRender();
    }

    /**
     * Set the maximum zoom from the distance spanned by the renderer height
     */
    private void updateScale() {
        // convert our bounds over
        LatLng geoTopLeft = projection.toLatLng(new PointF(0, 0));
        LatLng geoBotLeft = projection.toLatLng(new PointF(0, viewport.getHeight()));
        // get location for each
        Location locationTopLeft = new Location("top");
        locationTopLeft.setLatitude( geoTopLeft.latitude );
        locationTopLeft.setLongitude(geoTopLeft.longitude );
        Location locationBotLeft = new Location("bottom");
        locationBotLeft.setLatitude( geoBotLeft.latitude );
        locationBotLeft.setLongitude(geoBotLeft.longitude );
        // get the distance between them and the arbitrary stop for max. zoom
        float yds     = locationTopLeft.distanceTo(locationBotLeft)*1.0936f;
        float maxZoom = yds/100;
        zoom.setMaxZoom(maxZoom);
    }

    /**
     * Change current zoom level layer
     */
    private void updateLevel() {
        // if we're not set, skip
        if ((renderer != null)
                && (buildingData != null)
                && (levelIndex > -1)) {
            // levelIndex must be within the hole list. Only a null entry is handled by returning.
            Hole        hole = buildingData.getHoles().get(levelIndex);
            if (hole == null) return;
            // get the data for the geometry at this level
            HoleVue vector = hole.getHoleVue();
            // Returning here keeps the previous projection and features.
            if ((vector == null) || (!vector.isValid())) return;
            // set up the projection
            this.projection   = new MapProjection(vector,buildingData.getHeader());
            // project polygons on this level
            this.projectGeometry(hole);
            // convert overlays to map pixels
            this.renderer.setFeatures(vector.getFeatures(),hole.getPolygons());
            // set how much to expand the full-size map layer (1 if same scale)
            this.updateScale();
            // Set after updateScale so the fit scale is clamped against the new maximum.
            this.zoom.setZoom(this.renderer.getFitScale());
            this.notifyOverlaysZoom();
        }
    }

    /**
     * Project polygons to pixel coordinates.
     * @param hole the hole with the polygon data
     */
    private void projectGeometry(Hole hole) {
        // Writes pixel coordinates back into the hole's own points, truncated to int. This runs
        // again whenever a level builds a new projection.
        for (Polygon polygon : hole.getPolygons()) {
            for (GreenPoint point : polygon.getPoints()) {
                LatLng geoPoint = new LatLng(point.getLatitude(), point.getLongitude());
                PointF pixelPoint = projection.toPoint(geoPoint);
                point.setX((int) pixelPoint.x);
                point.setY((int) pixelPoint.y);
            }
        }
    }

    /**
     * Helper returns true if we should consider the selected marker has been dragged
     * @param x x position
     * @param y y position
     * @return true if yes
     */
    private boolean isDragBeyondSlop(float x, float y) {
        // Only clickable markers can be dragged. Slop is 20 px on either axis from the marker's
        // screen point. Example: marker at (100,100) and finger at (115,121) counts as dragged
        // because dy is 21.
        if ((selectedMarker != null) && (selectedMarker.isClickable())) {
            PointF point = selectedMarker.getScreenPoint();
            if ((Math.abs(point.x- x)>20)
                    || (Math.abs(point.y- y)>20)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Transfer our zoom state
     */
    private void notifyOverlaysZoom() {
        // Holding syncLock keeps zoom hand-off from interleaving with disposeThen releasing
        // overlays.
        synchronized(syncLock) {
            if (viewport != null) {
                this.viewport.attach(this.zoom);
            }
            for (MarkerOverlay marker : markers) {
                marker.setViewport(this.zoom);
            }
            for (SegmentOverlay overlay : this.groundOverlays) {
                overlay.setViewport(this.zoom);
            }
        }
    }

    /**
     * Helper notifies zoom listeners that the zoom level changed
     */
    private void notifyZoomListeners() {
        // One failing listener must not stop the rest, so exceptions are swallowed. This list is a
        // plain ArrayList with no lock.
        for (ZoomListener listener : this.zoomListeners) {
        try { listener.onZoomChanged(this.zoom.getZoom());
        } catch (Exception e) {/* swallow */}
        }
    }

    /**
     * Find a marker that is under the cursor
     * @param point the point/pixel to test
     * @param mustBeClickable if true, non-clickables return null
     * @param checkIcon if true, then checks the icon bounds
     * @return the marker we found or null
     */
    private MarkerOverlay findMarkerAt(PointF point,
                                       boolean mustBeClickable,
                                       boolean checkIcon) {
        // Iterating a synchronized list requires its monitor. The first match in insertion order
        // wins, so the earliest added marker takes overlapping hits.
        synchronized (markers) {
            for (MarkerOverlay marker : markers) {
                boolean selected;
                if (checkIcon) selected = marker.hitTest(point);
                else selected = marker.containsPoint(point);
                if (selected &&
                        (!mustBeClickable ||(marker.isClickable()))) {
                    return marker;
                }

            }
            return null;
        }
    }

    /**
     * Move the marker to a screen point and redraw
     * @param marker the marker to move
     * @param screenPoint the new screen point
     */
    public synchronized void moveMarker(MarkerOverlay marker, PointF screenPoint) {
        marker.setScreenPoint(screenPoint);
        this.requestRender();
    }

    /**
     * Move the marker to a geo position and redraw
     * @param marker the marker to move
     * @param point the new latitude/longitude
     */
    public synchronized void setMarkerPosition(MarkerOverlay marker, LatLng point) {
        marker.setPosition(point);
        this.requestRender();
    }

    /**
     * Check if we should initiate a drag. Call this method on the long
     * press.
     * @param screenPoint the screen point
     * @return true if we landed on a marker
     */
    public boolean selectMarkerAt(PointF screenPoint) {
        // avoid zombie selected marker
        this.longPressed = false;
        // Hits only clickable markers, and tests the marker's point area rather than its icon. A
        // miss sets selectedMarker to null.
        this.selectedMarker = this.findMarkerAt(screenPoint,
                true, false);
        return this.selectedMarker != null;
    }

    /**
     * Drag the selected marker - no change if no marker selected
     * @param newPoint the new screen location of the marker
     */
    public void dragTo(PointF newPoint) {
        // A drag starts only after the finger leaves the slop and a drag listener accepts event
        // 10, which carries the press-and-hold flag. Later moves reposition the marker first, then
        // send event 11.
        if (this.selectedMarker == null) {
            return;
        }
        if (this.dragging) {
            moveMarker(this.selectedMarker, newPoint);
            dragDispatcher.dispatchTo(11,
                    new MarkerEvent(this.selectedMarker));
        }
        else if ((isDragBeyondSlop(newPoint.x, newPoint.y)) &&
                 (dragDispatcher.dispatchTo(10,
                         new MarkerEvent(this.selectedMarker,longPressed)))) {
                this.dragging = true;
                moveMarker(this.selectedMarker, newPoint);
        }
    }

    /**
     * Stop dragging the selected marker - no-op if not dragging
     * @param screenPoint the last pixel
     */
    public void endDrag(PointF screenPoint) {
        // we're no longer pressed
        longPressed = false;
        if (this.dragging) {
            this.dragging = false;
            if (this.selectedMarker != null) {
                // The final position is applied before event 12 so listeners read where the marker
                // ended up.
                moveMarker(this.selectedMarker, screenPoint);
                dragDispatcher.dispatchTo(12,
                        new MarkerEvent(this.selectedMarker));
            }
        }
        this.selectedMarker = null;
    }

    /**
     * Called by click handler to dispatch tap-events
     * @param point the map-pixel to check
     */
    public void onTap(PointF point) {
        // figure out the marker
        MarkerOverlay marker = this.findMarkerAt(point, false, true);
        // make sure we're dispatching to the right call
        if (marker != null) {
            this.markerClickDispatcher.dispatch(new MarkerEvent(marker));
        } else {
            LatLng where = this.projectionAdapter.fromScreen(point);
            // false marks a completed tap; onPressDown sends true for the initial press.
            this.tapDispatcher.dispatch(new PositionEvent(where,false));
        }
    }

    /**
     * Called when we notify the listeners and set the point
     * @param point the point we long-pressed
     */
    public void onLongPress(PointF point) {
        LatLng where = this.projectionAdapter.fromScreen(point);
        // Long presses go to the click listeners, not the tap listeners.
        this.clickDispatcher.dispatch(new PositionEvent(where,false));
    }

    /**
     * Run and clear the pending action
     */
    public void runPendingAction() {
        // The action is cleared only after run() returns, so an action that throws stays pending.
        if (pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    /**
     * Notify the tap listeners that we pressed down
     * @param point the pixel we actually tapped
     */
    public void onPressDown(PointF point) {
        // Set on every press. selectMarkerAt and endDrag clear it, and dragTo passes it in the
        // drag-start event.
        this.longPressed = true;
        // if we're not dragging a marker, forward to the tap listeners
        if (selectedMarker == null) {
            this.tapDispatcher.dispatch(new PositionEvent(
                          this.projectionAdapter.fromScreen(point),true));
        }
    }

    //----------------------------------------
    //               LIFE-CYCLE
    //----------------------------------------

    /**
     * Called when the application wants to zoom in our out.
     *
     * @param deltaPercent How large of a change in zoom?
     * @param skipInternal if true, apply even when the zoom did not change
     * @return true if we processed the request
     */
    public synchronized boolean zoomBy(float deltaPercent,boolean skipInternal) {
        // Pushes the factor 2% further from 1. Example: 1.10 becomes 1.122 and 0.90 becomes 0.882.
        // Exactly 1 takes the second branch and becomes about 0.980, a slight zoom out.
        float zoomFactor = deltaPercent > 1 ?
                deltaPercent * 1.02f : deltaPercent / 1.02f;
        this.zoomRequestCount++;
        this.zoom.multiplyBy(zoomFactor);
        // check the previous value
        if ((Math.abs(this.zoom.getZoom()-this.lastZoom)>0)
                || (skipInternal)) {
            this.lastZoom = this.zoom.getZoom();
            // tell the overlays to resize
            this.notifyOverlaysZoom();
            // count the real zoom changes
            this.zoomChangeCount++;
            // notify the zoom listeners
            this.notifyZoomListeners();
            this.requestRender();
            return true;
        }
        else {
            this.zoomSkipCount++;
        }
        return false;
    }

    /**
     * Initialize the overlay for the first time
     */
    public void initialize() {
            // ready is set only when every element texture preloaded. Otherwise renderer and
            // viewport stay null and updateLevel does nothing.
            this.mapConfig = new MapConfig(context);
            this.textureCache = new TextureCache(this.mapConfig);
            if (this.textureCache.isAllLoaded()) {
                this.renderer = new MapRenderer(mapConfig, textureCache);
                this.viewport = new ZoomableOverlay(this.renderer,this);
                this.ready = true;
            }
    }

    /**
     * Get rid of all ground overlays
     * @param requestRender send events to update display
     */
    void flushGroundOverlays(boolean requestRender) {
        // Overlays are only queued here; release happens later in disposeThen or clear().
        this.disposables.addAll(this.groundOverlays);
        this.groundOverlays.clear();
        if (requestRender) this.requestRender();
    }

    /**
     * Flush the markers immediately
     */
    void flushMarkers(boolean requestRender) {
        // Marking each marker destroyed makes a later removeMarker on it a no-op.
        synchronized(markers) {
            for (MarkerOverlay marker : markers) {
                this.disposables.add(marker);
                marker.markDestroyed();
            }
            markers.clear();
        }
        if (requestRender) this.requestRender();
    }

    /**
     * Remove the specified listener
     * @param listener listener to remove
     */
    public void removeClickListener(EventHandler listener) {
        this.clickDispatcher.removeListener(listener);
    }

    /**
     * Remove ground overlay from map
     * @param overlay overlay to remove
     */
    public synchronized void removeGroundOverlay(SegmentOverlay overlay) {
        if (overlay == null) return;
        // Queued for release rather than released now, because a draw may still be using it.
        this.disposables.add(overlay);
        groundOverlays.remove(overlay);
        this.requestRender();
    }

    /**
     * Remove the tap listener
     * @param listener listener to remove
     */
    public void removeTapListener(EventHandler listener) {
        this.tapDispatcher.removeListener(listener);
    }

    /**
     * Removes marker from the map and tells the MapSurfaceView to update
     * @param marker the marker
     */
    public synchronized void removeMarker(MarkerOverlay marker) {
        // The destroyed check makes a second removal a no-op, so a marker is queued for release
        // once.
        if ((marker == null) || (marker.isDestroyed())) return;
        this.disposables.add(marker);
        marker.markDestroyed();
        markers.remove(marker);
        this.requestRender();
    }

    /**
     * Remove marker specified click listener
     * @param listener  listener to remove
     */
    public void removeMarkerClickListener(MarkerClickHandler listener) {
        this.markerClickDispatcher.removeListener(listener);
    }

    /**
     * remove drag-lisetner
     * @param listener to remove
     */
    public void removeDragListener(DragHandler listener) {
        this.dragDispatcher.removeListener(listener);
    }

    /**
     * Remove the listener
     * @param listener to remove
     */
    public void removeZoomListener(ZoomListener listener) {
        this.zoomListeners.remove(listener);
    }

    /**
     * Ask the view to render again
     */
    public void requestRender() {
        view.requestRender();
    }

    /**
     * Set the map rotation around a point
     * @param degrees degrees the map is rotated
     * @param rotationPoint the point we rotate around
     */
    public void setRotation(float degrees,LatLng rotationPoint) {
        // Rotation is ignored mid-drag. The pivot uses the current projection, so it is (0,0)
        // before a level is set.
        if (this.dragging) return;
        this.rotation = degrees;
        this.centerPoint = this.projectionAdapter.toScreen(rotationPoint);
        synchronized (markers) {
            for (MarkerOverlay marker : markers) {
                marker.onRotationChanged();
            }
        }
        requestRender();
        this.cameraDispatcher.dispatch(
          new RotationEvent(this.centerPoint,this.rotation));
    }

    /**
     * Set how zoomed we are
     * @param zoom zoom level
     */
    public synchronized void setZoom(float zoom) {
        this.zoom.setZoom(zoom);
        this.notifyOverlaysZoom();
        this.notifyZoomListeners();
    }

    /**
     * Set the data we'll be using to draw the overlay - call before setLevel
     *
     * @param vector        vector data for overlay
     * @param currentLevel  level we'll start off with
     */
    public void setData(Course    vector,
                                      int      currentLevel) {
        // Passing the index already selected does not reproject the new data, since setLevel
        // ignores unchanged indices. clear() resets the index to -1.
        this.buildingData = vector;
        if (currentLevel > -1) {
            setLevel(currentLevel);
        }
    }

    /**
     * Set the bounds for the current hole so that we know if a point is on
     * the current geometry. Rough bounds in pixels
     * @param bounds bounds to assign
     */
    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    /**
     * Add a click listener
     * @param listener click listener to add
     */
    public void addClickListener(EventHandler listener) {
        this.clickDispatcher.addListener(listener);
    }

    /**
     * Set which level to display
     * @param newLevel index of the hole
     */
    public synchronized void setLevel(int newLevel) {
        // no change - do nothing
        if (newLevel == this.levelIndex) {
            return;
        }
        this.levelIndex = newLevel;
        updateLevel();
        // Listeners are notified even when updateLevel returned early.
        this.notifyZoomListeners();
    }

    /**
     * Add and draw the line, line is a long-lived object, caller must track
     * @param from      from latitude/longitude
     * @param to        to latitude/longitude
     * @param color     color to draw
     * @param width     in pixels
     * @param dots      draw the line dotted
     * @return          the requested overlay
     */
    public synchronized SegmentOverlay addGroundOverlay(LatLng from, LatLng to,
                                                        int color, float width,
                                                        boolean dots ) {
        SegmentOverlay groundOverlay = new SegmentOverlay(from, to,
                GeoUtils.colorToFloats(color),  width, dots,this);
        groundOverlays.add(groundOverlay);
        this.requestRender();
        return  groundOverlay;
    }

    /**
     * Tag a ground overlay
     *
     * @param groundOverlay the overlay
     * @param tag tag
     */
    public synchronized void setGroundOverlayTag(SegmentOverlay groundOverlay, String tag) {
        groundOverlay.setText(tag);
    }

    /**
     * Should be called when the user taps
     * @param listener tap listener
     */
    public void addTapListener(EventHandler listener) {
        this.tapDispatcher.addListener(listener);
    }

    /**
     * Set the ready-listener for this view
     * @param listener the listener
     */
    public void setReadyListener(ReadyListener listener) {
        readyListener = listener;
    }

    /**
     * Gets the zoom props and creates a MarkerOverlay, it immediately displays the marker and caller should hold onto
     * the returned object
     * @param resId            resource icon to display
     * @param point            location to draw the marker
     * @return                 the marker requested
     */
    public synchronized MarkerOverlay addMarker(int resId,
                                                   LatLng point) {
        // Needs textureCache from initialize. Icons are cached per resource id, created
        // non-repeating with a 50,50 anchor.
        GlTexture iconElement;
        if (textureMap.containsKey(resId)) iconElement = textureMap.get(resId);
        else {
            Bitmap bitmap  = BitmapFactory.decodeResource(context.getResources(), resId);
            iconElement = textureCache.addTexture(bitmap, false, 50, 50);
            textureMap.put(resId,iconElement);
        }
        MarkerOverlay marker = new MarkerOverlay(iconElement,false, this);
        // The viewport is set before the position, and the marker is listed only once both are
        // set.
        marker.setViewport(this.zoom);
        marker.setPosition(point);
        markers.add(marker);
        this.requestRender();
        return marker;
    }

    /**
     * Change the marker icon
     * @param marker  the target marker
     * @param newIcon new icon
     */
    public synchronized void setMarkerIcon(MarkerOverlay marker,
                                           Bitmap newIcon) {
        marker.setIconBitmap(newIcon);
    }

    /**
     * Add a listener for marker clicks
     * @param listener marker listener
     */
    public void addMarkerClickListener(MarkerClickHandler listener) {
        this.markerClickDispatcher.addListener(listener);
    }

    /**
     * Tag a marker
     * @param tag tag
     */
    public synchronized void setMarkerTag(MarkerOverlay marker, String tag) {
        marker.setTitle(tag);
    }

    /**
     * Add marker drag sequence handler
     * @param listener listener to add
     */
    public void addDragListener(DragHandler listener) {
        this.dragDispatcher.addListener(listener);
    }

    /**
     * Set the action to run later
     * @param command runnable to add
     */
    public void setPendingAction(Runnable command) {
        pendingAction = command;
    }

    /**
     * Set when our zoom level changes
     * @param listener the zoom listener
     */
    public void addZoomListener(ZoomListener listener) {
        // Duplicates are ignored, so a listener is notified once per change.
        if (zoomListeners.contains(listener)) { return; }
        this.zoomListeners.add(listener);
    }

    /**
     * Enable or disable the overlay
     * @param ok yes if true
     */
    public void setEnabled(boolean ok) {
        this.enabled = ok;
        this.requestRender();
    }

    /**
     * Encapsulates the Map implementation's knowledge on how to
     * convert lat-lng to pixel.
     */
    public interface PointConverter {

        /**
         * Converts geocoordinates to a coordinates relative to what's on screen
         * @param point geocoordinates to convert
         * @return new screen coordinates
         */
        android.graphics.PointF toScreen(LatLng point);

        /**
         * Converts fron screen coordinates to geocoordinates
         * @param point screen coordinates to convert
         * @return new geocoordinates
         */
        LatLng fromScreen(PointF point);

    }

    /**
     * Prevent discarded resources from being used by draw
     * @param onDisposed on complete disposing command
     */
    public synchronized void disposeThen(Runnable onDisposed) {
        // Holds both this monitor and syncLock. Every release finishes before onDisposed runs, and
        // onDisposed itself runs under both locks.
        synchronized(syncLock) {
            for (Overlay disposable : disposables) {
                disposable.release();
            }
            disposables.clear();
        onDisposed.run();
        }
    }

    /**
     * Distance spanning the height of the renderer
     * @return the distance
     */
    public float getScaleMeters() {
        // The result is in yards, not metres. Needs a level's projection and viewport.
        LatLng latLngTopLeft = projection.toLatLng(new PointF(0,0));
        LatLng latLngBottomLeft = projection.toLatLng(new PointF(0,viewport.getHeight()));

        return (float)GeoUtils.distanceYards(latLngTopLeft,latLngBottomLeft);
    }

    /**
     * Clear the GL-map
     */
    public void clear() {
        // drop viewport
        if (viewport != null) viewport.reset();
        if (renderer != null) renderer.clearLayers();
        // get rid of bitmaps
        textureMap.clear();
        levelIndex = -1;
        // get rid of overlays
        resetState(false);
        // release after GL resources release
        for (Overlay disposable : disposables) {
            disposable.release();
        }
        disposables.clear();
        // no longer ready
        this.ready = false;
        // disable the overlay
        this.setEnabled(false);
    }

    /**
     * Tells the underlying map how to work
     * @return the projection adapter
     */
    public PointConverter getProjectionAdapter() {
        return projectionAdapter;
    }

    /**
     * Only the tile overlay *and* controller need access to these
     * @return  the tile overlay
     */
    public MapRenderer getTileOverlay() {
        return renderer;
    }

    /**
     * Only the tile overlay controller has access to the OGL renderer
     * @return the viewport object
     */
    public MapViewport getGlRenderer() {
        return viewport;
    }

    /**
     * Get the items for all pending renderers: ground-overlays and markers
     * @return the lists so that we can add the items they reference
     */
    public List<MapItem> getOverlayItems() {
        // Each list is locked only while it is read. Ground overlay items precede marker items in
        // the result.
        List<MapItem> overlayList = new ArrayList<>();
        synchronized (groundOverlays) {
            for (SegmentOverlay groundOverlay : this.groundOverlays) {
                overlayList.addAll(groundOverlay.refreshOverlays());
            }
        }
        synchronized (markers) {
            for (MarkerOverlay marker : markers) {
                overlayList.addAll(marker.refreshOverlays());
            }
        }

        return overlayList;
    }

    /**
     * Get the last center point, set when rotation changes so starts
     * null.
     * @return the point or null
     */
    public PointF getCenterPoint() {
        return centerPoint;
    }

    /**
     * Get the current rotation in degrees
     * @return 0-360
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * Get the previous (and current) zoom level
     * @return zoom level
     */
    public ZoomLevel getZoom() {
        return zoom;
    }

    /**
     * When the user selects zoom in by x%, what level will
     * us they zoom to them?
     *
     * @param deltaPercent percent change in zoom - >1 is zoom in,<1 = zoom out
     * @return the zoom level
     */
    public float getZoomAfterScale(float deltaPercent) {
        // Same factor as zoomBy, applied to a temporary level so the current zoom is untouched.
        // The shared static maximum still clamps it.
        float zoomFactor = deltaPercent > 1 ?
                deltaPercent * 1.02f : deltaPercent / 1.02f;
        ZoomLevel tempZoom = new ZoomLevel();
        tempZoom.setZoom(this.zoom.getZoom());
        tempZoom.multiplyBy(zoomFactor);

        return tempZoom.getZoom();
    }

    /**
     * Check if the specified point is in the bounds
     * @param point point to check
     * @return true if it is
     */
    public boolean isInBounds(android.graphics.PointF point) {
        // Without bounds every point is outside.
        return bounds != null && bounds.contains(point.x,point.y);
    }

    /**
     * Check if the specified point is in the bounds
     * @param point point to check
     * @return true if it is
     */
    public boolean isInBounds(com.google.android.gms.maps.model.LatLng  point) {
        // Before a projection exists the point maps to (0,0).
        return isInBounds(projectionAdapter.toScreen(point));
    }

    /**
     * get our state
     * @return true if initialized
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Listen to when the map is fully ready
     */
    public interface ReadyListener {
        void             onReady();
    }

    /**
     * Listen for zoom events
     */
    public interface ZoomListener {
        void onZoomChanged(float newZoom);
    }

}
