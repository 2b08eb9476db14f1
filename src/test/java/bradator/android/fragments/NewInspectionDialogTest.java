/*
 * Tests NewInspectionDialog on MainActivity. OK with an empty description must leave the dialog
 * open, keep the inspection count and start nothing; after a description is typed, OK closes the
 * dialog, adds one inspection and starts InspectionActivity. inspections reads the count from the
 * database before and after each click.
 */
package bradator.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.eldanex.DbManager;
import bradator.android.R;
import bradator.android.activities.InspectionActivity;
import bradator.android.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NewInspectionDialogTest {

    private static int inspections() {
        HashMap<String, Integer> counts = new HashMap<>();
        DbManager.getInstance().countWalkabouts(counts);
        // countWalkabouts fills counts by key; the O entry is used here, and a missing key counts
        // as 0.
        return counts.containsKey("O") ? counts.get("O") : 0;
    }

    @Test
    public void refusesAnEmptyDescriptionThenCreatesABlankInspection() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops any intent MainActivity started during setup, so later checks only see what the
        // dialog starts.
        shadowOf(main).getNextStartedActivity();
        NewInspectionDialog dialog = NewInspectionDialog.newInstance("");
        dialog.show(main.getFragmentManager(), "new");
        shadowOf(Looper.getMainLooper()).idle();
        // Baseline count taken after setup, so inspections already present do not matter.
        int before = inspections();

        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(before, inspections());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) dialog.getDialog().findViewById(R.id.etx_desc)).setText("Warehouse");
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        assertEquals(before + 1, inspections());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InspectionActivity.class.getName(), started.getComponent().getClassName());
    }
}
