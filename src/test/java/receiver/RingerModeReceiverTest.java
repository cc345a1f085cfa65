/*
 * Checks the ringer-mode receiver under VendorApp. The helper sets a ringer mode, sends
 * RINGER_MODE_CHANGED with that mode, calls settle() and returns the mode that is left. A refused
 * change therefore shows as RINGER_MODE_NORMAL, with a toast that names the profile.
 */
package receiver;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;

import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class RingerModeReceiverTest {

    private static int ringer(int mode) {
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setRingerMode(mode);
        app().sendBroadcast(new Intent("android.media.RINGER_MODE_CHANGED").putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
        settle();
        return audio.getRingerMode();
    }

    @Test
    public void silentIsRevertedAndVibrateOnlyAllowedInTheSilentProfile() {
        startService();
        // In the Normal profile, silent is turned back to normal.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer(AudioManager.RINGER_MODE_SILENT));
        assertEquals("Mute is not allowed in the Normal profile", ShadowToast.getTextOfLatestToast());

        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer(AudioManager.RINGER_MODE_VIBRATE));
        assertEquals("Vibrate is not allowed in the Normal profile", ShadowToast.getTextOfLatestToast());

        settings().setCurrentProfile("Silent");
        // In the Silent profile, vibrate stays and is stored as the previous ringer mode. A later
        // switch to silent is then turned back to vibrate, not to normal.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringer(AudioManager.RINGER_MODE_VIBRATE));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, settings().getPreviousRingerMode());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringer(AudioManager.RINGER_MODE_SILENT));
    }
}
