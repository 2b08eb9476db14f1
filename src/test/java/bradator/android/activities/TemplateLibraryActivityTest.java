/*
 * Checks TemplateLibraryActivity against the template server started by ServerFixture: paging the
 * public list, searching by author and by name, downloading a template into the local database,
 * and the private library's credential dialog. Each test gets its own fixture, opens the screen
 * through open and reads results from the screen's fields. ids turns the loaded templates into a
 * compact string, and row lays out the list so a row's buttons and markers can be clicked or
 * checked.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import app.core.ServerFixture;
import app.eldanex.Contact;
import app.eldanex.DbManager;
import app.eldanex.AppSettings;
import app.eldanex.Eldanex2;
import app.eldanex.SettingsStore;
import bradator.android.R;

/** The public template library against the stand-in template server. */
@RunWith(RobolectricTestRunner.class)
public class TemplateLibraryActivityTest {

    /**
     * Created before each test and stopped after it, so no server outlives its test.
     */
    private ServerFixture fixture;

    @Before
    public void startServer() throws Exception {
        fixture = new ServerFixture();
        // With this executor, a task's background work runs synchronously when it is started; the
        // idle calls after each click then let the screen handle the results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // list and download tasks run when started
    }

    @After
    public void stopServer() {
        fixture.stop();
    }

    private static TemplateLibraryActivity open() {
        // setup runs create, start and resume; idling afterwards lets the first page load reach
        // the screen.
        TemplateLibraryActivity screen = Robolectric.buildActivity(TemplateLibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String ids(TemplateLibraryActivity screen) {
        StringBuilder b = new StringBuilder();
        // Joins template ids with single spaces, e.g. PT11, PT12 gives "PT11 PT12"; trim drops the
        // trailing space and an empty list gives "".
        for (Contact c : screen.templates) b.append(c.getTemplateId()).append(' ');
        return b.toString().trim();
    }

    private static View row(TemplateLibraryActivity screen, int position) {
        // RecyclerView creates view holders only after measure and layout, so the list is sized to
        // exactly 480 by 2000 pixels first; findViewHolderForAdapterPosition returns null for a
        // position with no laid-out row, and itemView would then throw.
        screen.templateList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        screen.templateList.layout(0, 0, 480, 2000);
        return screen.templateList.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsPagesSearchesAndDownloadsATemplate() {
        TemplateLibraryActivity screen = open();
        // The first page holds 10 of the server's 12 templates.
        assertEquals("1 - 10 of 12", screen.titleView.getText().toString());
        assertEquals(10, screen.templates.size());
        assertEquals(View.VISIBLE, screen.nextButton.getVisibility());
        screen.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("11 - 12 of 12", screen.titleView.getText().toString());
        assertEquals("PT11 PT12", ids(screen));
        // On the last page the next button is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, screen.nextButton.getVisibility());

        // by author
        screen.toggleThird.performClick();
        screen.searchField.setText("ruiz");
        screen.searchButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After an author search the title restarts at the first page; ruiz matches three
        // templates.
        assertEquals("PT1 PT3 PT9", ids(screen));
        assertEquals("1 - 3 of 3", screen.titleView.getText().toString());

        // download "Kitchen hygiene" from its row
        row(screen, 1).findViewById(R.id.btn_download).performClick();
        // Row 1 of the author results is PT3, the template named Kitchen hygiene.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DbManager.getInstance().isTemplate("PT3"));
        ArrayList<Eldanex2> local = Eldanex2.loadTemplates(screen);
        // Takes the newest local template as the download, which relies on it being loaded last.
        Eldanex2 downloaded = local.get(local.size() - 1);
        assertEquals("Kitchen hygiene", downloaded.getName());
        // The downloaded template comes with its single inspection item.
        assertEquals(1, DbManager.getInstance().listInspectionItems(screen, downloaded.getEldanexId()).size());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.img_downloaded).getVisibility());
        // Only the downloaded row shows the marker; row 0 keeps it hidden.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.img_downloaded).getVisibility());

        // by name, in a new visit: the downloaded one is marked
        TemplateLibraryActivity again = open();
        // toggleSecond selects the search by name.
        again.toggleSecond.performClick();
        again.searchField.setText("kitchen");
        again.searchButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PT3", ids(again));
        // The downloaded mark is read again in a fresh screen instance, so it comes from local
        // state, not from the earlier screen.
        assertTrue(again.templates.get(0).isDownloaded());
    }

    @Test
    public void nameAndAuthorSearchStayUsableAfterThePrivateSwitch() {
        TemplateLibraryActivity screen = open();
        // Switching the private library on and off leaves the search field disabled until a search
        // type is picked again.
        screen.privateSwitch.setChecked(true);
        screen.privateSwitch.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.searchField.isEnabled());
        screen.toggleSecond.performClick();
        assertTrue(screen.searchField.isEnabled());
    }

    @Test
    public void privateLibraryAsksForCredentialsAndDownloadsFromTheCompanyServer() {
        // With a connected network, synchronization on and always-ask-password on, the test
        // expects the private switch to open a credential dialog.
        SettingsActivityTest.connectNetwork();
        AppSettings settings = fixture.settings();
        settings.setKeepSynchronized(true);
        settings.setAlwaysAskPass(true);
        SettingsStore.saveSettings(fixture.activity, settings);
        TemplateLibraryActivity screen = open();
        screen.privateSwitch.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the credential prompt opened by the switch after the idle above.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_name)).setText("auditor");
        ((EditText) dialog.findViewById(R.id.edt_pass)).setText("audit2024");
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The company server's private list holds CT1 only, and the screen keeps the user name
        // that was entered.
        assertEquals("CT1", ids(screen));
        assertEquals("auditor", screen.savedUser);

        row(screen, 0).findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DbManager.getInstance().isTemplate("CT1"));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.img_downloaded).getVisibility());
    }
}
