/*
 * Re-exports styleable arrays and attribute indexes from R. Each index is a position inside the
 * array of the same styleable: attrIndexFirst and attrIndexSecond index attrsPair,
 * attrIndexDefault indexes attrsSingle, and emptyStateViewIcon and emptyStateViewMessage index
 * emptyStateView.
 */
package resourceids;

import com.valrelio.skycaddie.R;

public final class StyleableIds {

    public static final int attrIndexFirst = R.styleable.course_select_row_titleRight;

    public static final int attrIndexSecond = R.styleable.course_select_row_imageRight;

    public static final int attrIndexDefault = R.styleable.HorizontalListView_orientation;

    public static final int[] attrsPair = R.styleable.course_select_row;

    public static final int[] attrsSingle = R.styleable.HorizontalListView;

    public static final int[] emptyStateView = R.styleable.EmptyStateView;

    public static final int emptyStateViewIcon = R.styleable.EmptyStateView_emptyIcon;

    public static final int emptyStateViewMessage = R.styleable.EmptyStateView_emptyMessage;
}
