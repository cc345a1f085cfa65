/*
 * Receives volume-change broadcasts and reads the new level, previous level and stream type from
 * the intent extras. It skips changes whose caller is this app or one of several listed packages,
 * and voice-call changes while push-to-talk is not idle. Other changes to the voice call, ring,
 * music or alarm streams go to the shared VolumeManager.
 */
package app.mivoro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

public class VolumeChangeReceiver extends BroadcastReceiver {

    public static final String TAG = VolumeChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to 0, so a broadcast without a stream type is read as stream 0,
        // which is STREAM_VOICE_CALL.
        int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
        int oldVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
        String caller = intent.getStringExtra("caller");

        AppLog.debug("MivoRoApp", TAG, "onReceive",
                "newVolume - " + newVolume
                        + " oldVolume - " + oldVolume
                        + " Stream Type - " + streamType
                        + ", caller - " + caller);

        // Because && binds tighter than ||, the push-to-talk test applies only together with the
        // voice-call test. The whole skip needs a non-empty caller, so a broadcast with no caller
        // always goes on to the checks below.
        if (!TextUtils.isEmpty(caller) &&
                (caller.equalsIgnoreCase(context.getPackageName())
                        || caller.equalsIgnoreCase("com.cisco.webapi")
                        || caller.equalsIgnoreCase("com.cisco.ptt")
                        || caller.equalsIgnoreCase("com.cisco.batterylife")
                        || !PttStateListener.getInstance().isPttIdle()
                        && (streamType == AudioManager.STREAM_VOICE_CALL))) {
            AppLog.error("MivoRoApp", TAG, "onReceive", "Volume changed by internal apps, ignoring validations " +
                    " for - " + caller + ", isPTTIdle - " + PttStateListener.getInstance().isPttIdle());
            return;
        }

        // Send it to VolumeManager
        if (streamType == AudioManager.STREAM_VOICE_CALL ||
                streamType == AudioManager.STREAM_RING ||
                streamType == AudioManager.STREAM_MUSIC ||
                streamType == AudioManager.STREAM_ALARM) {
            // Any other stream type is dropped without logging.
            VolumeManager.getInstance().handleVolumeChange(streamType, oldVolume, newVolume);
        }
    }
}
