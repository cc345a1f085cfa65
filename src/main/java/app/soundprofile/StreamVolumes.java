/*
 * Converts between AudioManager volume steps and 0 to 100 percentages, caps them by per-profile
 * limits, and writes stored profile levels back to the device. Stream names such as stream_media
 * map to AudioManager constants, while 7, 8 and 9 stand for web API, PTT and battery-life streams
 * whose levels are read from AppSettings. Limits are read under the lowercased current profile
 * plus the stream string plus _max, and levels under the profile plus the stream name, so every
 * read depends on AppSettings' current profile. ProfileManager calls initDeviceStreams on each
 * switch. The getters and setStreamValue both round away from zero, and the level getters report
 * the stored percentage while it still matches the device.
 */
package app.soundprofile;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.StreamKeys;

/**
 * Methods to manage device's volume streams
 */
public class StreamVolumes {

    /** Name of the class for logging. */
    public static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Returns the stored media level while it still matches the device, otherwise the device
     * percentage capped by the profile limit. Example: max 15 and volume 7 give 7/15*100 = 46.67,
     * rounded up to 47. A stored level of 45 converts to 15*0.45 = 6.75, rounded up to 7, which
     * equals the volume, so 45 is returned instead of 47.
     */
    public static int getMediaVolume() {
            int vol = 0;
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();

        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_media);

        int maxValue = getStreamLimit(streamName, settings);
        int currentMediaLevel = settings.getInt(StreamKeys.streamKeyForLevel(AudioManager.STREAM_MUSIC));
        int currentMediaLevelStep = AppUtils.roundToInt(maxVolume / 100.0f * currentMediaLevel);

        // Matching on the step keeps the exact percentage the user stored, which the
        // step-to-percent conversion cannot give back when the steps do not divide 100 evenly.
        if (currentMediaLevelStep == volume) {
            vol = currentMediaLevel;
        } else {
            vol = Math.min(maxValue, percent);
        }
        return vol;
    }

    /**
     * Same stored-level check as getMediaVolume, for the voice call stream and its own limit.
     */
    public static int getVoiceCallVolume() {
        int vol = 0;
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();
        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_voice_call);
        int maxValue = getStreamLimit(streamName, settings);
        int currentVoiceLevel = settings.getInt(StreamKeys.streamKeyForLevel(AudioManager.STREAM_VOICE_CALL));
        int currentVoiceLevelStep = AppUtils.roundToInt(maxVolume / 100.0f * currentVoiceLevel);

        if (currentVoiceLevelStep == volume) {
            vol = currentVoiceLevel;
        } else {
            vol = Math.min(maxValue, percent);
        }
        return vol;
    }

    /**
     * Same stored-level check as getMediaVolume, for the ring stream.
     */
    public static int getRingerVolume() {
            int vol = 0;
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();
        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_ringer);
        int maxValue = getStreamLimit(streamName, settings);
        int currentRingerLevel = settings.getInt(StreamKeys.streamKeyForLevel(AudioManager.STREAM_RING));
        int currentRingerLevelStep = AppUtils.roundToInt(maxVolume / 100.0f * currentRingerLevel);

        if (currentRingerLevelStep == volume) {
            vol = currentRingerLevel;
        } else {
            // Unlike the media, voice call and alarm getters, a limit of 0 here means no cap, and
            // the raw percentage is returned.
            vol = maxValue == 0 ? percent : Math.min(maxValue, percent);
        }
        return vol;
    }

    /**
     * Same stored-level check as getMediaVolume, for the alarm stream.
     */
    public static int getAlarmVolume() {
            int vol = 0;
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();

        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_alarm);
        int maxValue = getStreamLimit(streamName, settings);

        int currentAlarmLevel = settings.getInt(StreamKeys.streamKeyForLevel(AudioManager.STREAM_ALARM));
        int currentAlarmLevelStep = AppUtils.roundToInt(maxVolume / 100.0f * currentAlarmLevel);

        if (currentAlarmLevelStep == volume) {
            vol = currentAlarmLevel;
        } else {
            vol = Math.min(maxValue, percent);
        }
        return vol;
    }

    /**
     * Builds the limit key from the lowercased current profile, the given stream string and _max.
     * A null current profile makes toLowerCase throw NullPointerException.
     */
    private static int getStreamLimit(String streamName, AppSettings settings) {
        return settings.getInt(settings.getCurrentProfile().toLowerCase() + "_" + streamName + "_max");
    }

    /**
     * Raw percentage rounded up, with no profile cap; the Bluetooth SCO variant below works the
     * same way.
     */
    public static int getNotificationVolumePercent() {
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);
        return percent;
    }

    public static int getBluetoothVolumePercent() {
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);
        return percent;
    }

    /**
     * The percent getters skip the stored-level check and return the device percentage, capped by
     * the profile limit unless that limit is 0. The voice call, alarm and ringer variants below
     * follow the same steps.
     */
    public static int getMediaVolumePercent() {
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();
        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_media);
        int maxValue = getStreamLimit(streamName, settings);
        return maxValue == 0 ? percent : Math.min(maxValue, percent);
    }

    public static int getVoiceCallVolumePercent() {
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();
        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_voice_call);
        int maxValue = getStreamLimit(streamName, settings);
        return maxValue == 0 ? percent : Math.min(maxValue, percent);
    }

    public static int getAlarmVolumePercent() {
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();
        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_alarm);
        int maxValue = getStreamLimit(streamName, settings);
        return maxValue == 0 ? percent : Math.min(maxValue, percent);
    }

    public static int getRingerVolumePercent() {
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int percent = AppUtils.roundToInt(volume / (float) maxVolume * 100.0f);

        AppSettings settings = AppSettings.getInstance();
        String streamName = MivoRoApp.getAppContext().getString(R.string.stream_ringer);
        int maxValue = getStreamLimit(streamName, settings);
        return maxValue == 0 ? percent : Math.min(maxValue, percent);
    }

    /**
     * Looks up a stream by name and returns its percentage: device streams go through the percent
     * getters, and types 7, 8 and 9 come from AppSettings. An unknown name maps to -1, matches no
     * case and yields 0.
     */
    public static int getStreamVolumeByName(String streamName) {
        int streamType = getStreamType(streamName);
        int volume = 0;
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                volume = getVoiceCallVolumePercent();
                break;
            case AudioManager.STREAM_RING:
                volume = getRingerVolumePercent();
                break;
            case AudioManager.STREAM_ALARM:
                volume = getAlarmVolumePercent();
                break;
            case AudioManager.STREAM_MUSIC:
                volume = getMediaVolumePercent();
                break;
            case AudioManager.STREAM_NOTIFICATION:
                volume = getNotificationVolumePercent();
                break;
            case AudioManager.STREAM_BLUETOOTH_SCO:
                volume = getBluetoothVolumePercent();
                break;
            case 7: // web API
                volume = AppSettings.getInstance().getWebApiVolume();
                break;
            case 9: // battery life
                volume = AppSettings.getInstance().getBatteryLifeVolume();
                break;
            case 8: // PTT
                volume = AppSettings.getInstance().getPttVolume();
                break;
        }
        AppLog.debug("MivoRoApp", logTag, "getStreamVolume", "streamType - " + streamType + ", volume " + volume);
        return volume;
    }

    /**
     * Inverse of getStreamName for the nine listed names. Unknown names give -1, and a null name
     * makes the string switch throw NullPointerException.
     */
    public static int getStreamType(String streamName) {
        int streamType = -1;
        switch (streamName) {
            case "stream_alarm":
                streamType = AudioManager.STREAM_ALARM;
                break;

            case "stream_ringer":
                streamType = AudioManager.STREAM_RING;
                break;

            case "stream_media":
                streamType = AudioManager.STREAM_MUSIC;
                break;

            case "stream_voice_call":
                streamType = AudioManager.STREAM_VOICE_CALL;
                break;

            case "stream_notification":
                streamType = AudioManager.STREAM_NOTIFICATION;
                break;

            case "stream_bluetooth":
                streamType = AudioManager.STREAM_BLUETOOTH_SCO;
                break;

            case "stream_web_api":
                streamType = 7;
                break;

            case "stream_ptt":
                streamType = 8;
                break;

            case "stream_batt_life":
                streamType = 9;
                break;
        }
        return streamType;
    }

    /**
     * Unknown types give an empty string.
     */
    public static String getStreamName(int streamType) {
        String streamName = "";
        switch (streamType) {
            case AudioManager.STREAM_ALARM:
                streamName = "stream_alarm";
                break;

            case AudioManager.STREAM_RING:
                streamName = "stream_ringer";
                break;

            case AudioManager.STREAM_MUSIC:
                streamName = "stream_media";
                break;

            case AudioManager.STREAM_VOICE_CALL:
                streamName = "stream_voice_call";
                break;

            case AudioManager.STREAM_NOTIFICATION:
                streamName = "stream_notification";
                break;

            case AudioManager.STREAM_BLUETOOTH_SCO:
                streamName = "stream_bluetooth";
                break;

            case 7:
                streamName = "stream_web_api";
                break;

            case 9:
                streamName = "stream_batt_life";
                break;

            case 8:
                streamName = "stream_ptt";
                break;
        }
        return streamName;
    }

    /**
     * Pushes the current profile's stored levels for each name in the device_streams array. Device
     * streams read an int under the profile plus the stream name, for example
     * silent_stream_ringer, and go through setStreamValue. The web API, battery life and PTT
     * entries are handed to AppSettings with the profile name. Names without a case, such as
     * stream_bluetooth, are skipped.
     */
    public static void initDeviceStreams() {
        AppLog.debug("MivoRoApp", logTag, "initDeviceStreams", "");
        AppSettings settings = AppSettings.getInstance();
        String currentProfie = settings.getCurrentProfile().toLowerCase();
        String key = "";
        for (String stream : MivoRoApp.getAppContext().getResources().getStringArray(R.array.device_streams)) {
            key = currentProfie + "_" + stream;
            AppLog.debug("MivoRoApp", logTag, "initDeviceStreams", "Initializing stream - " + key);
            switch (stream) {
                case "stream_web_api":
                    AppSettings.getInstance().applyWebApiVolume(currentProfie);
                    break;

                case "stream_batt_life":
                    AppSettings.getInstance().applyBatteryLifeVolume(currentProfie);
                    break;

                case "stream_ptt":
                    AppSettings.getInstance().applyPttVolume(currentProfie);
                    break;

                case "stream_alarm":
                    setStreamValue(AudioManager.STREAM_ALARM, settings.getInt(key));
                    break;

                case "stream_voice_call":
                    setStreamValue(AudioManager.STREAM_VOICE_CALL, settings.getInt(key));
                    break;

                case "stream_ringer":
                    setStreamValue(AudioManager.STREAM_RING, settings.getInt(key));
                    break;

                case "stream_media":
                    setStreamValue(AudioManager.STREAM_MUSIC, settings.getInt(key));
                    break;

                case "stream_notification":
                    setStreamValue(AudioManager.STREAM_NOTIFICATION, settings.getInt(key));
                    break;
            }
        }
    }

    /**
     * Load personal profile values
     */
    public static void loadPersonalProfileValues() {
        Context context = MivoRoApp.getAppContext();
        AppSettings settings = AppSettings.getInstance();

        Resources resources = context.getResources();

        // Stores each name in profile_personal_entries in AppSettings as an int, taking its value
        // from the integer resource of the same name. getIdentifier returns 0 for a missing
        // resource, so such names are skipped and keep any earlier value.
        for (String personalEntry: resources.getStringArray(R.array.profile_personal_entries)) {
            int entry = resources.getIdentifier(personalEntry, "integer", context.getPackageName());

            if (entry > 0) {
                settings.putInt(personalEntry, resources.getInteger(entry));
            }
        }
    }

    /**
     * Steps are uneven when they do not divide 100 evenly. Example: a maximum of 15 leaves 100 %
     * 15 = 10, so it is uneven, while a maximum of 10 leaves 0.
     */
    private static boolean hasUnevenVolumeSteps(int streamType) {
        AudioManager audioManager = getAudioManager();
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        return 100 % maxVolume != 0;
    }

    public static void setRingerMode(int ringerMode) {
        AudioManager audioManager = getAudioManager();
        audioManager.setRingerMode(ringerMode);
    }

    public static void setStreamValue(int streamType, int vol) {
        try {
            AppLog.debug("MivoRoApp", logTag, "setStreamValue", "streamType - " + streamType + ", Volume - " + vol);

            AudioManager audioManager = getAudioManager();

            // On uneven steps the percentage is lowered by one to offset rounding up. Example:
            // with max 15, 47 percent becomes 46, and 15*0.46 = 6.9 rounds up to step 7, the step
            // that 47 came from; without this, 15*0.47 = 7.05 would round up to 8. A ringer at 0
            // is exempt, so it stays at step 0 rather than -1.
            if (hasUnevenVolumeSteps(streamType) && (streamType != AudioManager.STREAM_RING || vol > 0)) {
                vol = vol - 1;
            }

            int maxVolume = audioManager.getStreamMaxVolume(streamType);

            int step = AppUtils.roundToInt(maxVolume / 100.0f * vol);
            AppLog.debug("MivoRoApp", logTag, "setStreamValue",
                    "Volume to set - " + step + ", for maxVolume - " + maxVolume);
            // Flag 0 changes the volume without showing the system volume panel or playing a
            // sound.
            audioManager.setStreamVolume(streamType, step, 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            AppLog.error("MivoRoApp", logTag, "setStreamValue", e.getLocalizedMessage());
        } catch (SecurityException e) {
            e.printStackTrace();
            AppLog.error("MivoRoApp", logTag, "setStreamValue", e.getLocalizedMessage());
        }
    }

    /**
     * Fetched from the application context on every call rather than kept in a field.
     */
    private static AudioManager getAudioManager() {
        return ((AudioManager) MivoRoApp.getAppContext().getSystemService(Context.AUDIO_SERVICE));
    }
}
