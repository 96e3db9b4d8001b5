/*
 * Wraps the default SharedPreferences with typed getters and setters, so callers pass only a
 * context and a key. Each call fetches the preferences anew, and every write opens its own editor,
 * so one call makes exactly one change. Sets are copied both on the way in and on the way out, and
 * tree URIs are stored in their string form.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in the default SharedPreferences. A trailing {@code commit} argument
 * writes to disk before returning; otherwise the write is applied in the background (reads see
 * the new value at once either way).
 */
public final class PersistentUriStore {

    private PersistentUriStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit blocks the calling thread until the write is on disk; apply queues the write and
     * returns at once.
     */
    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        // Always applied in the background; there is no commit form of this call.
        prefs(context).edit().remove(key).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // The default comes back when the key is absent; a key holding another type throws
        // ClassCastException.
        return prefs(context).getBoolean(key, defaultValue);
    }

    /**
     * A switch that was never set counts as off.
     */
    public static boolean isEnabled(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        // A background write, the same as putInt with commit false.
        putInt(context, key, value, false);
    }

    public static void putInt(Context context, String key, int value, boolean commit) {
        save(prefs(context).edit().putInt(key, value), commit);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * An absent key gives an empty set; the returned set is a copy the caller may change.
     */
    public static Set<String> getStringSet(Context context, String key) {
        // The copy is needed because SharedPreferences does not allow changes to the set it
        // returns.
        return new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
    }

    public static void putStringSet(Context context, String key, Set<String> values, boolean commit) {
        // The set is copied before it is stored, so later changes the caller makes to values do
        // not reach the stored copy.
        save(prefs(context).edit().putStringSet(key, new HashSet<>(values)), commit);
    }

    public static Set<String> getStrings(Context context, String key) {
        // Both names read the same entry.
        return getStringSet(context, key);
    }

    public static void putStrings(Context context, String key, Set<String> values, boolean commit) {
        putStringSet(context, key, values, commit);
    }

    /**
     * Keeps a granted tree URI under the access path's generated name; a null URI (a folder read
     * through its plain path) leaves no entry.
     */
    public static void putUri(Context context, String key, Uri uri) {
        // Removing the key, rather than storing an empty string, lets contains tell a plain-path
        // folder from one that has a URI.
        if (uri == null) {
            remove(context, key);
        } else {
            // Stored through toString; reading it back needs Uri.parse on the result of getString.
            putString(context, key, uri.toString());
        }
    }
}
