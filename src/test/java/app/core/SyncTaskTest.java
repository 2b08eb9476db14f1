/*
 * Runs SyncTask end to end against the server held by ServerFixture, which each test creates fresh
 * and stops afterwards. A successful login registers one device, marks the settings authenticated
 * and mirrors the server's facilities, risk sources and report items into the local database. A
 * rejected password leaves the settings, the local data and the device list untouched and shows a
 * login error dialog.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.eldanex.DbManager;
import app.eldanex.EldanexGroup;
import app.eldanex.ReportItem;

/** Settings "test": SyncTask against the stand-in company server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {
    ServerFixture f;

    @Before
    public void setUp() throws Exception {
        f = new ServerFixture();
    }

    @After
    public void tearDown() {
        f.stop();
    }

    /**
     * Builds a top-level facility of Kind S, with an empty parent id and the same code as both
     * title and name.
     */
    static EldanexGroup facility(String id, String code) {
        EldanexGroup g = new EldanexGroup();
        g.setId(id);
        g.setTitle(code);
        g.setName(code);
        g.setParentId("");
        g.setKind(EldanexGroup.Kind.S);
        return g;
    }

    @Test
    public void loginRegistersDeviceAndMirrorsFacilitiesAndRiskSources() throws Exception {
        // Two facilities exist locally before the sync, so the test can see which local rows the
        // mirroring removes and which it keeps.
        DbManager.getInstance().insertFacility(facility("X1", "OLD"));
        DbManager.getInstance().insertFacility(facility("X2", "LOCAL"));
        SyncTask task = new SyncTask(f.activity, f.settings(), "inspector", "secret");
        task.execute();
        f.await(task, 30);

        List<String> ids = new ArrayList<>();
        for (EldanexGroup g : EldanexGroup.loadAll(f.activity, null)) ids.add(g.getId());
        Collections.sort(ids);
        // the server's five, the one titled LOCAL kept, the stale one gone
        assertEquals(task.errorMessage, "[A1, A2, C1, S1, S2, X2]", ids.toString());
        assertEquals("A1", EldanexGroup.loadFiltered(f.activity, EldanexGroup.Kind.A, "S1").get(0).getId());
        assertEquals(4, ReportItem.loadItems(f.activity, null).size());
        assertTrue(f.settings().isAuthenticated());
        assertEquals(1, f.server.devices().size());
    }

    @Test
    public void wrongPasswordShowsErrorAndLeavesDataAlone() throws Exception {
        SyncTask task = new SyncTask(f.activity, f.settings(), "inspector", "wrong");
        task.execute();
        f.await(task, 30);

        assertFalse(f.settings().isAuthenticated());
        assertTrue(EldanexGroup.loadAll(f.activity, null).isEmpty());
        assertTrue(f.server.devices().isEmpty());
        // ShadowAlertDialog returns the most recently created dialog, and its message must be the
        // login-error string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(f.activity.getString(bradator.android.R.string.dlg_srv_error_login),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
