package app.constraints;

import android.content.Context;

import androidx.work.Logger;
import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method holds lock. Java monitors are reentrant, so onConstraintMet can call areAllConstraintsMet while
 * holding it.
 */
public class ConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {
    public final Object lock;
    public static final String tag = Logger.tagWithPrefix("WorkConstraintsTracker");

    public final WorkConstraintsCallback callback;

    public final ConstraintController<?>[] trackers;



    public ConstraintsTracker(Context context, TaskExecutor taskExecutor, WorkConstraintsCallback callback) {
        // Trackers receive the application context, so none of them keeps a shorter-lived context.
        context = context.getApplicationContext();
        this.callback = callback;
        // areAllConstraintsMet stops at the first tracker whose isWorkSpecConstrained returns true,
        // so the order only changes which tracker gets logged.
        trackers = new ConstraintController[]{
                new BatteryChargingController(context, taskExecutor),
                new BatteryNotLowController(context, taskExecutor),
                new StorageNotLowController(context, taskExecutor),
                new NetworkConnectedController(context, taskExecutor),
                new NetworkUnmeteredController(context, taskExecutor),
                new NetworkNotRoamingController(context, taskExecutor),
                new NetworkMeteredController(context, taskExecutor)
        };
        this.lock = new Object();
    }

    /**
     * Passes to callback.onAllConstraintsMet the ids, in input order, for which areAllConstraintsMet returns true. An empty
     * list is still passed. A null callback drops the result.
     */
    @Override
    public void onConstraintMet(List<String> workSpecIds) {
        synchronized(this.lock) {
            List<String> unconstrainedWorkSpecIds = new ArrayList<>();

            for (String workSpecId : workSpecIds) {
                if (this.areAllConstraintsMet(workSpecId)) {
                    Logger.get().debug(tag, String.format("Constraints met for %s", workSpecId));
                    unconstrainedWorkSpecIds.add(workSpecId);
                }
            }
            if (this.callback != null) {
                this.callback.onAllConstraintsMet(unconstrainedWorkSpecIds);
            }
        }
    }

    @Override
    public void onConstraintNotMet(List<String> workSpecIds) {
        synchronized(this.lock) {
            if (this.callback != null) {
                this.callback.onAllConstraintsNotMet(workSpecIds);
            }
        }
    }

    // Returns true only when no tracker constrains the given work spec.
    public boolean areAllConstraintsMet(String workSpecId) {
        synchronized(this.lock) {
            ConstraintController<?>[] controllers = this.trackers;

            for (ConstraintController<?> tracker : controllers) {
                if (tracker.isWorkSpecConstrained(workSpecId)) {
                    Logger.get().debug(tag, String.format("Work %s constrained by %s", workSpecId, tracker.getClass().getSimpleName()));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Makes three full passes. Every tracker gets setCallback(null) before any gets replace(workSpecs), and
     * setCallback(this) is set again only after all of them have the new specs.
     */
    public void replaceWorkSpecs(Iterable<WorkSpec> workSpecs) {
        synchronized(this.lock) {
            ConstraintController<?>[] controllers = this.trackers;
            int count = controllers.length;

            ConstraintController tracker;
            for(int index = 0; index < count; ++index) {
                tracker = controllers[index];
                tracker.setCallback(null);
            }

            controllers = this.trackers;
            count = controllers.length;

            for(int index = 0; index < count; ++index) {
                tracker = controllers[index];
                tracker.replace(workSpecs);
            }

            controllers = this.trackers;
            count = controllers.length;

            for(int index = 0; index < count; ++index) {
                tracker = controllers[index];
                tracker.setCallback(this);
            }

        }
    }

    public void reset() {
        synchronized(this.lock) {
            ConstraintController<?>[] controllers = this.trackers;

            for (ConstraintController<?> constraintController : controllers) {
                constraintController.reset();
            }

        }
    }
}
