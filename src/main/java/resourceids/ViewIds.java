/*
 * Re-exports six view ids from R as constants; the last two are the ids named for an empty-state
 * icon and message.
 */
package resourceids;

import com.valrelio.skycaddie.R;

public final class ViewIds {

    public static final int viewIdFirst = R.id.button_register_course_first;

    public static final int viewIdSecond = R.id.button_register_course_second;

    public static final int viewIdThird = R.id.button_post;

    public static final int progressTextId = R.id.progress_text;

    public static final int icon = R.id.empty_state_icon;

    public static final int message = R.id.empty_state_message;
}
