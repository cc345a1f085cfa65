/*
 * Applies stored per-profile stream volumes to the device on one background thread with its own
 * Looper. UriEnqueueObserver in SettingsObserverManager passes each changed preference URI to
 * enqueue, which posts it as a Message. The thread handles messages one at a time in arrival order
 * and skips keys for any profile other than the current one. It sets a device volume only when it
 * differs from the stored value. quitLooper stops the thread and drops the singleton, so the next
 * getInstance starts a new thread.
 */
package app.mivoro;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welviro.slnksoundstage.common.MivoRoApp;

import app.soundprofile.StreamVolumes;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.CountDownLatch;

public class VolumeChangeQueue {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static volatile VolumeChangeQueue INSTANCE = null;
    private Context context = MivoRoApp.getAppContext();
    private VolumeChangeThread thread;

    public static VolumeChangeQueue getInstance() {
        if (INSTANCE == null) {
            synchronized (VolumeChangeQueue.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VolumeChangeQueue();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Blocks the calling thread until the new thread has created its Handler. If the wait is
     * interrupted, the interrupt status is restored and the constructor returns without waiting
     * further.
     */
    private VolumeChangeQueue() {
        this.thread = new VolumeChangeThread();
        this.thread.start();
        // The handler is made on the new thread; enqueue may come as soon as getInstance returns.
        try {
            this.thread.ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The URI is the only payload and is read back from message.obj on the queue thread.
     */
    public void enqueue(Uri uri) {
        AppLog.debug("MivoRoApp", TAG, "enqueue", "");
        Message message = Message.obtain();
        message.obj = uri;
        this.thread.handler.sendMessage(message);
    }

    /**
     * Looper.quit discards messages still queued, and messages sent to this handler afterwards are
     * not delivered. Clearing INSTANCE lets the next getInstance build a new queue and thread.
     */
    public void quitLooper() {
        AppLog.debug("MivoRoApp", TAG, "quitLooper", "");
        this.thread.handler.getLooper().quit();
        INSTANCE = null;
    }

    private class VolumeChangeThread extends Thread {
        private Handler handler = null;
        private final CountDownLatch ready = new CountDownLatch(1);
        /**
         * Fetched in the constructor, on the thread that creates the queue, and then read on the
         * queue thread.
         */
        private AppSettings preferences;

        public VolumeChangeThread() {
            this.preferences = AppSettings.getInstance();
        }

        @Override
        public void run() {
            // Looper.prepare must run before the Handler is created, since Looper.myLooper returns
            // null on a thread without a Looper.
            Looper.prepare();
            this.handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    String selectedProfile = VolumeChangeThread.this.preferences.getCurrentProfile();
                    AppLog.debug("MivoRoApp", TAG, "handleMessage",
                            "selectedProfile - " + selectedProfile);

                    Uri uri = (Uri) message.obj;
                    String uriSegment = uri.getLastPathSegment();
                    // The profile is the text before the first underscore, so normal_stream_media
                    // gives normal. The message is dropped unless that matches the current
                    // profile, ignoring case.
                    String profile = uriSegment.split("_")[0];

                    if (!profile.equalsIgnoreCase(selectedProfile)) {
                        return;
                    }

                    AppLog.debug("MivoRoApp", TAG, "handleMessage", "uri - " + uri);
                    // Removes the lower-cased profile and its underscore to leave the stream name;
                    // for example, normal_stream_media becomes stream_media, which selects a case
                    // below.
                    String stream = uriSegment.replace(selectedProfile.toLowerCase() + "_", "");
                    AppLog.debug("MivoRoApp", TAG, "handleMessage", "stream - " + stream);

                    int storedVol = VolumeChangeThread.this.preferences.getInt(uriSegment);
                    int deviceVolume = StreamVolumes.getStreamVolumeByName(stream);

                    AppLog.debug("MivoRoApp", TAG, "handleMessage",
                            "storedVol - " + storedVol + ", deviceVolume - " + deviceVolume);

                    // Equal values mean the device already has the stored volume, so nothing is
                    // set. For example, stored 6 with device 6 returns here, while stored 6 with
                    // device 4 sets the stream to 6.
                    if (storedVol == deviceVolume) {
                        AppLog.info("MivoRoApp", TAG, "handleMessage",
                                "User changed the volume from device, so ignoring the change");
                        return;
                    }

                    // The six system streams are set directly from the stored value. The PTT, web
                    // API and battery life streams are applied by AppSettings for the profile, and
                    // unknown stream names do nothing.
                    switch (stream) {
                        case "stream_voice_call":
                            StreamVolumes.setStreamValue(
                                    AudioManager.STREAM_VOICE_CALL,
                                    VolumeChangeThread.this.preferences.getInt(uriSegment));
                            break;

                        case "stream_ringer":
                            StreamVolumes.setStreamValue(
                                    AudioManager.STREAM_RING,
                                    VolumeChangeThread.this.preferences.getInt(uriSegment));
                            break;

                        case "stream_media":
                            StreamVolumes.setStreamValue(
                                    AudioManager.STREAM_MUSIC,
                                    VolumeChangeThread.this.preferences.getInt(uriSegment));
                            break;

                        case "stream_alarm":
                            StreamVolumes.setStreamValue(
                                    AudioManager.STREAM_ALARM,
                                    VolumeChangeThread.this.preferences.getInt(uriSegment));
                            break;

                        case "stream_notification":
                            StreamVolumes.setStreamValue(
                                    AudioManager.STREAM_NOTIFICATION,
                                    VolumeChangeThread.this.preferences.getInt(uriSegment));
                            break;

                        case "stream_bluetooth":
                            StreamVolumes.setStreamValue(
                                    AudioManager.STREAM_BLUETOOTH_SCO,
                                    VolumeChangeThread.this.preferences.getInt(uriSegment));
                            break;

                        case "stream_ptt":
                            AppSettings.getInstance().applyPttVolume(profile);
                            break;

                        case "stream_web_api":
                            AppSettings.getInstance().applyWebApiVolume(profile);
                            break;

                        case "stream_batt_life":
                            AppSettings.getInstance().applyBatteryLifeVolume(profile);
                            break;

                        default:
                            break;
                    }
                }
            };
            // Signalled only after the handler field is set and before loop, which blocks until
            // quit, so the waiting constructor finds the handler in place.
            ready.countDown();
            Looper.loop();
        }
    }
}
