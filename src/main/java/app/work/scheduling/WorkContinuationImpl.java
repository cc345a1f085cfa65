/*
 * Builds a link from a list of requests and optional parent links, gathering ids while it is
 * built. enqueue hands the link to the library's EnqueueRunnable on the background executor until
 * markEnqueued is called. hasCycles walks the parent graph and looks for an id that reappears.
 */
package app.work.scheduling;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Logger;
import androidx.work.Operation;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.EnqueueRunnable;

/**
 * One link in a chain of work requests. workIds holds only this link's own ids. allIds holds every
 * parent's allIds, in parent order, followed by this link's own ids. It extends the library's link,
 * which the library's EnqueueRunnable takes.
 */
public class WorkContinuationImpl extends androidx.work.impl.WorkContinuationImpl {

    private static final String logTag = Logger.tagWithPrefix("WorkContinuationImpl");

    private final WorkManagerImpl manager;
    private final String name;
    private final ExistingWorkPolicy policy;
    private final List<? extends WorkRequest> work;
    private final List<String> workIds;
    private final List<String> allIds;
    private final List<WorkContinuationImpl> parents;
    private boolean enqueued;
    private Operation operation;

    public WorkContinuationImpl(WorkManagerImpl manager, List<? extends WorkRequest> work) {
        this(manager, null, ExistingWorkPolicy.KEEP, work, null);
    }

    public WorkContinuationImpl(WorkManagerImpl manager,
                                String name,
                                ExistingWorkPolicy policy,
                                List<? extends WorkRequest> work,
                                List<WorkContinuationImpl> parents) {
        // The parents are copied into a list of the library's type, because a List of this
        // subclass is not a List of the library class.
        super(manager, name, policy, work, parents == null ? null
                : new ArrayList<androidx.work.impl.WorkContinuationImpl>(parents));
        this.manager = manager;
        this.name = name;
        this.policy = policy;
        this.work = work;
        this.parents = parents;
        this.workIds = new ArrayList<>(work.size());
        this.allIds = new ArrayList<>();
        // Parent ids come first, in parent order: parents with allIds [a] and [b, c] plus own ids
        // [d] give [a, b, c, d]. It is a list, so a shared ancestor's ids appear once for each
        // path.
        if (parents != null) {
            for (WorkContinuationImpl parent : parents) {
                allIds.addAll(parent.allIds);
            }
        }
        for (int index = 0; index < work.size(); index++) {
            String id = work.get(index).getStringId();
            workIds.add(id);
            allIds.add(id);
        }
    }

    /**
     * enqueue() does not set the flag itself; until markEnqueued runs, each call starts another
     * runnable. Once the flag is set, later calls only log and return the Operation stored
     * earlier.
     */
    public Operation enqueue() {
        if (!enqueued) {
            EnqueueRunnable runnable = new EnqueueRunnable(this);
            manager.getWorkTaskExecutor().executeOnBackgroundThread(runnable);
            operation = runnable.getOperation();
        } else {
            Logger.get().warning(logTag,
                    String.format("Already enqueued work ids (%s)", TextUtils.join(", ", workIds)));
        }
        return operation;
    }

    public ExistingWorkPolicy getExistingWorkPolicy() {
        return policy;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public List<String> getIds() {
        return workIds;
    }

    public String getName() {
        return name;
    }


    // Raw, so that it overrides the library's getter of the same parents.
    @SuppressWarnings("rawtypes")
    public List getParents() {
        return parents;
    }

    public List<? extends WorkRequest> getWork() {
        return work;
    }

    public WorkManagerImpl getWorkManagerImpl() {
        return manager;
    }

    public boolean hasCycles() {
        return WorkContinuationImpl.hasCircularDependency(this, new HashSet<String>());
    }

    /**
     * prerequisiteIds holds the ids of the links on the current path from the start link down to
     * current. It returns true when one of them is also an id of a direct parent of current. For
     * example, with link B whose parent A has id b, the set {b} matches the parent ids {b}.
     */
    private static boolean hasCircularDependency(WorkContinuationImpl current,
                                                 Set<String> prerequisiteIds) {

        prerequisiteIds.addAll(current.getIds());

        Set<String> allPrerequisiteIds = getAllPrerequisiteIds(current);
        for (String id : prerequisiteIds) {
            if (allPrerequisiteIds.contains(id)) {
                return true;
            }
        }

        List<WorkContinuationImpl> parents = current.getParents();
        if (parents != null && !parents.isEmpty()) {
            for (WorkContinuationImpl parent : parents) {
                if (hasCircularDependency(parent, prerequisiteIds)) {
                    return true;
                }
            }
        }

        // On the way back, current's ids are removed, so sibling branches see only their own path.
        prerequisiteIds.removeAll(current.getIds());
        return false;
    }

    public boolean isEnqueued() {
        return enqueued;
    }

    public void markEnqueued() {
        this.enqueued = true;
    }

    /**
     * @param current The current {@link WorkContinuationImpl}.
     * @return The set of all {@code prerequisiteIds} of all parent {@link WorkContinuationImpl}.
     */
    public static Set<String> getAllPrerequisiteIds(WorkContinuationImpl current) {
        Set<String> result = new HashSet<>();
        List<WorkContinuationImpl> parents = current.getParents();
        if (parents != null && !parents.isEmpty()) {
            for (WorkContinuationImpl parent : parents) {
                result.addAll(parent.getIds());
            }
        }
        return result;
    }
}
