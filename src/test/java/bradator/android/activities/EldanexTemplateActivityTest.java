/*
 * Drives the template editor through Robolectric against a real DbManager database. Each test
 * starts from one required template T1, whose site code is TEMPLATE, passed to the screen as an
 * extra. The tests check that header edits are written on back and that the fab adds a section and
 * opens its editor. The start menu's dialog copies the template, with its sections and questions,
 * into a new inspection and opens it. Triggers on the eldanex table make writes fail, and a failed
 * save or insert must keep the screen open or start nothing.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;

/** Editing a template, opened as the templates list (EldanexAdapter) opens it. */
@RunWith(RobolectricTestRunner.class)
public class EldanexTemplateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DbManager db;
    private Eldanex2 template;

    @Before
    public void templateInDatabase() {
        // AsyncTasks the screen starts run at once on the calling thread, so their database writes
        // are done before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DbManager.init(app);
        db = DbManager.getInstance();
        template = new Eldanex2();
        template.setEldanexId("T1");
        template.setName("Fire check");
        template.setSiteCode("TEMPLATE");
        template.setRequired(true);   // required
        db.insertEldanex(template);
    }

    /**
     * Opened as the templates list opens it: the template goes as SELECTED_ELDANEX, and no edit
     * flag is passed.
     */
    private EldanexTemplateActivity open() {
        Intent intent = new Intent(app, EldanexTemplateActivity.class);
        intent.putExtra("SELECTED_ELDANEX", template);
        return Robolectric.buildActivity(EldanexTemplateActivity.class, intent).setup().get();
    }

    @Test
    public void headerIsSavedOnLeaving() {
        EldanexTemplateActivity screen = open();
        // On opening, the header is hidden and the section list shows.
        assertEquals(View.GONE, screen.headerTable.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.menu_expand);   // the header shows instead of the sections
        assertEquals(View.VISIBLE, screen.headerTable.getVisibility());
        assertEquals(View.GONE, screen.itemList.getVisibility());
        screen.nameField.setText("Fire safety");
        screen.authorField.setText("Ann");
        screen.langField.setText("en");
        screen.commentsField.setText("Yearly");
        screen.lockSwitch.setChecked(true);
        screen.requiredSwitch.setChecked(false);
        // Fields land in columns not named like them: author reads back as subtitle, language as
        // comment and comments as creator. The lock switch on turns canAddSections off.
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        Eldanex2 saved = db.getEldanex(screen, "T1");
        assertEquals("Fire safety", saved.getName());
        assertEquals("Ann", saved.getSubtitle());
        assertEquals("en", saved.getComment());
        assertEquals("Yearly", saved.getCreator());
        assertFalse(saved.canAddSections());
        assertFalse(saved.isRequired());
    }

    @Test
    public void fabAddsASectionAndOpensItsEditor() {
        EldanexTemplateActivity screen = open();
        // One fab tap inserts a section under T1 and starts its editor, with no dialog in between.
        screen.fab.performClick();

        ArrayList<EldanexFilter> sections = db.listInspectionItems(screen, "T1");
        assertEquals(1, sections.size());
        assertEquals("New section", sections.get(0).getTitle());
        // a required template makes its sections answer-required; adding questions stays possible
        assertTrue(sections.get(0).isRequired());
        assertTrue(sections.get(0).canAddFindings());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EldanexItemActivity.class.getName(), next.getComponent().getClassName());
        // The new section is handed over by its id, with IS_NEW_GUI set so the editor opens in the
        // newer layout.
        assertTrue(next.getBooleanExtra("IS_NEW_GUI", false));
        assertEquals(sections.get(0).getItemId(), ((EldanexFilter) next.getSerializableExtra("SELECTED_ITEM")).getItemId());
    }

    @Test
    public void startMakesAnInspectionFromTheTemplate() {
        EldanexFilter section = new EldanexFilter();
        section.setItemId("S1");
        section.setEldanexId("T1");
        section.setTitle("Exits");
        db.insertInspectionItem(section);
        Eldanex question = new Eldanex();
        question.setUuid("Q1");
        question.setSectionId("S1");
        question.setType("1");
        question.setQuestionText("Exit signs lit");
        db.insertBehaviour(question);

        EldanexTemplateActivity screen = open();
        // The start menu shows a dialog tagged "dialog"; it is committed only after the looper
        // idles.
        shadowOf(screen).clickMenuItem(R.id.menu_start);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.etx_desc)).setText("Plant 3");
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        // This second idle lets the copy and the activity start that follows the OK click
        // complete.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InspectionActivity.class.getName(), next.getComponent().getClassName());
        Eldanex2 inspection = (Eldanex2) next.getSerializableExtra("SELECTED_ELDANEX");
        assertEquals("Plant 3", inspection.getName());
        // The new inspection has its own id, and the section and its question are copied under it.
        ArrayList<EldanexFilter> copied = db.listInspectionItems(screen, inspection.getEldanexId());
        assertEquals(1, copied.size());
        assertEquals("Exits", copied.get(0).getTitle());
        assertEquals("Exit signs lit", db.listBehaviours(screen, copied.get(0).getItemId()).get(0).getQuestionText());
        // the template keeps its own section
        assertEquals(1, db.listInspectionItems(screen, "T1").size());
    }

    /**
     * Creates a trigger on eldanex that aborts the given write event, so after this call every
     * write of that kind to the table fails.
     */
    private void failWrites(String when) {
        db.getDatabase().execSQL("CREATE TRIGGER fail BEFORE " + when + " ON eldanex BEGIN SELECT RAISE(ABORT, 'disk full'); END");
    }

    @Test
    public void aFailedSaveKeepsTheScreenOpen() {
        EldanexTemplateActivity screen = open();
        failWrites("UPDATE");
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aBlankInspectionThatWasNotStoredOpensNothing() {
        EldanexTemplateActivity screen = open();
        failWrites("INSERT");
        // Called directly with the insert made to fail: no inspection row exists, so no activity
        // may be started.
        screen.createInspection("Plant 3", 0, false);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
