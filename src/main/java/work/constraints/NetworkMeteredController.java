/*
 * Constraint controller for work that requires a metered network. It applies only to WorkSpecs
 * whose required network type is METERED, reads network state from the shared tracker, and keeps
 * that work constrained while there is no connection or the connection is unmetered. Validation is
 * not checked here.
 */
package work.constraints;

import android.content.Context;

import androidx.work.Logger;
import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.controllers.OpenConstraintController;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public class NetworkMeteredController extends OpenConstraintController<NetworkState> {

    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    protected boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    protected boolean isConstrained(NetworkState state) {
        return !state.isConnected() || !state.isMetered();
    }
}
