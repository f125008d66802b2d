/*
 * Shows the clubs of a bag from a cursor as a list in which each run of clubs sharing a category
 * starts with a header row. getItemViewType compares a row's category with the row above to choose
 * the header layout or the plain layout. getView then fills either layout with the club name and a
 * learned status taken from the tag column. Both methods move the one shared cursor through
 * getItem, so each value is read right after its own positioning.
 */
package app.club;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

/**
 * Adapter listing the clubs of the bag, grouped by club category.
 */
public class ClubBagAdapter extends SimpleCursorAdapter {

	/**
	 * Column indexes are looked up once from the constructor's cursor, so a cursor swapped in
	 * later needs the same column layout.
	 */
	private final int classColumn;

	private final int tagColumn;

	private final int nameColumn;

	private LayoutInflater inflater;

	private final Drawable redDot;

	private final Drawable greenDot;

	private final String learnedText;

	private final String notLearnedText;

	public ClubBagAdapter(final Context aContext, final int aLayout, final Cursor aCursor,
						  final String[] aFrom, final int[] aTo, final int aFlags) {

		super(aContext, aLayout, aCursor, aFrom, aTo, aFlags);

		classColumn = aCursor.getColumnIndex("class");
		nameColumn = aCursor.getColumnIndex("name");
		tagColumn = aCursor.getColumnIndex("tag");

		inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		redDot = aContext.getResources().getDrawable(R.drawable.dot_red);
		greenDot = aContext.getResources().getDrawable(R.drawable.dot_green);
		learnedText = aContext.getString(R.string.learned);
		notLearnedText = aContext.getString(R.string.not_learned);
	}

	/**
	 * Returns the capitalized name of the club category of the current cursor position.
	 */
	private String categoryOf(final Cursor c) {

		final String currentType = c.getString(classColumn);

		// Drivers and woods share the "Woods" heading, so adjacent drivers and woods fall under
		// one header.
		if (currentType.equals("driver") || currentType.equals("wood")) {
			return "Woods";
		}
		else if (currentType.equals("hybrid")) {
			return "Hybrids";
		}
		else if (currentType.equals("iron")) {
			return "Irons";
		}
		else if (currentType.equals("wedge")) {
			return "Wedges";
		}
		else if (currentType.equals("putter")) {
			return "Putter";
		}
		// Any other class is shown with its first letter upper-cased, e.g. "chipper" becomes
		// "Chipper".
		return new String(new char[] { currentType.charAt(0) }).toUpperCase() + currentType.substring(1);
	}

	public int getItemViewType(final int position) {

		if (position == 0) {
			return 0;
		}
		else {
			// getItem moves the shared cursor, so read each category right after positioning
			final Cursor c = (Cursor) getItem(position);
			final String currentType = categoryOf(c);

			final Cursor previousC = (Cursor) getItem(position - 1);
			final String previousType = categoryOf(previousC);

			// Type 0 marks the first row of a category and uses the header layout, type 1 a
			// continuation; clubs of one category only share a header when the cursor returns them
			// consecutively.
			return currentType.equals(previousType) ? 1 : 0;
		}
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, final View convertView, final ViewGroup parent) {

		final int type = getItemViewType(position);
		// Re-read here because getItemViewType left the cursor on the previous row.
		final Cursor c = (Cursor) getItem(position);
		// A recycled view without the title view is a plain row and can't serve as a header.
		final boolean creatingHeader = convertView == null || convertView.findViewById(R.id.title_club_group) == null;

		View rowView = convertView;

		if (type == 0) {
			if (creatingHeader) {
				rowView = inflater.inflate(R.layout.row_my_bag_header, null);
			}
			final TextView titleView = (TextView) rowView.findViewById(R.id.title_club_group);
			titleView.setText(categoryOf(c));
		}
		else {
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.row_my_bag, null);
			}
		}

		final TextView nameView = (TextView) rowView.findViewById(R.id.club_name);
		nameView.setText(c.getString(nameColumn));

		// A club counts as learned only when its tag is neither null nor empty, which picks both
		// the label and the green or red dot.
		final boolean learned = !c.isNull(tagColumn) && !TextUtils.isEmpty(c.getString(tagColumn));
		final TextView learnView = (TextView) rowView.findViewById(R.id.club_learn_status);
		learnView.setText(learned ? learnedText : notLearnedText);
		learnView.setCompoundDrawablesWithIntrinsicBounds(learned ? greenDot : redDot, null, null, null);

		return rowView;
	}
}
