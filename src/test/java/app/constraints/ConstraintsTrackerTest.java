/*
 * Checks that ConstraintsTracker holds back work that needs charging and reports it as met once a
 * charging broadcast arrives. A sticky battery broadcast sets the device to discharging and
 * unplugged before the tracker starts, so its first reading shows no charging. The executor runs
 * tasks inline through Runnable::run, so callbacks land in the met and notMet lists at once. Each
 * callback adds one list of the work ids it affects.
 */
package app.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstraintsTrackerTest {

    @Test
    public void workWaitingForChargingIsReleasedWhenChargingStarts() {
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast is sticky so that a receiver registered later still receives this state
        // straight away as the current battery status.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        final List<List<String>> met = new ArrayList<>();
        final List<List<String>> notMet = new ArrayList<>();
        ConstraintsTracker tracker = new ConstraintsTracker(context, new WorkManagerTaskExecutor(Runnable::run),
                new WorkConstraintsCallback() {
                    @Override public void onAllConstraintsMet(List<String> ids) { met.add(ids); }
                    @Override public void onAllConstraintsNotMet(List<String> ids) { notMet.add(ids); }
                });
        WorkSpec charging = new WorkSpec("w1", "Worker");
        charging.constraints = new Constraints.Builder().setRequiresCharging(true).build();
        // w2 has no constraints, so it counts as met from the start and never shows up in either
        // callback list.
        WorkSpec free = new WorkSpec("w2", "Worker");

        tracker.replaceWorkSpecs(List.of(charging, free));
        assertFalse(tracker.areAllConstraintsMet("w1"));
        assertTrue(tracker.areAllConstraintsMet("w2"));
        // Only w1 is reported as not met, in exactly one callback.
        assertEquals(List.of(List.of("w1")), notMet);

        context.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
        // The broadcast is delivered through the main looper, so the tracker sees charging only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.areAllConstraintsMet("w1"));
        assertEquals(List.of(List.of("w1")), met);
        tracker.reset();
    }
}
