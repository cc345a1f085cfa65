/*
 * Checks HandlerScheduler against the paused Robolectric main looper. Two tasks are posted with
 * different delays, one of them is cancelled, and virtual time is moved on in two steps.
 */
package app.work.scheduling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandlerSchedulerTest {

    @Test
    public void runsOnTheMainLooperAfterTheDelayUnlessCancelled() {
        List<String> ran = new ArrayList<>();
        Runnable kept = () -> ran.add("kept");
        Runnable dropped = () -> ran.add("dropped");
        HandlerScheduler scheduler = new HandlerScheduler();

        scheduler.scheduleWithDelay(100, kept);
        scheduler.scheduleWithDelay(50, dropped);
        scheduler.cancel(dropped);
        // At 99 ms neither task has run, including the cancelled one due at 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(List.of(), ran);
        // One more millisecond reaches 100 ms, and only the kept task runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("kept"), ran);
    }
}
