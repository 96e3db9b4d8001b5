/*
 * Callback interface told the folder's new path on each move.
 */
package app.filepicker.listener;

public interface OnPathChangedListener {
    /**
     * The folder shown has changed; path is its name ("" at the root), isUp whether it was a
     * step back.
     */
    void onPathChanged(String path, boolean isUp);
}
