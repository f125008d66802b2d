package resourceids;

/**
 * Each index only applies to its own array: the first two to attrsPair, the default one to
 * attrsSingle.
 */
public final class StyleableIds {

    public static final int attrIndexFirst = R.styleable.course_select_row_titleRight;

    public static final int attrIndexSecond = R.styleable.course_select_row_imageRight;

    public static final int attrIndexDefault = R.styleable.HorizontalListView_orientation;

    public static final int[] attrsPair = R.styleable.course_select_row;

    public static final int[] attrsSingle = R.styleable.HorizontalListView;
}
