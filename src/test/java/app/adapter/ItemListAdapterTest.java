/*
 * Checks that a drag through ItemSwipeCallback reorders the sections of ItemListAdapter, both in
 * adapter.items and in the stored order, and that long-press drag can be switched off. The test
 * stores a template with three sections that each hold one question. It then builds the adapter
 * from db.listInspectionItems and shows it in a RecyclerView on a bare FragmentActivity.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

/** Sections reordered by drag: ItemSwipeCallback moves rows of ItemListAdapter and the database follows. */
@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest {

    private final DbManager db = DbManager.getInstance();

    @Before
    public void openDatabase() {
        // Opens the database before each test, ahead of any call through db.
        DbManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores a section under T1 with the given title and one question whose text is "question of"
     * plus that title; the end of the test uses it to check that questions stay with their
     * section.
     */
    private void section(String id, String name) {
        EldanexFilter s = new EldanexFilter();
        s.setItemId(id);
        s.setEldanexId("T1");
        s.setTitle(name);
        db.insertInspectionItem(s);
        Eldanex q = new Eldanex();
        q.setUuid("Q" + id);
        q.setSectionId(id);
        q.setType("1");
        q.setQuestionText("question of " + name);
        db.insertBehaviour(q);
    }

    /**
     * Returns the titles in list order, joined by single spaces.
     */
    private static String names(ArrayList<EldanexFilter> sections) {
        StringBuilder b = new StringBuilder();
        for (EldanexFilter s : sections) {
            b.append(s.getTitle()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void draggingASectionReordersTheListAndTheDatabase() {
        Eldanex2 template = new Eldanex2();
        template.setEldanexId("T1");
        template.setSiteCode("TEMPLATE");
        db.insertEldanex(template);
        section("S1", "Doors");
        section("S2", "Floors");
        section("S3", "Lights");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ItemListAdapter adapter = new ItemListAdapter(host, template, db.listInspectionItems(host, "T1"), null, true);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        // Idle so the rows are bound: onMove below needs view holders at positions 0 and 2.
        shadowOf(Looper.getMainLooper()).idle();

        ItemSwipeCallback drag = new ItemSwipeCallback(adapter, list);
        assertTrue(drag.isLongPressDragEnabled());
        // Moving position 0 to 2 takes Doors out and puts it last, and Floors and Lights each move
        // up one, giving Floors Lights Doors; a swap would instead give Lights Floors Doors.
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2)));

        assertEquals("Floors Lights Doors", names(adapter.items));
        ArrayList<EldanexFilter> stored = db.listInspectionItems(host, "T1");
        assertEquals("Floors Lights Doors", names(stored));
        // each section keeps its own questions
        assertEquals("question of Doors", db.listBehaviours(host, stored.get(2).getItemId()).get(0).getQuestionText());

        // The three-argument form with setLongPressEnabled(false) reports long-press drag off,
        // while the two-argument form above reported it on.
        ItemSwipeCallback fixed = new ItemSwipeCallback(adapter, list, true);
        fixed.setLongPressEnabled(false);
        assertFalse(fixed.isLongPressDragEnabled());
    }
}
