package resourceids;

/**
 * Re-exports the course_select_row layout id from the generated R class.
 */
public final class LayoutIds {

    public static final int layoutId = R.layout.course_select_row;
}
