/*
 * Drives MainActivity under Robolectric and checks what the buttons on its inspection rows do to
 * the stored inspections. Each test opens the database with DbManager.init, stores its data
 * through the shared DbManager, then builds the activity and picks a drawer entry so that the list
 * shows those rows. The button helper finds a row by its user_name text and returns one view
 * inside it. The assertions then read the status back with getEldanex, or look for the fragment
 * tagged "dialog".
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.EldanexStatus;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;
import bradator.android.activities.MainActivity;
import bradator.android.fragments.NewInspectionDialog;
import bradator.android.fragments.YesNoDialogFragment;

/** Behind a list row in MainActivity: return/reopen and close an inspection, start one from a template. */
@RunWith(RobolectricTestRunner.class)
public class InspectionAdapterTest {

    /**
     * Fetched when the test object is built, which is before DbManager.init runs inside each test.
     */
    private final DbManager db = DbManager.getInstance();

    /**
     * Stores an inspection with one section ("S" plus the id) and one question ("Q" plus the id)
     * already answered as DateType R; the flag given to setFavoriteFromInt is 1 only when
     * fromTemplate is true.
     */
    private void inspection(String id, String name, boolean fromTemplate) {
        Eldanex2 e = new Eldanex2();
        e.setEldanexId(id);
        e.setName(name);
        e.setFavoriteFromInt(fromTemplate ? 1 : 0);
        db.insertEldanex(e);
        EldanexFilter section = new EldanexFilter();
        section.setItemId("S" + id);
        section.setEldanexId(id);
        db.insertInspectionItem(section);
        Eldanex q = new Eldanex();
        q.setUuid("Q" + id);
        q.setSectionId("S" + id);
        q.setType("1");
        q.setDateType(Eldanex.DateType.R);
        db.insertBehaviour(q);
    }

    private static View button(RecyclerView list, String name, int id) {
        // Running the queued main-thread work first lets the RecyclerView bind its rows after the
        // last click or data change, so the row texts read below are current.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.user_name)).getText().toString().equals(name)) {
                return row.findViewById(id);
            }
        }
        // Reached only when no row bound at that moment shows the name.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void returnAndCloseFromTheRowButtons() {
        DbManager.init(RuntimeEnvironment.getApplication());
        inspection("E1", "Audit from template", true);
        inspection("E2", "Boiler check", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Picking nav_all in the drawer fills eldanex_list with both stored inspections.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_all));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.eldanex_list);

        // Delete on the flagged row toggles its status: the first click stores CANCELLED and the
        // second click stores OPEN again.
        button(list, "Audit from template", R.id.btnDelete).performClick();
        assertEquals(EldanexStatus.CANCELLED, db.getEldanex(main, "E1").getStatus());
        // The list is looked up again before each search, so the rows read are those of the view
        // the activity shows now.
        list = main.findViewById(R.id.eldanex_list);
        button(list, "Audit from template", R.id.btnDelete).performClick();
        assertEquals(EldanexStatus.OPEN, db.getEldanex(main, "E1").getStatus());

        list = main.findViewById(R.id.eldanex_list);
        // Lock on the other row stores READY and shows a YesNoDialogFragment tagged "dialog",
        // which the assertion finds only after the idle.
        button(list, "Boiler check", R.id.btnLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EldanexStatus.READY, db.getEldanex(main, "E2").getStatus());
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") instanceof YesNoDialogFragment);
    }

    @Test
    public void templateRowStartsAnInspectionFromIt() {
        DbManager.init(RuntimeEnvironment.getApplication());
        Eldanex2 template = new Eldanex2();
        template.setEldanexId("T1");
        template.setName("Fire safety");
        // With site code TEMPLATE the test expects this row to be listed under nav_templates.
        template.setSiteCode("TEMPLATE");
        db.insertEldanex(template);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_templates));
        shadowOf(Looper.getMainLooper()).idle();

        // Start opens NewInspectionDialog, and its "template" argument carries the template's
        // name.
        button(main.findViewById(R.id.eldanex_list), "Fire safety", R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Fragment dialog = main.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof NewInspectionDialog);
        assertEquals("Fire safety", dialog.getArguments().getString("template"));
    }
}
