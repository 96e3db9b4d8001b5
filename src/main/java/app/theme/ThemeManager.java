/*
 * Holds the app's night-mode choices, each paired with the AppCompat constant it stands for.
 */
package app.theme;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The app's night modes, saved by their order and applied through AppCompat.
 */
public final class ThemeManager {

    private ThemeManager() {
    }

    /**
     * Declaration order is what gets saved, so a new mode added anywhere but the end shifts the
     * meaning of stored values.
     */
    public enum NightMode {
        FOLLOW_SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
        AUTO_BATTERY(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY),
        NOT_NIGHT(AppCompatDelegate.MODE_NIGHT_NO),
        NIGHT(AppCompatDelegate.MODE_NIGHT_YES);

        /**
         * The AppCompat night mode.
         */
        public final int value;

        NightMode(int value) {
            this.value = value;
        }
    }
}
