/*
 * Robolectric tests of the app settings singleton, run under VendorApp, whose helpers app,
 * startService, settle, posted and notifications are statically imported. They check the shipped
 * defaults, the current and previous profile with its observer notice, a timed rule after the
 * charging rule and switching are turned off, and volumes passed through other apps' providers.
 */
package app.mivoro;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;

import com.cisco.soundstage.R;
import com.welviro.slnkcontentprovider.MultiProvider;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class AppSettingsTest {

    private final AppSettings settings = AppSettings.getInstance();

    @Test
    public void freshInstallRunsOnTheShippedDefaults() {
        assertTrue(settings.isMivoRoEnabled());
        assertTrue(settings.getBoolean("profile_silent_enabled"));
        assertFalse(settings.isPersonalProfileEnabled());
        assertTrue(settings.isAutoProfileEnabled());
        assertFalse(settings.isSettingsEnabled());
        assertEquals("Normal", settings.getCurrentProfile());
        assertEquals(100, settings.getInt(StreamKeys.levelKeyWithMax(AudioManager.STREAM_MUSIC)));
    }

    @Test
    public void settingTheProfileKeepsThePreviousOneAndNotifiesItsObservers() {
        List<Uri> changes = new ArrayList<>();
        // Observes the current_profile URI and its descendants; one setCurrentProfile must add
        // exactly one URI.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                Uri.parse("content://com.cisco.soundstage/string/preferences/current_profile"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });

        settings.setCurrentProfile("Loud");
        assertEquals("Loud", settings.getCurrentProfile());
        // The ringer key follows the current profile in lower case: "Loud" gives
        // "loud_stream_ringer".
        assertEquals("loud_stream_ringer", StreamKeys.ringerStreamKey());
        assertEquals("Normal", settings.getPreviousProfile());
        assertEquals(1, changes.size());

        // The previous profile moves one step: after Normal, Loud, Soft it holds Loud.
        settings.setCurrentProfile("Soft");
        assertEquals("Soft", settings.getCurrentProfile());
        assertEquals("Loud", settings.getPreviousProfile());
    }

    @Test
    public void turningTheChargingRuleOffWhileInForceEndsItsHoldOnTimeRules() {
        settings.putString("key_rule_1_profile", "Loud");
        settings.putBoolean("key_rule_1_enabled", true);
        settings.putString("key_rule_2_profile", "Soft");
        settings.putBoolean("key_rule_2_enabled", true);
        // After the power-connected broadcast, the current profile is Loud, rule 1's profile.
        startService();
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        settle();
        assertEquals("Loud", settings.getCurrentProfile());

        settings.putBoolean(app().getString(R.string.pref_key_sound_profile_switching_enabled), false);
        settings.putBoolean("key_rule_1_enabled", false);
        settle();
        notifications().cancelAll();
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // Firing the next scheduled alarm runs a rule trigger after switching and rule 1 are off.
        // The earlier cancelAll clears older notices, so the null check sees only what the alarm
        // posts under 12.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();
        assertNull(posted(12));
    }

    @Test
    public void otherAppsStreamsGoThroughTheirProviders() {
        // Stand-ins for the WebAPI and battery-life apps, which speak the same protocol.
        Robolectric.buildContentProvider(MultiProvider.class).create("com.cisco.webapi");
        Robolectric.buildContentProvider(MultiProvider.class).create("com.cisco.batterylife");
        assertEquals(0, settings.getPttVolume());
        List<Uri> changes = new ArrayList<>();
        // Observing the WebAPI authority and all below it shows that applying the volume notifies
        // only the webapi_volume key.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                Uri.parse("content://com.cisco.webapi"), true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });

        // applyWebApiVolume("loud") reads loud_stream_web_api, here 70, and getWebApiVolume then
        // returns 70.
        settings.putInt("loud_stream_web_api", 70);
        settings.applyWebApiVolume("loud");
        assertEquals(70, settings.getWebApiVolume());
        assertEquals(List.of(Uri.parse("content://com.cisco.webapi/string/preferences/webapi_volume")), changes);

        settings.putInt("soft_stream_batt_life", 20);
        settings.applyBatteryLifeVolume("soft");
        assertEquals(20, settings.getBatteryLifeVolume());

        // Fresh settings are on Normal, so getWebApiVolume("Normal") must return the 35 set here.
        settings.setWebApiStreamVolume(35);
        assertEquals(35, settings.getWebApiVolume("Normal"));
    }
}
