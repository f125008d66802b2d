/*
 * Fixed numeric bounds for parsed values, with an optional upper pointer limit and a listener
 * passed in at construction.
 */
package golf.course;

/**
 * Implementation for basic value checking.
 *
 */
public final class DefaultValidator implements ValidationRules  {

    /**
     * -1 means no limit, and isBelowLimit then accepts every pointer.
     */
    private long limit = -1;
    private ErrorListener listener;

    public DefaultValidator(ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isBelowLimit(long ptr) {
        if (limit == -1)
            return true;
        return ptr < limit;
    }

    @Override
    public boolean isValidPackId(long id) {
        // Exclusive bounds: ids 1 through 4999 pass.
        return id > 0 && id < 5000;
    }

    @Override
    public boolean isValidPercent(double percent) {
        return percent >= 0 && percent <= 100;
    }

    @Override
    public boolean isValidCount(int count) {
        // Accepts any count below 40000, negatives included.
        return count < 4 * (10 * 1000);
    }

    @Override
    public boolean isValidAngle(double angle) {
        return angle >= 0 && angle <= 360;
    }

    @Override
    public ErrorListener getListener() {
        return listener;
    }

    @Override
    public boolean isValidCourseId(long id) {
        // Ids 1 through 1999 pass.
        return id > 0 && id < 2*1000;
    }

    @Override
    public void setLimit(long limit) {
        this.limit = limit;
    }
}
