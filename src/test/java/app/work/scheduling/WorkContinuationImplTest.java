/*
 * Tests WorkContinuationImpl's chain bookkeeping and its enqueue. Three one-time requests, delayed
 * by an hour, serve as nodes, and link builds a continuation with no name, the KEEP policy, the
 * given work and the given parents. One test reads ids, prerequisite ids and cycle checks without
 * enqueuing. The other enqueues a parent and its child, then reads their states back through the
 * test's own WorkManager.
 */
package app.work.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkContinuationImplTest {

    /**
     * A worker that succeeds at once. The requests need a concrete Worker class, and their delay
     * keeps it from running during the test.
     */
    public static class Idle extends Worker {
        public Idle(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    // The test's own WorkManager, inline on an in-memory database: no other test's is touched.
    private final WorkManagerImpl manager = new WorkManagerImpl(RuntimeEnvironment.getApplication(),
            new Configuration.Builder().setExecutor(Runnable::run).build(),
            new WorkManagerTaskExecutor(Runnable::run), true);
    // Delayed, so that the work stays enqueued.
    private final OneTimeWorkRequest a = request(), b = request(), c = request();

    /**
     * Each call builds a new request with a fresh id, so every node of a chain is distinct unless
     * the same request object is reused on purpose.
     */
    private static OneTimeWorkRequest request() {
        return new OneTimeWorkRequest.Builder(Idle.class).setInitialDelay(1, TimeUnit.HOURS).build();
    }

    /**
     * parents may be null, which makes a root link.
     */
    private WorkContinuationImpl link(List<WorkContinuationImpl> parents, OneTimeWorkRequest... work) {
        return new WorkContinuationImpl(manager, null, ExistingWorkPolicy.KEEP, List.of(work), parents);
    }

    @Test
    public void chainKeepsIdsAndDirectParentIdsAndFindsCyclesAlongOnePath() {
        WorkContinuationImpl root = new WorkContinuationImpl(manager, List.of(a, b));
        WorkContinuationImpl child = link(List.of(root), c);
        // getIds covers only this link's own work. getAllIds puts every parent's ids before it.
        assertEquals(List.of(c.getStringId()), child.getIds());
        assertEquals(List.of(a.getStringId(), b.getStringId(), c.getStringId()), child.getAllIds());
        // Prerequisites are only the direct parents' ids. The grandchild below sees c, but not a
        // or b.
        assertEquals(Set.of(a.getStringId(), b.getStringId()), WorkContinuationImpl.getAllPrerequisiteIds(child));
        assertEquals(Set.of(c.getStringId()),
                WorkContinuationImpl.getAllPrerequisiteIds(link(List.of(child), request())));

        // Relinking a under root repeats an id already on the path to the root, which is a cycle.
        assertTrue(link(List.of(root), a).hasCycles());
        // A diamond shares its root between two branches, which is no cycle.
        assertFalse(link(List.of(child, link(List.of(root), request())), request()).hasCycles());
    }

    @Test
    public void enqueueStoresTheChainThroughWorkManagerOnce() throws Exception {
        WorkContinuationImpl root = link(null, a);
        WorkContinuationImpl child = link(List.of(root), b);

        // With the inline executor and the in-memory database, the operation is done by the time
        // enqueue returns. The five-second bound only limits a hang.
        Operation operation = child.enqueue();
        assertSame(Operation.SUCCESS, operation.getResult().get(5, TimeUnit.SECONDS));
        // Enqueuing the child also enqueues its parent. A second enqueue hands back the same
        // operation and stores nothing again.
        assertTrue(root.isEnqueued() && child.isEnqueued());
        assertEquals(WorkInfo.State.ENQUEUED, manager.getWorkInfoById(a.getId()).get().getState());
        // The child waits on its parent.
        assertEquals(WorkInfo.State.BLOCKED, manager.getWorkInfoById(b.getId()).get().getState());
        assertSame(operation, child.enqueue());

        // Marked before any enqueue, there is no operation to hand back.
        WorkContinuationImpl marked = link(null, c);
        marked.markEnqueued();
        // enqueue on a link that is already marked gives null.
        assertNull(marked.enqueue());
    }
}
