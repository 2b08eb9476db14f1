/*
 * Tests EditFindingValueDialog for findings with two numbers (type 5) and with an option list
 * (type 10), shown in a bare AppCompat host. show records each validator call as v1|v2 in applied
 * and returns accept, so a test decides whether OK may close the dialog. The finding's day value
 * selects the order rule between the two numbers: with 2 the first must be at least the second,
 * with 1 strictly greater. The checks also cover error placement, a comma-decimal default locale,
 * an empty option list and recreation of the host.
 */
package bradator.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.eldanex.Eldanex;
import bradator.android.R;

@RunWith(RobolectricTestRunner.class)
public class EditFindingValueDialogTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat widgets need an AppCompat theme, and setTheme must come before
            // super.onCreate to apply to this activity.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Collects validator calls over every dialog a test shows, in order.
     */
    private final List<String> applied = new ArrayList<>();
    private boolean accept;

    private EditFindingValueDialog show(Eldanex finding) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The listener receives the finding and both values as typed; its return value decides
        // whether OK closes the dialog.
        EditFindingValueDialog dialog = EditFindingValueDialog.newInstance(finding, (f, v1, v2) -> {
            applied.add(v1 + "|" + v2);
            return accept;
        });
        // Uses the platform fragment manager, as EditFindingValueDialog is an android.app
        // fragment.
        dialog.show(host.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static Eldanex twoNumbers(double order) {
        Eldanex finding = new Eldanex();
        finding.setType("5");
        // The day field carries the order rule checked in orderRuleMarksTheEditedField.
        finding.setDay(order);
        return finding;
    }

    @Test
    public void orderRuleMarksTheEditedField() {
        // day 2: the first value must be >= the second
        EditFindingValueDialog dialog = show(twoNumbers(2.0));
        dialog.value1Edit.setText("3");
        dialog.value2Edit.setText("5");
        assertNull(dialog.value1Edit.getError());
        // The error goes on the field just edited and cites the other value: 3 then 5 puts Must be
        // <= 3.0 on the second field.
        assertEquals("Must be <= 3.0", dialog.value2Edit.getError().toString());

        dialog.value1Edit.setText("4");
        // Editing the first field to 4 moves the check there: 4 is below 5, so it cites 5.0.
        assertEquals("Must be >= 5.0", dialog.value1Edit.getError().toString());

        dialog.value1Edit.setText("5");
        // 5 >= 5 satisfies the rule, and both errors are cleared, including the one left on the
        // second field.
        assertNull(dialog.value1Edit.getError());
        assertNull(dialog.value2Edit.getError());

        // day 1: strictly greater, so equal values are refused
        dialog = show(twoNumbers(1.0));
        dialog.value2Edit.setText("0");
        dialog.value1Edit.setText("0");
        // Under the strict rule 0 and 0 fail, so the first field reads Must be > 0.0.
        assertEquals("Must be > 0.0", dialog.value1Edit.getError().toString());

        dialog.value1Edit.setText("");
        // An empty field is flagged as required before any comparison.
        assertEquals("Required", dialog.value1Edit.getError().toString());
    }

    @Test
    public void okStaysOpenUntilTheValidatorAccepts() {
        EditFindingValueDialog dialog = show(twoNumbers(0));
        dialog.value1Edit.setText("1.5");
        dialog.value2Edit.setText("-2");

        accept = false;
        // OK calls the validator; a false return leaves the dialog showing.
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());

        accept = true;
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After dismissal getDialog may be null, so a null dialog counts as closed.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        // Both clicks reached the validator with the same typed values, giving two entries.
        assertEquals("[1.5|-2, 1.5|-2]", applied.toString());
    }

    @Test
    public void aCommaLocaleStillShowsAndChecksStoredFractions() {
        Locale before = Locale.getDefault();
        // The German locale uses a comma decimal separator; the stored 12.5 must still appear as
        // 12.5 and be compared as a number.
        Locale.setDefault(Locale.GERMANY);
        try {
            Eldanex finding = twoNumbers(1.0);
            finding.setHour(12.5);
            finding.setMinute(2.25);
            EditFindingValueDialog dialog = show(finding);
            assertEquals("12.5", dialog.value1Edit.getText().toString());
            dialog.value2Edit.setText("20.5");
            // With day 1 the second value must be below the first, so 20.5 is refused against
            // 12.5.
            assertEquals("Must be < 12.5", dialog.value2Edit.getError().toString());
        } finally {
            // Restores the default locale so later tests in the same JVM are not affected.
            Locale.setDefault(before);
        }
    }

    @Test
    public void anEmptyOptionListOkJustCloses() {
        Eldanex finding = new Eldanex();
        finding.setType("10");
        EditFindingValueDialog dialog = show(finding);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        // With no options the validator is never called, so applied stays empty.
        assertTrue(applied.isEmpty());
    }

    @Test
    public void aDialogRecreatedWithTheScreenClosesInsteadOfCrashing() {
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        FragmentTransaction ft = host.get().getFragmentManager().beginTransaction();
        // Adding to the back stack makes the recreated host restore the dialog fragment, which is
        // then expected to remove itself.
        ft.addToBackStack(null);   // as QuestionAdapter shows it
        EditFindingValueDialog.newInstance(twoNumbers(0), (f, v1, v2) -> true).show(ft, "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.get().getFragmentManager().findFragmentByTag("dialog"));
    }
}
