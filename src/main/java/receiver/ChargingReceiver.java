/*
 * Passes power connect and disconnect broadcasts to ProfileManager when the charging rule allows
 * it. With Do Not Disturb on, no profile change is made and a notification is posted instead. With
 * no enabled charging rule, or with an action equal to the one last stored in AppSettings, the
 * call ends quietly. The action is stored before the handler runs, so a repeat of the same action
 * is dropped until the other one arrives.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;
import java.util.List;

import app.rules.RuleManager;
import app.soundprofile.DoNotDisturbHelper;
import app.soundprofile.ProfileManager;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.NotificationHelper;
import rule.SoundRule;

public class ChargingReceiver extends BroadcastReceiver {
    private static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug("MivoRoApp", TAG, "onReceive", "action - " + action);

        if (DoNotDisturbHelper.isDndEnabled(MivoRoApp.getAppContext())) {

            NotificationHelper.notifyConfigurationUpdatesAlt(
                context.getString(R.string.notify_msg_unable_to_change_profile),
                context.getString(R.string.notify_msg_dnd_applied),
                false);

            return;
        }

        // Rules of type 0: charging rules
        List<SoundRule> rules = RuleManager.getRulesByType(0);

        // Only the first rule of type 0 is checked for being enabled.
        if (rules.size() == 0 || !rules.get(0).enabled) {
            AppLog.debug("MivoRoApp", TAG, "onReceive", "No rule for charging enabled");
            return;
        }

        AppSettings appSettings = AppSettings.getInstance();

        // Ignore a repeated broadcast for the power action already handled.
        if (appSettings.getLastPowerAction().equals(action)) {
            AppLog.info("MivoRoApp", TAG, "onReceive", "Duplicate charging event, has already been handled. Ignore event ");

            return;
        }

        appSettings.setLastPowerAction(action);

        // Any action other than ACTION_POWER_CONNECTED is handled as a disconnect.
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            ProfileManager.handlePowerConnected();

        } else {
            ProfileManager.handlePowerDisconnected();
        }
    }
}
