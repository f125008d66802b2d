package golf;

/**
 * Point of a green polygon. The constructor fills only offsetX and offsetY, so x, y, latitude and
 * longitude read 0 until their setters run.
 */
public final class GreenPoint {
    private int offsetX;
    private int offsetY;
    private int x;
    private int y;
    private double latitude;
    private double longitude;

    /**
     * Arguments become the offsets, not x and y; Polygon.addPoint passes them already masked to
     * 0..255.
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

    public void setLatitude(double d) {
        this.latitude = d;
    }

    public void setLongitude(double d) {
        this.longitude = d;
    }

    public void setX(int i) {
        this.x = i;
    }

    public void setY(int i) {
        this.y = i;
    }

    @Override
    public String toString() {
        return "GreenPoint {OffsetX=" + this.offsetX + ", OffsetY=" + this.offsetY + ", x=" + this.x + ", y=" + this.y + ", latitude=" + this.latitude + ", longitude=" + this.longitude + "}";
    }
}
