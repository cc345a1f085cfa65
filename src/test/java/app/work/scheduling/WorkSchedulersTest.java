/*
 * Checks WorkSchedulers.schedule against an in-memory WorkDatabase that runs its queries inline.
 * Two recording schedulers take part, one that reports limited scheduling slots and one that does
 * not. Specs are inserted directly and scheduled, then a third spec is added and scheduling runs
 * again. The batches each recorder collected show which specs each kind of scheduler is handed.
 */
package app.work.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkSchedulersTest {
    private final WorkDatabase db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run, true);

    /** Records the ids of each batch it is handed. */
    private static class Recorder extends ArrayList<String> implements Scheduler {
        final boolean limited;

        Recorder(boolean limited) {
            this.limited = limited;
        }

        @Override
        public void schedule(WorkSpec... specs) {
            // The ids are joined without a separator, so a list entry of "ab" is one call with two
            // specs.
            StringBuilder batch = new StringBuilder();
            for (WorkSpec spec : specs) {
                batch.append(spec.id);
            }
            add(batch.toString());
        }

        @Override
        public void cancel(String workSpecId) {
        }

        @Override
        public boolean hasLimitedSchedulingSlots() {
            return limited;
        }
    }

    private void insert(String id) {
        WorkSpec spec = new WorkSpec(id, "Worker");
        // The start time is the character code of the id's first letter, so specs added later get
        // larger start times.
        spec.periodStartTime = id.charAt(0);
        db.workSpecDao().insertWorkSpec(spec);
    }

    @Test
    public void limitedSchedulersGetUnscheduledSpecsOthersAllEnqueued() {
        Configuration configuration = new Configuration.Builder().build();
        List<Scheduler> schedulers = List.of(new Recorder(true), new Recorder(false));
        insert("a");
        insert("b");
        WorkSchedulers.schedule(configuration, db, schedulers);
        // Both specs of the first run carry the same nonzero scheduleRequestedAt, so they were
        // marked together.
        long scheduledAt = db.workSpecDao().getWorkSpec("a").scheduleRequestedAt;
        assertTrue(scheduledAt > 0);
        assertEquals(scheduledAt, db.workSpecDao().getWorkSpec("b").scheduleRequestedAt);

        // Once marked, the specs go only to the schedulers without limited slots.
        insert("c");
        WorkSchedulers.schedule(configuration, db, schedulers);
        // The limited recorder gets a and b once, then only the new c. The unlimited one gets
        // every enqueued spec on each run.
        assertEquals(List.of("ab", "c"), schedulers.get(0));
        assertEquals(List.of("ab", "abc"), schedulers.get(1));
    }
}
