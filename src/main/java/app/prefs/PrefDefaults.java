/*
 * Holds defaults for settings never stored; each defaultUris call returns a new, empty, mutable
 * set, so a caller can fill it without affecting others.
 */
package app.prefs;

import java.util.HashSet;
import java.util.Set;

/**
 * The values of settings that were never saved.
 */
public final class PrefDefaults {

    private PrefDefaults() {
    }

    /**
     * No tree URI is saved before the user grants one.
     */
    public static Set<String> defaultUris() {
        return new HashSet<>();
    }
}
