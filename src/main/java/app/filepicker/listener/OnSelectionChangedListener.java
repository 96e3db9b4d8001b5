/*
 * Callback that receives the new SelectionState whenever the checked items change.
 */
package app.filepicker.listener;

import app.filepicker.model.SelectionState;

public interface OnSelectionChangedListener {
    void onSelectionChanged(SelectionState state);
}
