/*
 * Tests the engine service under the vendor app and under the plain base app. The vendor app's
 * startup schedules a job and starts the service. Once running, the service registers a content
 * observer, broadcast receivers and rule alarms, and removes them all in onDestroy. onStartJob
 * follows the enabled flag, starting or stopping the service, and schedules the job again.
 */
package com.welviro.slnksoundstage.common;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.mivoro.AlarmScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class MivoRoServiceTest {
    /**
     * The job id under which the tests look up the pending job.
     */
    private static final int JOB_ID = 1119881679;

    /**
     * Collects the actions of every receiver currently registered on the application, whoever
     * registered it.
     */
    private static Set<String> actions() {
        Set<String> actions = new HashSet<>();
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            w.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
        }
        return actions;
    }

    @Test
    public void vendorStartArmsJobAndServiceWiresTheEngine() {
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(JOB_ID));
        assertEquals(MivoRoService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        install("com.cisco.ptt");
        // Rule 3 fires at 14:30 today. Because the vendor app sets the clock near noon, that time
        // is still ahead.
        settings().putString("key_rule_3_value", String.valueOf(at(14, 30)));
        settings().putBoolean("key_rule_3_enabled", true);
        MivoRoService service = startService();

        // A content observer on the integer preference URI for loud_stream_media shows the service
        // is watching that setting.
        assertFalse(shadowOf(app().getContentResolver()).getContentObservers(
                Uri.parse("content://com.cisco.soundstage/integer/preferences/loud_stream_media")).isEmpty());
        Set<String> engine = Set.of(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                "android.media.VOLUME_CHANGED_ACTION", "android.media.RINGER_MODE_CHANGED",
                "com.cisco.slnkptt.PttState");
        assertTrue(actions().containsAll(engine));
        assertTrue(AlarmScheduler.getInstance().isAlarmScheduled("key_rule_3"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm();
        // The next alarm in the AlarmManager is the rule's, set to exactly the stored 14:30
        // millis.
        assertEquals(at(14, 30), alarm.triggerAtTime);

        service.onDestroy();
        assertFalse(AlarmScheduler.getInstance().isAlarmScheduled("key_rule_3"));
        // After onDestroy, no receiver is registered for any of the engine's actions.
        assertTrue(Collections.disjoint(actions(), engine));
    }

    @Test
    @Config(application = MivoRoApp.class)
    public void elsewhereTheAppStaysInert() {
        // Under the base app the manufacturer is not set to the vendor's, and neither the job nor
        // the service appears.
        assertNull(app().getSystemService(JobScheduler.class).getPendingJob(JOB_ID));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void enabledFlagStartsOrStopsTheServiceAndRearmsTheJob() {
        MivoRoService service = startService();
        // Clearing the started services and cancelling all jobs leaves only what onStartJob does
        // for the checks that follow.
        shadowOf(app()).clearStartedServices();
        app().getSystemService(JobScheduler.class).cancelAll();

        settings().putBoolean(app().getString(com.cisco.soundstage.R.string.pref_key_sound_stage_enabled), false);
        // With the flag off, onStartJob returns false, so no work stays running for the job. It
        // also stops the service and schedules the job again.
        assertFalse(service.onStartJob(null));
        assertEquals(MivoRoService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(JOB_ID));

        settings().putBoolean(app().getString(com.cisco.soundstage.R.string.pref_key_sound_stage_enabled), true);
        service.onStartJob(null);
        assertEquals(MivoRoService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // In the enabled case the job is also reported finished through jobFinished.
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
