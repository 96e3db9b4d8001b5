/*
 * Room calls these pairs to store a user's access paths and public keys as JSON array text and to
 * read them back, one object with fixed keys per element. On either side, any JSONException
 * becomes an IllegalArgumentException, so a bad stored column fails the read instead of giving a
 * partial list. An empty list is stored as an empty array and reads back empty.
 */
package net.garnovan.android.sshserver.db;

import androidx.room.TypeConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.model.AccessPath;
import app.model.PublicKey;

/**
 * Keeps a user's access paths and public keys as JSON text in the user's row.
 */
public class Converters {

    @TypeConverter
    public static String fromAccessPaths(List<AccessPath> paths) {
        JSONArray array = new JSONArray();
        try {
            for (AccessPath path : paths) {
                // org.json drops a key put with a null value, so a null alias is stored by leaving
                // the alias key out.
                array.put(new JSONObject().put("path", path.getPath()).put("alias", path.getAlias())
                        .put("name", path.getName()).put("writable", path.isWritable()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return array.toString();
    }

    @TypeConverter
    public static List<AccessPath> toAccessPaths(String text) {
        List<AccessPath> paths = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // isNull is true for an alias that is missing or null, so such an entry reads back
                // as null. A missing name reads as an empty string, while a missing path or
                // writable throws. Example: {"path":"/sdcard","writable":true} gives path /sdcard,
                // alias null and an empty name.
                paths.add(new AccessPath(o.getString("path"), o.isNull("alias") ? null : o.getString("alias"),
                        o.optString("name"), o.getBoolean("writable")));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return paths;
    }

    @TypeConverter
    public static String fromPublicKeys(List<PublicKey> keys) {
        JSONArray array = new JSONArray();
        try {
            for (PublicKey key : keys) {
                array.put(new JSONObject().put("type", key.getType()).put("path", key.getPath())
                        .put("comment", key.getComment()).put("userId", key.getUserId()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return array.toString();
    }

    @TypeConverter
    public static List<PublicKey> toPublicKeys(String text) {
        List<PublicKey> keys = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // type and path are required; a missing comment reads as an empty string.
                PublicKey key = new PublicKey(o.getString("type"), o.getString("path"), o.optString("comment"));
                // optLong gives 0 when userId is absent.
                key.setUserId(o.optLong("userId"));
                keys.add(key);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return keys;
    }
}
