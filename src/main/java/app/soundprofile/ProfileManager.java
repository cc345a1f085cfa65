/*
 * Decides which sound profile is active and applies it. Each entry point first stores the chosen
 * profile in AppSettings with setCurrentProfile and a profile source: -1 for a plain current or
 * previous switch, 0 for the type-0 rule and 1 for a type-1 time rule. It then calls
 * doProfileSwitch or switchToRuleProfile, and both end in showProfileChangedNotification. That
 * method pushes the profile's stored stream levels to the device through
 * StreamVolumes.initDeviceStreams, which reads the current profile from AppSettings, so the
 * setting must be written before the switch call. Automatic selection runs only while auto
 * profiles are enabled, and it falls back to the current or previous profile when no rule applies.
 */
package app.soundprofile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.List;

import app.rules.RuleManager;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.NotificationHelper;
import rule.SoundRule;

/**
 * The profile manager.
 */
public class ProfileManager {
    /** Name of the class for logging. */
    public static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Chooses the thread for the notification work. While false, doProfileSwitch and
     * switchToRuleProfile run it on AsyncTask's background executor; when true, they run it on the
     * caller's thread.
     */
    private static boolean notifyOnSwitch = false;

    /**
     * Make the current profile active and apply its values.
     */
    public static void applyCurrentProfile(Pair<Boolean, Boolean> showDndAccessCheckAndConfigNotification) {
        // An empty or null current profile falls back to the previous one. If both are empty, that
        // empty value is stored and switched to as it is.
        String currentProfile = AppSettings.getInstance().getCurrentProfile();
        if (TextUtils.isEmpty(currentProfile)) {
            currentProfile = AppSettings.getInstance().getPreviousProfile();
        }
        AppLog.info("MivoRoApp",
                logTag, "applyPreviousProfile", "Switch to current profile - " + currentProfile);
        AppSettings.getInstance().setCurrentProfile(currentProfile);
        // Source -1 marks a switch not made by a rule; the rule paths store 0 or 1 instead.
        AppSettings.getInstance().setProfileSource(-1);

        doProfileSwitch(currentProfile, showDndAccessCheckAndConfigNotification);
    }

    /**
     * Make the previous profile active and apply its values.
     */
    public static void applyPreviousProfile(Pair<Boolean, Boolean> showDndAccessCheckAndConfigNotification) {
        // Works like applyCurrentProfile with the fallback reversed: an empty previous profile
        // falls back to the current one. handlePowerDisconnected uses it when no time rule is
        // chosen.
        String previousProfile = AppSettings.getInstance().getPreviousProfile();
        if (TextUtils.isEmpty(previousProfile)) {
            previousProfile = AppSettings.getInstance().getCurrentProfile();
        }
        AppLog.info("MivoRoApp",
                logTag, "applyPreviousProfile", "Switch to previous profile - " + previousProfile);
        AppSettings.getInstance().setCurrentProfile(previousProfile);
        AppSettings.getInstance().setProfileSource(-1);

        doProfileSwitch(previousProfile, showDndAccessCheckAndConfigNotification);
    }

    /**
     * Checks rules and applies correct MivoRoApp profile.
     */
    public static void checkAndApplyCorrectProfile(boolean isPowerConnect, Pair<Boolean, Boolean> showDndAccessCheckAndConfigNotification) {
        // With auto profiles disabled nothing is changed, not even the stored current profile or
        // source.
        if (!AppSettings.getInstance().isAutoProfileEnabled()) {
            return;
        }

        Context context = MivoRoApp.getAppContext();
        AppLog.debug("MivoRoApp", logTag, "checkAndApplyCorrectProfile", "");

        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which gives the battery status at once. A status of full
        // counts as charging, so a full battery still on power also selects the charging rule.
        if (isPowerConnect) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = context.registerReceiver(null, ifilter);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {
                AppLog.info("MivoRoApp", logTag, "checkAndApplyCorrectProfile", "Device is connected to power source");
                // Only the first type-0 rule is considered, and it must be enabled. If it is
                // missing or disabled, or the device is not charging, control falls through to the
                // time-based rules.
                List<SoundRule> rulesList = RuleManager.getRulesByType(0);
                if (!rulesList.isEmpty() && rulesList.get(0).enabled) {
                    AppLog.info("MivoRoApp", logTag, "checkAndApplyCorrectProfile",
                            "The charging rule is enabled so applying it");
                    AppSettings.getInstance().setLastPowerAction(Intent.ACTION_POWER_CONNECTED);
                    SoundRule rule = rulesList.get(0);
                    AppSettings.getInstance().setCurrentProfile(rule.switchToProfile);
                    AppSettings.getInstance().setProfileSource(0);

                    switchToRuleProfile(rule, showDndAccessCheckAndConfigNotification);
                    return;
                }
            }
        }

        // Time-based search: each enabled type-1 rule's time of day is moved onto today, and the
        // latest one not after now wins.
        List<SoundRule> soundRuleList = RuleManager.getEnabledRulesByType(1);
        if (!soundRuleList.isEmpty()) {
            SoundRule soundRule = null;
            // timeDiff holds the best negative offset so far. Starting at minus the current epoch
            // time lets any past time today beat it, because such an offset is always greater than
            // -now.
            long timeDiff = -AppUtils.currentTimeMillis();
            for (SoundRule rule : soundRuleList) {
                Calendar timeBasedCalendar = Calendar.getInstance();
                // ruleVal must parse as epoch milliseconds, or Long.parseLong throws
                // NumberFormatException. Only its hour and minute in the default time zone are
                // used.
                timeBasedCalendar.setTimeInMillis(Long.parseLong(rule.ruleVal));
                Calendar currentCal = Calendar.getInstance();
                // Projects the rule's hour and minute onto today. Seconds and milliseconds are
                // kept from the moment currentCal was created.
                currentCal.set(Calendar.HOUR_OF_DAY, timeBasedCalendar.get(Calendar.HOUR_OF_DAY));
                currentCal.set(Calendar.MINUTE, timeBasedCalendar.get(Calendar.MINUTE));

                Long ruleTime = currentCal.getTimeInMillis();
                Long currentTime = AppUtils.currentTimeMillis();

                if (ruleTime.compareTo(currentTime) == 0) {
                    soundRule = rule;
                    break;
                } else if (ruleTime.compareTo(currentTime) < 0 && ruleTime - currentTime > timeDiff) {
                    timeDiff = ruleTime - currentTime;
                    soundRule = rule;
                }
            }

            // When no rule time has passed yet today, the current profile is reapplied with source
            // -1.
            if (soundRule != null) {
                AppLog.info("MivoRoApp",
                        logTag, "checkAndApplyCorrectProfile", "Switch to time based profile - " + soundRule.switchToProfile);
                AppSettings.getInstance().setCurrentProfile(soundRule.switchToProfile);
                AppSettings.getInstance().setProfileSource(1);

                switchToRuleProfile(soundRule, showDndAccessCheckAndConfigNotification);
            } else {
                applyCurrentProfile(showDndAccessCheckAndConfigNotification);
            }
        } else {
            applyCurrentProfile(showDndAccessCheckAndConfigNotification);
        }
    }

    /**
     * Device streams are set to the new profile's stored levels before the notification is posted.
     * The flag pair is passed through to NotificationHelper unchanged.
     */
    private static void showProfileChangedNotification(Context context, String profileName, Pair<Boolean, Boolean> showDndAccessCheckAndConfigNotification) {
        StreamVolumes.initDeviceStreams();
        NotificationHelper.notifyProfileChanges(
                context.getString(R.string.notify_msg_profile_changed),
                profileName, false, showDndAccessCheckAndConfigNotification);
    }

    private static void doProfileSwitch(String profileName, Pair<Boolean, Boolean> showDndAccessCheckAndConfigNotification) {
        Context context = MivoRoApp.getAppContext();
        AppLog.info("MivoRoApp", logTag, "doProfileSwitch", "Switch to profile - " + profileName);
        // Both switch helpers share this dispatch. With notifyOnSwitch false, the work goes to
        // AsyncTask's serial background executor, so this method returns before any volume
        // changes.
        if (!notifyOnSwitch) {
            AsyncTask.execute(() -> showProfileChangedNotification(context, profileName, showDndAccessCheckAndConfigNotification));
        } else {
            showProfileChangedNotification(context, profileName, showDndAccessCheckAndConfigNotification);
        }
    }

    private static void switchToRuleProfile(SoundRule rule, Pair<Boolean, Boolean> showDndAccessCheckAndConfigNotification) {
        Context context = MivoRoApp.getAppContext();
        AppLog.info("MivoRoApp", logTag, "doProfileSwitch", "Switch to profile - " + rule.switchToProfile);
        // Builds the notification label from the rule: the profile name, then the lbl_when string
        // and the lowercased rule type name for type 0, or the lbl_at string and the formatted
        // time otherwise. Example: a type-0 rule to Silent whose strRuleType is Charging gives
        // Silent, the lbl_when text, then charging.
        String profileLabel = rule.switchToProfile +
                " " +
                context.getString(rule.ruleType == 0 ? R.string.lbl_when : R.string.lbl_at) +
                " " +
                (rule.ruleType == 0 ? rule.strRuleType.toLowerCase() : rule.getFormattedTime());
        if (!notifyOnSwitch) {
            AsyncTask.execute(() -> showProfileChangedNotification(context, profileLabel, showDndAccessCheckAndConfigNotification));
        } else {
            showProfileChangedNotification(context, profileLabel, showDndAccessCheckAndConfigNotification);
        }
    }

    /**
     * Only the five built-in names, matched exactly including case, get a localized title; any
     * other name is returned unchanged. A null name makes the string switch throw
     * NullPointerException.
     */
    public static String getProfileTitle(String profileName) {
        String title = profileName;
        switch (profileName) {
            case "Normal":
                title = MivoRoApp.getAppContext().getResources().getString(R.string.profile_normal_title);
                break;
            case "Silent":
                title = MivoRoApp.getAppContext().getResources().getString(R.string.profile_silent_title);
                break;
            case "Loud":
                title = MivoRoApp.getAppContext().getResources().getString(R.string.profile_loud_title);
                break;
            case "Soft":
                title = MivoRoApp.getAppContext().getResources().getString(R.string.profile_soft_title);
                break;
            case "Personal":
                title = MivoRoApp.getAppContext().getResources().getString(R.string.profile_personal_title);
                break;
        }
        return title;
    }

    public static int getProfileThumb(String profileName) {
        // The comparison ignores case, unlike the switches in getProfileTitle and
        // getProfileIconRes.
        return AppSettings.getInstance().getCurrentProfile().equalsIgnoreCase(profileName) ? R.drawable.custom_thumb :
                R.drawable.notification_bg_unselected;
    }

    /**
     * Shows the current profile in the window background color and all others in the secondary
     * text color, using the same case-insensitive match as getProfileThumb.
     */
    public static int getProfileTextColor(String profileName) {
        return AppSettings.getInstance().getCurrentProfile().equalsIgnoreCase(profileName) ? ContextCompat.getColor(
                MivoRoApp.getAppContext(), R.color.windowBackground) : ContextCompat.getColor(
                MivoRoApp.getAppContext(), R.color.textSecondary);
    }

    /**
     * Does the same as the charging branch of checkAndApplyCorrectProfile but never reads the
     * battery status. Only the first type-0 rule is checked, nothing happens if it is absent or
     * disabled, and the notification flags are always false.
     */
    public static void handlePowerConnected() {
        if (!AppSettings.getInstance().isAutoProfileEnabled()) {
            return;
        }
        AppLog.info("MivoRoApp", logTag, "handlePowerConnected", "Device is connected to power source");
        List<SoundRule> rulesList = RuleManager.getRulesByType(0);
        if (!rulesList.isEmpty() && rulesList.get(0).enabled) {
            AppLog.info("MivoRoApp", logTag, "handlePowerConnected",
                    "The charging rule is enabled so applying it");

            AppSettings.getInstance().setLastPowerAction(Intent.ACTION_POWER_CONNECTED);
            SoundRule rule = rulesList.get(0);
            AppSettings.getInstance().setCurrentProfile(rule.switchToProfile);
            AppSettings.getInstance().setProfileSource(0);

            switchToRuleProfile(rule, new Pair<>(false, false));
        }
    }

    /**
     * Leaving power selects the profile from the time rules, as checkAndApplyCorrectProfile does,
     * but falls back to the previous profile instead of the current one.
     */
    public static void handlePowerDisconnected() {
        if (!AppSettings.getInstance().isAutoProfileEnabled()) {
            return;
        }
        AppLog.debug("MivoRoApp", logTag, "handlePowerDisconnected", "");
        List<SoundRule> rulesList = RuleManager.getRulesByType(0);
        boolean isChargingNotificationShown = AppSettings.getInstance().isChargingNotificationShown();
        // The configuration notification and its preference flag are cleared only when the flag
        // says it was shown and the first type-0 rule exists and is enabled.
        if (isChargingNotificationShown && !rulesList.isEmpty() && rulesList.get(0).enabled) {
            NotificationHelper.removeConfigNotification();
            AppSettings.getInstance().putBoolean(MivoRoApp.getAppContext().getString(R.string.pref_key_charging_notification), false);
        }

        // Same latest-past-time search as in checkAndApplyCorrectProfile, so a change to one
        // should be made in both.
        List<SoundRule> soundRuleList = RuleManager.getEnabledRulesByType(1);
        if (!soundRuleList.isEmpty()) {
            SoundRule soundRule = null;
            long timeDiff = -AppUtils.currentTimeMillis();
            for (SoundRule rule : soundRuleList) {
                Calendar timeBasedCalendar = Calendar.getInstance();
                timeBasedCalendar.setTimeInMillis(Long.parseLong(rule.ruleVal));
                Calendar currentCal = Calendar.getInstance();
                currentCal.set(Calendar.HOUR_OF_DAY, timeBasedCalendar.get(Calendar.HOUR_OF_DAY));
                currentCal.set(Calendar.MINUTE, timeBasedCalendar.get(Calendar.MINUTE));

                Long ruleTime = currentCal.getTimeInMillis();
                Long currentTime = AppUtils.currentTimeMillis();

                if (ruleTime.compareTo(currentTime) == 0) {
                    soundRule = rule;
                    break;
                } else if (ruleTime.compareTo(currentTime) < 0 && ruleTime - currentTime > timeDiff) {
                    timeDiff = ruleTime - currentTime;
                    soundRule = rule;
                }
            }

            if (soundRule != null) {
                AppLog.info("MivoRoApp",
                        logTag, "handlePowerDisconnected", "Switch to time based profile - " + soundRule.switchToProfile);
                AppSettings.getInstance().setCurrentProfile(soundRule.switchToProfile);
                AppSettings.getInstance().setProfileSource(1);

                switchToRuleProfile(soundRule, new Pair<>(false, false));
            } else {
                applyPreviousProfile(new Pair<>(false, false));
            }
        } else {
            applyPreviousProfile(new Pair<>(false, false));
        }
    }

    /**
     * Reads the current profile from AppSettings instead of taking a name, so the icon follows
     * whatever the last switch stored.
     */
    public static int getProfileIconRes() {
        String cprofile = AppSettings.getInstance().getCurrentProfile();
        int iconRes = 0;
        // The small icon of the profile notification. Unknown names map to the default label icon;
        // a null name throws NullPointerException.
        switch (cprofile) {
            case "Normal":
                iconRes = R.drawable.lbl_profile_normal;
                break;
            case "Silent":
                iconRes = R.drawable.lbl_profile_silent;
                break;
            case "Loud":
                iconRes = R.drawable.lbl_profile_loud;
                break;
            case "Soft":
                iconRes = R.drawable.lbl_profile_soft;
                break;
            case "Personal":
                iconRes = R.drawable.lbl_profile_personal;
                break;
            default:
                iconRes = R.drawable.lbl_profile_default;
        }
        return iconRes;
    }
}
