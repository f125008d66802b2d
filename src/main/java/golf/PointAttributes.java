/*
 * Splits one byte into a low-nibble type and a high-nibble size.
 */
package golf;

public final class PointAttributes {
    private final byte pointSize;
    private final byte pointType;

    public PointAttributes(byte type) {
        this.pointType = (byte) (type & 15);
        // Sign-extends, so 0xA3 gives size -6, not 10.
        this.pointSize = (byte) ((type & -16) >> 4);
    }

    @Override
    public String toString() {
        return "{PointType=" + this.pointType + ", PointSize=" + this.pointSize + "}";
    }
}
