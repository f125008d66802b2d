/*
 * Holds one green point as a pair of raw offsets fixed at construction, plus an x, y and a
 * latitude, longitude that other code fills in through the setters. Until those setters run, the
 * four values read as zero.
 */
package golf;

public final class GreenPoint {
    private int offsetX;
    private int offsetY;
    private int x;
    private int y;
    private double latitude;
    private double longitude;

    /**
     * The arguments go into offsetX and offsetY, not into x and y, which stay 0 until setX and
     * setY are called.
     */
    public GreenPoint(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "GreenPoint {OffsetX=" + this.offsetX + ", OffsetY=" + this.offsetY + ", x=" + this.x + ", y=" + this.y + ", latitude=" + this.latitude + ", longitude=" + this.longitude + "}";
    }
}
