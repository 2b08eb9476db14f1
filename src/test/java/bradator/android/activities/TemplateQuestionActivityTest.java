/*
 * Tests TemplateQuestionActivity opened by an intent that carries a question and an editable flag.
 * Each test stores question Q1 in section S1 through question, opens the editor with open and
 * reads the stored row back through stored after onBackPressed, where the editor is expected to
 * save. The question type decides which rows show: type 1 has score rows, type 10 has a picklist
 * with sample buttons. Further cases cover a save the database refuses and read-only mode
 * surviving recreation.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import app.core.EldanexJson;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;

/** The template question editor, opened as the question list (QuestionTemplateAdapter) opens it. */
@RunWith(RobolectricTestRunner.class)
public class TemplateQuestionActivityTest {

    /**
     * Robolectric's application, used both to open the database and to build the intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DbManager db;

    @Before
    public void openDatabase() {
        // Opens the database before every test so each test's own inserts and reads go through it.
        DbManager.init(app);
        db = DbManager.getInstance();
    }

    private Eldanex question(String type) {
        Eldanex q = new Eldanex();
        q.setUuid("Q1");
        q.setSectionId("S1");
        q.setType(type);
        q.setQuestionText("New Question");
        db.insertBehaviour(q);
        return q;
    }

    private ActivityController<TemplateQuestionActivity> open(Eldanex q, boolean editable) {
        Intent intent = new Intent(app, TemplateQuestionActivity.class);
        intent.putExtra("SELECTED_BEHAVIOUR", q);
        intent.putExtra("IS_EDITABLE", editable);
        return Robolectric.buildActivity(TemplateQuestionActivity.class, intent).setup();
    }

    private Eldanex stored(TemplateQuestionActivity screen) {
        // Section S1 holds only Q1 here, so the first behaviour listed is the question under test.
        return db.listBehaviours(screen, "S1").get(0);
    }

    @Test
    public void yesNoScoresAreSavedOnLeaving() {
        TemplateQuestionActivity screen = open(question("1"), true).get();
        // Type 1 shows the ok and fail score rows and hides the picklist row.
        assertEquals(View.VISIBLE, screen.row5.getVisibility());   // ok score
        assertEquals(View.VISIBLE, screen.row6.getVisibility());   // fail score
        assertEquals(View.GONE, screen.row9.getVisibility());      // no picklist
        screen.questionText.setText("Exit signs lit");
        screen.descriptionText.setText("Check every floor");
        // The toggle changes the type from 1 to 2, checked after saving.
        screen.questionToggle2.performClick();                     // yes/no instead of pass/fail
        screen.valueLabel1Edit.setText("2.5");
        screen.valueLabel2Edit.setText("-1");
        screen.mandatorySwitch.setChecked(true);
        screen.onBackPressed();

        Eldanex saved = stored(screen);
        assertEquals("Exit signs lit", saved.getQuestionText());
        assertEquals("Check every floor", saved.getExtendedDesc());
        assertEquals("2", saved.getType());
        // The two scores are stored in the hour and minute fields: 2.5 and -1.
        assertEquals(2.5, saved.getHour(), 0.0);
        assertEquals(-1.0, saved.getMinute(), 0.0);
        assertTrue(saved.isRequired());
    }

    @Test
    public void picklistSampleIsSavedAndShownAgain() {
        // Type 10 shows the picklist row and the sample buttons.
        TemplateQuestionActivity screen = open(question("10"), true).get();
        assertEquals(View.VISIBLE, screen.row9.getVisibility());
        assertEquals(View.VISIBLE, screen.samplesRow.getVisibility());
        screen.sampleButton1.performClick();
        screen.onBackPressed();

        // The picklist is kept as pairs in labelTwo; the first sample gives three labels with
        // scores 10, 5 and 0.
        Pair<List<String>, List<String>> items = EldanexJson.parseListItemPairs(stored(screen).getLabelTwo());
        assertEquals(Arrays.asList("Good", "Regular", "Bad"), items.first);
        assertEquals(Arrays.asList("10.0", "5.0", "0.0"), items.second);
        TemplateQuestionActivity again = open(stored(screen), true).get();
        // On reopening, each item is one line of label;score, with the last item shown without its
        // score.
        assertEquals("Good;10.0\nRegular;5.0\nBad\n", again.picklistEdit.getText().toString());
    }

    @Test
    public void failedSaveKeepsTheScreenOpen() {
        TemplateQuestionActivity screen = open(question("1"), true).get();
        // query_only makes SQLite reject every write, so the save on leaving fails and the screen
        // must not finish.
        db.getDatabase().execSQL("PRAGMA query_only = ON");   // writes refused
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void notEditableIsReadOnlyAlsoAfterRecreation() {
        ActivityController<TemplateQuestionActivity> controller = open(question("11"), false);
        assertFalse(controller.get().questionText.isEnabled());
        assertFalse(controller.get().weightEdit.isEnabled());
        // recreate destroys the activity and rebuilds it from saved state, so the read-only
        // setting has to be applied again from the intent.
        controller.recreate();
        assertFalse(controller.get().questionText.isEnabled());
        assertFalse(controller.get().questionToggle1.isEnabled());
    }
}
