/*
 * Immutable spinner entry pairing a label with a NightMode and its int nightMode value.
 */
package app.model;

import app.theme.ThemeManager.NightMode;

/**
 * A night-mode choice: its label, its saved mode and the AppCompat mode it applies.
 */
public class SpinnerItem {
    public final String title;
    public final NightMode mode;
    public final int nightMode;

    public SpinnerItem(String title, NightMode mode, int nightMode) {
        this.title = title;
        this.mode = mode;
        this.nightMode = nightMode;
    }
}
