/*
 * Draws the current hole on a map and keeps an aim point, lines and distance labels in step with
 * the player's position. setHole resets state, picks an initial aim and builds the markers.
 * Location fixes are filtered and handed to the shot tracker. The tracker's update callbacks then
 * move userLocation, re-run auto-aim while followUser is set, and redraw lines and labels. Zoom
 * maps to three bands (1 far, 2 middle, 3 close) that decide which markers and labels are drawn.
 * unregisterListeners removes the map and location listeners and disposes the shot overlay.
 */
package app.round2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.List;

import app.preferences.AppPreferences;
import app.round.DistanceBand;
import app.round.HoleLayout;
import app.session.OnLocationListener;
import app.session.UserLocationHelper;
import app.shot.ShotMapOverlay;
import app.shot.ShotRoundTracker;
import app.util3.ExternalLinks;
import app.util3.GeoUtils;
import app.model.LocationFix;
import golf.Course;
import map.overlay.DragHandler;
import map.overlay.EventHandler;
import map.overlay.ListenerRegistry;
import map.overlay.MapController;
import map.overlay.MarkerEvent;
import map.overlay.MarkerOverlay;
import map.overlay.SegmentOverlay;
import map.overlay.ZoomLevel;

public final class HoleMapPresenter {
    /**
     * These are compared with metre distances (distanceTo and metric rounding). Auto-aim switches
     * to the green inside MIN_CANDIDATE_DISTANCE, and hazards closer than it are not offered as
     * aim points.
     */
    private static final double MIN_CANDIDATE_DISTANCE = GeoUtils.yardsToMeters(200);
    private static final double NEAR_GREEN_DISTANCE = GeoUtils.yardsToMeters(75);
    /**
     * Dropping the target within this distance of the green centre snaps the aim to the green.
     */
    private static final double SNAP_DISTANCE = GeoUtils.yardsToMeters(2);

    /**
     * Zoom thresholds from computeZoomLimits: below lowZoom is band 1, and at or above highZoom is
     * band 3.
     */
    private float lowZoom;
    private float highZoom;

    private List<MarkerOverlay> markers;
    private List<SegmentOverlay> lines;
    private MarkerOverlay greenMarker;
    private MarkerOverlay targetMarker;
    private boolean metricUnits;
    private Course courseData;
    /**
     * aimedPoint is the aim shown now. aimPoint is the aim chosen when the hole was set, and it is
     * the reference for isAimChanged and autoAim.
     */
    private LatLng aimedPoint;
    private LatLng aimPoint;
    private LatLng frontPin;
    private LatLng backPin;
    private Location userLocation;

    /**
     * Zoom saved by the first double tap so the second tap can return to it.
     */
    private float zoomRatio;
    private boolean zoomInProgress = false;
    private int zoomState;

    private MarkerOverlay frontMarker;
    private MarkerOverlay backMarker;

    private HoleLayout hole;
    private final Context context;

    private HoleChangeListener holeChangeListener;
    private final MapController mapView;
    private final ShotRoundTracker shotTracker;
    private final MapSelectionState selectionState;
    private UserLocationHelper locationSource;
    /**
     * Set by setHole so the next tracker update redraws even if the location has not changed.
     */
    private boolean forceUpdateLocation;
    /**
     * While true, each location update may move the aim through autoAim. Dragging the aim off the
     * green turns it off until the next hole.
     */
    private boolean followUser = true;
    /**
     * Aim to restore later: the previous aim when auto-aim jumped to the green, or the green
     * itself when no hazard was chosen.
     */
    private LatLng pendingAim;

    private AlertDialog dragWarningDialog;
    private ShotMapOverlay shotOverlay;

    public HoleMapPresenter(Context context, Course course, MapController mapView, UserLocationHelper locationSource, HoleChangeListener holeChangeListener, ShotMapOverlay shotOverlay) {
        markers = new ArrayList<>();
        lines = new ArrayList<>();
        this.courseData = course;
        this.context = context;
        this.mapView = mapView;
        this.holeChangeListener = holeChangeListener;
        mapView.addDragListener(dragListener);
        this.locationSource = locationSource;
        locationSource.addListener(locationListener);
        metricUnits = AppPreferences.isMetric(context);
        zoomState = 1;
        mapView.addZoomListener(zoomListener);
        selectionState = new MapSelectionState();
        this.shotOverlay = shotOverlay;
        this.shotTracker = shotOverlay.getTracker();
        shotTracker.addListener(new ShotRoundTracker.RoundListener() {
            @Override
            public void onRoundUpdate(int i) {
                // Only tracker update codes 4 and 8 move the user, and the first such update
                // consumes the force flag.
                switch (i) {
                    case 8:
                    case 4:
                        log("ShotTracker callback mForceUpdateUserLocation=" + forceUpdateLocation);
                        updateUserLocation(forceUpdateLocation);
                        forceUpdateLocation = false;
                        break;
                    default:
                        return;
                }
            }
        });
        mapView.addClickListener(doubleTapListener);
    }

    private MapController.ZoomListener zoomListener = new MapController.ZoomListener() {
        @Override
        public void onZoomChanged(float zoom) {
            // Any zoom change clears the double-tap state, so the next double tap starts a new
            // zoom-in.
            zoomInProgress = false;
            int nz = computeZoomState();
            // Markers are rebuilt only when the zoom crosses into another band.
            if (nz != zoomState) {
                zoomState = nz;
                rebuildMap();
            }
        }
    };

    private final OnLocationListener locationListener = new OnLocationListener() {
        @Override
        public void onLocation(LocationFix locationFix) {
            // Fixes are ignored until setHole has run. A null fix puts the user at the hole's back
            // cut.
            if (hole == null) {
                return;
            }
            if (locationFix == null) {
                recenterOnHole();
            } else {
                updateLocationView(filterLocation(locationFix));
            }
        }
    };

    private final DragHandler dragListener = new DragHandler() {
        @Override
        public boolean onDragStart(ListenerRegistry.Event event) {
            MarkerOverlay marker = ((MarkerEvent) event).marker;
            // Other markers drag freely; only the target marker needs checks.
            if (!marker.equals(targetMarker)) {
                return true;
            }
            // QuickVue courses refuse target drags and show the warning dialog.
            if (courseData.isQuickVue()) {
                log("Fireway drag is not allowed");
                showDragWarning();
                return false;
            }
            // Moving the aim off the green by hand stops auto-aim, so the next location update
            // does not undo the drag.
            if (isAimedAtHole()) {
                followUser = false;
            }
            return true;
        }

        @Override
        public void onDragMove(ListenerRegistry.Event event) {
            MarkerOverlay marker = ((MarkerEvent) event).marker;
            if (!marker.equals(targetMarker)) {
                return;
            }
            // The aim follows the finger, so lines redraw during the drag.
            setAim(marker.getPosition());
        }

        @Override
        public void onDragEnd(ListenerRegistry.Event event) {
            MarkerOverlay marker = ((MarkerEvent) event).marker;
            if (!marker.equals(targetMarker)) {
                return;
            }
            onAimDragged(marker.getPosition());
        }
    };

    // Double tap toggles between the current zoom and the close zoom level
    private EventHandler doubleTapListener = new EventHandler() {
        @Override
        public void onEvent(ListenerRegistry.Event event) {
            // The first tap zooms by highZoom divided by the current zoom, e.g. 20 / 16 = 1.25.
            // The second tap uses the saved zoom over the current one, e.g. 16 / 20 = 0.8.
            if (!zoomInProgress) {
                zoomRatio = mapView.getZoom().getZoom();
                mapView.zoomBy(highZoom / zoomRatio, true);
                zoomInProgress = true;
            } else {
                zoomInProgress = false;
                mapView.zoomBy(zoomRatio / mapView.getZoom().getZoom(), true);
            }
        }
    };

    /**
     * Receives the distance to the green in the user's units outside band 3, and -1 in band 3.
     */
    public interface HoleChangeListener {

        void onHoleChanged(int i);
    }

    /**
     * Draws the user-to-aim line only when the user is inside the visible map bounds, and always
     * draws the aim-to-green line. Labels appear only when withLabels is set and the aim is not
     * the green centre. All lines go into lines so clearLines can remove them.
     */
    private void addDistanceLabels(boolean withLabels) {
        boolean isFar = isAimedAtHole();
        if (this.mapView.isInBounds(GeoUtils.toLatLng(this.userLocation))) {
            SegmentOverlay userToAimLine = this.mapView.addGroundOverlay(GeoUtils.toLatLng(this.userLocation), this.aimedPoint, -256, 12.0f, false);
            if (withLabels && !isFar) {
                userToAimLine.setLabelStyle(150.0f, -1, true);
                userToAimLine.setInfoText(String.valueOf(distanceFromUser(this.aimedPoint)));
            }
            lines.add(userToAimLine);
        }
        SegmentOverlay aimToGreenLine = this.mapView.addGroundOverlay(this.aimedPoint, hole.getGreenCenter(), -256, 12.0f, false);
        if (withLabels && !isFar) {
            aimToGreenLine.setLabelStyle(150.0f, -1, true);
            aimToGreenLine.setInfoText(formatDistanceText(this.aimedPoint));
        }
        lines.add(aimToGreenLine);
    }

    private void addTargetMarker() {
        this.targetMarker = createMarker(R.drawable.marker_target_green_edge, this.aimedPoint);
        this.targetMarker.setClickable(true);
        redrawTarget();
    }

    private void addGreenMarker() {
        this.greenMarker = createMarker(R.drawable.marker_green_center, hole.getGreenCenter());
    }

    @SuppressLint("RtlHardcoded")
    private MarkerOverlay createMarker(int res, LatLng loc) {
        // Returns null for a missing position, so optional points add no marker.
        if (loc == null) {
            return null;
        }
        MarkerOverlay marker = this.mapView.addMarker(res, loc);
        marker.setLayout(150.0f, -1, true, 5);
        return marker;
    }

    private void rebuildMarkers() {
        // Band 1 shows only the green and target markers. Band 2 adds the back cut, hazards and
        // pins without labels. Band 3 adds them with distances from the user.
        addGreenMarker();
        switch (this.zoomState) {
            case 2:
                this.markers.add(createMarker(R.drawable.marker_target, this.hole.getBackCut()));
                for (LatLng other : this.hole.getOtherHazards()) {
                    this.markers.add(createMarker(R.drawable.marker_target, other));
                }
                this.frontMarker = createMarker(R.drawable.marker_target, this.frontPin);
                this.backMarker = createMarker(R.drawable.marker_target, this.backPin);
                break;
            case 3:
                MarkerOverlay midLine = createMarker(R.drawable.marker_target, this.hole.getBackCut());
                midLine.setInfoText(String.valueOf(distanceFromUser(this.hole.getBackCut())));
                this.markers.add(midLine);
                for (LatLng hazard : this.hole.getOtherHazards()) {
                    MarkerOverlay hazardMarker = createMarker(R.drawable.marker_target, hazard);
                    hazardMarker.setInfoText(String.valueOf(distanceFromUser(hazard)));
                    this.markers.add(hazardMarker);
                }
                if (this.frontPin != null) {
                    this.frontMarker = createMarker(R.drawable.marker_target, this.frontPin);
                    this.frontMarker.setInfoText(String.valueOf(distanceFromUser(this.frontPin)));
                }
                if (this.backPin != null) {
                    this.backMarker = createMarker(R.drawable.marker_target, this.backPin);
                    this.backMarker.setInfoText(String.valueOf(distanceFromUser(this.backPin)));
                    break;
                }
                break;
        }
        addTargetMarker();
        updateHoleLabel();
        this.shotOverlay.refreshMarkers();
    }

    private LocationFix validateLocation(LocationFix fix) {
        // A fix far from the green (DistanceBand above L) is replaced by a fix at the back cut.
        return DistanceBand.classify(hole.getGreenCenter(), fix.toLocation()).isAtMost(DistanceBand.L)
                ? fix
                : GeoUtils.toGpsFixFromPoint(hole.getBackCut());
    }

    private void computeZoomLimits() {
        // Derives the band limits from the current zoom and map scale. For example, maxZoom 21,
        // zoom 16 and scale 600 m give left 5, scale 100, highZoom 20 and lowZoom 19.5. With a
        // scale above 100 m and zoom below the maximum, lowZoom stays below highZoom.
        float left = ZoomLevel.maxZoom - this.mapView.getZoom().getZoom();
        float scale = (this.mapView.getScaleMeters() - 100.0f) / left;
        this.highZoom = ZoomLevel.maxZoom - (100.0f / scale);
        this.lowZoom = ZoomLevel.maxZoom - (150.0f / scale);
    }

    private void updateLocationView(LocationFix locationFix) {
        // userLocation is not set here; it changes when the tracker calls back into
        // updateUserLocation.
        shotTracker.setTarget(locationFix);
        LatLng dest = GeoUtils.toLatLng(locationFix.toLocation());
        PointF p = this.mapView.getProjectionAdapter().toScreen(dest);
        PointF g = this.mapView.getProjectionAdapter().toScreen(hole.getGreenCenter());
        double angle = Math.atan((p.x - g.x) / (p.y - g.y));
    }

    /**
     * Picks the nearest water hazard farther than MIN_CANDIDATE_DISTANCE from the user; e.g.
     * hazards at 150, 220 and 300 m give the 220 m one. With none, the green is returned and also
     * saved as pendingAim. 1.0E7 only seeds the search.
     */
    private LatLng findNearestHole() {
        double nearest = 1.0E7d;
        LatLng target = null;
        for (LatLng pt : this.hole.getWaterHazards()) {
            double distance = this.userLocation.distanceTo(GeoUtils.toLocation(pt));
            if (distance > MIN_CANDIDATE_DISTANCE && distance < nearest) {
                target = pt;
                nearest = distance;
            }
        }
        if (target != null) {
            return target;
        }
        LatLng green = this.hole.getGreenCenter();
        this.pendingAim = green;
        return green;
    }

    private String formatDistanceText(LatLng p) {
        return String.valueOf(GeoUtils.distanceRoundedPoints(p, hole.getGreenCenter(), metricUnits));
    }

    /**
     * Rounded distance in the user's chosen units, used for labels.
     */
    private int distanceFromUser(LatLng p) {
        return GeoUtils.distanceRoundedLocations(GeoUtils.toLocation(p), userLocation, metricUnits);
    }

    /**
     * Always metric, for comparing with the metre constants.
     */
    private int distanceFromUserMeters(LatLng p) {
        return GeoUtils.distanceRoundedLocations(GeoUtils.toLocation(p), userLocation, true);
    }

    private int distanceToHole() {
        if (this.hole != null) {
            return distanceFromUser(this.hole.getGreenCenter());
        }
        return 0;
    }

    private int computeZoomState() {
        // Band 1 is below lowZoom, band 3 is at or above highZoom, and band 2 lies between; with
        // the example limits, 19.7 is band 2.
        if (this.mapView.getZoom().getZoom() < this.lowZoom) {
            return 1;
        }
        if (this.mapView.getZoom().getZoom() >= this.highZoom) {
            return 3;
        }
        return 2;
    }

    private void recenterOnHole() {
        // Skips the update when the user already sits at the back cut, avoiding a repeated tracker
        // call.
        if (userLocation == null || !hole.getBackCut().equals(GeoUtils.toLatLng(userLocation))) {
            updateLocationView(GeoUtils.toGpsFixFromPoint(hole.getBackCut()));
        }
    }

    private LocationFix filterLocation(LocationFix locationFix) {
        // For known providers any fix value above 0 is accepted; for others only the value 2.
        // Unusable fixes become the back cut.
        boolean usable = LocationFix.isKnownProvider(locationFix)
                ? locationFix.fix > 0
                : locationFix.fix == 2;

        if (usable) {
            log("Good location");
            return validateLocation(locationFix);
        }
        return GeoUtils.toGpsFixFromPoint(hole.getBackCut());
    }

    private boolean isAimedAtHole() {
        // Exact equality, so an aim dragged near the green counts only after onAimDragged snaps
        // it.
        return this.hole.getGreenCenter().equals(this.aimedPoint);
    }

    private void log(String msg) {
    }

    private void updateHoleLabel() {
        if (this.holeChangeListener != null) {
            try {
                // In band 3 the green marker shows the distance unless the aim is the green. Other
                // bands clear that label and pass the distance to the listener.
                if (this.zoomState == 3) {
                    this.holeChangeListener.onHoleChanged(-1);
                    if (!isAimedAtHole()) {
                        this.greenMarker.setInfoText(String.valueOf(distanceToHole()));
                        return;
                    }
                } else {
                    this.holeChangeListener.onHoleChanged(distanceToHole());
                }
                this.greenMarker.setInfoText(null);
            } catch (Exception e) {
            }
        }
    }

    private void rebuildMap() {
        // Old overlays must go first, because rebuildMarkers only adds.
        clearMarkers();
        rebuildMarkers();
    }

    private void clearLines() {
        for (SegmentOverlay line : lines) {
            mapView.removeGroundOverlay(line);
        }
        lines.clear();
    }

    private void clearMarkers() {
        for (MarkerOverlay marker : markers) {
            mapView.removeMarker(marker);
        }
        this.mapView.removeMarker(targetMarker);
        this.mapView.removeMarker(greenMarker);
        this.mapView.removeMarker(frontMarker);
        this.mapView.removeMarker(backMarker);
        markers.clear();
        // Nulling the target makes redrawTarget a no-op until addTargetMarker runs again.
        targetMarker = null;
        greenMarker = null;
    }

    public boolean isOnHole() {
        // True when there is no location, or when the user is at the back cut, the point used when
        // no usable fix exists.
        return this.userLocation == null || this.hole.getBackCut().equals(GeoUtils.toLatLng(this.userLocation));
    }

    private void applyPendingAim() {
        if (pendingAim != null) {
            setAim(pendingAim);
            pendingAim = null;
        }
    }

    private void setAim(LatLng newAim) {
        aimedPoint = newAim;
        redrawTarget();
    }

    public LatLng getAimedPoint() {
        return aimedPoint;
    }

    public void unregisterListeners() {
        locationSource.removeListener(locationListener);
        mapView.removeZoomListener(zoomListener);
        mapView.removeClickListener(doubleTapListener);
        mapView.removeDragListener(dragListener);
        shotOverlay.dispose();
    }

    public void setHole(HoleLayout holeItem) {
        // Order matters. The zoom limits use the map's current zoom. Old markers are removed
        // before the aim is set, so redrawTarget does nothing yet. rebuildMarkers then draws the
        // target and lines for the new aim.
        hole = holeItem;
        zoomState = 1;
        selectionState.reset();
        followUser = true;
        computeZoomLimits();
        selectionState.setPosition(this.hole.getGreenCenter());
        // The last known fix is filtered like live fixes; without one, the user starts at the back
        // cut.
        LocationFix last = locationSource.getLastLocation();
        if (last != null) {
            last = filterLocation(last);
        } else {
            last = GeoUtils.toGpsFixFromPoint(hole.getBackCut());
        }
        userLocation = last.toLocation();
        clearMarkers();
        aimPoint = findNearestHole();
        setAim(aimPoint);
        backPin = hole.getFrontEdge();
        frontPin = hole.getFlag();
        rebuildMarkers();
        forceUpdateLocation = true;
        shotTracker.loadHole(this.hole.getHoleNumber());
        // Feeds the starting fix through the normal listener path so the shot tracker receives it.
        locationListener.onLocation(last);
    }

    private void aimAtHole() {
        // Remembers the current aim so autoAim can restore it later.
        pendingAim = aimedPoint;
        setAim(hole.getGreenCenter());
    }

    private void autoAim() {
        // Within MIN_CANDIDATE_DISTANCE of the green, the aim always moves to the green. Farther
        // out, an aim already on the green returns to pendingAim once that point is more than
        // NEAR_GREEN_DISTANCE away. Otherwise the aim switches to the green when the user is
        // within NEAR_GREEN_DISTANCE of the aim, or is nearer the green than the initial aimPoint
        // is. Example: 150 m from the green, an aim at a hazard is saved to pendingAim and
        // replaced by the green.
        if (distanceFromUserMeters(hole.getGreenCenter()) < MIN_CANDIDATE_DISTANCE) {
            if (isAimedAtHole()) {
                return;
            }
        } else {
            if (isAimedAtHole()) {
                if (pendingAim == null) {
                    return;
                }
                if (((float) distanceFromUserMeters(pendingAim)) > NEAR_GREEN_DISTANCE) {
                    applyPendingAim();
                    return;
                }
                return;
            }
            if (((float) distanceFromUserMeters(aimedPoint)) <= NEAR_GREEN_DISTANCE || distanceFromUserMeters(hole.getGreenCenter()) < GeoUtils.distanceMetersPoints(aimPoint, hole.getGreenCenter())) {
                aimAtHole();
                return;
            }
            return;
        }
        aimAtHole();
    }

    private void onAimDragged(LatLng markerNewLoc) {
        // A drop within SNAP_DISTANCE of the green snaps to it. pendingAim is cleared so auto-aim
        // does not restore an older aim.
        if (hole != null && GeoUtils.distanceMetersPoints(hole.getGreenCenter(), markerNewLoc) <= SNAP_DISTANCE) {
            aimAtHole();
        } else {
            setAim(markerNewLoc);
        }
        updateHoleLabel();
        pendingAim = null;
    }

    /**
     * Only one warning dialog exists at a time. Both buttons and cancelling clear it so it can show
     * again.
     */
    private synchronized void showDragWarning() {
        if (dragWarningDialog != null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.quickvue_drag_message);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dragWarningDialog = null;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dragWarningDialog.dismiss();
                dragWarningDialog = null;
            }
        });
        builder.setNegativeButton(R.string.more_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dragWarningDialog != null) {
                    dragWarningDialog.dismiss();
                    dragWarningDialog = null;
                }
                ExternalLinks.openMoreInfo(context);
            }
        });
        // Stored before show so the button handlers can dismiss the dialog and clear the field.
        dragWarningDialog = builder.create();
        dragWarningDialog.show();
    }

    private void refreshLabels() {
        // The target label appears in bands 2 and 3; the other marker labels appear only in band
        // 3.
        if (zoomState > 1) {
            targetMarker.setInfoText(String.valueOf(distanceFromUser(aimedPoint)));
        }
        if (zoomState != 3) {
            return;
        }
        for (MarkerOverlay marker : markers) {
            marker.setInfoText(String.valueOf(distanceFromUser(marker.getPosition())));
        }
        if (frontMarker != null) {
            frontMarker.setInfoText(String.valueOf(distanceFromUser(frontMarker.getPosition())));
        }
        if (backMarker != null) {
            backMarker.setInfoText(String.valueOf(distanceFromUser(backMarker.getPosition())));
        }
    }

    private void redrawLines() {
        clearLines();
        // Line labels appear only in band 1; closer bands show distances on the markers.
        addDistanceLabels(zoomState == 1);
    }

    private void redrawTarget() {
        // No target marker exists between clearMarkers and addTargetMarker, as during setHole.
        if (targetMarker == null) {
            return;
        }
        mapView.setMarkerPosition(targetMarker, aimedPoint);
        if (zoomState > 1) {
            targetMarker.setInfoText(String.valueOf(distanceFromUser(aimedPoint)));
        }
        redrawLines();
    }

    private void updateUserLocation(boolean forced) {
        log("updateUserLocation called");
        // The position comes from the shot tracker, not from the raw fix.
        Location loc = shotTracker.getCurrentLocation();
        if (loc == null) {
            return;
        }
        // Unchanged locations are skipped unless forced, as after setHole.
        if (loc.equals(userLocation) && !forced) {
            log("SKIP movement");
            return;
        }
        userLocation = loc;
        if (followUser) {
            autoAim();
        }
        log("updateFairwayLines");
        redrawLines();
        refreshLabels();
        updateHoleLabel();
    }

    // True when the aim point was moved away from the initially chosen one
    public boolean isAimChanged() {
        // The rounded whole-metre distance is compared with SNAP_DISTANCE, so only whole-metre
        // steps count.
        return aimPoint != null && aimedPoint != null && GeoUtils.distanceRoundedPoints(aimPoint, aimedPoint, true) > SNAP_DISTANCE;
    }
}
