package base;

import android.os.Bundle;

import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;

import app.mivoro.AppSettings;

/**
 * Page of preferences whose values live in the app's settings. Every change is stored through
 * AppSettings, and so through the provider, whose observers see it; then the page hears of it in
 * onPreferenceChange.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before any screen is added, so its preferences read their values from the settings.
        getPreferenceManager().setPreferenceDataStore(new SettingsDataStore());
    }

    /**
     * Called after a preference's new value has been stored.
     */
    public void onPreferenceChange(String key, Object value) {
    }

    private class SettingsDataStore extends PreferenceDataStore {

        @Override
        public void putBoolean(String key, boolean value) {
            AppSettings.getInstance().putBoolean(key, value);
            onPreferenceChange(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            AppSettings.getInstance().putInt(key, value);
            onPreferenceChange(key, value);
        }

        @Override
        public void putString(String key, String value) {
            AppSettings.getInstance().putString(key, value);
            onPreferenceChange(key, value);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return AppSettings.getInstance().getBoolean(key);
        }

        @Override
        public int getInt(String key, int defValue) {
            return AppSettings.getInstance().getInt(key);
        }

        @Override
        public String getString(String key, String defValue) {
            return AppSettings.getInstance().getString(key);
        }
    }
}
