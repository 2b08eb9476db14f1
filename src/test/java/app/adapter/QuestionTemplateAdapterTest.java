/*
 * Checks QuestionTemplateAdapter on three stored questions of section S1. Each row's extended_info
 * shows the label of the question's type. A drag reorders the stored questions, and a row's delete
 * button removes one question from both the database and the adapter. The stored helper reads the
 * questions back in stored order, as texts that each end with a semicolon.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

import java.util.ArrayList;

import app.core.ItemSwipeCallback;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import bradator.android.R;

/** Template questions: rows show the type, drag reorders them and delete removes one, in the database too. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTemplateAdapterTest {

    private final DbManager db = DbManager.getInstance();

    @Before
    public void openDatabase() {
        // Opens the database before each test, ahead of any call through db.
        DbManager.init(RuntimeEnvironment.getApplication());
    }

    private void question(String id, String type, String text) {
        Eldanex q = new Eldanex();
        q.setUuid(id);
        q.setSectionId("S1");
        q.setType(type);
        q.setQuestionText(text);
        db.insertBehaviour(q);
    }

    private String stored(FragmentActivity host) {
        StringBuilder b = new StringBuilder();
        for (Eldanex q : db.listBehaviours(host, "S1")) {
            b.append(q.getQuestionText()).append(';');
        }
        return b.toString();
    }

    @Test
    public void dragReordersAndDeleteRemoves() {
        question("Q1", "1", "Exits free");
        question("Q2", "3", "Temperature");
        question("Q3", "11", "Remarks");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QuestionTemplateAdapter adapter = new QuestionTemplateAdapter(host, db.listBehaviours(host, "S1"), null);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // The two arrays run in parallel: the label for a type value sits at the same index that
        // the value has in fullquestion_types_values.
        String[] labels = host.getResources().getStringArray(R.array.fullquestion_types);
        String[] values = host.getResources().getStringArray(R.array.fullquestion_types_values);
        int three = java.util.Arrays.asList(values).indexOf("3");
        assertEquals(labels[three], ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.extended_info)).getText().toString());

        // Moving position 2 to 0 puts Remarks first and shifts the other two questions down one.
        new ItemSwipeCallback(adapter, list).onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0));
        assertEquals("Remarks;Exits free;Temperature;", stored(host));

        // Idle after the move so the rows are rebound at their new positions before the delete
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 now holds Exits free; deleting it leaves two stored questions and two adapter
        // items.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        assertEquals("Remarks;Temperature;", stored(host));
        assertEquals(2, adapter.getItemCount());
    }
}
