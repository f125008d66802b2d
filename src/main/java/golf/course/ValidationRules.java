/*
 * Checks applied while parsing, including a settable pointer limit, plus the listener that
 * receives reported problems.
 */
package golf.course;

public interface ValidationRules {

    boolean isBelowLimit(long ptr);

    boolean isValidPackId(long packId);

    boolean isValidPercent(double percent);

    boolean isValidCount(int count);

    boolean isValidAngle(double angle);

    ErrorListener getListener();

    boolean isValidCourseId(long courseId);

    void setLimit(long limit);
}
