package value.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import server.ServerTask.ResultCallback;

/**
 * A row of labelled choices; one of them, or none, is selected. Each choice carries an id, which
 * is what setSelected takes and getSelected returns. A tap selects the choice and reports it.
 */
public class ChoiceValueEditor extends LinearLayout {

	/** Ids of the choices, in label order. */
	private int[] ids = new int[0];

	/** Selected id, -1 for none. */
	private int selected = -1;

	/** Change listener. */
	private ResultCallback<ChoiceValueEditor> changeListener;

	public ChoiceValueEditor(final Context ctx) {
		super(ctx);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * The ids are the label positions: 0, 1, 2...
	 */
	public void setValues(String[] labels) {
		int[] positions = new int[labels.length];
		for (int i = 0; i < labels.length; i++) {
			positions[i] = i;
		}
		setValuesWithIds(labels, positions);
	}

	public void setValuesWithIds(String[] labels, int[] choiceIds) {
		removeAllViews();
		this.ids = choiceIds;
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		for (int i = 0; i < labels.length; i++) {
			TextView choice = new TextView(getContext());
			choice.setText(labels[i]);
			choice.setGravity(Gravity.CENTER);
			choice.setPadding(padding, padding, padding, padding);
			final int id = choiceIds[i];
			choice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelected(id);
					if (changeListener != null) {
						changeListener.onResult(ChoiceValueEditor.this);
					}
				}
			});
			addView(choice);
		}
		setSelected(selected);
	}

	/**
	 * Marks the choice with this id; an unknown id leaves every choice unmarked.
	 */
	public void setSelected(int id) {
		selected = id;
		for (int i = 0; i < getChildCount(); i++) {
			TextView choice = (TextView) getChildAt(i);
			boolean on = ids[i] == id;
			choice.setSelected(on);
			choice.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			choice.setTextColor(on ? 0xFFFFFFFF : 0xFF30AAD3);
			choice.setBackgroundColor(on ? 0xFF30AAD3 : 0x00000000);
		}
	}

	public void clearSelection() {
		setSelected(-1);
	}

	/**
	 * @return the selected id, or -1 when nothing is selected.
	 */
	public int getSelected() {
		return selected;
	}

	public void setOnChangeListener(final ResultCallback<ChoiceValueEditor> listener) {
		changeListener = listener;
	}
}
