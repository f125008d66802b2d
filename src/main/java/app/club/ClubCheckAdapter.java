/*
 * Binds the club list to rows with a check box and adds a group heading such as Woods or Irons
 * wherever a row's group differs from the row above. Checked club types are kept in a list that
 * each check box listener adds to or removes from. A copy of the selection taken when the cursor
 * is first read is kept so the fragment can compare the two.
 */
package app.club;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.List;

public class ClubCheckAdapter extends SimpleCursorAdapter
{
	/**
	 * Both lists hold strings from the cursor's type column; selectedTypes changes as boxes are
	 * toggled while initialTypes stays as loaded.
	 */
	private List<String> selectedTypes = new ArrayList<String>();
	private List<String> initialTypes = new ArrayList<String>();
	private int classIndex, nameIndex, typeIndex, userClubIdIndex;
	private LayoutInflater inflater;


	public ClubCheckAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
	{
		super(context, layout, c, from, to, flags);
		classIndex = c.getColumnIndex("class");
		nameIndex = c.getColumnIndex("name");
		typeIndex = c.getColumnIndex("type");
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userClubIdIndex = c.getColumnIndex("userclub_id");
		// Must run after the column indexes are set, since it reads the userclub_id and type
		// columns.
		loadSelectedTypes(c);
	}


	private void loadSelectedTypes(Cursor cursor)
	{
		selectedTypes.clear();
		if (cursor.moveToFirst())
		{
			do
			{
				// A row counts as already chosen when its userclub_id is not null.
				if (!cursor.isNull(userClubIdIndex))
					selectedTypes.add(cursor.getString(typeIndex));
			}
			while (cursor.moveToNext());
		}
		cursor.moveToFirst();
		initialTypes = new ArrayList<String>(selectedTypes);
	}


	private String groupLabelFor(Cursor cursor)
	{
		String clubClass = cursor.getString(classIndex);
		if (clubClass.equals("driver") || clubClass.equals("wood"))
			return "Woods";
		if (clubClass.equals("hybrid"))
			return "Hybrids";
		if (clubClass.equals("iron"))
			return "Irons";
		if (clubClass.equals("wedge"))
			return "Wedges";
		if (clubClass.equals("putter"))
			return "Putter";
		// Any other class is shown with its first letter upper-cased, so chipper becomes Chipper.
		return (new String(new char[] { clubClass.charAt(0) })).toUpperCase() + clubClass.substring(1);
	}


	public List<String> getInitialTypes()
	{
		return initialTypes;
	}


	public List<String> getSelectedTypes()
	{
		return selectedTypes;
	}


	@Override
	public int getItemViewType(int position)
	{
		// Type 0 rows carry a heading and type 1 rows do not. Driver then wood both map to Woods,
		// so the wood row is type 1, and a following hybrid row is type 0.
		if (position == 0)
			return 0;
		String curLabel = groupLabelFor((Cursor) getItem(position));
		String prevLabel = groupLabelFor((Cursor) getItem(position - 1));
		if (curLabel.equals(prevLabel))
			return 1;
		else
			return 0;
	}


	@Override
	public int getViewTypeCount()
	{
		return 2;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);
		// getItem moves the shared cursor, and getItemViewType left it on the previous row, so it
		// is positioned here on this row before reading.
		Cursor cursor = (Cursor) getItem(position);
		/*.................................................................................
		 * The group labels may change depending on the groups of clubs present
		 */
		boolean reusable = convertView != null && convertView.findViewById(R.id.title_club_group) != null;
		if (type == 0)
		{
			if (!reusable)
				convertView = inflater.inflate(R.layout.row_add_club_header, null);
			((TextView) convertView.findViewById(R.id.title_club_group)).setText(groupLabelFor(cursor));
		}
		else
		{
			if (convertView == null)
				convertView = inflater.inflate(R.layout.row_add_club, null);
		}

		((TextView) convertView.findViewById(R.id.club_name)).setText(cursor.getString(nameIndex));
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.club_selected);
		// Clearing the listener first stops setChecked on a recycled box from adding or removing a
		// type; the tag carries this row's type to the new listener.
		checkBox.setOnCheckedChangeListener(null);
		String clubType = cursor.getString(typeIndex);
		checkBox.setTag(clubType);
		checkBox.setChecked(selectedTypes.contains(clubType));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					selectedTypes.add((String) buttonView.getTag());
				else
					selectedTypes.remove(buttonView.getTag());
			}
		});
		return convertView;
	}
}
