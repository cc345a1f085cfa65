package app.tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * Base class that tracks the state of a constraint and notifies its listeners of changes.
 *
 * @param <T> Specifies an associated generic type.
 */
public abstract class ConstraintTracker<T> {
    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");
    private final Object mLock = new Object();
    protected final Context mAppContext;
    protected final TaskExecutor mTaskExecutor;
    /**
     * Insertion order is kept for delivery, and adding a listener that is already registered
     * changes nothing.
     */
    private final Set<ConstraintListener<T>> mListeners = new LinkedHashSet<>();
    T mCurrentState;

    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        mAppContext = context.getApplicationContext();
        mTaskExecutor = taskExecutor;
    }

    public abstract T computeInitialState();

    public abstract void startTracking();

    public abstract void stopTracking();

    /**
     * Adds a {@link  ConstraintListener} to track for changes in state.
     *
     * @param listener The {@link  ConstraintListener} to add
     */
    public void addListener(ConstraintListener<T> listener) {
        synchronized (mLock) {
            if (mListeners.add(listener)) {
                // Only the first listener computes the initial state and starts tracking. Later
                // listeners just receive the state already held.
                if (mListeners.size() == 1) {
                    mCurrentState = computeInitialState();
                    Logger.get().debug(TAG,
                            String.format("%s: initial state = %s", getClass().getSimpleName(),
                                    mCurrentState));
                    // The initial state is stored before tracking starts, so the new listener
                    // below is always handed a computed value.
                    startTracking();
                }
                // Send the current state to the listener immediately.
                listener.onConstraintChanged(mCurrentState);
            }
        }
    }

    /**
     * Removes a {@link  ConstraintListener} to track for changes on state.
     *
     * @param listener The {@link  ConstraintListener} to remove
     */
    public void removeListener(ConstraintListener<T> listener) {
        synchronized (mLock) {
            // Tracking stops only when the last registered listener leaves. Removing an unknown
            // listener does nothing.
            if (mListeners.remove(listener) && mListeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    /**
     * Sets the current state and notifies the listeners on the background executor if the
     * state has changed.
     *
     * @param state The new state
     */
    public void setState(final T state) {
        synchronized (mLock) {
            // The identity test covers null to null without calling equals. A change from a value
            // to null notifies, and so does a change from null to a value.
            if (mCurrentState != state && (mCurrentState == null || !mCurrentState.equals(state))) {
                mCurrentState = state;

                // Snapshot taken under the lock, so later add or remove calls do not alter this
                // delivery round.
                final List<ConstraintListener<T>> listenersCopy = new ArrayList<>(mListeners);
                mTaskExecutor.getBackgroundExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (ConstraintListener<T> listener : listenersCopy) {
                            listener.onConstraintChanged(mCurrentState);
                        }
                    }
                });
            }
        }
    }
}
