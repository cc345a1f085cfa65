package work.constraints;

import android.content.Context;

import app.task.TaskExecutor;
import app.tracker.Trackers;
import work.Logger;
import work.NetworkType;
import work.model.WorkSpec;
import work.state.NetworkState;

public class NetworkMeteredController extends ConstraintController<NetworkState> {

    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        // Uses the network state tracker from Trackers, as the connected-network controller does.
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        // Applies only to specs whose required network type is NetworkType.METERED.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isConstrained(NetworkState state) {
        return !state.isConnected() || !state.isNotMetered();
    }
}
