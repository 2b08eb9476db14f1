/*
 * Drives the section editor through Robolectric against a real DbManager database. Each test
 * stores section S1 of template T1, opens the screen with that section as an extra, works its
 * views, then reads the row back to see what leaving stored. The header is written on back, so
 * most tests end with onBackPressed before querying. The fab sheet and its "other type" dialog
 * each add a question and start the question editor. A SQLite trigger that aborts updates makes
 * the save fail.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.EldanexFilter;
import bradator.android.R;

/** Editing a template section, opened as the section list (ItemListAdapter) opens it. */
@RunWith(RobolectricTestRunner.class)
public class EldanexItemActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DbManager db;
    private EldanexFilter section;

    @Before
    public void sectionInDatabase() {
        // init must run before getInstance on the next line can hand back a database.
        DbManager.init(app);
        db = DbManager.getInstance();
        section = new EldanexFilter();
        section.setItemId("S1");
        section.setEldanexId("T1");
        section.setTitle("Exits");
        db.insertInspectionItem(section);
    }

    /**
     * Builds the intent as the section list does: the section travels as SELECTED_ITEM, and
     * IS_EDITABLE chooses edit or read-only. setup() runs create, start and resume, so the views
     * are ready when it returns.
     */
    private EldanexItemActivity open(boolean editable) {
        Intent intent = new Intent(app, EldanexItemActivity.class);
        intent.putExtra("SELECTED_ITEM", section);
        intent.putExtra("IS_EDITABLE", editable);
        return Robolectric.buildActivity(EldanexItemActivity.class, intent).setup().get();
    }

    @Test
    public void sectionFieldsAreSavedOnLeaving() {
        EldanexItemActivity screen = open(true);
        shadowOf(screen).clickMenuItem(R.id.menu_expand);   // the header shows instead of the questions
        assertEquals(View.VISIBLE, screen.headerTable.getVisibility());
        assertEquals(View.GONE, screen.itemList.getVisibility());
        screen.nameText.setText("Emergency exits");
        screen.weightText.setText("3");
        screen.requiredSwitch.setChecked(true);
        // With the lock switch on, canAddFindings is expected to read false after saving, while
        // name, weight and required map straight across.
        screen.lockSwitch.setChecked(true);
        // Back is where the header fields are written; the read below only sees them after it.
        screen.onBackPressed();

        EldanexFilter saved = db.getInspectionItem(screen, "S1");
        assertEquals("Emergency exits", saved.getTitle());
        // The text "3" is expected to be stored as the double 3.0, compared with zero tolerance.
        assertEquals(3.0, saved.getWeight(), 0.0);
        assertTrue(saved.isRequired());
        assertFalse(saved.canAddFindings());
    }

    @Test
    public void fabSheetAddsAQuestionOfTheChosenTypeAndOpensItsEditor() {
        EldanexItemActivity screen = open(true);
        screen.fab.performClick();
        // The sheet only appears once queued main-looper messages run, hence the idle before the
        // visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.fabSheet.isSheetVisible());
        screen.optionThree.performClick();   // third quick type: "Number"

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TemplateQuestionActivity.class.getName(), next.getComponent().getClassName());
        // The question type goes across as a string: the third quick option gives "3".
        assertEquals("3", ((Eldanex) next.getSerializableExtra("SELECTED_BEHAVIOUR")).getType());

        // "other type": the dialog's spinner position, here "Picklist"
        screen.optionSix.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        ((Spinner) dialog.getDialog().findViewById(R.id.etx_questiontype)).setSelection(9);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();

        ArrayList<Eldanex> questions = db.listBehaviours(screen, "S1");
        // Two questions now exist: the Number one from option three and the Picklist from the
        // dialog, which comes back second.
        assertEquals(2, questions.size());
        assertEquals("10", questions.get(1).getType());
        assertEquals("10", ((Eldanex) shadowOf(screen).getNextStartedActivity().getSerializableExtra("SELECTED_BEHAVIOUR")).getType());
    }

    @Test
    public void lockHidesAddingAndReadOnlyLocksTheHeader() {
        EldanexItemActivity screen = open(true);
        assertEquals(View.VISIBLE, screen.fab.getVisibility());
        // The fab follows the lock switch both ways, so unlocking must bring it back.
        screen.lockSwitch.setChecked(true);
        assertEquals(View.GONE, screen.fab.getVisibility());
        screen.lockSwitch.setChecked(false);
        assertEquals(View.VISIBLE, screen.fab.getVisibility());

        // IS_EDITABLE false hides the fab and disables the header controls, the lock switch
        // included.
        EldanexItemActivity readOnly = open(false);
        assertEquals(View.GONE, readOnly.fab.getVisibility());
        assertFalse(readOnly.nameText.isEnabled());
        assertFalse(readOnly.lockSwitch.isEnabled());
    }

    @Test
    public void withoutASectionTheScreenOpensAndLeaves() {
        // No SELECTED_ITEM extra at all: the screen must still open, and back must still finish
        // it.
        EldanexItemActivity screen = Robolectric.buildActivity(EldanexItemActivity.class,
                new Intent(app, EldanexItemActivity.class)).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedSaveKeepsTheScreenOpen() {
        EldanexItemActivity screen = open(true);
        // The trigger aborts every UPDATE on inspection_item, so the save on back fails and the
        // screen is expected to stay open.
        db.getDatabase().execSQL("CREATE TRIGGER fail BEFORE UPDATE ON inspection_item BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFractionalWeightIsKeptWhenLeavingUnchanged() {
        // A weight of 2.6 stored before opening must come back as 2.6 after leaving untouched, so
        // the weight field must not round it on the way through.
        section.setWeight(2.6);
        db.updateInspectionItem(section);
        EldanexItemActivity screen = open(true);
        screen.onBackPressed();
        assertEquals(2.6, db.getInspectionItem(screen, "S1").getWeight(), 0.0);
    }
}
