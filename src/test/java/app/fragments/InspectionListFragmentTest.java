/*
 * Robolectric tests of InspectionListFragment for each status filter. @Before seeds an open
 * inspection E1, a ready inspection E2 and a template T1, which is marked only by the site code
 * "TEMPLATE". It also seeds section S1 under E1 with four questions. show() hosts a fresh fragment
 * for one filter and returns its RecyclerView. The tests read row texts, click the row surface or
 * the buttons behind a row, and then check the started intent, the shown dialog, the written PDF
 * or the database.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import app.core.EldanexStatus;
import app.core.StorageUtil;
import app.eldanex.AppSettings;
import app.eldanex.SettingsStore;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;
import bradator.android.activities.EldanexTemplateActivity;
import bradator.android.activities.InspectionActivity;
import bradator.android.fragments.PowerUserBuyDialogFragment;

/** Inspection lists and the template list: rows from the database, completion %, actions behind a row. */
@RunWith(RobolectricTestRunner.class)
public class InspectionListFragmentTest {

    private final DbManager db = DbManager.getInstance();

    @Before
    public void fillDatabase() {
        DbManager.init(RuntimeEnvironment.getApplication());
        // E1's completion is computed from the S1 questions added below.
        inspection("E1", "Warehouse", EldanexStatus.OPEN, "");
        inspection("E2", "Office", EldanexStatus.READY, "");
        // The site code "TEMPLATE" keeps T1 out of the status lists: show("") lists 2 rows and
        // show("TEMPLATE") lists only T1.
        inspection("T1", "Fire safety", EldanexStatus.OPEN, "TEMPLATE");
        EldanexFilter section = new EldanexFilter();
        section.setItemId("S1");
        section.setEldanexId("E1");
        // The section ties questions Q1 to Q4 to E1.
        db.insertInspectionItem(section);
        // Q1 (R) and Q3 (F) count as answered and the two B rows do not, so 2 of 4 gives the "50%"
        // shown for Warehouse.
        question("Q1", Eldanex.DateType.R);
        question("Q2", Eldanex.DateType.B);
        question("Q3", Eldanex.DateType.F);
        question("Q4", Eldanex.DateType.B);
    }

    /**
     * The row is inserted first, and its status reaches the database through the following
     * updateEldanex.
     */
    private void inspection(String id, String name, EldanexStatus status, String site) {
        Eldanex2 e = new Eldanex2();
        e.setEldanexId(id);
        e.setName(name);
        e.setSiteCode(site);
        db.insertEldanex(e);
        e.setStatus(status);
        db.updateEldanex(e);
    }

    private void question(String id, Eldanex.DateType answer) {
        Eldanex q = new Eldanex();
        q.setUuid(id);
        q.setSectionId("S1");
        q.setType("1");
        q.setDateType(answer);
        db.insertBehaviour(q);
    }

    /**
     * Here commitNow attaches the fragment at once, and the idle lets the list fill before the
     * package-visible listView is returned.
     */
    private static RecyclerView show(String filter) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        InspectionListFragment fragment = InspectionListFragment.newInstance(filter, "");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.listView;
    }

    /**
     * Only rows that are already bound have a holder; any other position throws a
     * NullPointerException here.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsByStatusWithCompletion() {
        RecyclerView open = show("OPEN");
        assertEquals(1, open.getAdapter().getItemCount());
        assertEquals("Warehouse", text(open, 0, R.id.user_name));
        assertEquals("50%", text(open, 0, R.id.edtCompleted));
        ((SwipeLayout) open.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.swipe)).getSurfaceView().performClick();
        // Tapping the row surface starts InspectionActivity with the inspection as the
        // serializable extra "SELECTED_ELDANEX".
        Intent opened = shadowOf((Activity) open.getContext()).getNextStartedActivity();
        assertEquals(InspectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("E1", ((Eldanex2) opened.getSerializableExtra("SELECTED_ELDANEX")).getEldanexId());

        RecyclerView completed = show("READY");
        assertEquals(1, completed.getAdapter().getItemCount());
        assertEquals("Office", text(completed, 0, R.id.user_name));

        // An empty filter lists both E1 and E2 and leaves out the template.
        assertEquals(2, show("").getAdapter().getItemCount());
        RecyclerView templates = show("TEMPLATE");
        assertEquals(1, templates.getAdapter().getItemCount());
        assertEquals("Fire safety", text(templates, 0, R.id.user_name));
    }

    @Test
    public void deleteBehindARowRemovesTheInspection() {
        RecyclerView all = show("");
        // The order of the unfiltered list is not assumed, so the Warehouse row is found by its
        // name.
        int warehouse = text(all, 0, R.id.user_name).equals("Warehouse") ? 0 : 1;
        all.findViewHolderForAdapterPosition(warehouse).itemView.findViewById(R.id.btnDelete).performClick();
        // The removal is checked only after an idle, because it shows up in the list once posted
        // work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, all.getAdapter().getItemCount());
        assertEquals("Office", text(all, 0, R.id.user_name));
        assertNull(db.getEldanex(null, "E1"));
    }

    @Test
    public void pdfBehindARowNeedsThePowerStatus() {
        // Storage permission is granted and async tasks run inline, so the PDF is written before
        // the click returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RecyclerView open = show("OPEN");
        Activity host = (Activity) open.getContext();
        open.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPdf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the power status, the PDF button opens PowerUserBuyDialogFragment under the tag
        // "dialog" in the platform fragment manager.
        assertTrue(host.getFragmentManager().findFragmentByTag("dialog") instanceof PowerUserBuyDialogFragment);

        AppSettings settings = SettingsStore.loadSettings(host);
        // Setting the master user flag turns the power status on for the second click.
        settings.setMasterUser(true);
        SettingsStore.saveSettings(host, settings);
        File pdf = new File(StorageUtil.getDownloadPath(host, "E1.pdf"));
        // The old file is deleted first, so a nonzero length proves the second click wrote a new
        // one.
        pdf.delete();
        open.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPdf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pdf.length() > 0);
    }

    @Test
    public void templateRowOpensTheEditorAndDeletes() {
        RecyclerView templates = show("TEMPLATE");
        View row = templates.findViewHolderForAdapterPosition(0).itemView;
        ((SwipeLayout) row.findViewById(R.id.swipe)).getSurfaceView().performClick();
        Intent editor = shadowOf((Activity) templates.getContext()).getNextStartedActivity();
        assertEquals(EldanexTemplateActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("T1", ((Eldanex2) editor.getSerializableExtra("SELECTED_ELDANEX")).getEldanexId());

        // Unlike the inspection delete, this one is checked without an idle: the row and the
        // database entry are gone straight after the click.
        row.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, templates.getAdapter().getItemCount());
        assertNull(db.getEldanex(null, "T1"));
    }
}
