package golf;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private List<GreenPoint> points = new ArrayList<>();
    private int x;
    private int y;

    public Polygon(int i, int i2) {
        this.x = i;
        this.y = i2;
    }

    public void addPoint(byte b, byte b2) {
        // Masking keeps coordinates unsigned: byte -1 becomes 255, not -1.
        this.points.add(new GreenPoint(255 & b, 255 & b2));
    }

    public List<GreenPoint> getPoints() {
        return this.points;
    }

    public int getOffsetY() {
        return this.y;
    }
}
