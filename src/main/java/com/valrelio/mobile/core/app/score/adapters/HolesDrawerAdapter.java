/*
 * Builds the hole-number list for a drawer, one row per HoleDescription. Rows are recycled through
 * a ViewHolder kept in the view's tag. A hole is drawn in the theme color unless a selection set
 * is installed and does not contain its hole index, in which case it is grayed. Calling
 * setSelectedHoles replaces that set and redraws every row.
 */
package com.valrelio.mobile.core.app.score.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.mobile.core.entities.HoleDescription;
import com.valrelio.skycaddie.R;

import java.util.HashSet;
import java.util.List;

public class HolesDrawerAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    /**
     * Null means no filtering, so every hole keeps the normal color; a non-null set holds the hole
     * indexes to show as selected.
     */
    private HashSet selectedHoles;
    int holeNumberColor;

    public HolesDrawerAdapter(Context context, List list) {
        super(context, R.layout.cell_hole_selection, list);
        this.inflater = LayoutInflater.from(context);
        holeNumberColor = context.getResources().getColor(R.color.text_hole_numbers);
    }

    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.cell_hole_selection, parent, false);
            holder = new ViewHolder(this, view);
            view.setTag(holder);
        }

        // The color is reset on every call because a recycled row may still carry the gray from an
        // unselected hole it showed before.
        holder.holeIndex.setTextColor(holeNumberColor);

        HoleDescription desc = (HoleDescription) getItem(index);

        // Example: with the set {1, 2, 3}, hole 4 is drawn light gray and hole 2 keeps
        // holeNumberColor; with a null set, nothing is grayed.
        if (selectedHoles != null && !selectedHoles.contains(desc.getHoleIndex())) {
            holder.holeIndex.setTextColor(Color.LTGRAY);
        }

        holder.holeIndex.setText(String.valueOf(desc.getHoleIndex()));
        return view;
    }

    public void setSelectedHoles(HashSet hashSet) {
        selectedHoles = hashSet;
        // Forces the list to rebuild its rows so the new selection colors show at once.
        notifyDataSetChanged();
    }

    static class ViewHolder {
        final HolesDrawerAdapter adapter;

        @Bind(R.id.hole_index)
        TextView holeIndex;

        public ViewHolder(HolesDrawerAdapter adapter, View itemView) {
            this.adapter = adapter;
            ButterKnife.bind(this, itemView);
        }
    }
}
