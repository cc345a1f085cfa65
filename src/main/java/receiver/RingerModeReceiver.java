/*
 * When the ringer alert setting is on, undoes ringer mode changes that the current sound profile
 * does not allow. Silent mode is reverted to the previous mode from AppSettings. Vibrate is
 * reverted as well, unless the current profile is the silent profile. Each revert shows an error
 * toast that names the profile.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.soundprofile.StreamVolumes;

import com.cisco.soundstage.R;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.ErrorToast;

public class RingerModeReceiver extends BroadcastReceiver {
    public static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppSettings.getInstance().isRingerAlertEnabled()) return;

        AppLog.debug("MivoRoApp", TAG, "onReceive", "");

        String selectedProfile = AppSettings.getInstance().getCurrentProfile();

        // A broadcast without the extra is read as normal mode, which neither check reverts.
        int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);

        int previousRingerMode = AppSettings.getInstance().getPreviousRingerMode();

        AppLog.debug("MivoRoApp", TAG, "onReceive", "selectedProfile - " + selectedProfile
            + ", ringerMode - " + ringerMode
            + ", previousRingerMode - " + previousRingerMode);

        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {

            StreamVolumes.setRingerMode(previousRingerMode);

            showRingerAlert(context, R.string.alert_no_mute_ph, selectedProfile);

            return;

        }

        if (!selectedProfile.equals(context.getString(R.string.profile_silent))) {

            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

                StreamVolumes.setRingerMode(previousRingerMode);

                showRingerAlert(context, R.string.alert_no_vibrate_ph, selectedProfile);

                return;

            }
        }

        // Each reverted change returns before this line, so only an accepted mode reaches
        // AppSettings.
        AppSettings.getInstance().setRingerMode(ringerMode);
    }

    static void showRingerAlert(Context context, int templateStringResId, String profile) {
        ErrorToast.getInstance().showErrorToast(context, context.getString(templateStringResId, profile));
    }
}
