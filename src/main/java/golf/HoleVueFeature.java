/*
 * Holds one hole-view feature: a type byte, a pointer, an enabled flag, an optional reference
 * Offset and its list of polygon points, and prints them for inspection.
 */
package golf;

import java.util.List;

public final class HoleVueFeature {
    private List<PolygonPoint> featurePoints;
    /**
     * Starts false; only setEnabled changes it.
     */
    private boolean enabled = false;
    private long pointer;
    /**
     * Optional; it may stay null, which toString handles.
     */
    private Offset reference;
    private byte type;

    public long getPointer() {
        return this.pointer;
    }

    public List<PolygonPoint> getFeaturePoints() {
        return this.featurePoints;
    }

    public byte getType() {
        return this.type;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setFeaturePoints(List<PolygonPoint> list) {
        this.featurePoints = list;
    }

    public void setReference(Offset offset) {
        this.reference = offset;
    }

    public void setPointer(long pointer) {
        this.pointer = pointer;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HoleVueFeature{Type=").append(this.type).append(", Reference=");
        // A missing reference is printed as the text null, but featurePoints must be set before
        // toString, since its size and contents are read directly.
        Object obj = this.reference;
        if (obj == null) {
            obj = "null";
        }
        sb.append(obj).append(", Number of Feature Points=").append(this.featurePoints.size()).append(", FeaturePoints=").append(this.featurePoints.toString()).append("}\r\n");
        return sb.toString();
    }
}
