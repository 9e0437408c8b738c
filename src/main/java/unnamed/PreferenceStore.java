/*
 * Thin wrapper over one private SharedPreferences file named by the caller. When a key is absent,
 * each getter returns a fixed default: null for strings, false or the given value for booleans, 0
 * for ints.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences store. SharedPreferences may be written from any thread.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Each put opens its own edit and uses apply, so the value can be read at once from memory
     * while the disk write happens later.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
