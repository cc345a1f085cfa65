/*
 * Drives the volume-change receiver under Robolectric the way the volume keys would. Each step
 * sets a stream's level through AudioManager, then sends the platform volume-changed broadcast
 * with a caller extra. The helpers then settle or await the app's background work, and the tests
 * read back both the stored profile setting and the real stream level. The tests expect three
 * things: a change from the system caller is clamped into the profile's min and max and reported
 * to VolumeManager listeners, a change from another caller is left as it is, and a transmitting
 * PTT engine leaves the in-call stream untouched.
 */
package app.mivoro;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class VolumeChangeReceiverTest {

    private static AudioManager audio() {
        return app().getSystemService(AudioManager.class);
    }

    /** The phone's volume keys moved a stream to the given step. */
    private static void keys(int stream, int step, String caller) {
        // The level is set before the broadcast, so the stream already sits at the new step when
        // the receiver reacts, as after a real key press. Flags of 0 ask for no volume UI and no
        // sound.
        audio().setStreamVolume(stream, step, 0);
        // The extras follow the platform broadcast: the stream type, the new value and a previous
        // value fixed at 1. The caller extra is what the tests vary to tell a system change from a
        // change made by another package.
        app().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", step)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 1)
                .putExtra("caller", caller));
        settle();
    }

    @Test
    public void volumeKeysAreClampedIntoTheProfileLimitsAndStored() {
        startService();
        List<Integer> told = new ArrayList<>();
        // Only the reported volume is recorded, in arrival order; the stream argument is dropped,
        // so the list checked below holds levels alone.
        VolumeManager.getInstance().addListener((stream, volume) -> told.add(volume));
        // A media max of 60 and a ringer min of 60 test both sides of the clamp: a full media step
        // must come down, and a ringer step of 1 must go up.
        settings().putInt("normal_stream_media_max", 60);
        settings().putInt("normal_stream_ringer_min", 60);

        int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A full step from a non-system caller is expected to stay at the maximum and to produce
        // no stored level and no listener call.
        keys(AudioManager.STREAM_MUSIC, max, "com.cisco.webapi");
        assertEquals(max, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        // The same step from the system caller is clamped: the stored media level becomes the max
        // of 60 and the stream ends up below its maximum step.
        keys(AudioManager.STREAM_MUSIC, max, "android");
        await(() -> settings().getInt("normal_stream_media") == 60);
        assertTrue(audio().getStreamVolume(AudioManager.STREAM_MUSIC) < max);

        // The ringer step of 1 is raised to the ringer min of 60, which the test expects to land
        // on stream step 5.
        keys(AudioManager.STREAM_RING, 1, "android");
        await(() -> settings().getInt("normal_stream_ringer") == 60);
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_RING));
        // Exactly two listener calls, both 60, show that the earlier non-system change reported
        // nothing.
        await(() -> told.size() == 2);
        assertEquals(List.of(60, 60), told);

        // Restarted, the engine takes the first change that comes right away.
        VolumeManager.getInstance().release();
        keys(AudioManager.STREAM_RING, 1, "android");
        await(() -> audio().getStreamVolume(AudioManager.STREAM_RING) == 5);
    }

    @Test
    public void pttStateIsStoredAndABusyPttLeavesInCallVolumeAlone() {
        // The PTT package is installed and its permission granted before the service starts, so
        // that the PTT state broadcasts below are taken in.
        install("com.cisco.ptt");
        shadowOf(app()).grantPermissions("cisco.permission.PTT_UPDATE");
        startService();
        settings().putInt("normal_stream_voice_call_max", 40);
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // A TX state is expected to be stored exactly as sent and to mark the engine as not idle.
        app().sendBroadcast(new Intent("com.cisco.slnkptt.PttState").putExtra("pttEngineState", "TX"));
        settle();
        assertEquals("TX", settings().getPttState());
        assertFalse(PttStateListener.getInstance().isPttIdle());
        // While the engine is busy, a full in-call step from the system caller stays at the
        // maximum, even though the in-call max setting is 40.
        keys(AudioManager.STREAM_VOICE_CALL, max, "android");
        assertEquals(max, audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        app().sendBroadcast(new Intent("com.cisco.slnkptt.PttState").putExtra("pttEngineState", "STOP"));
        settle();
        assertTrue(PttStateListener.getInstance().isPttIdle());
        // Once STOP has made the engine idle, the same step is clamped, and 40 is stored.
        keys(AudioManager.STREAM_VOICE_CALL, max, "android");
        await(() -> settings().getInt("normal_stream_voice_call") == 40);
    }
}
