/*
 * Drives InspectionItemActivity under Robolectric against a real DbManager database that is seeded
 * with one inspection, E1, holding one section, S1. Each test builds the screen from an intent
 * carrying the section, the inspection and an editable flag. It then acts on the screen's public
 * widgets and checks what DbManager holds afterwards, not what the screen shows. Every test relies
 * on the seeding in the @Before method, so DbManager.init must run before each one. The main
 * looper is paused, so work the screen posts only happens once idle() drains it.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;

/** A section of an inspection, opened as the section list (ItemListAdapter) opens it. */
@RunWith(RobolectricTestRunner.class)
public class InspectionItemActivityTest {

    /**
     * The Robolectric application is read at construction, which is fine because JUnit creates a
     * fresh instance of this class for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DbManager db;
    private Eldanex2 inspection;
    private EldanexFilter section;

    /**
     * The inspection and section rows are inserted first, and only then is the route list set on
     * the in-memory inspection that later travels in the intent extras.
     */
    @Before
    public void inspectionWithASection() {
        DbManager.init(app);
        db = DbManager.getInstance();
        inspection = new Eldanex2();
        inspection.setEldanexId("E1");
        db.insertEldanex(inspection);
        section = new EldanexFilter();
        section.setItemId("S1");
        section.setEldanexId("E1");
        section.setTitle("Doors");
        db.insertInspectionItem(section);
        ArrayList<EldanexFilter> sections = new ArrayList<>();
        sections.add(section);
        inspection.setRoutes(sections);
    }

    /**
     * Builds the intent the way the section list does and runs create, start and resume through
     * setup(). Returning the controller lets a test recreate the same activity later.
     */
    private ActivityController<InspectionItemActivity> controller() {
        Intent intent = new Intent(app, InspectionItemActivity.class);
        intent.putExtra("SELECTED_ITEM", section);
        intent.putExtra("ELDANEX", inspection);
        intent.putExtra("IS_EDITABLE", true);
        return Robolectric.buildActivity(InspectionItemActivity.class, intent).setup();
    }

    private InspectionItemActivity open() {
        return controller().get();
    }

    /**
     * Robolectric's paused main looper holds posted messages until this runs them, so any click
     * whose effect is posted needs it before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsQuestionsFromTheSheetAndTheDialogAndSavesTheSection() {
        InspectionItemActivity screen = open();
        // The sheet is opened and the looper drained before any option button is pressed.
        screen.fab.performClick();
        idle();
        screen.fabOption2.performClick();   // second quick type
        // A quick type starts TemplateQuestionActivity straight away, and the question passed as
        // SELECTED_BEHAVIOUR already carries type "2".
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(TemplateQuestionActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("2", ((Eldanex) editor.getSerializableExtra("SELECTED_BEHAVIOUR")).getType());

        screen.fabOption6.performClick();   // any other type through NewQuestionDialog
        idle();
        // NewQuestionDialog is found by its fragment tag "dialog". Spinner position 10 is expected
        // to be stored as type "11" once OK is pressed.
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        ((Spinner) dialog.getDialog().findViewById(R.id.etx_questiontype)).setSelection(10);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        // The quick question added first is at index 0 with its default text "New Question 2", and
        // the dialog's type "11" question follows it.
        ArrayList<Eldanex> questions = db.listBehaviours(screen, "S1");
        assertEquals(2, questions.size());
        assertEquals("2", questions.get(0).getType());
        assertEquals("New Question 2", questions.get(0).getQuestionText());
        assertEquals("11", questions.get(1).getType());

        // onResume is called by hand, as on return from the editor, and it must reload both stored
        // questions into the adapter.
        screen.onResume();   // back from the question editor: the list reloads
        assertEquals(2, screen.itemList.getAdapter().getItemCount());

        // A back press saves the section before finishing. The name, the weight parsed from "2.5"
        // and the required flag are written, and with the lock switch on, canAddFindings is stored
        // as false.
        screen.nameEdit.setText("Main doors");
        screen.weightText.setText("2.5");
        screen.requiredSwitch.setChecked(true);
        screen.lockSwitch.setChecked(true);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        EldanexFilter saved = db.getInspectionItem(screen, "S1");
        assertEquals("Main doors", saved.getTitle());
        assertEquals(2.5, saved.getWeight(), 0.0);
        assertTrue(saved.isRequired());
        assertFalse(saved.canAddFindings());
    }

    /**
     * Stores one type "11" question in S1 with date type B before open(), so the screen lists it
     * at adapter position 0. The scan tests then expect date type R.
     */
    private void textQuestion() {
        Eldanex text = new Eldanex();
        text.setUuid("Q1");
        text.setSectionId("S1");
        text.setType("11");
        text.setQuestionText("Serial number");
        text.setDateType(Eldanex.DateType.B);
        db.insertBehaviour(text);
    }

    /**
     * Drains the looper so the RecyclerView has bound its holders, then presses the edit button of
     * the first row, which for this question starts the scanner.
     */
    private static void pressScan(InspectionItemActivity screen) {
        idle();
        screen.itemList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_edit).performClick();
    }

    /** What CaptureActivity returns. */
    private static Intent scanResult() {
        // The RESULT extra is the text the screen is expected to copy into the question; the
        // action and format extras complete the shape IntentIntegrator reads.
        Intent result = new Intent(Intents.Scan.ACTION);
        result.putExtra(Intents.Scan.RESULT, "SN-4711-B");
        result.putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128");
        return result;
    }

    @Test
    public void aScannedCodeIsStoredInTheTextQuestion() {
        textQuestion();
        InspectionItemActivity screen = open();
        pressScan(screen);
        // The scan must go out with IntentIntegrator.REQUEST_CODE, because the result below is
        // routed back by that code.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // receiveResult hands the result to onActivityResult for the matching request. The scanned
        // text lands in labelThree, and the date type moves from B to R.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, scanResult());

        Eldanex stored = db.listBehaviours(screen, "S1").get(0);
        assertEquals("SN-4711-B", stored.getLabelThree());
        assertEquals(Eldanex.DateType.R, stored.getDateType());
    }

    @Test
    public void aScanArrivingInTheRecreatedScreenIsStored() {
        textQuestion();
        // The scanner is launched from the first instance, and then the activity is recreated, as
        // after a rotation while scanning. The result is delivered by hand to the new instance,
        // which must still store it in the same question.
        ActivityController<InspectionItemActivity> controller = controller();
        pressScan(controller.get());
        InspectionItemActivity screen = controller.recreate().get();
        screen.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanResult());
        assertEquals("SN-4711-B", db.listBehaviours(screen, "S1").get(0).getLabelThree());
    }

    @Test
    public void aFractionalWeightStaysWhenLeftUnedited() {
        // The weight is set only on the in-memory section before open(), so it reaches the screen
        // through the intent extra. A back press with no edits must write exactly 2.5 back, with
        // zero tolerance.
        section.setWeight(2.5);
        InspectionItemActivity screen = open();
        screen.onBackPressed();
        assertEquals(2.5, db.getInspectionItem(screen, "S1").getWeight(), 0.0);
    }
}
