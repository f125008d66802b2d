/*
 * A polygon point that also carries decoded PointAttributes, printed alongside its offset in
 * toString.
 */
package golf;

public final class TreePoint extends PolygonPoint {
    private PointAttributes attributes;

    public void setAttributes(PointAttributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "TreePoint{Offset=" + getOffset() + ", Type=" + this.attributes + "}";
    }
}
