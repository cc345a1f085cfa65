/*
 * Drives the charging receiver with real power broadcasts under VendorApp. The setup stores an
 * enabled rule 1 with profile Loud and starts the service. Each test then sends
 * ACTION_POWER_CONNECTED or DISCONNECTED and reads back the current profile, the profile source, a
 * notification title and the last recorded power action.
 */
package receiver;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class ChargingReceiverTest {

    @Before
    public void chargingRuleOnLoud() {
        settings().putString("key_rule_1_profile", "Loud");
        settings().putBoolean("key_rule_1_enabled", true);
        startService();
    }

    private static void power(String action) {
        app().sendBroadcast(new Intent(action));
        settle();
    }

    @Test
    public void connectAppliesTheChargingProfileAndDisconnectGoesBack() {
        power(Intent.ACTION_POWER_CONNECTED);
        assertEquals("Loud", settings().getCurrentProfile());
        assertEquals(0, settings().getProfileSource());
        // Only the start of the title is checked, so whatever follows "when charging" is free to
        // change.
        assertTrue(title(10).startsWith("Profile: Loud when charging"));

        power(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals("Normal", settings().getCurrentProfile());
        assertEquals(-1, settings().getProfileSource());
    }

    @Test
    public void aRepeatedPowerActionIsIgnored() {
        power(Intent.ACTION_POWER_CONNECTED);
        settings().setCurrentProfile("Soft");
        // A second connect, with no disconnect in between, must leave the hand-set Soft in place.
        power(Intent.ACTION_POWER_CONNECTED);
        assertEquals("Soft", settings().getCurrentProfile());
    }

    @Test
    public void underDoNotDisturbANoticeIsPostedAndTheActionIsNotRecorded() {
        // Policy access is granted first because Android refuses setInterruptionFilter without it.
        shadowOf(notifications()).setNotificationPolicyAccessGranted(true);
        notifications().setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        power(Intent.ACTION_POWER_CONNECTED);
        assertEquals("Unable to change the profile", title(11));
        assertEquals("Normal", settings().getCurrentProfile());
        // Empty means that a connect which could not be applied is not kept as the last power
        // action.
        assertEquals("", settings().getLastPowerAction());
    }
}
