/*
 * Tests QuestionAdapter answering questions in place: each tap is written to the database at once
 * and read back with listBehaviours, and the section score from getInspectionItemScore follows the
 * answers. Questions start unanswered (DateType B) in section S1. The first test shows them under
 * an inspection and also drags one row with ItemSwipeCallback. The second test sends a number
 * answer through EditFindingValueDialog and its order rule. The adapter is given a null listener,
 * which the adapters only hold.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.core.ItemSwipeCallback;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;
import bradator.android.fragments.EditFindingValueDialog;

/** Answers inline: pass/fail/n-a and reset are saved at once, the section score follows; drag reorders; numbers go through the value dialog. */
@RunWith(RobolectricTestRunner.class)
public class QuestionAdapterTest {

    private final DbManager db = DbManager.getInstance();

    @Before
    public void openDatabase() {
        DbManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores an unanswered question (DateType B) in S1 with the text "Question" plus the id, and
     * returns it for the adapter's item list.
     */
    private Eldanex question(String id, String type) {
        Eldanex q = new Eldanex();
        q.setUuid(id);
        q.setSectionId("S1");
        q.setType(type);
        q.setQuestionText("Question " + id);
        q.setDateType(Eldanex.DateType.B);
        db.insertBehaviour(q);
        return q;
    }

    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Runs queued main-thread work, so that rows bound and dialogs shown after a click are present
     * before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersAreSavedAndTheSectionScoreFollows() {
        Eldanex2 inspection = new Eldanex2();
        inspection.setEldanexId("E1");
        inspection.setName("Warehouse");
        db.insertEldanex(inspection);
        EldanexFilter section = new EldanexFilter();
        section.setItemId("S1");
        section.setEldanexId("E1");
        section.setTitle("Doors");
        db.insertInspectionItem(section);
        ArrayList<Eldanex> items = new ArrayList<>();
        items.add(question("Q1", "1"));
        items.add(question("Q2", "2"));
        items.add(question("Q3", "1"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new QuestionAdapter(host, inspection, items, null));
        host.setContentView(list);
        idle();
        // Before any answer, the section score is 0.
        assertEquals(0, db.getInspectionItemScore("S1"));

        // Pass, fail and n/a store DateType R, F and N; with those three answers the expected
        // score is 100.
        row(list, 0, R.id.rbn_pass).performClick();
        row(list, 1, R.id.rbn_fail).performClick();
        row(list, 2, R.id.rbn_na).performClick();
        idle();
        ArrayList<Eldanex> stored = db.listBehaviours(host, "S1");
        assertEquals(Eldanex.DateType.R, stored.get(0).getDateType());
        assertEquals(Eldanex.DateType.F, stored.get(1).getDateType());
        assertEquals(Eldanex.DateType.N, stored.get(2).getDateType());
        assertEquals(100, db.getInspectionItemScore("S1"));

        // Undo sets the failed question back to B and the expected score drops to 66, so a change
        // in how a section is scored shows up here.
        row(list, 1, R.id.btnUndo).performClick();
        idle();
        assertEquals(Eldanex.DateType.B, db.listBehaviours(host, "S1").get(1).getDateType());
        assertEquals(66, db.getInspectionItemScore("S1"));

        // long-press drag, as InspectionItemActivity attaches it
        ItemSwipeCallback drag = new ItemSwipeCallback((QuestionAdapter) list.getAdapter(), list, true);
        // Moving position 2 to 0 gives the stored order Q3 Q1 Q2, and Q3 keeps its N answer: the
        // answer travels with the row.
        drag.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0));
        stored = db.listBehaviours(host, "S1");
        assertEquals("Question Q3", stored.get(0).getQuestionText());
        assertEquals(Eldanex.DateType.N, stored.get(0).getDateType());
        assertEquals("Question Q1", stored.get(1).getQuestionText());
    }

    @Test
    public void numbersGoThroughTheValueDialogAndItsOrderRule() {
        Eldanex numbers = question("Q1", "4");
        numbers.setDay(-1); // the second value must be greater than the first
        db.updateBehaviour(numbers);
        ArrayList<Eldanex> items = new ArrayList<>();
        items.add(numbers);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new QuestionAdapter(host, new Eldanex2(), items, null));
        host.setContentView(list);
        idle();

        // Tapping the number opens EditFindingValueDialog, tagged "dialog", on the host's fragment
        // manager.
        row(list, 0, R.id.tvw_number).performClick();
        idle();
        EditFindingValueDialog dialog = (EditFindingValueDialog) host.getFragmentManager().findFragmentByTag("dialog");
        // Entering 5 and then 3 breaks the order rule set with setDay(-1): a toast with
        // Invalid_values is shown and nothing is stored, so the answer stays B.
        dialog.value1Edit.setText("5");
        dialog.value2Edit.setText("3");
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(host.getString(R.string.Invalid_values), ShadowToast.getTextOfLatestToast());
        assertEquals(Eldanex.DateType.B, db.listBehaviours(host, "S1").get(0).getDateType());

        dialog.value2Edit.setText("-"); // an incomplete number is refused, not a crash
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        // A refused OK leaves the answer at B here too, and the test goes on typing into the same
        // dialog.
        assertEquals(Eldanex.DateType.B, db.listBehaviours(host, "S1").get(0).getDateType());

        // With 8.5 the pair is in order. The answer becomes R, the first value is stored in hour
        // (5.0) and the second in minute (8.5), and the row shows them as "5/8.5".
        dialog.value2Edit.setText("8.5");
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        Eldanex stored = db.listBehaviours(host, "S1").get(0);
        assertEquals(Eldanex.DateType.R, stored.getDateType());
        assertEquals(5.0, stored.getHour(), 0.0);
        assertEquals(8.5, stored.getMinute(), 0.0);
        assertEquals("5/8.5", ((TextView) row(list, 0, R.id.tvw_number)).getText().toString());
    }
}
