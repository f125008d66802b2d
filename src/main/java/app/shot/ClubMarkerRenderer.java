/*
 * Turns a club name and a distance label into a bitmap for a map marker. It inflates the
 * club_marker layout, fills its two text views, measures and lays the view out at its natural
 * size, and returns the view's drawing cache.
 */
package app.shot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

public final class ClubMarkerRenderer {
    private final Context context;
    private ViewGroup markerView;

    public ClubMarkerRenderer(Context context) {
        this.context = context;
    }

    public Bitmap renderMarker(String clubName, String distance) {
        LayoutInflater inflator = LayoutInflater.from(context);
        markerView = (ViewGroup) inflator.inflate(R.layout.club_marker,
                null);
        markerView.setDrawingCacheEnabled(false);
        TextView txt = markerView.findViewById(R.id.textClubName);

        // Club names shorter than three characters get trailing spaces, so "7i" becomes "7i ".
        while(clubName.length() < 3)
            clubName += " ";

        txt.setText(clubName);
        txt.setTypeface(null, Typeface.BOLD);
        txt = markerView.findViewById(R.id.textDistance);
        txt.setText(distance);

        // UNSPECIFIED specs let the view take the size its content asks for, and the cache is
        // built only after layout so it has that measured size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        markerView.measure(widthSpec, heightSpec);
        markerView.layout(0, 0, markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight());

        markerView.setDrawingCacheEnabled(true);
        markerView.buildDrawingCache();

        return markerView.getDrawingCache();
    }
}
