/*
 * Wraps four named coordinates in DistanceCursor sorted by distance from a fixed location. The
 * test reads the rows forward, then checks the cursor's moves past both ends and to the last row.
 */
package app.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.MatrixCursor;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DistanceCursorTest {

    @Test
    public void rowsComeNearestFirstAndStopAtTheEnds() {
        MatrixCursor courses = new MatrixCursor(new String[]{"name", "latitude", "longitude"});
        courses.addRow(new Object[]{"far", 33.51, -111.926});
        courses.addRow(new Object[]{"near", 32.871, -116.901});
        courses.addRow(new Object[]{"middle", 32.78, -116.97});
        // Same coordinates as "near", so the two rows tie and must keep their insertion order.
        courses.addRow(new Object[]{"near too", 32.871, -116.901});
        Location here = new Location("network");
        here.setLatitude(32.87);
        here.setLongitude(-116.90);

        DistanceCursor sorted = new DistanceCursor(courses, here);
        List<String> names = new ArrayList<>();
        while (sorted.moveToNext()) {
            names.add(sorted.getString(0));
        }
        // Equal distances keep their order.
        assertEquals(Arrays.asList("near", "near too", "middle", "far"), names);
        // Past the last row moveToNext fails, and moveToPrevious then lands back on the last row,
        // "far".
        assertFalse(sorted.moveToNext());
        sorted.moveToPrevious();
        assertEquals("far", sorted.getString(0));
        // Position -1 lies before the first row, so the move reports false, and the next
        // moveToNext gives "near".
        assertFalse(sorted.moveToPosition(-1));
        sorted.moveToNext();
        assertEquals("near", sorted.getString(0));
        sorted.moveToLast();
        // The last position is the count minus one: four rows give 3.
        assertEquals(3, sorted.getPosition());
    }
}
