/*
 * Represents one map marker as a list of drawable items: a dot sized from the style texture, an
 * optional text label with an optional leader line, and an optional bitmap icon. The position
 * setters convert between map and screen coordinates through the controller's projection,
 * recompute the dot bounds and move the items that already exist. refreshOverlays builds whatever
 * is missing and returns the live list. Title or icon changes set the dirty flag so that the next
 * refresh discards and recreates label and icon, and invalidate and setViewport also empty the
 * list so the dot is rebuilt. Label, leader and icon placement all derive from the dot bounds, the
 * alignment and the map rotation.
 */
package map.overlay;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;

import com.google.android.gms.maps.model.LatLng;

import graphics.GeoUtils;
import graphics.QuadShape;
import com.valrelio.mobile.map.item.DotItem;
import com.valrelio.mobile.map.item.IconItem;
import com.valrelio.mobile.map.item.LabelItem;
import com.valrelio.mobile.map.item.LeaderLineItem;
import com.valrelio.mobile.map.item.MapItem;

import java.util.ArrayList;
import java.util.List;

public class MarkerOverlay extends Overlay {

    /**
     * Items handed out by refreshOverlays; emptied by invalidate, setViewport and release, and
     * refilled on the next refresh.
     */
    private List<MapItem> overlays = new ArrayList<>();

    private boolean visible = true;
    private boolean clickable;
    /**
     * When true, the leader line starts from the marker side chosen by computeLeaderPoint instead
     * of from the label's own coordinates.
     */
    private boolean anchored;

    /**
     * point must be set by setPosition or setScreenPoint before refreshOverlays, because
     * computeBounds reads it when the dot is built.
     */
    private PointF point;
    private LatLng position;

    private Bitmap icon;

    /**
     * Dot rectangle in screen units; label, leader and icon positions are all computed from it.
     */
    private QuadShape bounds;
    /**
     * size is the last value given to setLayout, and lastSize is the text size used when a label
     * is built; setLayout and setViewport copy size into lastSize.
     */
    private float lastSize, size;
    private int gravity;
    private boolean wrapText, textShadow = true;
    /**
     * alignment picks the side of the dot for label, icon and leader: Gravity.RIGHT, TOP or
     * BOTTOM, with any other value treated as left.
     */
    private int alignment, lineColor;

    private final GlTexture style;
    private DotItem dotOverlay;
    private LabelItem labelOverlay;
    private IconItem iconOverlay;

    private String title;
    private boolean hasLeader = false;
    private LeaderLineItem leaderLine;

    /**
     * Icon rectangle from the last placement, kept so hitIcon can test against it.
     */
    private QuadShape iconBounds;

    /**
     * dirty makes the next refreshOverlays recreate label and icon; destroyed is only read by
     * isDestroyed.
     */
    private boolean dirty, destroyed;

    private MapController mapView;
    private ZoomLevel viewport;
    private final MapController.PointConverter projection;


    /**
     * Captures the controller's projection and current zoom; the marker has no position until one
     * of the position setters is called.
     */
    MarkerOverlay(GlTexture style, boolean clickable, MapController view) {
        this.style = style;
        this.clickable = clickable;

        projection = view.getProjectionAdapter();
        mapView = view;
        viewport = view.getZoom();
    }

    /**
     * Runs only when dirty: removes and releases the old icon item, then, if a bitmap is set,
     * places a new one from computeIconBounds and adds it hidden. It reads bounds, so the dot must
     * be built first.
     */
    private void updateIcon() {
        if (dirty) {
            if (iconOverlay != null) {
                overlays.remove(iconOverlay);
                iconOverlay.release();
                iconOverlay = null;
            }
            if (icon != null) {
                iconBounds = computeIconBounds();
                iconOverlay = new IconItem(iconBounds, Bitmap.createBitmap(icon));
                iconOverlay.setVisible(false);
                overlays.add(iconOverlay);
            }
        }
    }

    /**
     * When dirty, the old label and leader are dropped and a new label is made only if the title
     * is non-empty. When clean and a label exists, the label is only put back, rescaled to the
     * current zoom, if it is missing from the list. When clean with a title but no label, a label
     * is created.
     */
    private void updateLabel() {
        if (dirty) {
            if (labelOverlay != null) {
                overlays.remove(labelOverlay);
                overlays.remove(leaderLine);
                labelOverlay.release();
                labelOverlay = null;
                leaderLine = null;
            }
            if (TextUtils.isEmpty(title)) {
                return;
            }
        } else if (TextUtils.isEmpty(title) || labelOverlay != null) {
            if (labelOverlay != null && !overlays.contains(labelOverlay)) {
                labelOverlay.setScale(viewport.getZoom());
                overlays.add(labelOverlay);
            }
            return;
        }
        createLabel();
    }

    /**
     * Uses the icon rectangle from the last placement; returns false when no icon item exists.
     */
    private boolean hitIcon(PointF point) {
        if (iconOverlay == null) {
            return false;
        }
        RectF iconRect = iconBounds.getBounds();
        return iconRect.contains(point.x, point.y);
    }

    /**
     * Dot size is the texture size divided by zoom, and the rect is then shifted by the style's
     * anchor percentages. A 40x40 texture at zoom 2 gives 20x20, and anchors of 50 and 100
     * translate it by -10 in x and -20 in y.
     */
    private QuadShape computeBounds(PointF anchor) {
        final float dotWidth = style.getWidth() / viewport.getZoom();
        final float dotHeight = style.getHeight() / viewport.getZoom();
        QuadShape area = new QuadShape(anchor.x, anchor.y, dotWidth, dotHeight);
        area.translate(-dotWidth * style.getAnchorX() / 100, -dotHeight * style.getAnchorY() / 100);
        return area;
    }

    private void createLabel() {
        // The label is first built at zero offset so computeLabelAnchor can read its measured
        // size, then it is moved to the computed anchor.
        labelOverlay = new LabelItem(0, 0, title, lastSize, gravity, wrapText);
        labelOverlay.setScale(viewport.getZoom());
        labelOverlay.setTextShadow(textShadow);
        labelOverlay.setOffset(0, 0);
        PointF offset = computeLabelAnchor(labelOverlay);
        labelOverlay.setOffset(offset.x, offset.y);
        // The leader uses the label's coordinates or, when anchored, a marker-sized rectangle at
        // the computeLeaderPoint position. It is added hidden and before the label.
        if (hasLeader) {
            float[] leaderPoint = labelOverlay.getCoords();
            if (anchored) {
                PointF point = computeLeaderPoint();
                RectF bounds = getBounds().getBounds();
                QuadShape updated = new QuadShape(point.x, point.y, bounds.width(), bounds.height());
                leaderPoint = updated.getCoords();
            }
            leaderLine = new LeaderLineItem(leaderPoint, GeoUtils.colorToFloats(lineColor), true, 3f);
            leaderLine.setVisible(false);
            overlays.add(leaderLine);
        }
        overlays.add(labelOverlay);
    }

    private QuadShape computeIconBounds() {
        // determine where the icon would be located based on the marker bounds, alignment and map rotation
        final RectF bounds = this.bounds.getBounds();
        final float width = icon.getWidth() / viewport.getZoom();
        final float height = icon.getHeight() / viewport.getZoom();
        // The default is left of the dot and vertically centered. For bounds 100..120 by 200..220
        // and a 10x10 icon at zoom 1 this gives (90, 215); RIGHT gives (120, 215), TOP gives (105,
        // 230) and BOTTOM gives (105, 200).
        float anchorX = bounds.left - width, anchorY = bounds.centerY() + height / 2f;
        switch (alignment) {
            case Gravity.RIGHT:
                anchorX = bounds.right;
                break;
            case Gravity.TOP:
                anchorX = bounds.centerX() - width / 2f;
                anchorY = bounds.bottom + height;
                break;
            case Gravity.BOTTOM:
                anchorX = bounds.centerX() - width / 2f;
                anchorY = bounds.top;
                break;
        }
        // The anchor is turned about the dot centre by the map rotation, so the icon keeps its
        // side of the dot as the map rotates.
        PointF position = new PointF(bounds.centerX(), bounds.centerY());
        PointF rotated = rotatePoint(position, new PointF(anchorX, anchorY),
                Math.toRadians(mapView.getRotation()));
        return new QuadShape(rotated.x, rotated.y, width, height);
    }
    
    private PointF computeLeaderPoint() {
        // determine where the leader line would anchor based on the marker bounds, alignment and map rotation
        final RectF markerBounds = this.bounds.getBounds();
        final float width = markerBounds.width();
        final float height = markerBounds.height();
        // Unlike label and icon, offsets use the marker's own size, and TOP and BOTTOM keep
        // anchorX at the left edge. For bounds 100..120 by 200..220 the default gives (80, 220),
        // RIGHT gives (120, 220), BOTTOM gives (100, 200) and TOP gives (100, 240).
        float anchorX = markerBounds.left, anchorY = markerBounds.bottom;
        switch (alignment) {
            case Gravity.BOTTOM:
                anchorY = markerBounds.top;
                break;
            case Gravity.TOP:
                anchorY = markerBounds.bottom + height;
                break;
            case Gravity.RIGHT:
                anchorX = markerBounds.right;
                break;
            default:
                anchorX = markerBounds.left - width;
                break;
        }
        PointF center = new PointF(markerBounds.centerX(), markerBounds.centerY());
        return rotatePoint(center, new PointF(anchorX, anchorY),
                Math.toRadians(mapView.getRotation()));
    }
    
    private PointF computeLabelAnchor(LabelItem label) {
        // determine where the label would be located based on the marker bounds, alignment and map rotation
        final RectF bounds = this.bounds.getBounds();
        // The label size is converted by zoom as for the dot and icon, and the side rules match
        // computeIconBounds.
        final float width = label.getWidth() / viewport.getZoom();
        final float height = label.getHeight() / viewport.getZoom();
        float anchorX = bounds.left - width, anchorY = bounds.centerY() + height / 2f;
        switch (alignment) {
            case Gravity.RIGHT:
                anchorX = bounds.right;
                break;
            case Gravity.TOP:
                anchorX = bounds.centerX() - width / 2f;
                anchorY = bounds.bottom + height;
                break;
            case Gravity.BOTTOM:
                anchorX = bounds.centerX() - width / 2f;
                anchorY = bounds.top;
                break;
        }
        PointF position = new PointF(bounds.centerX(), bounds.centerY());
        return rotatePoint(position, new PointF(anchorX, anchorY),
                Math.toRadians(mapView.getRotation()));
    }

    /**
     * Moves the existing items to the current bounds without recreating them; items that have not
     * been built yet are skipped.
     */
    private void updateOverlays() {
        if (dotOverlay != null) {
            dotOverlay.setBounds(bounds.getCoords());
        }

        if (labelOverlay != null) {
            PointF offset = computeLabelAnchor(labelOverlay);
            labelOverlay.setOffset(offset.x, offset.y);
            if (leaderLine != null) {
                // The leader endpoint follows the same rule as in createLabel, so that it tracks
                // the moved label or marker.
                float[] leaderPoint = labelOverlay.getCoords();
                if (anchored) {
                    PointF point = computeLeaderPoint();
                    RectF bounds = getBounds().getBounds();
                    QuadShape updated = new QuadShape(point.x, point.y, bounds.width(), bounds.height());
                    leaderPoint = updated.getCoords();
                }
                leaderLine.setPoints(leaderPoint);
            }
        }

        if (iconOverlay != null) {
            // The new rect is stored so that hitIcon tests the moved position.
            iconBounds = computeIconBounds();
            iconOverlay.setBounds(iconBounds);
        }
    }

    /**
     * Rotates p about origin by angle in radians. With origin (0, 0), p (1, 0) and 90 degrees, the
     * result is (0, -1).
     */
    private PointF rotatePoint(PointF origin, PointF p, double angle) {
        float rotatedX = (float) (origin.x + (Math.cos(angle) * (p.x - origin.x)) +
                (Math.sin(angle) * (p.y - origin.y)));

        float rotatedY = (float) (origin.y + (-Math.sin(angle) * (p.x - origin.x)) +
                (Math.cos(angle) * (p.y - origin.y)));

        return new PointF(rotatedX, rotatedY);
    }


    /**
     * Stores text settings only; they take effect when a label is next created.
     */
    public void setLayout(float newSize, int newGravity, boolean multiline, int newAlignment) {
        size = newSize;
        lastSize = newSize;
        gravity = newGravity;
        wrapText = multiline;
        alignment = newAlignment;
    }

    /**
     * Here the screen point drives the result: the map position is derived from it through the
     * projection, the reverse of setPosition.
     */
    void setScreenPoint(PointF screenPos) {
        position = projection.fromScreen(screenPos);
        point = screenPos;
        bounds = computeBounds(screenPos);
        updateOverlays();
    }

    void setPosition(LatLng latLng) {
        position = latLng;
        point = projection.toScreen(position);
        bounds = computeBounds(point);
        updateOverlays();
    }
    
    /**
     * Label, leader line and icon sit around the marker by map rotation, so they move with it.
     */
    void onRotationChanged() {
        updateOverlays();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Releases the label and icon items and recycles the icon bitmap; the dot and leader are only
     * dropped, not released, here. Afterwards the marker reports itself destroyed.
     */
    @Override
    void release() {
        if (labelOverlay != null) {
            labelOverlay.release();
            labelOverlay = null;
        }
        if (iconOverlay != null) {
            iconOverlay.release();
            iconOverlay = null;
        }
        if (icon != null && !icon.isRecycled()) {
            icon.recycle();
        }
        dotOverlay = null;
        leaderLine = null;
        overlays.clear();
        destroyed = true;
    }

    public boolean isClickable() {
        return clickable;
    }

    public LatLng getPosition() {
        return position;
    }

    public PointF getScreenPoint() {
        return point;
    }

    public QuadShape getBounds() {
        return bounds;
    }

    /**
     * Builds the dot first, recomputing bounds from point, because updateLabel and updateIcon
     * place their items from those bounds. dirty is cleared only after both have seen it. The
     * returned list is the internal one.
     */
    List<MapItem> refreshOverlays() {
        if (dotOverlay == null) {
            bounds = computeBounds(point);
            dotOverlay = new DotItem(bounds.getCoords(), style);
            dotOverlay.setVisible(visible);
            overlays.add(dotOverlay);
        }

        updateLabel();
        updateIcon();

        dirty = false;
        return overlays;
    }

    void markDestroyed() {
        destroyed = true;
    }

    /**
     * Negative insets grow the rect by half its width and height on each side, doubling the hit
     * area; a 20x20 dot accepts points within 40x40 around its centre.
     */
    public boolean containsPoint(PointF point) {
        RectF bounds = this.bounds.getBounds();
        bounds.inset(-bounds.width() / 2f, -bounds.height() / 2f);
        return bounds.contains(point.x, point.y);
    }

    /**
     * A point inside either the enlarged dot area or the icon rect counts as a hit.
     */
    public boolean hitTest(PointF point) {
        return containsPoint(point) || hitIcon(point);
    }

    /**
     * Drops the dot and empties the list without releasing items; with dirty set, the next refresh
     * rebuilds dot, label and icon.
     */
    void invalidate() {
        dotOverlay = null;
        dirty = true;
        overlays.clear();
    }

    /**
     * Same reset as invalidate, plus the new zoom and lastSize restored from size, so the rebuilt
     * items are sized for that zoom.
     */
    public void setViewport(ZoomLevel level) {
        viewport = level;
        dotOverlay = null;
        dirty = true;
        lastSize = size;
        overlays.clear();
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Hands the bitmap to the controller instead of storing it; the marker's own icon field
     * changes only in setIconBitmap.
     */
    public void setIcon(Bitmap bitmap) {
        mapView.setMarkerIcon(this, bitmap);
    }

    public void setInfoText(String text) {
        mapView.setMarkerTag(this, text);
    }

    /**
     * Setting an icon clears the title, so the next refresh drops the label and builds only the
     * icon. The bitmap is kept by reference and is later recycled by release.
     */
    void setIconBitmap(Bitmap bitmap) {
        title = null;
        dirty = true;
        icon = bitmap;
        mapView.requestRender();
    }

    /**
     * Null and null count as unchanged, while null to "A" and "A" to null both count as changes.
     * An unchanged title leaves dirty as it was and requests no render.
     */
    void setTitle(String text) {
        boolean labelChanged = false;
        if (text != null) {
            labelChanged = !(text.equals(title));
        } else if (title != null) {
            labelChanged = !(title.equals(text));
        }
        dirty = dirty || labelChanged;
        if (labelChanged) {
            title = text;
            mapView.requestRender();
        }
    }
}
