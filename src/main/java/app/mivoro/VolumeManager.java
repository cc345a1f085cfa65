/*
 * Keeps four audio streams within per-stream percentage limits read from app settings.
 * handleVolumeChange queues each change as a message whose what is the stream type, and a
 * dedicated looper thread handles it. That thread converts the level to a percentage, pushes the
 * stream back to the nearest limit if it is outside, stores the result and notifies listeners. The
 * singleton owns the thread; release quits its looper and clears the instance, so the next
 * getInstance call builds a new manager and thread.
 */
package app.mivoro;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import app.soundprofile.AppUtils;

public class VolumeManager {

    private static final String TAG = VolumeManager.class.getSimpleName();

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed manager.
     */
    private static volatile VolumeManager instance;
    /**
     * Listeners are invoked from the volume thread, not from the thread that added them.
     */
    private HashSet<VolumeListener> listeners = new HashSet<>();

    private Context context;
    private AudioManager audioManager;
    private VolumeHandlerThread volumeThread;

    private VolumeManager() {
        context = MivoRoApp.getAppContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        volumeThread = new VolumeHandlerThread();
        volumeThread.start();
        // The handler is made on the new thread; a broadcast may come as soon as getInstance returns.
        try {
            volumeThread.ready.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs on the volume thread. newVolume arrives as a stream index and is turned into a percent
     * of the stream maximum, which is the unit the stored limits use.
     */
    private void checkAndUpdateVolume(String streamName, int streamType, int oldVolume, int newVolume) {
        AppLog.debug("MivoRoApp", TAG, "checkAndUpdateVolume", "");

        String minStreamPrefixKey = StreamKeys.keyWithMin(streamName);
        String maxStreamPrefixKey = StreamKeys.keyWithMax(streamName);

        // Get the min and max val from content provider
        AppSettings settings = AppSettings.getInstance();
        int minVal = settings.getInt(minStreamPrefixKey);
        int maxVal = settings.getInt(maxStreamPrefixKey);

        AppLog.debug("MivoRoApp", TAG, "checkAndUpdateVolume",
                "Content provider minVal - " + minVal + ", maxVal - " + maxVal);

        // Get this value as this is mandatory for calculation wrt minVal, maxVal
        int maxVolume = audioManager.getStreamMaxVolume(streamType);

        // This will now give us percentage value
        newVolume = AppUtils.roundToInt((100f / maxVolume) * newVolume);

        AppLog.debug("MivoRoApp", TAG, "checkAndUpdateVolume", "streamType - " + streamType
                + ", maxVolume " + maxVolume + ", newVolume - " + newVolume);

        // Update the new volume
        if (newVolume < minVal) {
            // Check with minValue
            AppLog.error("MivoRoApp", TAG, "checkAndUpdateVolume", "The newVolume cannot be less than " + minVal);

            // Converts the minimum percent back into an index. With a maximum of 15 and a minimum
            // of 60, this is 15/100*60 = 9, so a 40 percent change sets the stream to 9 and stores
            // 60.
            int streamVolume = AppUtils.roundToInt((maxVolume / 100f) * minVal);
            // A flags value of 0 sets the level without showing the system volume UI or playing a
            // sound.
            audioManager.setStreamVolume(streamType, streamVolume, 0);
            newVolume = minVal;
        } else if (maxVal != 0 && newVolume > maxVal) {
            // Check with maxValue
            AppLog.error("MivoRoApp", TAG, "checkAndUpdateVolume", "The newVolume cannot be greater than " + maxVal);

            int streamVolume = AppUtils.roundToInt((maxVolume / 100f) * maxVal);
            AppLog.debug("MivoRoApp", TAG, "checkAndUpdateVolume", "Setting back to - " + streamVolume);
            audioManager.setStreamVolume(streamType, streamVolume, 0);
            newVolume = maxVal;
        }

        AppLog.debug("MivoRoApp", TAG, "checkAndUpdateVolume",
                "Updating stream value - " + newVolume + ", for key - " + streamName);

        // Update to content provider
        AppSettings.getInstance().putInt(StreamKeys.prefixedKey(streamName), newVolume);

        // Listeners receive the stored percentage, not the index.
        for (VolumeListener l : listeners) {
            l.onVolumeChanged(streamType, newVolume);
        }
    }

    public static VolumeManager getInstance() {
        // Double-checked locking builds only one manager even when several threads call at once.
        if (instance == null) {
            synchronized (VolumeManager.class) {
                if (instance == null) {
                    instance = new VolumeManager();
                }
            }
        }

        return instance;
    }

    public void handleVolumeChange(int streamType, int oldVolume, int newVolume) {
        AppLog.debug("MivoRoApp", TAG, "handleVolumeChange", "streamType - " + streamType);

        // If already something is in the queue for this streamType,
        // delete it.
        volumeThread.handler.removeMessages(streamType);

        // Takes a message from the shared pool instead of allocating a new one.
        Message volumeChangedMsg = Message.obtain();
        volumeChangedMsg.what = streamType;
        volumeChangedMsg.arg1 = oldVolume;
        volumeChangedMsg.arg2 = newVolume;

        // Send message
        volumeThread.handler.sendMessage(volumeChangedMsg);
    }

    public void release() {
        // Quitting the looper drops any queued messages and ends the thread's run method.
        volumeThread.handler.getLooper().quit();
        instance = null;
    }

    public void addListener(VolumeListener l) {
        listeners.add(l);
    }

    public void removeListener(VolumeListener l) {
        listeners.remove(l);
    }

    public interface VolumeListener {
        void onVolumeChanged(int streamType, int newVolume);
    }

    private class VolumeHandlerThread extends Thread {

        /**
         * Assigned on the volume thread and read by other threads only after the ready latch
         * opens.
         */
        private Handler handler = null;
        private final CountDownLatch ready = new CountDownLatch(1);

        @Override
        public void run() {
            // Must run before a Handler is bound to Looper.myLooper() on this thread.
            Looper.prepare();

            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    AppLog.debug("MivoRoApp", TAG, "handleMessage",
                            "streamType - " + msg.what + ", oldVolume - " + msg.arg1
                                    + ", newVolume - " + msg.arg2);

                    // Each case passes a string resource that names the stream;
                    // checkAndUpdateVolume uses it to build the settings keys.
                    switch (msg.what) {

                        case AudioManager.STREAM_VOICE_CALL:
                            checkAndUpdateVolume(context.getString(R.string.stream_voice_call), msg.what, msg.arg1, msg.arg2);

                            break;

                        case AudioManager.STREAM_RING:
                            checkAndUpdateVolume(context.getString(R.string.stream_ringer), msg.what, msg.arg1, msg.arg2);
                            break;

                        case AudioManager.STREAM_MUSIC:
                            checkAndUpdateVolume(context.getString(R.string.stream_media), msg.what, msg.arg1, msg.arg2);
                            break;

                        case AudioManager.STREAM_ALARM:
                            checkAndUpdateVolume(context.getString(R.string.stream_alarm), msg.what, msg.arg1, msg.arg2);

                            break;

                        default:
                            break;
                    }
                }
            };
            // Counted down only after the handler is assigned, so the constructor's wait
            // guarantees a usable handler.
            ready.countDown();

            // Blocks here and processes messages until release quits the looper.
            Looper.loop();
        }
    }

}
