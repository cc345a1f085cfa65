/*
 * Keeps this app's profile, volume and rule settings in step with the device by watching
 * preference URIs through content observers and by listening to volume and ringer broadcasts. An
 * eager singleton holds one Handler, and every observer's onChange runs on that Handler's thread.
 * Per-profile stream volume changes go to VolumeChangeQueue, and rule toggles and times become
 * alarm work through AlarmScheduler. Profile and notification settings go to ProfileManager and
 * NotificationHelper, and volumes kept in other apps' providers are copied into this app's own
 * stream settings. initObservers and registerPreferenceObservers register, and tearDown and the
 * unregister methods undo that; each registration replaces the observer field it uses.
 */
package app.mivoro;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import app.rules.RuleManager;
import app.soundprofile.AppUtils;
import app.soundprofile.ProfileManager;
import app.soundprofile.StreamVolumes;
import receiver.RingerModeReceiver;
import rule.SoundRule;

import java.lang.invoke.MethodHandles;
import java.util.List;

public class SettingsObserverManager {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private Context context;
    private AppSettings preferences;
    private RuleObserver ruleObserver;
    private Resources resources;
    private UriEnqueueObserver uriObserver;
    private VolumeObserver volumeObserver;
    private ProfileObserver profileObserver;
    private Handler handler;
    /**
     * Stay null until registerAudioStreamListener runs; the unregister paths skip them while they
     * are null.
     */
    private VolumeChangeReceiver volumeReceiver = null;
    private RingerModeReceiver ringerReceiver = null;

    /**
     * Built when the class is first initialised, using the application context, so that context
     * must already be available by then.
     */
    private static final SettingsObserverManager INSTANCE = new SettingsObserverManager(MivoRoApp.getAppContext());

    private SettingsObserverManager(Context context) {
        // The no-argument Handler binds to the Looper of the thread that initialises this class,
        // so that thread must have one, and every observer below delivers onChange there.
        this.handler = new Handler();
        this.context = context;
        this.resources = context.getResources();
        this.preferences = AppSettings.getInstance();
    }

    public void registerPreferenceObservers() {
        ContentResolver contentResolver = context.getContentResolver();
        profileObserver = new ProfileObserver(handler);

        String profileNormal = resources.getString(R.string.pref_key_profile_normal_enabled);
        Uri profileNormalUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + profileNormal);
        // notifyForDescendants is true, so changes to URIs below this one also arrive.
        contentResolver.registerContentObserver(profileNormalUri, true, profileObserver);

        String profileLoud = resources.getString(R.string.pref_key_profile_loud_enabled);
        Uri profileLoudUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + profileLoud);
        contentResolver.registerContentObserver(profileLoudUri, true, profileObserver);

        String profileSoft = resources.getString(R.string.pref_key_profile_soft_enabled);
        Uri profileSoftUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + profileSoft);
        contentResolver.registerContentObserver(profileSoftUri, true, profileObserver);

        String profileSilent = resources.getString(R.string.pref_key_profile_silent_enabled);
        Uri profileSilentUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + profileSilent);
        contentResolver.registerContentObserver(profileSilentUri, true, profileObserver);

        String silentMode = resources.getString(R.string.pref_key_switch_silently);
        Uri silentModeUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + silentMode);
        contentResolver.registerContentObserver(silentModeUri, true, profileObserver);

        String autoSwitch = resources.getString(R.string.pref_key_sound_profile_switching_enabled);
        Uri autoSwitchUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + autoSwitch);
        contentResolver.registerContentObserver(autoSwitchUri, true, profileObserver);

        String personalProfile = resources.getString(R.string.pref_key_profile_personal_enabled);
        Uri personalProfileUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + personalProfile);
        contentResolver.registerContentObserver(personalProfileUri, true, profileObserver);

        // This key is not in ProfileObserver's first check, so a change to it only reaches
        // handlePersistNotificationChange.
        String persistNotification = resources.getString(R.string.pref_key_persist_notification);
        Uri persistNotificationUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + persistNotification);
        contentResolver.registerContentObserver(persistNotificationUri, true, profileObserver);
    }

    /**
     * Registers one UriEnqueueObserver for every pair of audio profile and device stream, then the
     * observers on other apps' volumes and the rule observers. It then applies the profile and
     * registers the volume and ringer receivers last. Each key is the lower-cased profile, an
     * underscore and the stream name. For example, profile Normal with stream stream_media gives
     * normal_stream_media, the form VolumeChangeQueue splits back apart.
     */
    public void initObservers() {
        AppLog.info("MivoRoApp", TAG, "initObservers", "");
        uriObserver = new UriEnqueueObserver(handler);
        ContentResolver contentResolver = context.getContentResolver();

        String[] audioProfiles = resources.getStringArray(R.array.audio_profiles);
        String[] streams = resources.getStringArray(R.array.device_streams);

        for (String profile : audioProfiles) {
            for (String stream : streams) {
                String key = profile.toLowerCase() + "_" + stream;
                Uri uri = Uri.parse("content://" + context.getPackageName()
                        + "/integer/preferences/" + key);
                contentResolver.registerContentObserver(uri, true, uriObserver);
            }
        }

        registerOtherAppObservers();
        registerRuleObservers();

        // Apply the correct profile for the current state
        ProfileManager.checkAndApplyCorrectProfile(true, new Pair<>(false, false));

        registerAudioStreamListener();
    }

    /**
     * Watches volume preferences that other apps expose through their own providers: a string key
     * for the web API volume, an integer key for battery life, and the PTT volume only when that
     * app is installed. All three share one VolumeObserver. Any exception is logged and swallowed,
     * so registrations made before it stay active and later ones are skipped.
     */
    private void registerOtherAppObservers() {
        AppLog.info("MivoRoApp", TAG, "registerObserverForOtherApps", "");

        try {
            ContentResolver contentResolver = context.getContentResolver();
            volumeObserver = new VolumeObserver(handler);

            String webApiVolume = context.getString(R.string.webapi_volume);
            String batteryLifeVolume = context.getString(R.string.batt_alarm_volume);

            Uri webApiVolumeUri = Uri.parse("content://com.cisco.webapi/string/preferences/" + webApiVolume);
            contentResolver.registerContentObserver(webApiVolumeUri, true, volumeObserver);

            Uri batteryLifeVolumeUri = Uri.parse("content://com.cisco.batterylife/integer/preferences/" + batteryLifeVolume);
            contentResolver.registerContentObserver(batteryLifeVolumeUri, true, volumeObserver);

            if (AppUtils.isPttInstalled()) {
                String pttVolume = context.getString(R.string.key_ptt_volume);
                Uri pttVolumeUri = Uri.parse("content://com.cisco.ptt/integer/preferences/" + pttVolume);
                contentResolver.registerContentObserver(pttVolumeUri, true, volumeObserver);
            }
        } catch (Exception e) {
            AppLog.error("MivoRoApp", TAG, "registerObserverForOtherApps",
                    "Error occurred while registering observer for other apps - " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Watches the enabled flag of rules 1 to 5 and the time value of rules 2 to 5 in this app's
     * provider; flags use the boolean URI path and values the string path. Rule 1 has no value
     * key. A new RuleObserver is created on each call and replaces the field, so
     * unregisterRuleObserver can remove only the latest one.
     */
    public void registerRuleObservers() {
        ContentResolver contentResolver = context.getContentResolver();
        ruleObserver = new RuleObserver(handler);

        // Rule 1
        String rule1EnabledKey = "key_rule_1_enabled";
        Uri rule1EnabledUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + rule1EnabledKey);
        contentResolver.registerContentObserver(rule1EnabledUri, true, ruleObserver);

        // Rule 2
        String rule2EnabledKey = "key_rule_2_enabled";
        Uri rule2EnabledUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + rule2EnabledKey);
        contentResolver.registerContentObserver(rule2EnabledUri, true, ruleObserver);

        // Rule 3
        String rule3EnabledKey = "key_rule_3_enabled";
        Uri rule3EnabledUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + rule3EnabledKey);
        contentResolver.registerContentObserver(rule3EnabledUri, true, ruleObserver);

        // Rule 4
        String rule4EnabledKey = "key_rule_4_enabled";
        Uri rule4EnabledUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + rule4EnabledKey);
        contentResolver.registerContentObserver(rule4EnabledUri, true, ruleObserver);

        // Rule 5
        String rule5EnabledKey = "key_rule_5_enabled";
        Uri rule5EnabledUri = Uri.parse("content://" + context.getPackageName()
                + "/boolean/preferences/" + rule5EnabledKey);
        contentResolver.registerContentObserver(rule5EnabledUri, true, ruleObserver);

        // Rule 2 value
        String rule2ValueKey = "key_rule_2_value";
        Uri rule2ValueUri = Uri.parse("content://" + context.getPackageName()
                + "/string/preferences/" + rule2ValueKey);
        contentResolver.registerContentObserver(rule2ValueUri, true, ruleObserver);

        // Rule 3 value
        String rule3ValueKey = "key_rule_3_value";
        Uri rule3ValueUri = Uri.parse("content://" + context.getPackageName()
                + "/string/preferences/" + rule3ValueKey);
        contentResolver.registerContentObserver(rule3ValueUri, true, ruleObserver);

        // Rule 4 value
        String rule4ValueKey = "key_rule_4_value";
        Uri rule4ValueUri = Uri.parse("content://" + context.getPackageName()
                + "/string/preferences/" + rule4ValueKey);
        contentResolver.registerContentObserver(rule4ValueUri, true, ruleObserver);

        // Rule 5 value
        String rule5ValueKey = "key_rule_5_value";
        Uri rule5ValueUri = Uri.parse("content://" + context.getPackageName()
                + "/string/preferences/" + rule5ValueKey);
        contentResolver.registerContentObserver(rule5ValueUri, true, ruleObserver);
    }

    /**
     * Listens for system volume and ringer mode broadcasts with two receivers that are kept in
     * fields so tearDown can unregister them.
     */
    private void registerAudioStreamListener() {
        AppLog.debug("MivoRoApp", TAG, "registerAudioStreamListener", "");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        volumeReceiver = new VolumeChangeReceiver();
        context.registerReceiver(volumeReceiver, intentFilter);

        IntentFilter ringerFilter = new IntentFilter();
        ringerFilter.addAction("android.media.RINGER_MODE_CHANGED");
        ringerReceiver = new RingerModeReceiver();
        context.registerReceiver(ringerReceiver, ringerFilter);
    }

    /**
     * Undoes initObservers by removing the volume-key and other-app observers, the volume and
     * ringer receivers and the rule observer. The profile observer from
     * registerPreferenceObservers stays registered and needs unregisterProfileObserver. The fields
     * are not cleared afterwards, and Context.unregisterReceiver throws IllegalArgumentException
     * for a receiver that is no longer registered, so each tearDown must follow its own
     * initObservers.
     */
    public void tearDown() {
        AppLog.debug("MivoRoApp", TAG, "tearDown", "");
        context.getContentResolver().unregisterContentObserver(uriObserver);
        context.getContentResolver().unregisterContentObserver(volumeObserver);
        if (volumeReceiver != null)
            context.unregisterReceiver(volumeReceiver);
        unregisterRuleObserver();
        unregisterRingerReceiver();
    }

    /**
     * Also called from tearDown; the null check covers the case where registerAudioStreamListener
     * never ran.
     */
    public void unregisterRingerReceiver() {
        if (ringerReceiver != null)
            context.unregisterReceiver(ringerReceiver);
    }

    /**
     * Removes only the RuleObserver from the latest registerRuleObservers call.
     */
    public void unregisterRuleObserver() {
        if (ruleObserver != null)
            context.getContentResolver().unregisterContentObserver(ruleObserver);
    }

    /**
     * Receives changes to the per-profile stream volume keys and only queues the URI, so comparing
     * and applying volumes runs one message at a time on VolumeChangeQueue's own thread rather
     * than on this Handler's thread.
     */
    private class UriEnqueueObserver extends ContentObserver {
        private final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

        public UriEnqueueObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            AppLog.debug("MivoRoApp", TAG, "onChange", "Uri - " + uri);
            VolumeChangeQueue.getInstance().enqueue(uri);
        }
    }

    /**
     * Dispatches on the last path segment of the changed URI, which is the preference key
     * registered in registerRuleObservers; any other key is ignored.
     */
    private class RuleObserver extends ContentObserver {
        private final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

        public RuleObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            AppLog.debug("MivoRoApp", tag, "onChange", "Uri - " + uri.getLastPathSegment());
            String lastSegment = uri.getLastPathSegment();

            switch (lastSegment) {
                case "key_rule_1_enabled":
                    handleChargingRule();
                    break;

                case "key_rule_2_enabled":
                case "key_rule_3_enabled":
                case "key_rule_4_enabled":
                case "key_rule_5_enabled":
                    handleTimeRuleChange(lastSegment);
                    break;

                case "key_rule_2_value":
                case "key_rule_3_value":
                case "key_rule_4_value":
                case "key_rule_5_value":
                    handleTimeRuleValueChange(lastSegment);
                    break;

                default:
                    break;
            }
        }

        /**
         * Reads the new state of rule 1. When it is off and the profile source is 0, the source
         * becomes -1, and then the profile is re-evaluated with the new state as the first
         * argument.
         */
        private void handleChargingRule() {
            AppLog.debug("MivoRoApp", tag, "handleChargingRuleChange", "");
            boolean chargingRuleNewState = SettingsObserverManager.this.preferences.getBoolean("key_rule_1_enabled");

            if (!chargingRuleNewState && AppSettings.getInstance().getProfileSource() == 0) {
                AppSettings.getInstance().setProfileSource(-1);
            }

            ProfileManager.checkAndApplyCorrectProfile(chargingRuleNewState, new Pair<>(false, false));
        }

        /**
         * Turns a change to the enabled flag of rules 2 to 5 into alarm work. Names come from
         * plain replacement: key_rule_3_enabled gives the value key key_rule_3_value and the alarm
         * name key_rule_3. Enabling reads the stored time and either updates an existing alarm or
         * schedules a new one. Disabling cancels the alarm and re-evaluates the profile with
         * (true, true).
         */
        private void handleTimeRuleChange(String rule) {
            AppLog.debug("MivoRoApp", tag, "handleTimeRuleStateChange", "");
            String ruleValue = rule.replace("_enabled", "_value");
            String ruleName = rule.replace("_enabled", "");
            boolean isEnabled = SettingsObserverManager.this.preferences.getBoolean(rule);

            AppLog.debug("MivoRoApp", tag, "handleTimeRuleStateChange",
                    "Rule " + ruleName + " is - " + isEnabled);

            if (isEnabled) {
                String time = SettingsObserverManager.this.preferences.getString(ruleValue);

                // This parse is only a test, and its result is discarded. A value that
                // Long.parseLong rejects is passed through AppUtils.parseTime, and its result is
                // turned back into a string.
                try {
                    Long.parseLong(time);
                } catch (NumberFormatException e) {
                    AppLog.debug("MivoRoApp", tag, "handleTimeRuleStateChange",
                            "Value was from SAM/EMM");
                    time = AppUtils.parseTime(time) + "";
                }

                AppLog.debug("MivoRoApp", tag, "handleTimeRuleStateChange",
                        "Rule value - " + time);

                // An alarm already scheduled under this name is moved to the new time rather than
                // scheduled a second time.
                if (AlarmScheduler.getInstance().isAlarmScheduled(ruleName)) {
                    AlarmScheduler.getInstance().updateAlarm(ruleName, Long.parseLong(time));
                } else {
                    // A new alarm whose time has already passed goes through
                    // schedulePassedTimeAlarm; a future time gets a normal alarm.
                    boolean isPastTime = AppUtils.isTimeInPast(Long.parseLong(time));
                    AppLog.debug("MivoRoApp", tag, "handleTimeRuleStateChange",
                            "isTimePassed - " + isPastTime);

                    if (isPastTime) {
                        AlarmScheduler.getInstance().schedulePassedTimeAlarm(ruleName, Long.parseLong(time));
                    } else {
                        AlarmScheduler.getInstance().scheduleAlarm(ruleName, Long.parseLong(time));
                    }
                }
            } else {
                AlarmScheduler.getInstance().cancelAlarm(ruleName);
                ProfileManager.checkAndApplyCorrectProfile(true, new
                        Pair<>(true, true));
            }
        }

        /**
         * Mirrors handleTimeRuleChange for a new time value: key_rule_4_value maps to
         * key_rule_4_enabled and the alarm name key_rule_4. It acts only while the rule is enabled
         * and always calls updateAlarm, never scheduling a new alarm. A time changed while the
         * rule is disabled is read again when the rule is next enabled.
         */
        private void handleTimeRuleValueChange(String rule) {
            AppLog.debug("MivoRoApp", tag, "handleTimeRuleValueChange", "");
            String enabledKey = rule.replace("_value", "_enabled");
            String ruleName = rule.replace("_value", "");

            boolean ruleEnabled = SettingsObserverManager.this.preferences.getBoolean(enabledKey);

            if (ruleEnabled) {
                String time = SettingsObserverManager.this.preferences.getString(rule);

                try {
                    Long.parseLong(time);
                } catch (NumberFormatException e) {
                    AppLog.debug("MivoRoApp", tag, "displayRuleValue",
                            "Value was from SAM/EMM");
                    time = AppUtils.parseTime(time) + "";
                }

                AlarmScheduler.getInstance().updateAlarm(ruleName, Long.parseLong(time));
            }
        }
    }

    /**
     * Acts only when the personal profile has just been disabled; enabling it is handled by
     * ProfileObserver's re-evaluation alone. It cancels the alarms of the personal profile's rules
     * returned by RuleManager and marks those rules with the current enabled flag, which is false
     * in this branch. If the personal profile was the current one, it falls back to the normal
     * profile with source -1.
     */
    private void handlePersonalProfileChange() {
        String key = context.getString(R.string.profile_personal);
        if (!preferences.isPersonalProfileEnabled()) {
            List<SoundRule> rules = RuleManager.getRulesByProfileTypeAndState(key, true, 1);
            AppLog.debug("MivoRoApp", TAG, "handlePersonalProfileStateChanges",
                    "Activated rules for the personal profile - " + rules.size());

            for (SoundRule rule : rules) {
                AlarmScheduler.getInstance().cancelAlarm(rule.key);
            }

            RuleManager.setRulesEnabledForProfile(key, preferences.isPersonalProfileEnabled());

            if (preferences.getCurrentProfile().equalsIgnoreCase(key)) {
                preferences.setCurrentProfile(context.getString(R.string.profile_normal));
                preferences.setProfileSource(-1);
                AppLog.info("MivoRoApp", TAG, "handlePersonalProfileStateChanges",
                        "Switch to profile - " + preferences.getCurrentProfile());
                // The stream re-initialisation and the notification run through AsyncTask.execute
                // instead of on the Handler thread that delivered the change.
                AsyncTask.execute(this::notifyProfileChanged);
            }
        }
    }

    /**
     * Re-initialises the device streams, then posts the profile-changed notification naming the
     * profile that is now current.
     */
    private void notifyProfileChanged() {
        StreamVolumes.initDeviceStreams();
        NotificationHelper.notifyProfileChanges(context.getString(R.string.
                        notify_msg_profile_changed),
                preferences.getCurrentProfile(), false, new Pair<>(false, false));
    }

    /**
     * Handles every key registered in registerPreferenceObservers, matching case-insensitively
     * against the resource strings. Any of the seven profile and switching keys re-evaluates the
     * profile with false and (true, false). The personal-profile key then also runs
     * handlePersonalProfileChange, after that re-evaluation.
     */
    private class ProfileObserver extends ContentObserver {
        private final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

        public ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            AppLog.debug("MivoRoApp", tag, "onChange", "Uri - " + uri);

            Context context = MivoRoApp.getAppContext();
            String uriSegment = uri.getLastPathSegment();

            if (uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_profile_normal_enabled))
                    || uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_profile_loud_enabled))
                    || uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_profile_soft_enabled))
                    || uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_profile_silent_enabled))
                    || uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_profile_personal_enabled))
                    || uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_switch_silently))
                    || uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_sound_profile_switching_enabled))) {
                ProfileManager.checkAndApplyCorrectProfile(false,
                        new Pair<>(true, false));
            }

            if (uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_profile_personal_enabled))) {
                SettingsObserverManager.this.handlePersonalProfileChange();
            } else if (uriSegment.equalsIgnoreCase(context.getString(R.string.pref_key_persist_notification))) {
                SettingsObserverManager.this.handlePersistNotificationChange();
            }
        }
    }


    /**
     * Turning the setting off removes the persistent notification. Turning it on re-evaluates the
     * profile with the same arguments ProfileObserver uses for the profile keys.
     */
    private void handlePersistNotificationChange() {
        AppLog.debug("MivoRoApp", TAG, "handleActiveProfileNotificationStageChange", "");
        if (!AppSettings.getInstance().isPersistNotificationEnabled()) {
            NotificationHelper.removePersistNotification();
        } else {
            ProfileManager.checkAndApplyCorrectProfile(false, new Pair<>(true, false));
        }
    }

    /**
     * Copies volumes changed in other apps' providers into this app's own per-stream settings. For
     * each watched key it compares the value stored under the StreamKeys key with the current
     * value read through AppSettings. Equal values are ignored; otherwise the current value is
     * saved. For example, stored 5 and current 7 saves 7.
     */
    private class VolumeObserver extends ContentObserver {
        private final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

        private String webApiVolumeKey;
        private String battAlarmVolumeKey;
        private String pttVolumeKey;

        /**
         * All three keys are read even when the PTT key was never registered; a key that is not
         * registered simply never matches.
         */
        public VolumeObserver(Handler handler) {
            super(handler);
            this.webApiVolumeKey = SettingsObserverManager.this.context.getString(R.string.webapi_volume);
            this.battAlarmVolumeKey = SettingsObserverManager.this.context.getString(R.string.batt_alarm_volume);
            this.pttVolumeKey = SettingsObserverManager.this.context.getString(R.string.key_ptt_volume);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            AppLog.debug("MivoRoApp", tag, "onChange", "Uri - " + uri);
            String uriSegment = uri.getLastPathSegment();

            // Keys are compared case-sensitively here, unlike in ProfileObserver.
            if (uriSegment.equals(webApiVolumeKey)) {
                int stored = SettingsObserverManager.this.preferences.getInt(StreamKeys.webApiStreamKey());
                int device = SettingsObserverManager.this.preferences.getWebApiVolume();

                if (stored == device) {
                    AppLog.info("MivoRoApp", tag, "onChange",
                            "User changed the volume from an app, so ignoring the change");
                } else {
                    setWebApiVolumePref(device);
                }
            } else if (uriSegment.equals(battAlarmVolumeKey)) {
                int stored = SettingsObserverManager.this.preferences.getInt(StreamKeys.batteryLifeStreamKey());
                int device = SettingsObserverManager.this.preferences.getBatteryLifeVolume();

                if (stored == device) {
                    AppLog.info("MivoRoApp", tag, "onChange",
                            "User changed the volume from an app, so ignoring the change");
                } else {
                    setBattLifePref(device);
                }
            } else if (uriSegment.equals(pttVolumeKey)) {
                int stored = SettingsObserverManager.this.preferences.getInt(StreamKeys.pttStreamKey());
                int device = SettingsObserverManager.this.preferences.getPttVolume();

                if (stored == device) {
                    AppLog.info("MivoRoApp", tag, "onChange",
                            "User changed the volume from an app, so ignoring the change");
                } else {
                    setPttPref(device);
                }
            }
        }

        private void setWebApiVolumePref(int volume) {
            AppSettings.getInstance().setWebApiStreamVolume(volume);
        }

        private void setBattLifePref(int volume) {
            AppSettings.getInstance().setBatteryLifeStreamVolume(volume);
        }

        private void setPttPref(int volume) {
            AppSettings.getInstance().setPttStreamVolume(volume);
        }
    }

    /**
     * Returns the instance built at class initialisation; there is no lazy creation or release.
     */
    public static SettingsObserverManager getInstance() {
        return INSTANCE;
    }

    public void unregisterProfileObserver() {
        context.getContentResolver().unregisterContentObserver(profileObserver);
    }
}
