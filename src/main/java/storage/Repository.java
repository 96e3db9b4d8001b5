/*
 * Writes every value of a Cookie into one private SharedPreferences file. Each key is the cookie's
 * id, a dot, then the value's name.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.vungle.warren.model.Cookie;

import java.util.Map;

/**
 * Keeps the ad data's named values, each cookie's under its id.
 */
public class Repository {

    private final SharedPreferences preferences;

    public Repository(Context context) {
        preferences = context.getSharedPreferences("ad_repository", Context.MODE_PRIVATE);
    }

    public void save(Cookie model) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> value : model.getValues().entrySet()) {
            // For example, id abc with a value named name is stored under abc.name; all values
            // share one editor, so they commit together.
            editor.putString(model.getId() + "." + value.getKey(), value.getValue());
        }
        // commit writes synchronously and returns false on failure, and that failure becomes an
        // unchecked DatabaseException.
        if (!editor.commit()) {
            throw new Database.DatabaseException("Could not save " + model.getId());
        }
    }
}
