/*
 * Handles double taps by picking a new scale from the current one and three values read from the
 * attacher, and single taps by calling x() and passing the tap position to the object y() returns.
 * Both tap callbacks return false when no attacher is set.
 */
package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Double-tap listener that steps the attacher's zoom through its scale levels
 * and forwards confirmed single taps.
 */
public class a_2 implements GestureDetector.OnDoubleTapListener{
    private PhotoViewAttacher a;

    public a_2(PhotoViewAttacher attacher) {
        a(attacher);
    }

    public void a(PhotoViewAttacher attacher) {
        this.a = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (null == a)
            return false;

        try {
            float scale = a.getScale();
            float x = e.getX();
            float y = e.getY();

            // Below v() goes to v(); from v() up to below u() goes to u(); anything at or above
            // u() goes to w(). With v() at 2 and u() at 3, scale 2.5 moves to 3.
            if (scale < a.v()) {
                a.setScale(a.v(), x, y, true);
            } else if (scale >= a.v() && scale < a.u()) {
                a.setScale(a.u(), x, y, true);
            } else {
                a.setScale(a.w(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e2) {
            // Ignored; the tap is still consumed.
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (null == a)
            return false;

        ImageView imageView = a.getImageView();
        a.x();
        if (null != a.y()) {
            a.y().a(imageView, e.getX(), e.getY());
        }
        // Returns false even after forwarding, so the tap is not reported as consumed.
        return false;
    }
}
