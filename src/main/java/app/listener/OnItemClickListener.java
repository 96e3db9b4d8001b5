/*
 * Callback for a tapped about-page row, with its list position and item.
 */
package app.listener;

import app.model.AboutItem;

public interface OnItemClickListener {
    void onItemClick(int position, AboutItem item);
}
