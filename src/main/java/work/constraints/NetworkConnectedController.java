/*
 * Constraint controller for work that needs a connected network. It applies to a WorkSpec only
 * when the required network type is CONNECTED, and it holds such work back while the network state
 * from the shared tracker is not connected or not validated.
 */
package work.constraints;

import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.controllers.OpenConstraintController;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public class NetworkConnectedController extends OpenConstraintController<NetworkState> {

    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    protected boolean isConstrained(NetworkState state) {
        return !state.isConnected() || !state.isValidated();
    }
}
