/*
 * Turns eligible work specs from the database into calls to the given schedulers. A limited-slot
 * scheduler gets the specs limited by the configuration, and each of those is marked scheduled
 * first. A scheduler without such limits gets the separate, larger query. createSystemJobScheduler
 * builds the job scheduler and switches on its service component.
 */
package app.work.scheduling;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Logger;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobScheduler;
import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.PackageManagerHelper;

import java.util.List;

public class WorkSchedulers {
    private static final String logTag = Logger.tagWithPrefix("Schedulers");
    /**
     * The SystemJobService component is enabled here so the system can start it to run the jobs.
     */
    static Scheduler createSystemJobScheduler(final Context context, WorkManagerImpl workManager) {
        final SystemJobScheduler scheduler = new SystemJobScheduler(context, workManager);
        PackageManagerHelper.setComponentEnabled(context, SystemJobService.class, true);
        Logger.get().debug(logTag, "Created SystemJobScheduler and enabled SystemJobService");
        return scheduler;
    }
    public static void schedule(Configuration configuration, WorkDatabase workDatabase, List<Scheduler> schedulers) {
        // With no schedulers the method returns without touching the database.
        if (schedulers != null && schedulers.size() != 0) {
            WorkSpecDao workSpecDao = workDatabase.workSpecDao();
            // The reads and the marking run in one transaction. endTransaction() is in finally,
            // so it runs even when a query throws.
            workDatabase.beginTransaction();
            List<WorkSpec> eligibleWorkSpecsForScheduling;
            List<WorkSpec> allEligibleWorkSpecsForScheduling;
            try {
                // These specs are capped by the configuration's max scheduler limit, and only they
                // are marked below.
                eligibleWorkSpecsForScheduling = workSpecDao.getEligibleWorkForScheduling(configuration.getMaxSchedulerLimit());
                // at most 200 work specs for the schedulers without limited slots
                allEligibleWorkSpecsForScheduling = workSpecDao.getAllEligibleWorkSpecsForScheduling(Scheduler.MAX_GREEDY_SCHEDULER_LIMIT);
                if (eligibleWorkSpecsForScheduling != null && eligibleWorkSpecsForScheduling.size() > 0) {
                    // Every spec in this batch gets the same timestamp.
                    long now = System.currentTimeMillis();
                    for (WorkSpec workSpec : eligibleWorkSpecsForScheduling) {
                        workSpecDao.markWorkSpecScheduled(workSpec.id, now);
                    }
                }

                // If a query or a mark throws, this line is skipped, so endTransaction rolls the
                // marks back and the exception leaves the method before any scheduler is called.
                workDatabase.setTransactionSuccessful();
            } finally {
                workDatabase.endTransaction();
            }

            // Handing work to the schedulers happens only after endTransaction(), outside the try
            // block.
            if (eligibleWorkSpecsForScheduling != null && eligibleWorkSpecsForScheduling.size() > 0) {
                WorkSpec[] eligibleWorkArray = new WorkSpec[eligibleWorkSpecsForScheduling.size()];
                // The array already has the list's size, so toArray fills it and returns that same
                // array.
                eligibleWorkArray = eligibleWorkSpecsForScheduling.toArray(eligibleWorkArray);
                for (Scheduler scheduler : schedulers) {
                    if (scheduler.hasLimitedSchedulingSlots()) {
                        scheduler.schedule(eligibleWorkArray);
                    }
                }
            }

            if (allEligibleWorkSpecsForScheduling != null && allEligibleWorkSpecsForScheduling.size() > 0) {
                WorkSpec[] allEligibleWorkArray = new WorkSpec[allEligibleWorkSpecsForScheduling.size()];
                allEligibleWorkArray = allEligibleWorkSpecsForScheduling.toArray(allEligibleWorkArray);
                // Schedulers without limited slots get the larger list, which is read in the same
                // transaction but not marked by this method.
                for (Scheduler scheduler : schedulers) {
                    if (!scheduler.hasLimitedSchedulingSlots()) {
                        scheduler.schedule(allEligibleWorkArray);
                    }
                }
            }

        }
    }
}
