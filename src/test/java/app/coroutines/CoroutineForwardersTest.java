/*
 * Tests Java calls into the coroutine launch and job helpers, including the $default forms, whose
 * int mask marks which arguments take their defaults. The scope uses the Unconfined dispatcher, so
 * a launched body runs in the calling thread before the call returns.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

public class CoroutineForwardersTest {

    @Test
    public void launchHonoursTheStartAndItsDefaultMask() {
        List<String> ran = new ArrayList<>();
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());

        // LAZY only creates the job, so the list stays empty until start() runs the body, and the
        // job completes before start() returns.
        Job lazy = CoroutineLaunchKt.launch(scope, EmptyCoroutineContext.INSTANCE,
                CoroutineStart.LAZY, (s, continuation) -> ran.add("lazy"));
        assertEquals(List.of(), ran);
        lazy.start();
        assertTrue(lazy.isCompleted());

        // Mask bits 1 and 2 replace the context and the LAZY start given with the defaults.
        CoroutineLaunchKt.launch$default(scope, null, CoroutineStart.LAZY, (s, c) -> ran.add("default"), 3, null);
        // The default start runs the body at once, so "default" is added without any start() call.
        assertEquals(List.of("lazy", "default"), ran);
    }

    @Test
    public void cancellingAParentJobCancelsOnlyItsChildren() {
        CompletableJob parent = CoroutineScopesKt.createJob(null);
        CompletableJob child = CoroutineScopesKt.createJob(parent);
        // Mask bit 1 drops the parent given here, and the cause given below.
        CompletableJob orphan = CoroutineScopesKt.createJob$default(parent, 1, null);

        // The cancel reaches child, created with parent as its parent, but not orphan, whose
        // parent argument was dropped.
        CoroutineScopesKt.cancel$default(parent, new CancellationException("kept?"), 1, null);
        assertTrue(parent.isCancelled() && child.isCancelled());
        assertFalse("kept?".equals(parent.getCancellationException().getMessage()));
        assertFalse(orphan.isCancelled());

        CoroutineScopesKt.cancel(orphan, new CancellationException("stop"));
        assertEquals("stop", orphan.getCancellationException().getMessage());
    }
}
