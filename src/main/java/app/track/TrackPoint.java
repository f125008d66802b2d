/*
 * Holds one timestamped x/y sample of a track, with a comparator for chronological ordering.
 */
package app.track;

import java.util.Comparator;

public class TrackPoint {
    /**
     * Sorts in ascending time order; Long.compare avoids the overflow that subtracting two longs
     * could cause.
     */
    public static final Comparator<TrackPoint> BY_TIME = new Comparator<TrackPoint>() {
        @Override
        public int compare(TrackPoint p1, TrackPoint p2) {
            return Long.compare(p1.getTimeMillis(), p2.getTimeMillis());
        }
    };
    private final long timeMillis;
    private final double x;
    private final double y;
    private final double sentinel;
    private final int groupIndex;
    private final int segment;

    public TrackPoint(long timeMillis, double x, double y, int segment) {
        this.timeMillis = timeMillis;
        this.x = x;
        this.y = y;
        // Double.MIN_VALUE is the smallest positive double, not a negative number; groupIndex
        // starts at -1.
        this.sentinel = Double.MIN_VALUE;
        this.groupIndex = -1;
        this.segment = segment;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
