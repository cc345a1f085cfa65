package work.constraints;

import android.content.Context;

import app.task.TaskExecutor;
import app.tracker.Trackers;
import work.NetworkType;
import work.model.WorkSpec;
import work.state.NetworkState;

public class NetworkConnectedController extends ConstraintController<NetworkState> {

    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        // Applies only to specs that require NetworkType.CONNECTED.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    boolean isConstrained(NetworkState state) {
        // A connected but unvalidated network still counts as constrained; both flags must be
        // true.
        return !state.isConnected() || !state.isValidated();
    }
}
