/*
 * Compares Build.VERSION.SDK_INT with a given API level; each method's bound is inclusive or
 * exclusive as its name says.
 */
package app.util;

import android.os.Build;

/**
 * Compares the running Android release with an API level.
 */
public final class AndroidVersion {

    private AndroidVersion() {
    }

    public static boolean isAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isAtMost(int apiLevel) {
        // Inclusive: isAtMost(28) is true on API 28 itself, while isBelow(28) is not.
        return Build.VERSION.SDK_INT <= apiLevel;
    }

    public static boolean isBelow(int apiLevel) {
        return Build.VERSION.SDK_INT < apiLevel;
    }
}
