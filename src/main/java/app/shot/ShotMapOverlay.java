/*
 * Draws the tracker's current shots on the map and turns map gestures into shot edits. Each shot
 * gets a marker, held in markers in shot order and in markerShots for lookup, with segments
 * between neighbours and a preview line from the last shot to the current location. The start
 * marker shows the tracker's target and the end marker its last location. Tracker updates rebuild
 * or refresh these overlays; taps become new shots through the controller, clicks open the edit or
 * delete dialog, and drags move a shot or the location. dispose removes the four listeners the
 * constructor registers.
 */
package app.shot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;

import app.model.LocationFix;
import app.club.Club;
import app.club.ClubTable;
import app.round2.DistanceFormat;
import app.preferences.AppPreferences;
import app.util3.GeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.valrelio.mobile.core.entities.Shot;
import com.valrelio.skycaddie.R;
import map.overlay.DragHandler;
import map.overlay.EventHandler;
import map.overlay.ListenerRegistry.Event;
import map.overlay.MapController;
import map.overlay.MarkerClickHandler;
import map.overlay.MarkerEvent;
import map.overlay.MarkerOverlay;
import map.overlay.PositionEvent;
import map.overlay.SegmentOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShotMapOverlay implements DragHandler, MarkerClickHandler, EventHandler {
    private final ShotEditController controller;
    private final int lineColor;
    private MapController map;
    private ShotRoundTracker tracker;
    /**
     * Kept in the same order as the tracker's shots, so each label measures the distance to the
     * next marker in the list.
     */
    private List<MarkerOverlay> markers;
    private MarkerOverlay startMarker;
    private List<SegmentOverlay> lines = new ArrayList<>();
    private Map<MarkerOverlay, Shot> markerShots = new HashMap<>();
    private MarkerOverlay endMarker;
    private ClubMarkerRenderer renderer;
    private final boolean isMetric;
    private MarkerOverlay selectedMarker;
    /**
     * ShotRoundTracker sends hint 1 when the shot list changes, 4 when the last location changes
     * and 8 when the target changes.
     */
    private ShotRoundTracker.RoundListener roundListener = new ShotRoundTracker.RoundListener() {
        @Override
        public void onRoundUpdate(int updateHint) {
            if(updateHint == 1) {
                // After a shot drag, selectedMarker is set, so only that marker is recreated at
                // its old index instead of all markers being rebuilt. Its label measures to the
                // following marker, or to the current location when it is the last one.
                if (selectedMarker != null) {
                    int marker = markers.indexOf(selectedMarker);
                    Shot shot = markerShots.get(selectedMarker);

                    markerShots.remove(selectedMarker);
                    map.removeMarker(selectedMarker);

                    Location next = null;
                    if (marker < markers.size() - 1)
                        next = GeoUtils.toLocation(markers.get(marker + 1).getPosition());
                    else
                        next = tracker.getCurrentLocation();

                    markers.remove(selectedMarker);
                    markers.add(marker, createMarker(shot, next));
                    selectedMarker = null;
                } else {
                    rebuildMarkers();
                }

                refreshLabels();
            }

            if (updateHint == 4) {
                // suppressUpdates is true while the start or end marker is dragged, so
                // refreshMarkers does not remove and re-add the dragged marker on every move.
                if (suppressUpdates)
                    return;

                refreshMarkers();
                refreshLabels();
            }

            if (updateHint == 8) {
                if (suppressUpdates)
                    return;

                refreshMarkers();
                refreshLabels();
            }
        }
    };
    /**
     * Runs from the last shot marker to the current or dragged location and is replaced on each
     * update.
     */
    private SegmentOverlay previewLine;

    public ShotMapOverlay(Context context, MapController map, ShotRoundTracker tracker,
                          ShotEditController controller) {
        this.map = map;
        this.tracker = tracker;
        this.controller = controller;
        this.markers = new ArrayList<>();
        this.tracker.addListener(roundListener);
        lineColor = Color.rgb(189,30,44);
        renderer = new ClubMarkerRenderer(context);
        isMetric = AppPreferences.isMetric(context);
        map.addDragListener(this);
        map.addMarkerClickListener(this);
        map.addTapListener(this);

    }
    /**
     * The old preview is always removed. A new one is drawn only when at least one shot marker
     * exists and the position is inside the map bounds.
     */
    private void updatePreviewLine(LatLng position) {
        map.removeGroundOverlay(previewLine);

        if(markers.size() >= 1) {
            if(map.isInBounds(position)) {
                previewLine = map.addGroundOverlay(markers.get(markers.size() - 1).getPosition(),
                        position, lineColor, 10, true);
            }
        }
    }

    /**
     * The marker is registered in markerShots here, but callers add it to markers themselves. A
     * label with club and distance replaces the icon only while no next hole is available.
     */
    private MarkerOverlay createMarker(Shot shot, Location nextLocation) {
        Location shotLocation = shot.getLocation();
        int iconId = markerIconFor(shot);
        MarkerOverlay marker = map.addMarker(iconId, GeoUtils.toLatLng(shotLocation));
        marker.setClickable(true);
        markerShots.put(marker, shot);

        if(!tracker.isNextHoleAvailable()) {
            marker.setLayout(150, -1, true, 3);
            Bitmap bmp = renderLabel(shot, nextLocation);
            marker.setIcon(bmp);
        }

        return marker;
    }

    /**
     * An unknown club id shows "--", and with no next location the distance is 0 before
     * formatting.
     */
    private Bitmap renderLabel(Shot shot, Location nextLocation) {
        Club club = ClubTable.findById(shot.getClubType());
        String clubName = club == null?"--":club.getName();
        double distance = nextLocation != null? GeoUtils.distanceRoundedLocations(shot.getLocation(), nextLocation, isMetric) : 0;

        String newLabel = DistanceFormat.formatDistance(distance);

        return renderer.renderMarker(clubName, newLabel);
    }

    /**
     * Chooses where a tapped point inserts a new shot by comparing screen distances to each
     * segment midpoint and to the last shot. It returns -1 to append, 0 to insert before the first
     * shot, or else the shot number of the earlier shot of the nearest segment. Example: with
     * shots numbered 1 to 3, a tap nearest the midpoint of shots 2 and 3 returns 2; addShot uses
     * that as the list index, so the new shot becomes number 3. With a single shot the loop never
     * runs and -1 is returned.
     */
    private int findInsertIndex(PointF screen) {
        MapController.PointConverter converter = map.getProjectionAdapter();
        List<Shot> shots = tracker.getShots();
        if(shots.size() == 0)
            return -1;

        Shot match = null;
        double minDistance = Double.MAX_VALUE;
        for(int i = 0; i < shots.size() - 1; i++) {
            Shot prev = shots.get(i);
            Shot next = shots.get(i + 1);
            PointF prevPt = converter.toScreen(GeoUtils.toLatLng(prev.getLocation()));
            PointF nextPt = converter.toScreen(GeoUtils.toLatLng(next.getLocation()));
            PointF avg = new PointF((prevPt.x + nextPt.x) / 2f, (prevPt.y + nextPt.y) / 2f);
            double distance = Math.sqrt((avg.x - screen.x) * (avg.x - screen.x) +
                    (avg.y - screen.y) * (avg.y - screen.y));

            if(distance < minDistance) {
                minDistance = distance;
                match = prev;
            }
        }

        // a tap at least as close to the last shot as to any segment midpoint appends the shot
        if(shots.size() > 0) {
            Shot lastShot = shots.get(shots.size() - 1);
            PointF lastShotPt = converter.toScreen(GeoUtils.toLatLng(lastShot.getLocation()));
            double distance = Math.sqrt(
                    (lastShotPt.x - screen.x) * (lastShotPt.x - screen.x) +
                            (lastShotPt.y - screen.y) * (lastShotPt.y - screen.y));
            if(distance <= minDistance) {
                return -1;
            }
        }

        // a tap nearer the first shot than its segment midpoint inserts before the first shot
        if(match != null && match.getShotNumber() == 1) {
            PointF matchPt = converter.toScreen(GeoUtils.toLatLng(match.getLocation()));
            double distance = Math.sqrt(
                    (matchPt.x - screen.x) * (matchPt.x - screen.x) +
                (matchPt.y - screen.y) * (matchPt.y - screen.y));
            if(distance < minDistance) {
                return 0;
            }
        }

        return match != null? match.getShotNumber() : -1;
    }

    /**
     * Automatically detected shots (autoId above 0) with club type 0 get the autoswing icon; all
     * other shots get the plain shot icon.
     */
    private int markerIconFor(Shot shot) {
        int icon;
        if(shot.getAutoId() > 0 && shot.getClubType() == 0) {
            icon = R.drawable.marker_autoswing;
        } else {
            icon = R.drawable.marker_shot;
        }

        return icon;
    }

    /**
     * Each provider family has two icons chosen by fix state: 2 selects the fix2 icon and any
     * other value the fix1 icon. Providers matched by no branch get the generic user icon,
     * whatever their state.
     */
    private int userIconFor(LocationFix fix) {
        byte state = fix.fix;
        int icon;

        if (LocationFix.isSr1Provider(fix)) {
            icon = state == 2 ? R.drawable.marker_user_sr1_fix2 :R.drawable.marker_user_sr1_fix1;
        } else if (LocationFix.isLx3Provider(fix)) {
            icon = state == 2 ? R.drawable.marker_user_lx3_fix2 : R.drawable.marker_user_lx3_fix1;
        } else if (LocationFix.isLinxProvider(fix)) {
            icon = state == 2 ? R.drawable.marker_user_linx_fix2 : R.drawable.marker_user_linx_fix1;
        } else if (LocationFix.isLinxGtProvider(fix) || LocationFix.isLx4Provider(fix)) {
            icon = state == 2 ? R.drawable.marker_user_linxgt_fix2 : R.drawable.marker_user_linxgt_fix1;
        } else if (LocationFix.isSw2Provider(fix)) {
            icon = state == 2 ? R.drawable.marker_user_sw2_fix2 : R.drawable.marker_user_sw2_fix1;
        } else if (LocationFix.isGtProvider(fix)) {
            icon = state == 2 ? R.drawable.marker_user_gt_fix2 : R.drawable.marker_user_gt_fix1;
        } else {
            icon = R.drawable.marker_user;
        }

        return icon;
    }

    /**
     * Recreates every shot marker from the tracker's list, then the segments and the start and end
     * markers. Each label measures to the next shot, and the last one to the current location.
     */
    private void rebuildMarkers() {
        for(MarkerOverlay marker : markers) {
            map.removeMarker(marker);
        }

        markers.clear();
        markerShots.clear();
        List<Shot> shots = tracker.getShots();

        for(int i = 0; i < shots.size(); i++) {
            Shot shot = shots.get(i);

            Location next = null;
            if (i < shots.size() - 1)
                next = shots.get(i + 1).getLocation();
            else
                next = tracker.getCurrentLocation();

            markers.add(createMarker(shot, next));
        }

        rebuildLines();
        refreshMarkers();
    }

    /**
     * Uses marker positions rather than shot locations, so labels follow a marker while it is
     * being dragged.
     */
    private void refreshLabels() {
        if(tracker.isNextHoleAvailable())
            return;

        for(int i = 0; i < markers.size(); i++) {
            Shot shot = markerShots.get(markers.get(i));

            Location nextLocation = null;
            if(i < markers.size() - 1)
                nextLocation = GeoUtils.toLocation(markers.get(i + 1).getPosition());
            else
                nextLocation = tracker.getCurrentLocation();

            Bitmap label = renderLabel(shot, nextLocation);
            markers.get(i).setIcon(label);
        }
    }

    /**
     * Start and end markers are recreated on every call. When an end marker exists, the start
     * marker stops taking clicks.
     */
    public void refreshMarkers() {
        map.removeMarker(startMarker);
        startMarker = null;
        if(tracker.getTarget() != null) {
            LocationFix target = tracker.getTarget();
            int iconId = userIconFor(target);
            startMarker = map.addMarker(iconId, GeoUtils.toLatLng(target.toLocation()));
            startMarker.setClickable(true);
        }

        map.removeMarker(endMarker);
        endMarker = null;
        Location virtualUser = tracker.getLastLocation();
        if(virtualUser != null) {
            endMarker = map.addMarker(R.drawable.marker_user_virtual,
                    GeoUtils.toLatLng(virtualUser));
            endMarker.setClickable(true);
            if(startMarker != null)
                startMarker.setClickable(false);
        }

        if(tracker.getCurrentLocation() != null) {
            updatePreviewLine(GeoUtils.toLatLng(tracker.getCurrentLocation()));
        }
    }

    /**
     * n markers give n - 1 segments, and zero or one marker gives none.
     */
    private void rebuildLines() {
        for(SegmentOverlay line : lines) {
            map.removeGroundOverlay(line);
        }

        lines.clear();

        if(markers.size() > 1) {
            for(int i = 0; i < markers.size() - 1; i++) {
                LatLng start = markers.get(i).getPosition();
                LatLng end = markers.get(i + 1).getPosition();
                lines.add(map.addGroundOverlay(start, end, lineColor, 10, false));
            }
        }

        if(tracker.getCurrentLocation() != null) {
            updatePreviewLine(GeoUtils.toLatLng(tracker.getCurrentLocation()));
        }
    }

    /**
     * Clicking the end marker asks to delete the virtual location and clicking a shot marker opens
     * its edit dialog; any other marker is ignored.
     */
    @Override
    public void handle(Event event) {
        MarkerEvent markerEvent = (MarkerEvent)event;
        MarkerOverlay marker = markerEvent.marker;

        if(marker.equals(endMarker)) {
            controller.showDeleteConfirm();
        } else if(markers.contains(marker)) {
            controller.showEditShot(markerShots.get(marker));
        }
    }

    /**
     * Only taps made by the user add a shot. The tap is converted to screen coordinates for
     * findInsertIndex.
     */
    @Override
    public void onEvent(Event event) {
        PositionEvent pev = (PositionEvent)event;
        if(!pev.fromUser)
            return;

        PointF screen = map.getProjectionAdapter().toScreen(pev.position);
        int pos = findInsertIndex(screen);
        controller.startAddShot(GeoUtils.toLocation(pev.position), pos);
    }

    /**
     * Set by onDragStart for the start and end markers. It is cleared in onDragEnd before the
     * final setLocation, so that last update does refresh the markers.
     */
    boolean suppressUpdates = false;

    @Override
    public void onDragEnd(Event event) {
        MarkerEvent mev = (MarkerEvent)event;

        if(mev.marker.equals(endMarker) || mev.marker.equals(startMarker)) {
            suppressUpdates = false;
            tracker.setLocation(GeoUtils.toLocation(mev.marker.getPosition()));
        } else if(markers.contains(mev.marker)) {
            // Remembered so the hint 1 update caused by moveShot recreates only this marker.
            selectedMarker = mev.marker;

            Shot shot = markerShots.get(mev.marker);
            tracker.moveShot(shot, mev.marker.getPosition());
        }


    }

    /**
     * The start marker can be dragged only when the event reports it as pressed; any other marker
     * is accepted.
     */
    @Override
    public boolean onDragStart(Event event) {
        MarkerEvent mev = (MarkerEvent)event;

        if(mev.marker.equals(endMarker)) {
            suppressUpdates = true;
            return true;
        } else if(mev.marker.equals(startMarker)) {
            if(!mev.pressed)
                return false;

            suppressUpdates = true;
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onDragMove(Event event) {
        MarkerEvent mev = (MarkerEvent)event;

        // Dragging the start or end marker updates the tracker location on each move. That refresh
        // is suppressed, so the preview line is redrawn here directly.
        if (mev.marker.equals(endMarker) || mev.marker.equals(startMarker)) {
            tracker.setLocation(GeoUtils.toLocation(mev.marker.getPosition()));
            updatePreviewLine(mev.marker.getPosition());
        } else if (markers.size() > 0) {
            // The shot's location is changed in place without telling the tracker, so segments and
            // labels follow the drag. The tracker learns of the move through moveShot in
            // onDragEnd.
            Shot shot = markerShots.get(mev.marker);

            if (shot != null)
                shot.setLocation(GeoUtils.toLocation(mev.marker.getPosition()));

            rebuildLines();
            refreshLabels();
        }
    }

    public void dispose() {
        tracker.removeListener(roundListener);
        map.removeDragListener(this);
        map.removeMarkerClickListener(this);
        map.removeTapListener(this);
    }

    public ShotRoundTracker getTracker() {
        return tracker;
    }

}
