/*
 * Handles profile buttons pressed in a notification. Each intent's action is mapped to one of five
 * profile IDs taken from string resources. When that ID differs, ignoring case, from the current
 * profile, the service stores it, re-applies the device stream volumes and posts a profile-changed
 * notification. The service stops itself after every intent and is not sticky, so the system does
 * not recreate it afterwards.
 */
package com.welviro.slnksoundstage.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import app.soundprofile.StreamVolumes;

import com.cisco.soundstage.R;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.NotificationHelper;

/**
 * This class receives intent on notification button click. Set the appropriate Sound
 * profile based on the action.
 */
public class ProfileNotificationActionService extends Service {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (action != null) {
            AppLog.info("MivoRo", TAG, "onHandleIntent", "Intent action: " + action);
            // The current profile is read before the switch so it can be compared with the
            // requested one.
            String oldProfileId = AppSettings.getInstance().getCurrentProfile();
            String newProfileId;

            switch (action) {
                case "com.welviro.intent.SET_PROFILE_PERSONAL":
                    newProfileId = MivoRoApp.getAppContext().getString(R.string.profile_personal);
                    break;
                case "com.welviro.intent.SET_PROFILE_NORMAL":
                    newProfileId = MivoRoApp.getAppContext().getString(R.string.profile_normal);
                    break;
                case "com.welviro.intent.SET_PROFILE_SILENT":
                    newProfileId = MivoRoApp.getAppContext().getString(R.string.profile_silent);
                    break;
                case "com.welviro.intent.SET_PROFILE_LOUD":
                    newProfileId = MivoRoApp.getAppContext().getString(R.string.profile_loud);
                    break;
                case "com.welviro.intent.SET_PROFILE_SOFT":
                    newProfileId = MivoRoApp.getAppContext().getString(R.string.profile_soft);
                    break;
                // Keeping the old ID for an unknown action makes the comparison below find no
                // change, so nothing is applied.
                default:
                    AppLog.warn("MivoRo", TAG, "onHandleIntent", "Got unknown action from profile " +
                            "notification: " + intent.getAction());
                    newProfileId = oldProfileId;
                    break;
            }
            // The comparison ignores case; for example, "Loud" against "loud" counts as the same
            // profile, and nothing is rewritten or re-notified.
            if (!oldProfileId.equalsIgnoreCase(newProfileId)) {
                //update profile name to preference
                AppSettings.getInstance().setCurrentProfile(newProfileId);
                //restore volumes for new profile
                StreamVolumes.initDeviceStreams();
                //send notification to user
                NotificationHelper.notifyProfileChanges(getString(R.string.notify_msg_profile_changed),
                        newProfileId, false, new Pair<>(true, false));
            }
        } else {
            AppLog.warn("MivoRo", TAG, "onHandleIntent", "intent.getAction is null");
        }
        // Reached on every path, including a null action, so each request ends the service.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
