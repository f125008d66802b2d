/*
 * Collects the green points for one shape, together with its own x and y.
 */
package golf;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private List<GreenPoint> points = new ArrayList<>();
    private int x;
    private int y;

    public Polygon(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void addPoint(byte x, byte y) {
        // Masking with 255 turns a signed byte into 0 to 255, so byte -1 becomes offset 255.
        this.points.add(new GreenPoint(255 & x, 255 & y));
    }

    public List<GreenPoint> getPoints() {
        return this.points;
    }

    public int getOffsetY() {
        return this.y;
    }
}
