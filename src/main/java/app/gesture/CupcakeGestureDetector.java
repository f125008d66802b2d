/*
 * Single-pointer drag and fling detector that reports to a GestureListener. A down event starts a
 * velocity tracker and records the focus point. Moves become drags once they pass the touch slop,
 * and each one reports the offset since the last reported point. An up event after a drag reports
 * a fling if either velocity axis reaches the minimum fling speed. Coordinates come from getX and
 * getY, which subclasses supply.
 */
package app.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class CupcakeGestureDetector implements TouchGestureDetector {
	
	protected GestureListener listener;

	private VelocityTracker velocityTracker;
	private boolean dragging;

	float focusX;
	float focusY;

	final float minFlingVelocity;
	/**
	 * Distance in pixels a pointer must move from the down position before moves count as a drag.
	 */
	final float touchSlop;

	float getX(MotionEvent e) {
		throw null;
	}
	
	float getY(MotionEvent e) {
		throw null;
	}

    public CupcakeGestureDetector(Context context) {    	
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
	public boolean onTouchEvent(MotionEvent ev) {
        // Switches on the raw action, so secondary-pointer actions match no case and leave the
        // state unchanged.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            velocityTracker = VelocityTracker.obtain();
            if (null != velocityTracker) {
                velocityTracker.addMovement(ev);
	        } else {
	            Log.i("CupcakeGestureDetector", "Velocity tracker is null");
	        }
            
            focusX = getX(ev);
            focusY = getY(ev);
        	dragging = false;
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            final float x = getX(ev);
            final float y = getY(ev);

            final float dx = x - focusX, dy = y - focusY;
            
            if (!dragging) {
                // Example: with a slop of 8, a move of (6, 6) from the down point measures about
                // 8.49 and starts the drag.
                dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
            }
            
            if(dragging) {
                // Moves made before the drag starts are not added to the tracker, so fling speed
                // reflects the down event and the drag moves only.
                listener.onDrag(dx, dy);
                focusX = x;
                focusY = y;
                
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
            }
            break;
        }

        case MotionEvent.ACTION_CANCEL:
            // Recycle Velocity Tracker
            if (null != velocityTracker) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            break;

        case MotionEvent.ACTION_UP:
        	if(dragging && velocityTracker != null) {
                focusX = getX(ev);
                focusY = getY(ev);
                
                velocityTracker.addMovement(ev);
                // Units of 1000 give velocities in pixels per second; they are negated when passed
                // to onFling.
                velocityTracker.computeCurrentVelocity(1000);
                
                final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();

                if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                    listener.onFling(focusX, focusY,  -vX, -vY);                    
                }
                
            }
            if (null != velocityTracker) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            break;
        }
        
        // Always consumes the event.
        return true;
    }

    @Override
    public boolean isDragging() {
		return dragging;
	}

	@Override
	public boolean isScaling() {
		return false;
	}

	@Override
	public void setListener(GestureListener listener) {
		this.listener = listener;
	}

}
