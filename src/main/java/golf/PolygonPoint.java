/*
 * Wraps one Offset, which stays null until setOffset, and shows it in toString.
 */
package golf;

public class PolygonPoint {
    private Offset offset;

    public Offset getOffset() {
        return this.offset;
    }

    public void setOffset(Offset offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "PolygonPoint{Offset=" + this.offset + "}";
    }
}
