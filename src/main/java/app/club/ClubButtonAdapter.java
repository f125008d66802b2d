/*
 * Shows Club items in cell_club cells and gives the one whose id equals selectedClubId the
 * selected background.
 */
package app.club;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valrelio.skycaddie.R;

import java.util.List;

public class ClubButtonAdapter extends ArrayAdapter<Club>
{
	/**
	 * Starts at 0, so the club with id 0 is highlighted until another id is set; a change shows
	 * only when rows are next drawn.
	 */
	private int selectedClubId;


	public ClubButtonAdapter(Context context, List<Club> clubs)
	{
		super(context, R.layout.cell_club, R.id.club_name, clubs);
	}


	public void setSelectedClubId(int id)
	{
		selectedClubId = id;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		View label = view.findViewById(R.id.club_name);
		Club item = getItem(position);
		// Set on every call because recycled views keep the background of the row they last
		// showed.
		label.setBackgroundResource((item.getId() == selectedClubId) ? R.drawable.bg_club_button_selected
			: R.drawable.bg_club_button);
		return view;
	}
}
