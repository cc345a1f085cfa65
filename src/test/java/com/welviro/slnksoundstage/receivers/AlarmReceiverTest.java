/*
 * Robolectric tests for the alarm behind time rule 3, set to switch to Loud at 11:00. Setup starts
 * the service, writes the rule's profile, time (epoch milliseconds as a string) and enabled flag,
 * then calls settle(). goOff() checks that the next alarm belongs to key_rule_3, fires it, calls
 * settle() and returns whatever alarm is scheduled next, so a non-null result shows the rule was
 * rearmed. The tests cover rescheduling on a time change, cancelling on disable, and the notices
 * posted when Do Not Disturb or the charging rule blocks the switch.
 */
package com.welviro.slnksoundstage.receivers;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;

import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class AlarmReceiverTest {
    /**
     * One day in milliseconds, added when the rule time has already passed today.
     */
    private static final long DAY = 86_400_000L;
    private ShadowAlarmManager alarms;

    @Before
    public void timeRuleThreeOnLoudAtEleven() {
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
        startService();
        settings().putString("key_rule_3_profile", "Loud");
        settings().putString("key_rule_3_value", String.valueOf(at(11, 0)));
        settings().putBoolean("key_rule_3_enabled", true);
        settle();
    }

    private ShadowAlarmManager.ScheduledAlarm goOff() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent carries the rule key as its key_rule extra, which ties the
        // alarm to rule 3.
        assertEquals("key_rule_3", shadowOf(alarm.operation).getSavedIntent().getStringExtra("key_rule"));
        alarms.fireAlarm(alarm);
        settle();
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void aTimeRuleAlarmSwitchesTheProfileAndIsRearmed() {
        // 11:00 has passed on the phone's noon clock, so the first alarm is tomorrow's
        assertEquals(at(11, 0) + DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The clock does not move when the alarm fires, so the rearmed alarm is again 11:00
        // tomorrow.
        assertEquals(at(11, 0) + DAY, goOff().triggerAtTime);
        assertEquals("Loud", settings().getCurrentProfile());

        settings().putString("key_rule_3_value", String.valueOf(at(14, 0)));
        settle();
        // Changing the time replaces the alarm rather than adding a second one, and 14:00 is still
        // ahead of noon, so it falls today.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at(14, 0), alarms.peekNextScheduledAlarm().triggerAtTime);

        settings().putBoolean("key_rule_3_enabled", false);
        settle();
        // Disabling the rule removes its alarm entirely.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void underDoNotDisturbOrTheChargingRuleANoticeIsPostedAndTheAlarmRearmed() {
        shadowOf(notifications()).setNotificationPolicyAccessGranted(true);
        // With the filter at alarms only, the switch is blocked: notice 11 says Do Not Disturb is
        // on, and the alarm is still rearmed.
        notifications().setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        assertNotNull(goOff());
        assertEquals("Do Not Disturb is on.", posted(11).extras.getCharSequence("android.text").toString());

        notifications().setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // With profile source 0, the charging rule blocks the switch: notice 12 is posted and the
        // profile stays Normal.
        settings().setProfileSource(0);
        assertNotNull(goOff());
        assertEquals("The charging rule is in force.", posted(12).extras.getCharSequence("android.text").toString());
        assertTrue(settings().isChargingNotificationShown());
        assertEquals("Normal", settings().getCurrentProfile());
    }
}
