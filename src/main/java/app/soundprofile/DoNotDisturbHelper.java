package app.soundprofile;

import android.app.NotificationManager;
import android.content.Context;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;

public class DoNotDisturbHelper {

    /**
     * lookupClass() yields this class, so the tag follows a rename without edits.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getName();

    /**
     * @param context {@link Context}
     * @return {@code true} if Do not Disturb mode is enabled, {@code false} otherwise
     */
    public static boolean isDndEnabled(Context context) {
        AppLog.debug("MivoRoApp", logTag, "isDNDEnabled", "");
        int interruptionMode = getCurrentInterruptionMode(context);
        // ALARMS, PRIORITY and NONE all count as Do Not Disturb. ALL and any other value read as
        // disabled, including the fallback used when policy access is missing.
        return interruptionMode == NotificationManager.INTERRUPTION_FILTER_ALARMS
                || interruptionMode == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                || interruptionMode == NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    /**
     * Checks if calls are allowed by the notification policy
     *
     * @param notificationManager {@link NotificationManager}
     * @return Whether the ringer is allowed
     */
    public static boolean isRingerEnabled(NotificationManager notificationManager) {
        NotificationManager.Policy policy = notificationManager.getNotificationPolicy();
        AppLog.debug("MivoRoApp", logTag, "isRingerEnabled", "priorityCategories - " + policy.priorityCategories);
        // Bit test on the policy's category mask. Other categories set alongside calls do not
        // change the result.
        return (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) != 0;
    }

    /**
     * Checks if alarms are allowed by the notification policy
     *
     * @param notificationManager {@link NotificationManager}
     * @return Whether the alarm is allowed
     */
    public static boolean isAlarmEnabled(NotificationManager notificationManager) {
        NotificationManager.Policy policy = notificationManager.getNotificationPolicy();
        AppLog.debug("MivoRoApp", logTag, "isAlarmEnabled", "priorityCategories - " + policy.priorityCategories);
        return (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) != 0;
    }

    /**
     * Checks if media is allowed by the notification policy
     *
     * @param notificationManager {@link NotificationManager}
     * @return Whether media is allowed
     */
    public static boolean isMediaEnabled(NotificationManager notificationManager) {
        NotificationManager.Policy policy = notificationManager.getNotificationPolicy();
        AppLog.debug("MivoRoApp", logTag, "isMediaEnabled", "priorityCategories - " + policy.priorityCategories);
        return (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA) != 0;
    }

    public static int getCurrentInterruptionMode(Context context) {
        int interruptionMode;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager or policy access the filter cannot be read. ALL (no filtering) is
        // returned instead, which isDndEnabled reports as off.
        if (notificationManager == null || !notificationManager.isNotificationPolicyAccessGranted()) {
            AppLog.debug("MivoRoApp", logTag, "getCurrentInterruptionMode", "Notification permission denied by user, true");
            interruptionMode = NotificationManager.INTERRUPTION_FILTER_ALL;
        } else
            interruptionMode = notificationManager.getCurrentInterruptionFilter();
        return interruptionMode;
    }
}
