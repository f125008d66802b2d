package selection;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.valrelio.skycaddie.R;

/**
 * Multi-selection over a grid whose last cell adds an item. A long press starts the action mode
 * and selects the item; while the mode is on, a tap toggles an item. The mode's delete action
 * removes the checked items from the adapter; closing the mode clears the selection.
 */
public class MultiChoice<A extends ArrayAdapter<T> & MultiChoice.Adapter<T>, T> {

    public interface Adapter<T> {
        void toggle(int position);

        void clearSelection();

        int getSelectedCount();

        SparseBooleanArray getCheckedItems();
    }

    public interface Listener {
        void onAddClicked();

        void onItemClicked(int itemIndex);
    }

    /**
     * The action mode callback handed to the ActionModeStarter.
     */
    public class Callback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.multi_choice, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.mi_delete) {
                removeChecked();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection();
        }
    }

    private final Activity activity;
    private final ActionModeStarter starter;
    private final A adapter;
    private ActionMode actionMode;

    public MultiChoice(Activity activity, ActionModeStarter starter, A adapter) {
        this.activity = activity;
        this.starter = starter;
        this.adapter = adapter;
    }

    /**
     * The last cell has no item: it adds one.
     */
    private boolean isAddCell(int position) {
        return position == adapter.getCount() - 1;
    }

    private void toggle(int position) {
        adapter.toggle(position);
        int count = adapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(activity.getString(R.string.selected_count, count));
        }
    }

    /**
     * Removes the checked items, highest position first so the lower positions stay valid.
     */
    private void removeChecked() {
        SparseBooleanArray checked = adapter.getCheckedItems();
        for (int i = checked.size() - 1; i >= 0; i--) {
            if (checked.valueAt(i)) {
                adapter.remove(adapter.getItem(checked.keyAt(i)));
            }
        }
    }

    public AdapterView.OnItemClickListener clickListener(final Listener listener) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAddCell(position)) {
                    if (actionMode == null) {
                        listener.onAddClicked();
                    }
                } else if (actionMode != null) {
                    toggle(position);
                } else {
                    listener.onItemClicked(position);
                }
            }
        };
    }

    public AdapterView.OnItemLongClickListener longClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (isAddCell(position)) {
                    return false;
                }
                if (actionMode == null) {
                    actionMode = starter.start(new Callback());
                }
                toggle(position);
                return true;
            }
        };
    }
}
