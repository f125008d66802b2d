package app.scroll;

/**
 * The scroller operations a fling needs; OverScrollerWrapper hands them to an OverScroller.
 */
public abstract class ScrollerWrapper {

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract int getCurrX();

    public abstract int getCurrY();

    public abstract boolean isFinished();
}
