/*
 * Re-exports two layout resource ids from R as constants.
 */
package resourceids;

import com.valrelio.skycaddie.R;

public final class LayoutIds {

    public static final int layoutId = R.layout.course_select_row;

    public static final int emptyStateView = R.layout.view_empty_state;
}
