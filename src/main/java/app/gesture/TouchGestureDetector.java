/*
 * Contract for objects that consume touch events and report drag and scale state to a listener.
 */
package app.gesture;

import android.view.MotionEvent;

public interface TouchGestureDetector {

	public abstract boolean onTouchEvent(MotionEvent ev);

	public abstract boolean isScaling();

	public abstract boolean isDragging();

	public abstract void setListener(GestureListener listener);

}
