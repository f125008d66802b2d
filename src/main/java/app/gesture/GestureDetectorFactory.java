/*
 * Creates the multi-touch detector with the given listener already attached.
 */
package app.gesture;

import android.content.Context;

public final class GestureDetectorFactory {

	public static TouchGestureDetector create(Context context, GestureListener listener) {
		TouchGestureDetector detector = new MultiTouchGestureDetector(context);
		detector.setListener(listener);
		return detector;
	}
}
