package androidx.work.impl.constraints.controllers;

import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

/**
 * Base of the app's own network controllers: the library's ConstraintController keeps its
 * constructor and abstract members package-private, so they are opened here for subclasses.
 */
public abstract class OpenConstraintController<T> extends ConstraintController<T> {

    protected OpenConstraintController(ConstraintTracker<T> tracker) {
        super(tracker);
    }

    @Override
    protected abstract boolean hasConstraint(WorkSpec workSpec);

    @Override
    protected abstract boolean isConstrained(T state);
}
