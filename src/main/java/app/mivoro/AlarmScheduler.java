package app.mivoro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welviro.slnksoundstage.common.MivoRoApp;
import com.welviro.slnksoundstage.receivers.AlarmReceiver;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Arms one AlarmReceiver alarm per time rule, keyed by the rule key (e.g. "key_rule_3"). Rule
 * times are epoch millis of which only the hour and minute count; AlarmReceiver gets the rule key
 * and the rule time back as "key_rule" and "key_timestamp".
 */
public class AlarmScheduler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static volatile AlarmScheduler INSTANCE = null;

    /**
     * Keys armed by this process, so that stopAll can cancel them. Alarms are also restored off the
     * main thread.
     */
    private final Set<String> scheduledKeys = ConcurrentHashMap.newKeySet();

    public static AlarmScheduler getInstance() {
        if (INSTANCE == null) {
            synchronized (AlarmScheduler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AlarmScheduler();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The next occurrence of the rule time that is still ahead: today's for a time still ahead
     * today. It also re-arms a rule after its alarm fired.
     */
    public void scheduleAlarm(String key, long time) {
        setAlarm(key, time, nextOccurrence(time, false));
    }

    /**
     * The rule time has already passed today, so the first alarm is tomorrow's.
     */
    public void schedulePassedTimeAlarm(String key, long time) {
        setAlarm(key, time, nextOccurrence(time, true));
    }

    /**
     * Fires at once; AlarmReceiver then applies the right profile and re-arms the next day.
     */
    public void scheduleNow(String key, long time) {
        setAlarm(key, time, System.currentTimeMillis());
    }

    /**
     * Moves the rule's alarm to a new time.
     */
    public void updateAlarm(String key, long time) {
        cancelAlarm(key);
        setAlarm(key, time, nextOccurrence(time, false));
    }

    public void cancelAlarm(String key) {
        AppLog.debug("MivoRoApp", TAG, "cancelAlarm", "key - " + key);
        PendingIntent pendingIntent = pendingIntent(key, 0, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            getAlarmManager().cancel(pendingIntent);
            pendingIntent.cancel();
        }
        scheduledKeys.remove(key);
    }

    public boolean isAlarmScheduled(String key) {
        return pendingIntent(key, 0, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void stopAll() {
        AppLog.debug("MivoRoApp", TAG, "stopAll", "");
        for (String key : scheduledKeys) {
            cancelAlarm(key);
        }
    }

    private void setAlarm(String key, long time, long triggerAt) {
        if (key == null) {
            return;
        }
        AppLog.debug("MivoRoApp", TAG, "setAlarm", "key - " + key + ", triggerAt - " + triggerAt);
        PendingIntent pendingIntent = pendingIntent(key, time, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = getAlarmManager();
        // Without the exact-alarm grant (Android 12+) the alarm is still set, only inexactly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
        scheduledKeys.add(key);
    }

    /**
     * Today at the rule's hour and minute, or tomorrow when that moment is not ahead (or when
     * nextDay is set).
     */
    private static long nextOccurrence(long time, boolean nextDay) {
        Calendar ruleTime = Calendar.getInstance();
        ruleTime.setTimeInMillis(time);
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, ruleTime.get(Calendar.HOUR_OF_DAY));
        trigger.set(Calendar.MINUTE, ruleTime.get(Calendar.MINUTE));
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        if (nextDay || trigger.getTimeInMillis() <= System.currentTimeMillis()) {
            trigger.add(Calendar.DAY_OF_MONTH, 1);
        }
        return trigger.getTimeInMillis();
    }

    /**
     * One PendingIntent per rule key: the key is the request code's source and the intent's
     * action, so rules never replace each other's alarms.
     */
    private static PendingIntent pendingIntent(String key, long time, int flags) {
        Context context = MivoRoApp.getAppContext();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(key);
        intent.putExtra("key_rule", key);
        intent.putExtra("key_timestamp", time);
        return PendingIntent.getBroadcast(context, key.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) MivoRoApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }
}
