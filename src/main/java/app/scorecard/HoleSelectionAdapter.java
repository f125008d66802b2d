/*
 * Shows one cell per hole with its index as text. When a set of selected hole indices is given,
 * holes missing from it are drawn light grey; with no set, every hole uses the text_hole_numbers
 * colour. setSelectedHoles swaps the set and redraws. getView recycles cells through a ViewHolder
 * stored in each view's tag.
 */
package app.scorecard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.skycaddie.R;

import java.util.HashSet;
import java.util.List;

public class HoleSelectionAdapter extends ArrayAdapter<Hole> {

    private final LayoutInflater inflater;
    /**
     * Null means no greying; the set is stored by reference, so outside changes show only after
     * the next redraw.
     */
    private HashSet<Integer> selectedHoles;

    int textColor;

    public HoleSelectionAdapter(Context context, List<Hole> data) {
        super(context, R.layout.cell_hole_selection, data);
        this.inflater = LayoutInflater.from(context);
        // The colour is resolved once here and reused for every cell.
        textColor = context.getResources().getColor(R.color.text_hole_numbers);
    }

    public void setSelectedHoles(HashSet<Integer> selectedHoles) {
        this.selectedHoles = selectedHoles;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.cell_hole_selection, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        // Reset first because a recycled cell may still be grey from the position it showed
        // before.
        holder.label.setTextColor(textColor);
        Hole item = getItem(position);
        // Membership is checked against the hole's index, not its list position.
        if (this.selectedHoles != null && !this.selectedHoles.contains(item.getIndex())) {
            holder.label.setTextColor(Color.LTGRAY);
        }
        holder.label.setText(String.valueOf(item.getIndex()));
        return convertView;
    }

    class ViewHolder {

        TextView label;

        public ViewHolder(View root) {
            this.label = (TextView) root.findViewById(R.id.hole_index);
        }
    }
}
