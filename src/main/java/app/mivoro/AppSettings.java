package app.mivoro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;

import com.cisco.soundstage.R;
import com.welviro.slnkcontentprovider.MultiProvider;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the app, kept behind MultiProvider: every read is a provider query with the shipped
 * default, every write a provider update, so the content observers on the preference URIs fire.
 * Types follow the URI form: 1 string, 2 integer, 3 long, 4 boolean.
 */
public class AppSettings {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    // Keys of the app's own state, which have no string resource.
    private static final String KEY_PREVIOUS_PROFILE = "key_previous_profile";
    private static final String KEY_PROFILE_SOURCE = "key_profile_source";
    private static final String KEY_LAST_POWER_ACTION = "key_last_power_action";
    private static final String KEY_PTT_STATE = "key_ptt_state";
    private static final String KEY_RINGER_MODE = "key_ringer_mode";
    private static final String KEY_SAVED_RINGER_MODE = "key_saved_ringer_mode";
    private static final String KEY_INITIALIZED = "key_initialized";
    private static final String KEY_MIGRATION_DONE = "key_migration_done";
    private static final String KEY_SETTINGS_ENABLED = "key_settings_enabled";
    private static final String KEY_RINGER_ALERT = "key_ringer_alert_enabled";
    private static final String KEY_PROFILE_CONTROL = "key_profile_control_enabled";
    private static final String KEY_SWITCH_NOTIFY = "key_switch_notify_enabled";

    private static final String WEBAPI_AUTHORITY = "com.cisco.webapi";
    private static final String BATTERY_LIFE_AUTHORITY = "com.cisco.batterylife";
    private static final String PTT_AUTHORITY = "com.cisco.ptt";

    private static AppSettings instance;

    private final String authority;
    private final Map<String, Object> defaults = new HashMap<>();

    private AppSettings(Context context) {
        this.authority = context.getPackageName();
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(MivoRoApp.getAppContext());
        }
        return instance;
    }

    // Read on each use rather than kept, so the settings follow the application that is current.
    private static Context context() {
        return MivoRoApp.getAppContext();
    }

    /**
     * The values a fresh install runs with: sound stage on, the four standard profiles on,
     * personal off, automatic switching and notifications on, the five rules off on Normal, and a
     * level with min and max for every profile and stream. AppController.start loads them, so a
     * phone where the app stays inert has none.
     */
    public void loadDefaults(Resources res) {
        defaults.put(res.getString(R.string.pref_key_sound_stage_enabled), true);
        defaults.put(res.getString(R.string.pref_key_profile_normal_enabled), true);
        defaults.put(res.getString(R.string.pref_key_profile_loud_enabled), true);
        defaults.put(res.getString(R.string.pref_key_profile_soft_enabled), true);
        defaults.put(res.getString(R.string.pref_key_profile_silent_enabled), true);
        defaults.put(res.getString(R.string.pref_key_profile_personal_enabled), false);
        defaults.put(res.getString(R.string.pref_key_sound_profile_switching_enabled), true);
        defaults.put(res.getString(R.string.pref_key_persist_notification), true);
        defaults.put(res.getString(R.string.pref_key_beam_nfc), true);
        defaults.put(res.getString(R.string.pref_key_current_profile), res.getString(R.string.profile_normal));
        defaults.put(KEY_PREVIOUS_PROFILE, res.getString(R.string.profile_normal));
        defaults.put(KEY_RINGER_ALERT, true);
        defaults.put(KEY_PROFILE_CONTROL, true);
        defaults.put(KEY_SWITCH_NOTIFY, true);
        defaults.put(KEY_PROFILE_SOURCE, -1);
        defaults.put(KEY_SAVED_RINGER_MODE, -1);
        defaults.put(KEY_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
        defaults.put(KEY_PTT_STATE, PttStateListener.PttState.FINALIZED.toString());

        // Rule 1 is the charging rule, rules 2 to 5 are time rules; all off.
        String[] times = {"", "08:00 AM", "12:00 PM", "06:00 PM", "10:00 PM"};
        for (int i = 1; i <= 5; i++) {
            defaults.put("key_rule_" + i + "_type", i == 1 ? "Charging" : "Time");
            defaults.put("key_rule_" + i + "_profile", res.getString(R.string.profile_normal));
            defaults.put("key_rule_" + i + "_value", times[i - 1]);
        }

        String min = res.getString(R.string.min);
        String max = res.getString(R.string.max);
        for (String profile : res.getStringArray(R.array.audio_profiles)) {
            String prefix = profile.toLowerCase();
            int level = prefix.equals("loud") ? 80 : prefix.equals("soft") ? 20 : prefix.equals("silent") ? 0 : 50;
            for (String stream : res.getStringArray(R.array.device_streams)) {
                defaults.put(prefix + "_" + stream, level);
                defaults.put(prefix + "_" + stream + "_" + min, 0);
                defaults.put(prefix + "_" + stream + "_" + max, 100);
            }
        }
    }

    private Object defaultOf(String key, Object fallback) {
        Object value = defaults.get(key);
        return value != null && value.getClass() == fallback.getClass() ? value : fallback;
    }

    private ContentResolver resolver() {
        return context().getContentResolver();
    }

    /**
     * First column of the provider's answer for the key, or null when the provider gives none.
     */
    private String query(String authority, String key, int type, Bundle queryArgs) {
        try (Cursor cursor = resolver().query(MultiProvider.buildUri(authority, key, type), null, queryArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            AppLog.error("MivoRoApp", TAG, "query", key + " - " + e.getLocalizedMessage());
        }
        return null;
    }

    private void update(String authority, String key, int type, ContentValues values) {
        values.put("key", key);
        try {
            resolver().update(MultiProvider.buildUri(authority, key, type), values, null, null);
        } catch (RuntimeException e) {
            // Another app's provider may be absent; the write is then dropped.
            AppLog.error("MivoRoApp", TAG, "update", key + " - " + e.getLocalizedMessage());
        }
    }

    private String readString(String authority, String key, String defaultValue) {
        Bundle args = new Bundle();
        args.putString("defaultValue", defaultValue);
        String value = query(authority, key, 1, args);
        return value != null ? value : defaultValue;
    }

    private int readInt(String authority, String key, int defaultValue) {
        Bundle args = new Bundle();
        args.putInt("defaultValue", defaultValue);
        String value = query(authority, key, 2, args);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    // ---- typed access to this app's settings ----

    public String getString(String key) {
        return readString(authority, key, (String) defaultOf(key, ""));
    }

    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        update(authority, key, 1, values);
    }

    public int getInt(String key) {
        return readInt(authority, key, (Integer) defaultOf(key, 0));
    }

    public void putInt(String key, int value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        update(authority, key, 2, values);
    }

    public boolean getBoolean(String key) {
        boolean defaultValue = (Boolean) defaultOf(key, false);
        Bundle args = new Bundle();
        args.putBoolean("defaultValue", defaultValue);
        String value = query(authority, key, 4, args);
        return value != null ? "1".equals(value) : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        update(authority, key, 4, values);
    }

    // ---- profile ----

    /**
     * Setting the current profile keeps the old one as the previous profile, written first so
     * that observers of the current profile see both.
     */
    public String getCurrentProfile() {
        return getString(context().getString(R.string.pref_key_current_profile));
    }

    public void setCurrentProfile(String profile) {
        putString(KEY_PREVIOUS_PROFILE, getCurrentProfile());
        putString(context().getString(R.string.pref_key_current_profile), profile);
    }

    public String getPreviousProfile() {
        return getString(KEY_PREVIOUS_PROFILE);
    }

    /**
     * -1 for a switch not made by a rule, else the rule type (0 charging, 1 time).
     */
    public void setProfileSource(int source) {
        putInt(KEY_PROFILE_SOURCE, source);
    }

    /**
     * 0 while the charging rule is in force.
     */
    public int getProfileSource() {
        return getInt(KEY_PROFILE_SOURCE);
    }

    public void setLastPowerAction(String action) {
        putString(KEY_LAST_POWER_ACTION, action);
    }

    public String getLastPowerAction() {
        return getString(KEY_LAST_POWER_ACTION);
    }

    // ---- flags ----

    public boolean isMivoRoEnabled() {
        return getBoolean(context().getString(R.string.pref_key_sound_stage_enabled));
    }

    public boolean isPersonalProfileEnabled() {
        return getBoolean(context().getString(R.string.pref_key_profile_personal_enabled));
    }

    public boolean isAutoProfileEnabled() {
        return getBoolean(context().getString(R.string.pref_key_sound_profile_switching_enabled));
    }

    public boolean isBeamingEnabled() {
        return getBoolean(context().getString(R.string.pref_key_beam_nfc));
    }

    public boolean isChargingNotificationShown() {
        return getBoolean(context().getString(R.string.pref_key_charging_notification));
    }

    public boolean isPersistNotificationEnabled() {
        return getBoolean(context().getString(R.string.pref_key_persist_notification));
    }

    public boolean isSwitchNotifyEnabled() {
        return getBoolean(KEY_SWITCH_NOTIFY);
    }

    /**
     * Whether the user may switch profiles by hand: the main screen button, its menu item and the
     * notification tray.
     */
    public boolean isProfileControlEnabled() {
        return getBoolean(KEY_PROFILE_CONTROL);
    }

    public boolean isRingerAlertEnabled() {
        return getBoolean(KEY_RINGER_ALERT);
    }

    /**
     * Gate of the premium settings rows; ships off.
     */
    public boolean isSettingsEnabled() {
        return getBoolean(KEY_SETTINGS_ENABLED);
    }

    public boolean isMigrationDone() {
        return getBoolean(KEY_MIGRATION_DONE);
    }

    public boolean isInitialized() {
        return getBoolean(KEY_INITIALIZED);
    }

    public void setInitialized(boolean initialized) {
        putBoolean(KEY_INITIALIZED, initialized);
    }

    // ---- ringer and PTT state ----

    public void setSavedRingerMode(int mode) {
        putInt(KEY_SAVED_RINGER_MODE, mode);
    }

    /**
     * The last ringer mode that was allowed; a disallowed change is reverted to it.
     */
    public void setRingerMode(int mode) {
        putInt(KEY_RINGER_MODE, mode);
    }

    public int getPreviousRingerMode() {
        return getInt(KEY_RINGER_MODE);
    }

    public void setPttState(String state) {
        putString(KEY_PTT_STATE, state);
    }

    public String getPttState() {
        return getString(KEY_PTT_STATE);
    }

    // ---- streams of other apps: WebAPI (string values), battery life and PTT (integers) ----

    private String profileStreamKey(String profile, int stream) {
        return profile.toLowerCase() + "_" + context().getString(stream);
    }

    public int getWebApiVolume() {
        String value = readString(WEBAPI_AUTHORITY, context().getString(R.string.webapi_volume), "0");
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getWebApiVolume(String profile) {
        return getInt(profileStreamKey(profile, R.string.stream_web_api));
    }

    public void applyWebApiVolume(String profile) {
        ContentValues values = new ContentValues();
        values.put("value", String.valueOf(getWebApiVolume(profile)));
        update(WEBAPI_AUTHORITY, context().getString(R.string.webapi_volume), 1, values);
    }

    public void setWebApiStreamVolume(int volume) {
        putInt(StreamKeys.webApiStreamKey(), volume);
    }

    public int getBatteryLifeVolume() {
        return readInt(BATTERY_LIFE_AUTHORITY, context().getString(R.string.batt_alarm_volume), 0);
    }

    public int getBatteryLifeVolume(String profile) {
        return getInt(profileStreamKey(profile, R.string.stream_batt_life));
    }

    public void applyBatteryLifeVolume(String profile) {
        ContentValues values = new ContentValues();
        values.put("value", getBatteryLifeVolume(profile));
        update(BATTERY_LIFE_AUTHORITY, context().getString(R.string.batt_alarm_volume), 2, values);
    }

    public void setBatteryLifeStreamVolume(int volume) {
        putInt(StreamKeys.batteryLifeStreamKey(), volume);
    }

    public int getPttVolume() {
        return readInt(PTT_AUTHORITY, context().getString(R.string.key_ptt_volume), 0);
    }

    public int getPttVolume(String profile) {
        return getInt(profileStreamKey(profile, R.string.stream_ptt));
    }

    public void applyPttVolume(String profile) {
        ContentValues values = new ContentValues();
        values.put("value", getPttVolume(profile));
        update(PTT_AUTHORITY, context().getString(R.string.key_ptt_volume), 2, values);
    }

    public void setPttStreamVolume(int volume) {
        putInt(StreamKeys.pttStreamKey(), volume);
    }

    // MigrationWorker records the hand-over to the newer app.
    public void setMigrationDone(boolean done) {
        putBoolean(KEY_MIGRATION_DONE, done);
    }
}
