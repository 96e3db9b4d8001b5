/*
 * Immutable pair of a release's version title and its notes text.
 */
package app.model;

/**
 * One release of the version history: its version and its notes.
 */
public class VersionEntry {
    public final String title;
    public final String value;

    public VersionEntry(String title, String value) {
        this.title = title;
        this.value = value;
    }
}
