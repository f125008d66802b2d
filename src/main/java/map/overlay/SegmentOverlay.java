/*
 * Represents a line segment between two map positions as a polyline item plus an optional text
 * label at its midpoint. The endpoints are projected to screen vertices once, in the constructor.
 * The label is built lazily by refreshOverlays and rebuilt after text or zoom changes set
 * needsRebuild. setViewport rescales the line width and label size for a new zoom.
 */
package map.overlay;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import graphics.GeoUtils;
import com.valrelio.mobile.map.item.LabelItem;
import com.valrelio.mobile.map.item.MapItem;
import com.valrelio.mobile.map.item.PolylineItem;

import java.util.ArrayList;
import java.util.List;

public class SegmentOverlay extends Overlay {

    private List<MapItem> overlays = new ArrayList<>();

    private final float baseWidth, anchorOffsets[];
    private final boolean dashed;

    /**
     * width is baseWidth multiplied by zoom, while scaledSize is baseSize divided by zoom.
     */
    private float width, midX, midY, baseSize, scaledSize;
    private int alignment;
    private String text;
    private boolean needsRebuild;
    private boolean highlighted;
    
    private LabelItem label;

    private MapController mapView;
    private ZoomLevel viewport;
    private final MapController.PointConverter projection;
    private float[] startPoint, endPoint;


    SegmentOverlay(LatLng pointA, LatLng pointB, float[] anchorOffsets, float width, boolean dashed,
                   MapController view) {
        this.anchorOffsets = anchorOffsets;
        this.baseWidth = width;
        this.width = baseWidth;
        this.dashed = dashed;

        this.mapView = view;
        viewport = view.getZoom();
        projection = view.getProjectionAdapter();

        // Endpoints are projected once, with the projection as it is at construction, and this
        // class does not update them afterwards.
        startPoint = GeoUtils.pointToVertex(projection.toScreen(pointA));
        endPoint = GeoUtils.pointToVertex(projection.toScreen(pointB));
        updateMidpoint();

        // Label size defaults to 20 before zoom scaling, and alignment stays -1 until
        // setLabelStyle sets it.
        updateSize(20);
        alignment = -1;

        // The polyline starts at the unscaled constructor width until setViewport rescales it.
        overlays.add(new PolylineItem(startPoint, endPoint, anchorOffsets, width, dashed));
    }

    private void updateMidpoint() {
        midX = (startPoint[0] + endPoint[0]) / 2f;
        midY = (startPoint[1] + endPoint[1]) / 2f;
    }

    private void updateSize(float newSize) {
        baseSize = newSize;
        // Size 20 at zoom 2 gives scaledSize 10.
        scaledSize = baseSize / viewport.getZoom();
    }

    @Override
    void release() {
        if (label != null) {
            label.release();
            label = null;
        }
        overlays.clear();
    }

    /**
     * With needsRebuild set, the label is replaced, or removed when the text is empty, and the
     * flag is cleared. Otherwise a label is created only when text exists and none is present.
     */
    List<MapItem> refreshOverlays() {
        if (needsRebuild) {
            if (label != null) {
                overlays.remove(label);
                label.release();
                label = null;
            }
            if (!TextUtils.isEmpty(text)) {
                label = new LabelItem(midX, midY, text, scaledSize, alignment, highlighted);
                overlays.add(label);
            }
            needsRebuild = false;
        } else if (!TextUtils.isEmpty(text) && label == null) {
            label = new LabelItem(midX, midY, text, scaledSize, alignment, highlighted);
            overlays.add(label);
        }
        return overlays;
    }

    void setViewport(ZoomLevel level) {
        viewport = level;
        // baseWidth 4 at zoom 2 gives width 8, while a size-20 label shrinks to 10.
        width = baseWidth * viewport.getZoom();
        scaledSize = baseSize / viewport.getZoom();

        // Only an existing label is flagged; a missing one is created by refreshOverlays with the
        // new scaledSize anyway.
        if (label != null) {
            needsRebuild = true;
        }

        for (MapItem item : overlays) {
            if (item instanceof PolylineItem) {
                ((PolylineItem) item).setWidth(width);
            }
        }
    }

    public void setInfoText(String text) {
        mapView.setGroundOverlayTag(this, text);
    }

    void setText(String newText) {
        boolean textChanged = false;
        if (newText != null) {
            textChanged = !(newText.equals(text));
        } else if (text != null) {
            textChanged = !(text.equals(newText));
        }
        // Using |= keeps an earlier pending rebuild even when this text is unchanged.
        needsRebuild |= textChanged;
        if (textChanged) {
            text = newText;
            mapView.requestRender();
        }
    }

    /**
     * Stores the style only; an existing label keeps its old style until something sets
     * needsRebuild.
     */
    public void setLabelStyle(float size, int align, boolean highlight) {
        updateSize(size);
        alignment = align;
        highlighted = highlight;
    }
}
