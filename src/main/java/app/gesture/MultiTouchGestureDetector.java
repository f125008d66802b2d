/*
 * Extends the single-pointer detector so a drag follows one tracked pointer across multi-finger
 * gestures. Before delegating each event, it updates the tracked pointer id and resolves it to an
 * index that getX and getY use. When the tracked finger lifts, tracking moves to another finger
 * and the focus resets to that finger's position, so the next drag delta starts from there.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

/**
 * Tracks the active pointer so a drag continues when one finger is lifted
 */
@TargetApi(5)
public class MultiTouchGestureDetector extends CupcakeGestureDetector {
	
	private static final int INVALID_POINTER_ID = -1;

	@Override
	float getX(MotionEvent e) {
		try {
			// If reading at the tracked index throws, the event's first pointer is used instead.
			return e.getX(activePointerIndex);
		} catch (Exception ex) {
			return e.getX();
		}
	}
	
	@Override
	float getY(MotionEvent e) {
		try {
			return e.getY(activePointerIndex);
		} catch (Exception ex) {
			return e.getY();
		}
	}

    private int activePointerId = INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public MultiTouchGestureDetector(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
                
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);
                
                if (pointerId == activePointerId) {
                	// Only indexes 0 and 1 are considered, so the replacement is whichever of the
                	// first two pointers is not lifting.
                	final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    focusX = ev.getX(newPointerIndex);
                    focusY = ev.getY(newPointerIndex);
                }
                break;
        }
        
        // With no tracked pointer, id 0 is looked up; findPointerIndex returns -1 when that id is
        // absent from the event.
        int trackedPointerId = activePointerId != INVALID_POINTER_ID ? activePointerId :  0;
		activePointerIndex = ev.findPointerIndex(trackedPointerId);
            
        return super.onTouchEvent(ev);
    }

}
