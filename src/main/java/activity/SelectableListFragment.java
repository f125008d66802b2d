/*
 * List fragment whose long press switches the list into multiple choice mode and starts an action
 * mode on the host ContentActivity. The action mode's title counts the checked rows and is
 * refreshed after the long press and after each tap. Ending the action mode returns the list to no
 * choice mode, and destroying the view ends the action mode first. onAttach rejects hosts that are
 * not a ContentActivity, which the cast in setMultiSelect relies on.
 */
package activity;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrelio.skycaddie.R;

public abstract class SelectableListFragment extends ListFragment implements AdapterView.OnItemLongClickListener, ActionMode.Callback, LoaderManager.LoaderCallbacks<Cursor> {

  protected final String logTag = this.getClass().getSimpleName();

  private ActionMode actionMode;
  private ContentActivity hostActivity;

  public boolean isMultiSelect() {
    return getListView().getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE;
  }

  /**
   * Counts only true entries, since getCheckedItemPositions can also hold false for rows that were
   * unchecked. Example: {2:true, 5:false, 7:true} gives a title count of 2.
   */
  public void updateSelectionTitle() {
    if (actionMode == null) {
      return;
    }
    SparseBooleanArray checked = getListView().getCheckedItemPositions();
    int count = 0;
    for (int i = 0, s = checked.size(); i < s; i++) {
      if (checked.valueAt(i)) {
        count++;
      }
    }
    actionMode.setTitle(getString(R.string.selected,count));
  }

  public void setMultiSelect(boolean set) {
    // No-op while the fragment is not visible or the list is already in the requested mode.
    if (!this.isVisible() || isMultiSelect() == set) {
      return;
    }

    ListView listView = getListView();
    if (set) {
      listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
      // Clears old checks before the action mode starts; starting it calls onCreateActionMode,
      // which stores the mode for updateSelectionTitle.
      listView.clearChoices();
      ((ContentActivity) getActivity()).startActionMode(this);
    } else {
      listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }

    // Redraws the rows so their checked state matches the new mode.
    listView.invalidateViews();
  }

  @Override
  public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
    return false;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getListView().setOnItemLongClickListener(this);
  }

  @Override
  public void onAttach(Activity activity) {
    if (!(activity instanceof ContentActivity)) {
      throw new IllegalStateException(this.getClass().getSimpleName() + " must be attached to a "
              + ContentActivity.class.getSimpleName() + ".");
    }

    hostActivity = (ContentActivity) activity;
    super.onAttach(activity);
  }

  @Override
  public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
    // Kept for title updates and so onDestroyView can finish it.
    this.actionMode = actionMode;
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode actionMode) {
    // Leaves multiple choice mode before dropping the reference; setMultiSelect skips this if the
    // fragment is no longer visible.
    setMultiSelect(false);
    this.actionMode = null;
  }

  @Override
  public void onDestroyView() {
    if (actionMode != null) {
      // Ends the action mode while the list still exists, since onDestroyActionMode works on the
      // list view.
      actionMode.finish();
    }
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    hostActivity = null;
    super.onDetach();
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Already selecting: returning false leaves the long press unconsumed.
    if (isMultiSelect()) {
      return false;
    }

    setMultiSelect(true);
    // The pressed row becomes the first checked item.
    getListView().setItemChecked(i, true);
    updateSelectionTitle();
    return true;
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id) {
    super.onListItemClick(list, view, position, id);
    updateSelectionTitle();
  }

  @Override
  public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
    // Returning false tells the framework the action mode's menu did not change.
    return false;
  }
}
