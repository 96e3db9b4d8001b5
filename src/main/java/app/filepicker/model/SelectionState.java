/*
 * Three states: nothing checked, some checked, all checked.
 */
package app.filepicker.model;

/**
 * How many of the selectable items are checked.
 */
public enum SelectionState {
    SELECT_NONE, SELECT_NOT_ALL, SELECT_ALL
}
