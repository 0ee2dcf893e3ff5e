/*
 * Converts objects to and from JSON with one shared Gson instance. It reads them from the app's
 * raw resources by name or from SharedPreferences strings by key, and writes them back under a
 * key.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.slf4j.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads and writes objects as JSON, from raw resources and preferences.
 */
public class ObjectStore {

    private static final Gson gson = new Gson();

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * Reads the app's raw resource of that name.
     *
     * @return the object, or null with a warning when there is no such resource
     */
    public static <T> T load(Context context, String name, Class<T> type, Logger log) {
        // getIdentifier returns 0 when the package has no raw resource of that name, which is the
        // case checked next.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            log.warn("resource not found: raw/" + name);
            return null;
        }
        // Both the stream and the reader are closed on every path; any read or parse failure
        // becomes a logged warning and null, like a missing resource.
        try (InputStream in = context.getResources().openRawResource(id); Reader reader = new InputStreamReader(in, "utf-8")) {
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            log.warn("resource not readable: raw/" + name, e);
            return null;
        }
    }

    public static <T> T load(SharedPreferences prefs, String key, Class<T> type) {
        String json = prefs.getString(key, null);
        // A missing key gives null without calling Gson.
        return json != null ? fromJson(json, type) : null;
    }

    public static void save(SharedPreferences prefs, String key, Object value) {
        // apply writes in the background, so a read straight after sees the new value from memory.
        prefs.edit().putString(key, toJson(value)).apply();
    }

    public static boolean isCacheType(int value, CacheType cacheType) {
        return value == cacheType.getValue();
    }
}
