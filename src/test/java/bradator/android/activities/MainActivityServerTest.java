/*
 * Runs MainActivity against the ServerFixture's server with synchronization switched on, covering
 * three jobs: the dashboard sync button, downloading a private library template, and the lock
 * button on server inspections. setUp builds the fixture, marks the network as connected and saves
 * keep-synchronized settings before any activity starts, and tearDown stops the fixture.
 * inspection seeds local records, and rowButton finds a control on a listed row by the name the
 * row shows. AsyncTasks run inline, so one click followed by one looper idle completes the whole
 * exchange with the server.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.core.EldanexStatus;
import app.core.ServerFixture;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import app.eldanex.SettingsStore;
import bradator.android.R;
import bradator.android.fragments.InformationDialogFragment;

/** MainActivity's server jobs against the stand-in server: dashboard sync, private library, closing a server inspection. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityServerTest {
    ServerFixture f;
    DbManager db;

    @Before
    public void setUp() throws Exception {
        f = new ServerFixture();
        db = DbManager.getInstance();
        // Gives both mobile and Wi-Fi a connected state with a type name, so the app's network
        // checks see a connection.
        SettingsActivityTest.connectNetwork();
        AppSettings s = f.settings();
        s.setKeepSynchronized(true);
        // The settings are saved through the fixture's activity as context, and keep-synchronized
        // is on for every test here.
        SettingsStore.saveSettings(f.activity, s);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        f.stop();
    }

    MainActivity main(int drawerItem) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the navigation listener directly instead of going through the drawer, then idles
        // so the section's fragment and list are built.
        main.onNavigationItemSelected(nav.getMenu().findItem(drawerItem));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A complete inspection (one answered question); serverId set: it came from the server. */
    Eldanex2 inspection(String id, String serverId, EldanexStatus status) {
        Eldanex2 e = new Eldanex2();
        e.setEldanexId(id);
        e.setName("Inspection " + id);
        e.setServerId(serverId);
        // A non-empty serverId marks the record as a server inspection, and "" makes it a local
        // one.
        e.setServerInspection(!serverId.isEmpty());
        db.insertEldanex(e);
        // The status is applied with updateEldanex once the record exists.
        e.setStatus(status);
        db.updateEldanex(e);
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
        return e;
    }

    View rowButton(MainActivity main, int listId, int nameId, String name, int buttonId) {
        // Idling first lets the adapter bind rows that a previous click queued.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(listId);
        // Checks adapter positions in order and returns the button of the first row whose name
        // text matches exactly. Every row must already have a laid-out view holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) return row.findViewById(buttonId);
        }
        // Fails the test when no listed row shows that name.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void dashboardSyncButtonUploadsClosedAndDownloadsPending() {
        // A READY local inspection with no server id is the closed one the sync button should
        // upload.
        inspection("100000000021", "", EldanexStatus.READY);
        MainActivity main = main(R.id.nav_home);

        main.findViewById(R.id.btn_sync).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the upload it should be SIGNED and hold a server id that the fixture's server can
        // look up, with a Name field equal to the local name.
        assertEquals(EldanexStatus.SIGNED, db.getEldanex(main, "100000000021").getStatus());
        String serverId = db.getEldanex(main, "100000000021").getServerId();
        assertEquals("Inspection 100000000021", f.server.inspection(serverId).get("Name"));
        // The same sync should also download the server's inspection with sync id "W1".
        // getEldanexIdBySync maps that sync id to its local record.
        assertEquals("Monthly safety walk", db.getEldanex(main, db.getEldanexIdBySync("W1")).getName());
    }

    @Test
    public void privateLibraryListsAndDownloadsTheCompanyTemplate() {
        MainActivity main = main(R.id.nav_library);

        // Switches the library list to private templates.
        main.findViewById(R.id.chkPrivate).performClick();
        rowButton(main, R.id.eldanex_list, R.id.template_name, "Acme forklift check", R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The downloaded template is stored under sync id "CT1" and flagged as a template.
        assertTrue(db.isTemplate("CT1"));
        assertEquals("Acme forklift check", db.getEldanex(main, db.getEldanexIdBySync("CT1")).getName());
        // rowButton idles and searches again, so the row it finds reflects the downloaded state.
        assertEquals(View.VISIBLE, rowButton(main, R.id.eldanex_list, R.id.template_name, "Acme forklift check",
                R.id.img_downloaded).getVisibility());
    }

    @Test
    public void lockButtonClosesAServerInspectionOnlyWhenTheServerAllows() {
        // Two OPEN server inspections linked to server ids W1 and W3. The test expects the
        // fixture's server to allow closing the first and to refuse the second.
        inspection("100000000031", "W1", EldanexStatus.OPEN);
        inspection("100000000033", "W3", EldanexStatus.OPEN);
        MainActivity main = main(R.id.nav_all);

        rowButton(main, R.id.eldanex_list, R.id.user_name, "Inspection 100000000031", R.id.btnLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing was allowed, so the status moves to READY.
        assertEquals(EldanexStatus.READY, db.getEldanex(main, "100000000031").getStatus());

        rowButton(main, R.id.eldanex_list, R.id.user_name, "Inspection 100000000033", R.id.btnLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing was refused, so the status stays OPEN and an InformationDialogFragment is shown
        // under the tag "dialog".
        assertEquals(EldanexStatus.OPEN, db.getEldanex(main, "100000000033").getStatus());
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") instanceof InformationDialogFragment);
    }
}
