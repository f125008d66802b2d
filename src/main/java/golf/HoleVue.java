/*
 * Holds one hole-view record: a reference latitude and longitude, rotation, scale factor, a
 * feature count, the feature list and a validity flag. Callers should check isValid before using
 * the coordinates or features, since the flag alone does not guarantee them.
 */
package golf;

import java.util.List;

public final class HoleVue extends OffsetRecord {
    private List<HoleVueFeature> features;
    private double latitude;
    private double longitude;
    /**
     * Kept apart from features; nothing here ties it to features.size().
     */
    private int numberOfFeatures;
    private long pointer;
    private float rotation;
    private float scaleFactor;
    private boolean valid = false;

    public HoleVue(long offset) {
        super(offset);
    }

    public List<HoleVueFeature> getFeatures() {
        return this.features;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getNumberOfFeatures() {
        return this.numberOfFeatures;
    }

    public float getRotation() {
        return this.rotation;
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }

    public long getPointer() {
        return this.pointer;
    }

    /**
     * Needs the flag set, both coordinates non-zero and a feature list present, so a coordinate of
     * exactly 0.0 counts as unset and such a record reports invalid even with the flag true.
     */
    public boolean isValid() {
        return this.valid && this.latitude != 0.0d && this.longitude != 0.0d && this.features != null;
    }

    public void setFeatures(List<HoleVueFeature> list) {
        this.features = list;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNumberOfFeatures(int numberOfFeatures) {
        this.numberOfFeatures = numberOfFeatures;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setPointer(long pointer) {
        this.pointer = pointer;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        // Tests only the flag, so a record flagged valid but missing coordinates still prints its
        // fields.
        if (!this.valid) {
            return "HoleVue {}";
        }
        return "HoleVue{Latitude=" + this.latitude + ", Longitude=" + this.longitude + ", Rotation=" + this.rotation + ", ScaleFactor=" + this.scaleFactor + ", NumberOfFeatures=" + this.numberOfFeatures + ", Features=" + this.features.toString() + "}\r\n";
    }
}
