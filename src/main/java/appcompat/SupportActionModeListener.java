/*
 * Contract for reporting when an action mode starts or finishes, and for starting one from a
 * callback.
 */
package appcompat;

import androidx.appcompat.view.ActionMode;

public interface SupportActionModeListener {
    void onActionModeStarted(ActionMode mode);

    void onActionModeFinished(ActionMode mode);

    ActionMode startActionMode(ActionMode.Callback callback);
}
