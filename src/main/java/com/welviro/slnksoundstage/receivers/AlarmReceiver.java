/*
 * Handles a scheduled rule alarm whose intent carries a rule key in key_rule and a timestamp in
 * key_timestamp. When Do Not Disturb is on, or the profile source reads 0, it posts a notification
 * that the profile could not be changed and reschedules the same rule. In the source-0 case it
 * also turns on the charging notification preference. Otherwise, for a non-empty rule key, it
 * re-runs profile selection and reschedules.
 */
package com.welviro.slnksoundstage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import app.rules.RuleManager;
import app.soundprofile.DoNotDisturbHelper;
import app.soundprofile.ProfileManager;
import app.mivoro.AlarmScheduler;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.NotificationHelper;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("MivoRoApp", TAG, "onReceive", "");

        // Can be null. The first two branches pass it to scheduleAlarm as is, and only the last
        // branch tests it; a missing key_timestamp is passed everywhere as 0.
        String pref = intent.getStringExtra("key_rule");

        // Respect DND and Charging during Alarm rule processing
        if (DoNotDisturbHelper.isDndEnabled(MivoRoApp.getAppContext())) {
            NotificationHelper.notifyConfigurationUpdatesAlt(context.getString(R.string.notify_msg_unable_to_change_profile),
                    context.getString(R.string.notify_msg_dnd_applied), false);

            // Schedule alarm manager again
            AlarmScheduler.getInstance().scheduleAlarm(pref, intent.getLongExtra("key_timestamp", 0));
        } else if (AppSettings.getInstance().getProfileSource() == 0) {
            // Checked only when DND is off. A profile source of 0 blocks the change in the same
            // way, with a charging message and the charging notification preference set to true.
            NotificationHelper.notifyConfigurationUpdates(context.getString(R.string.notify_msg_unable_to_change_profile),
                    context.getString(R.string.notify_msg_charging_rule_applied), false);

            // Enabling Charging notification
            AppSettings.getInstance().putBoolean(context.getString(R.string.pref_key_charging_notification), true);

            // Schedule alarm manager again
            AlarmScheduler.getInstance().scheduleAlarm(pref, intent.getLongExtra("key_timestamp", 0));
        } else {

            // With a null or empty rule key nothing is applied and no alarm is rescheduled, so the
            // chain for that key stops here.
            if (!TextUtils.isEmpty(pref)) {
                // checkAndApplyCorrectProfile is not given the rule; the key is used only for this
                // log and for rescheduling.
                AppLog.debug("MivoRoApp", TAG, "onReceive",
                        "EntityRule - " + RuleManager.getRule(pref));

                // Re-evaluate and apply the matching profile
                ProfileManager.checkAndApplyCorrectProfile(false,
                        new Pair<>(Boolean.FALSE, Boolean.FALSE));

                // Schedule alarm manager again
                AlarmScheduler.getInstance().scheduleAlarm(pref,
                        intent.getLongExtra("key_timestamp", 0));
            }
        }
    }
}
