/*
 * Gives a sorted view over another cursor without copying its data. The constructor reads each
 * row's latitude and longitude, computes its distance with Location.distanceBetween and sorts
 * small index records nearest first. Every move then maps the sorted position to the original one
 * and moves the wrapped cursor there, so column reads through CursorWrapper return that row. Its
 * own position field tracks the sorted position, and getPosition and the is* checks report it.
 */
package app.course;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Presents the wrapped cursor's rows ordered by distance from a location.
public class DistanceCursor extends CursorWrapper {
    private final Cursor cursor;
    private final Location location;
    /**
     * -1 means before the first row and rows.size() means after the last, matching what
     * moveToPosition stores when it steps off either end.
     */
    private int position;
    /**
     * Holds one entry per wrapped row, sorted by ascending distance; its size is the number of
     * valid positions.
     */
    private final List<SortRow> rows = new ArrayList<>();

    public DistanceCursor(Cursor cursor, Location loc) {
        super(cursor);
        this.cursor = cursor;
        location = loc;
        position = -1;
        loadRows();
        // Collections.sort is stable, so rows at equal distances keep their original order.
        Collections.sort(rows, new DistanceComparator());
    }

    private void loadRows() {
        rows.clear();
        int latitudeColumnIdx = cursor.getColumnIndex("latitude");
        int longitudeColumnIdx = cursor.getColumnIndex("longitude");
        double myLatitude = location.getLatitude();
        double myLongitude = location.getLongitude();

        float[] dist = new float[1];
        // Assumes the wrapped cursor starts before its first row, so that i equals each row's own
        // position.
        for (int i = 0; cursor.moveToNext(); i++) {
            double lat = cursor.getDouble(latitudeColumnIdx);
            double lng = cursor.getDouble(longitudeColumnIdx);
            // distanceBetween writes the distance in meters into dist[0], and the one-element
            // array is reused for every row.
            Location.distanceBetween(lat, lng, myLatitude, myLongitude, dist);
            SortRow row = new SortRow();
            row.distance = dist[0];
            row.originalPosition = i;
            rows.add(row);
        }
    }

    /**
     * Example: sorted rows (120 m, original 2), (450 m, 0), (900 m, 1) give getOriginalPosition(0)
     * == 2.
     */
    protected int getOriginalPosition(int position) {
        SortRow row = rows.get(position);
        return row.originalPosition;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean move(int offset) {
        // Offsets are relative to the sorted position, not to the wrapped cursor's position.
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        // Example: with 3 rows, moveToPosition(5) stores 3 (after last) and returns false.
        if (position < 0 || position >= rows.size()) {
            // Off either end: report failure like a regular cursor
            this.position = position < 0 ? -1 : rows.size();
            return false;
        }
        this.position = position;
        int originalPosition = getOriginalPosition(position);
        // The result is the wrapped cursor's own success for the mapped row.
        return cursor.moveToPosition(originalPosition);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        // An empty cursor is never first or last, but it counts as both before first and after
        // last.
        return position == 0 && rows.size() != 0;
    }

    @Override
    public boolean isLast() {
        return rows.size() != 0 && position == rows.size() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return rows.size() == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return rows.size() == 0 || position == rows.size();
    }

    private class DistanceComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            SortRow l = (SortRow) arg0;
            // Float.compare puts smaller distances first and orders NaN after all numbers.
            return Float.compare(l.distance, ((SortRow) arg1).distance);
        }
    }

    private class SortRow {
        public float distance;
        public int originalPosition;
    }
}
