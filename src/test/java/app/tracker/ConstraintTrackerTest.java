/*
 * Checks the listener bookkeeping of a ConstraintTracker subclass that logs its three hooks into
 * calls and starts from the state idle. The task executor runs everything inline, so every hook
 * and listener call has finished before the next line runs.
 */
package app.tracker;

import static org.junit.Assert.assertEquals;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConstraintTrackerTest {
    /**
     * Shared log of the tracker's hooks, in the order they ran.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * An anonymous subclass, so each hook only logs its name and the initial state is fixed.
     */
    private final ConstraintTracker<String> tracker = new ConstraintTracker<String>(
            RuntimeEnvironment.getApplication(), new WorkManagerTaskExecutor(Runnable::run)) {
        @Override
        public String computeInitialState() {
            calls.add("initial");
            return "idle";
        }

        @Override
        public void startTracking() {
            calls.add("start");
        }

        @Override
        public void stopTracking() {
            calls.add("stop");
        }
    };

    @Test
    public void listenersGetTheStateAndItsChangesWhileTracked() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        ConstraintListener<String> one = first::add;
        ConstraintListener<String> two = second::add;

        // The first listener triggers computeInitialState and then startTracking, and each new
        // listener is handed the current state. The repeated add of one and the second busy are
        // expected to deliver nothing new.
        tracker.addListener(one);
        tracker.addListener(two);
        tracker.addListener(one);
        tracker.setState("busy");
        tracker.setState("busy");
        tracker.removeListener(two);
        // null counts as a state change and is delivered to one. Removing two a second time
        // changes nothing, and tracking keeps running while one remains.
        tracker.setState(null);
        tracker.removeListener(two);
        assertEquals(List.of("initial", "start"), calls);
        assertEquals(List.of("idle", "busy"), second);
        assertEquals(Arrays.asList("idle", "busy", null), first);

        // Removing the last listener is what brings stopTracking.
        tracker.removeListener(one);
        assertEquals(List.of("initial", "start", "stop"), calls);
    }
}
