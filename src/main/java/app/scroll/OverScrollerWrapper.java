/*
 * Adapts the platform OverScroller to the ScrollerWrapper interface, forwarding fling, stop,
 * position and finished queries unchanged to one scroller created from the context.
 */
package app.scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

@TargetApi(9)
public class OverScrollerWrapper extends ScrollerWrapper {
    protected final OverScroller scroller;
    private boolean flinging = false;

    public OverScrollerWrapper(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }
}
