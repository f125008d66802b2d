package com.valrelio.mobile.map.item;

/**
 * A line through the given x,y,z points (closed back to the first one when asked) that can be
 * moved to new points.
 */
public class LeaderLineItem extends PolylineRenderer {

    public LeaderLineItem(float[] points, float[] rgba, boolean closed, float width) {
        super(points, rgba, closed, width);
    }

    @Override
    public void setPoints(float[] points) {
        super.setPoints(points);
    }
}
