/*
 * Picker selection modes: none, one item, or several items.
 */
package app.filepicker.model;

public enum SelectionMode {
    NONE, SINGLE, MULTIPLE
}
