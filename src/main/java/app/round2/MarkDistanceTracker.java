/*
 * Measures how far the user has moved from a marked spot. The constructor subscribes to location
 * fixes, and the first fix to arrive becomes the mark. Each later fix computes the distance to the
 * mark, stores the mark's coordinates and that distance in the "mark_distance" preferences, and
 * passes whole meters to onDistanceChanged. stop unsubscribes and wipes those preferences.
 */
package app.round2;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import app.model.LocationFix;
import app.session.OnLocationListener;
import app.session.UserLocationHelper;

public class MarkDistanceTracker {
    private final Context context;
    private final UserLocationHelper locationSource;
    private Location markLocation;
    private boolean pending;
    private OnLocationListener locationListener = new OnLocationListener() {
        @Override
        public void onLocation(LocationFix location) {
            // The pending flag is consumed by exactly one fix, so the mark is set once for each
            // tracker.
            if (pending) {
                markLocation = location.toLocation();
                pending = false;
            }
            else if (markLocation != null) {
                updateDistance(location.toLocation());
            }
        }
    };

    public MarkDistanceTracker(Context context, UserLocationHelper location) {
        this.context = context;
        this.locationSource = location;
        // The first fix after opening marks the spot.
        this.pending = true;

        locationSource.addListener(locationListener);
    }

    public void stop() {
    	locationSource.removeListener(locationListener);
        // Clearing the stored mark lets readers of these preferences see that no tracking is
        // active.
        clearMark();
    }
    
    private void clearMark() {
        SharedPreferences pref = context.getSharedPreferences("mark_distance", Context.MODE_PRIVATE);
        // clear removes every key in the mark_distance file, not just the three written by
        // saveMark.
        pref.edit().clear().apply();
    }

    private void saveMark(Location markLocation, float distance) {
        SharedPreferences pref = context.getSharedPreferences("mark_distance", Context.MODE_PRIVATE);
        // Coordinates are narrowed from double to float before storing.
        pref.edit().putFloat("latitude", (float) markLocation.getLatitude())
        .putFloat("longitude", (float) markLocation.getLongitude())
        .putFloat("distance", distance).apply();
    }

    private void updateDistance(Location location) {
        if (markLocation == null)
            throw new IllegalStateException("mMarkLocation == null");
        if (location == null)
            throw new NullPointerException("location");

        float distance = location.distanceTo(markLocation);
        saveMark(markLocation, distance);
        // distanceTo gives meters as a float; the cast truncates, e.g. 12.8 becomes 12.
        onDistanceChanged((int) distance);
    }

    private void onDistanceChanged(int meters) {
    }


}
