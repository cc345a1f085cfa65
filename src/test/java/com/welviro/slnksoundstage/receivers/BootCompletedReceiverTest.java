/*
 * Robolectric tests for what the boot broadcasts set off. A locked boot moves time rules from the
 * Room rule table into settings, arms a scheduled job and starts MivoRoService. A normal boot
 * enqueues the migration check in WorkManager. The migration worker marks migration done, and it
 * launches the newer app only when its input asks for it. Because WorkManager runs off the main
 * thread, those tests wait with await() instead of asserting at once.
 */
package com.welviro.slnksoundstage.receivers;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welviro.slnksoundstage.common.MivoRoService;
import com.welviro.slnksoundstage.common.VendorApp;
import com.welviro.slnksoundstage.room.AppDatabase;
import com.welviro.slnksoundstage.worker.MigrationWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class BootCompletedReceiverTest {

    @Test
    public void lockedBootShiftsRulesArmsTheJobAndStartsTheService() {
        AppDatabase db = AppDatabase.getInstance(app());
        // A rule row is inserted with raw SQL through Room's open helper: key_rule_2, a Time rule
        // for Loud at 09:30, enabled.
        db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO rule (timestamp, key, position,"
                + " switchToProfilePosition, switchToProfile, ruleType, strRuleType, ruleVal, enabled)"
                + " VALUES (1, 'key_rule_2', 2, 1, 'Loud', 1, 'Time', '09:30 AM', 1)");
        // Existing jobs and started services are cleared, so the assertions see only what the boot
        // broadcast causes.
        app().getSystemService(JobScheduler.class).cancelAll();
        shadowOf(app()).clearStartedServices();

        app().sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        settle();
        // The row's enabled flag and profile now live under key_rule_2 in settings.
        assertTrue(settings().getBoolean("key_rule_2_enabled"));
        assertEquals("Loud", settings().getString("key_rule_2_profile"));
        // The table is empty afterwards, so the row was moved rather than copied.
        assertEquals(0, db.getRuleDao().count());
        // The boot arms the job under this fixed id.
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1119881679));
        assertEquals(MivoRoService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootEnqueuesTheMigrationCheckWhichRecordsItDone() throws Exception {
        // The newer app's package is installed, and a plain boot enqueues the check tagged
        // MigrationCheckWork, exactly once.
        install("com.welviro.mivoro");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> settings().isMigrationDone());
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosByTag("MigrationCheckWork").get().size());
        // Without launchNewApp in its input, the worker starts no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void migrationLaunchesTheNewerAppWhenAsked() {
        install("com.welviro.mivoro");
        // A launcher entry is registered, so the launch intent for the package resolves to
        // com.welviro.mivoro.Main.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.welviro.mivoro";
        launcher.activityInfo.name = "com.welviro.mivoro.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.welviro.mivoro"), launcher);

        // The worker is enqueued directly with launchNewApp true, the case the boot path above
        // does not set.
        WorkManager.getInstance(app()).enqueue(new OneTimeWorkRequest.Builder(MigrationWorker.class)
                .setInputData(new Data.Builder().putBoolean("launchNewApp", true).build()).build());
        // The wait ends once an activity start is recorded, since the worker runs asynchronously.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("com.welviro.mivoro.Main", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings().isMigrationDone());
    }
}
