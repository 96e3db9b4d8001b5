/*
 * Lets the users list pass a drag between two positions, or a swipe at one position, to its owner.
 */
package app.listener;

/**
 * Drag and swipe events of the users list, by adapter position.
 */
public interface OnUserActionListener {
    void onItemMove(int fromPosition, int toPosition);

    void confirmDelete(int position);
}
