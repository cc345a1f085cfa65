/*
 * Wraps one private SharedPreferences file in typed getters and setters. The public constructor
 * opens the file named after the package plus "_primary", and a subclass can pass another name
 * through the protected constructor to get a separate file. Reads go straight to the preferences,
 * and each write opens its own editor and applies it.
 */
package configstore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The provider's primary store: typed values in a private SharedPreferences file.
 */
public class PrimaryStore {

    private final SharedPreferences preferences;

    public PrimaryStore(Context context) {
        // For package "a.b" the file is "a.b_primary".
        this(context, context.getPackageName() + "_primary");
    }

    protected PrimaryStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a get
     * right after sees the new value even before the disk write ends.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
