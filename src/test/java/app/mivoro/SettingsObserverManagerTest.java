/*
 * Robolectric tests that settings writes reach the running service through its observers. Profile
 * toggles change the tray. Turning Personal off falls back to Normal and disables and unschedules
 * rules that use it. Turning the persistent notification off removes id 10. Volume keys move the
 * music stream, and another app's provider value is copied into the profile.
 */
package app.mivoro;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;

import com.cisco.soundstage.R;
import com.welviro.slnkcontentprovider.MultiProvider;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class SettingsObserverManagerTest {

    /**
     * Settles after the write so the observers have run before the caller asserts.
     */
    private static void put(int key, boolean value) {
        settings().putBoolean(app().getString(key), value);
        settle();
    }

    @Test
    public void profileTogglesPersonalOffAndPersistNotificationReachTheEngine() {
        startService();
        // Clears what startService posted, so posted(10) below is the notification posted again
        // after the toggle.
        notifications().cancelAll();
        put(R.string.pref_key_profile_loud_enabled, false);
        View tray = posted(10).bigContentView.apply(app(), new FrameLayout(app()));
        assertEquals(View.GONE, tray.findViewById(R.id.notification_loud_button).getVisibility());
        assertEquals(View.VISIBLE, tray.findViewById(R.id.notification_soft_button).getVisibility());

        put(R.string.pref_key_profile_personal_enabled, true);
        settings().setCurrentProfile("Personal");
        settings().putString("key_rule_5_profile", "Personal");
        settings().putBoolean("key_rule_5_enabled", true);
        settle();
        // The enabled rule 5 gets an alarm under its key, and turning off the personal profile
        // must remove it.
        assertTrue(AlarmScheduler.getInstance().isAlarmScheduled("key_rule_5"));
        put(R.string.pref_key_profile_personal_enabled, false);
        assertEquals("Normal", settings().getCurrentProfile());
        assertFalse(settings().getBoolean("key_rule_5_enabled"));
        assertFalse(AlarmScheduler.getInstance().isAlarmScheduled("key_rule_5"));
        assertEquals("Profile: Normal", title(10));

        put(R.string.pref_key_persist_notification, false);
        assertNull(posted(10));
    }

    @Test
    public void volumeKeysOfTheProfileAndOfOtherAppsFollowThrough() {
        // The WebAPI app's settings provider speaks the same protocol (host stand-in).
        Robolectric.setupContentProvider(MultiProvider.class, "com.cisco.webapi");
        startService();
        AudioManager audio = app().getSystemService(AudioManager.class);
        settings().putInt("normal_stream_media", 80);
        // Normal's media value of 80 gives music volume 12, and await waits until the observer has
        // applied it.
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 12);

        String key = app().getString(R.string.webapi_volume);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", "70");
        // The update goes to the WebAPI provider at the key's URI, and the settings store the
        // value under normal_stream_web_api.
        app().getContentResolver().update(MultiProvider.buildUri("com.cisco.webapi", key, 1), values, null, null);
        await(() -> settings().getInt("normal_stream_web_api") == 70);
    }
}
