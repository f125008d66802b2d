/*
 * Backs the notes grid. Each StringParcel in the list becomes a tile showing its text, and when
 * the list is not empty one extra trailing tile, the add-note tile, follows the notes. Checked
 * positions live in a SparseBooleanArray that the MultiChoice selection code reads and changes
 * through toggle, setChecked, clearSelection and getCheckedItems. Each change calls
 * notifyDataSetChanged so getView redraws the checked foreground state. Text grows as a note gets
 * shorter, scaled from the layout's own text size, which is read once from the first bound view.
 */
package com.valrelio.mobile.core.app.score.additionals.notes;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.round.StringParcel;

import com.valrelio.skycaddie.R;

import selection.MultiChoice;

import java.util.List;

class NoteAdapter extends ArrayAdapter<StringParcel> implements MultiChoice.Adapter<StringParcel>
{
    private final LayoutInflater inflater;
    /**
     * Holds only true entries, because setChecked deletes a position when it is unchecked, so
     * size() is the number of checked tiles.
     */
    private SparseBooleanArray checkedItems;
    /**
     * Base size in pixels, taken from the note TextView's layout value; it stays zero until the
     * first getView.
     */
    private float textSize;

    public NoteAdapter(Context context, List<StringParcel> objects)
    {
        super(context, R.layout.part_note, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedItems = new SparseBooleanArray();
    }

    /**
     * Picks a pixel size by text length: over 25 chars gets the base, 8 to 25 chars gets 1.6 times
     * the base, and up to 7 chars gets 2.8 times. With a 20 px base, a 10-char note gets 32 px and
     * a 5-char note gets 56 px.
     */
    private float textSizeFor(int stringLength)
    {
        if(stringLength > 25) {
            return textSize;
        } else if(stringLength > 7) {
            return textSize * 1.6f;
        } else {
            return textSize * 2.8f;
        }
    }

    @Override
    public void toggle(int position)
    {
        setChecked(position, !this.checkedItems.get(position));
    }

    @Override
    public void clearSelection()
    {
        // A fresh array rather than clear(), so a reference earlier returned by getCheckedItems
        // still holds the old selection.
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount()
    {
        return this.checkedItems.size();
    }

    @Override
    public SparseBooleanArray getCheckedItems()
    {
        return this.checkedItems;
    }

    public void setChecked(int position, boolean isChecked)
    {
        if(isChecked) {
            checkedItems.put(position, isChecked);
        } else {
            checkedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        int count = super.getCount();
        // The add tile is counted only when there is at least one note. An empty list reports
        // zero, so the grid can show its empty view instead.
        if(count > 0) {
            count++; // + Add note view
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FrameLayout noteView;
        if(convertView == null) {
            noteView = (FrameLayout) inflater.inflate(R.layout.part_note, parent, false);
        } else {
            noteView = (FrameLayout) convertView;
        }

        // Recycled views carry the state of their previous position, so the foreground state is
        // set in both branches.
        boolean checked = this.checkedItems.get(position);
        if(checked) {
            noteView.getForeground().setState(new int[]{android.R.attr.state_checked});
        } else {
            noteView.getForeground().setState(new int[]{-android.R.attr.state_checked});
        }

        TextView noteText = (TextView) noteView.findViewById(R.id.note_text);
        // Read only once, because recycled views already hold a scaled size set below, and that
        // size must not become the base.
        if(this.textSize == 0) {
            this.textSize = noteText.getTextSize();
        }

        View addNoteView = noteView.findViewById(R.id.add_note);

        // The last position is the add tile, since getCount counts it after the notes.
        boolean positionIsLastItem = position == (getCount() - 1);
        if(positionIsLastItem) {
            noteText.setVisibility(View.GONE);
            addNoteView.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.VISIBLE);
            addNoteView.setVisibility(View.GONE);

            String text = getItem(position).getText();
            noteText.setText(text);
            // Pixel units, because the base came from getTextSize, which returns pixels.
            noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFor(text.length()));
        }

        return noteView;
    }
}
