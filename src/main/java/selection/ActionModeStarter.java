package selection;

import android.view.ActionMode;

/**
 * Starts the selection's action mode on behalf of MultiChoice, usually through
 * Activity.startActionMode.
 */
public interface ActionModeStarter {
    ActionMode start(MultiChoice.Callback callback);
}
