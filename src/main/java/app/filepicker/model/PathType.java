/*
 * The declared order is NONE, FILE, DIR, which ordinal and values follow.
 */
package app.filepicker.model;

/**
 * What the picker selects: files, folders, or nothing (browsing only).
 */
public enum PathType {
    NONE, FILE, DIR
}
