package app.constraints;

import android.content.Context;

import app.constraints.c_2;

import d2.e_2;
import d2.f_2;
import d2.g_2;
import d2.h_2;

import g2.p_2;

import java.util.ArrayList;
import java.util.List;

import x1.j_2;

/**
 * Every public method holds lock. Java monitors are reentrant, so a() can call isConstrained while
 * holding it.
 */
public class ConstraintsTracker implements d2.c_2.a_2 {
    public final Object lock;
    public static final String tag = j_2.f("WorkConstraintsTracker");

    public final c_2 callback;

    public final d2.c_2<?>[] trackers;



    public ConstraintsTracker(Context context, j2.a_2 taskExecutor, c_2 callback) {
        // Trackers receive the application context, so none of them keeps a shorter-lived context.
        context = context.getApplicationContext();
        this.callback = callback;
        // IsConstrained stops at the first tracker whose d returns true, so the order only changes
        // which tracker gets logged.
        trackers = new d2.c_2[]{
                new d2.a_2(context, taskExecutor),
                new d2.b_2(context, taskExecutor),
                new h_2(context, taskExecutor),
                new d2.d_2(context, taskExecutor),
                new g_2(context, taskExecutor),
                new f_2(context, taskExecutor),
                new e_2(context, taskExecutor)
        };
        this.lock = new Object();
    }

    /**
     * Passes to callback.d the ids, in input order, for which isConstrained returns true. An empty
     * list is still passed. A null callback drops the result.
     */
    @Override
    public void a(List<String> workSpecIds) {
        synchronized(this.lock) {
            List<String> unconstrainedWorkSpecIds = new ArrayList<>();

            for (String workSpecId : workSpecIds) {
                if (this.isConstrained(workSpecId)) {
                    j_2.c().a(tag, String.format("Constraints met for %s", workSpecId));
                    unconstrainedWorkSpecIds.add(workSpecId);
                }
            }
            if (this.callback != null) {
                this.callback.d(unconstrainedWorkSpecIds);
            }
        }
    }

    @Override
    public void b(List<String> workSpecIds) {
        synchronized(this.lock) {
            if (this.callback != null) {
                this.callback.c(workSpecIds);
            }
        }
    }

    // Returns true only when no tracker constrains the given work spec.
    public boolean isConstrained(String workSpecId) {
        synchronized(this.lock) {
            d2.c_2<?>[] controllers = this.trackers;

            for (d2.c_2<?> tracker : controllers) {
                if (tracker.d(workSpecId)) {
                    j_2.c().a(tag, String.format("Work %s constrained by %s", workSpecId, tracker.getClass().getSimpleName()));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Makes three full passes. Every tracker gets g(null) before any gets e(workSpecs), and
     * g(this) is set again only after all of them have the new specs.
     */
    public void replaceWorkSpecs(Iterable<p_2> workSpecs) {
        synchronized(this.lock) {
            d2.c_2<?>[] controllers = this.trackers;
            int count = controllers.length;

            d2.c_2 tracker;
            for(int index = 0; index < count; ++index) {
                tracker = controllers[index];
                tracker.g(null);
            }

            controllers = this.trackers;
            count = controllers.length;

            for(int index = 0; index < count; ++index) {
                tracker = controllers[index];
                tracker.e(workSpecs);
            }

            controllers = this.trackers;
            count = controllers.length;

            for(int index = 0; index < count; ++index) {
                tracker = controllers[index];
                tracker.g(this);
            }

        }
    }

    public void reset() {
        synchronized(this.lock) {
            d2.c_2<?>[] controllers = this.trackers;

            for (d2.c_2<?> constraintController : controllers) {
                constraintController.f();
            }

        }
    }
}
