/*
 * Feeds network states into the two WorkManager network constraint controllers. After each state
 * it records whether a spec requiring CONNECTED and a spec requiring METERED are held back. The
 * helper loads both specs with replace and reads each group of three booleans as one NetworkState.
 * It writes C or M for a held-back spec and a dash otherwise, then resets the controller.
 */
package work.constraints;

import static org.junit.Assert.assertEquals;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkControllersTest {

    private static WorkSpec spec(NetworkType type) {
        WorkSpec spec = new WorkSpec(type.name(), "Worker");
        spec.constraints = new Constraints.Builder().setRequiredNetworkType(type).build();
        return spec;
    }

    /** Per network state given as "connected validated metered": which specs are held back. */
    private static String constrained(ConstraintController<NetworkState> controller, boolean... states) {
        controller.replace(List.of(spec(NetworkType.CONNECTED), spec(NetworkType.METERED)));
        StringBuilder held = new StringBuilder();
        for (int i = 0; i < states.length; i += 3) {
            controller.onConstraintChanged(new NetworkState(states[i], states[i + 1], states[i + 2], true));
            held.append(controller.isWorkSpecConstrained("CONNECTED") ? "C" : "-")
                    .append(controller.isWorkSpecConstrained("METERED") ? "M " : "- ");
        }
        controller.reset();
        return held.toString();
    }

    @Test
    public void eachControllerHoldsBackItsOwnSpecsOnTheWrongNetwork() {
        // Runnable::run makes the executor run WorkManager's tasks at once, on the test thread.
        WorkManagerTaskExecutor executor = new WorkManagerTaskExecutor(Runnable::run);
        // A network that is connected but not validated still holds CONNECTED back, so this
        // controller needs validation. It leaves the METERED spec alone in all three states.
        assertEquals("C- C- -- ", constrained(
                new NetworkConnectedController(RuntimeEnvironment.getApplication(), executor),
                false, false, false, true, false, false, true, true, false));
        // Validation does not matter here. A connected, metered network releases METERED even when
        // unvalidated. A connected unmetered network, or a disconnected metered one, holds it
        // back.
        assertEquals("-M -M -- ", constrained(
                new NetworkMeteredController(RuntimeEnvironment.getApplication(), executor),
                true, true, false, false, false, true, true, false, true));
    }
}
