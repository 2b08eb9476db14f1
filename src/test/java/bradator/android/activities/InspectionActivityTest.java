/*
 * Tests InspectionActivity across header saving, date and time pickers, adding sections, closing
 * with a signature, template copy and import, PDF printing, and closing and syncing through a
 * ServerFixture. Each test stores an inspection with one section and one unanswered question
 * through the static helper. It opens that inspection with the extras the main screen passes,
 * clicks menu items and idles the main looper, then reads the row back with a null context.
 * Settings are changed through SettingsStore between clicks, and the screen is expected to honour
 * them on the next click. Server tests start a fixture that tearDown stops.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.core.EldanexStatus;
import app.core.ServerFixture;
import app.core.StorageUtil;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import app.eldanex.SettingsStore;
import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.fragments.InformationDialogFragment;
import bradator.android.fragments.PowerUserBuyDialogFragment;
import bradator.android.fragments.YesNoDialogFragment;

/** One inspection on its screen, opened with the extras MainActivity gives it. */
@RunWith(RobolectricTestRunner.class)
public class InspectionActivityTest {
    Application app;
    /**
     * Set only by serverInspection; tests without a server leave it null, hence the check in
     * tearDown.
     */
    ServerFixture server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.createStorageDirs(app);
        DbManager.init(app);
        // AsyncTasks run at once on the calling thread, so menu actions have finished their writes
        // when click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** As MainActivity.createInspection stores a new one, with one section holding an unanswered question. */
    static Eldanex2 inspection(String id, String name) {
        Eldanex2 insp = new Eldanex2();
        insp.setName(name);
        insp.setStartDate(new Date());
        insp.setActualDate(new Date());
        // Ids derive from the given id: "1001" gives code "1001-LOC", section "10011" and question
        // "10012".
        insp.setCode(id + "-LOC");
        insp.setEldanexId(id);
        DbManager.getInstance().insertEldanex(insp);
        EldanexFilter section = new EldanexFilter();
        section.setItemId(id + "1");
        section.setEldanexId(id);
        section.setTitle("Exits");
        DbManager.getInstance().insertInspectionItem(section);
        Eldanex question = new Eldanex();
        question.setUuid(id + "2");
        question.setSectionId(id + "1");
        question.setType("1");
        question.setQuestionText("Exits are marked");
        // With no answer, this question blocks closing until closing incomplete inspections is
        // allowed.
        DbManager.getInstance().insertBehaviour(question);
        return insp;
    }

    static ActivityController<InspectionActivity> open(Eldanex2 insp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InspectionActivity.class);
        intent.putExtra("SELECTED_ELDANEX", insp);
        // The null is cast to Serializable so putExtra picks the Serializable overload.
        intent.putExtra("FACILITY", (Serializable) null);
        intent.putExtra("WALK_FILTER", EldanexStatus.OPEN);
        intent.putExtra("IS_NEW_GUI", true);
        // The controller is returned so tests can pause, resume or reach the activity.
        return Robolectric.buildActivity(InspectionActivity.class, intent).setup();
    }

    Eldanex2 stored(String id) {
        return DbManager.getInstance().getEldanex(null, id);
    }

    static void click(InspectionActivity screen, int menuItem) {
        shadowOf(screen).clickMenuItem(menuItem);
        // The idle commits any dialog fragment the menu item shows.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void headerIsSavedOnBack() {
        InspectionActivity screen = open(inspection("1001", "Boiler room")).get();
        click(screen, R.id.menu_expand);
        assertEquals(View.VISIBLE, screen.headerScroll.getVisibility());
        assertEquals("Boiler room", screen.nameField.getText().toString());

        screen.nameField.setText("Boiler room 2");
        screen.codeField.setText("B-2");
        screen.descriptionField.setText("Yearly check");
        screen.companyField.setText("Acme");
        screen.actualDateField.performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("dialog");
        // Month 0 shows as "01" in the stored time, so months are zero-based, as in the picker.
        screen.onDateSet(picker, 2026, 0, 5);
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        Eldanex2 saved = stored("1001");
        assertEquals("Boiler room 2", saved.getName());
        assertEquals("B-2", saved.getCode());
        // The description field is stored as the creator.
        assertEquals("Yearly check", saved.getCreator());
        assertEquals("", saved.getServerId());    // the server id stays
        assertEquals("Acme", saved.getCompanyName());
        assertTrue(saved.getActualTime().startsWith("20260105"));
    }

    @Test
    public void datesArePickedForAnInspectionWithoutDates() {
        Eldanex2 insp = inspection("1011", "Roof");
        // The times are blanked only on the object passed in, not in the database, so the screen
        // starts without dates.
        insp.setStartTime("");
        insp.setActualTime("");
        InspectionActivity screen = open(insp).get();
        screen.actualDateField.performClick();
        // The listeners are called directly with a null dialog; only the field tapped before each
        // call decides which value is set.
        screen.onDateSet(null, 2026, 0, 5);
        screen.startTimeField.performClick();
        screen.onTimeSet(null, 9, 30);
        assertTrue(screen.inspection.getActualTime().startsWith("20260105"));
        // Hour 9 and minute 30 end the stored start time as "0930".
        assertTrue(screen.inspection.getStartTime().endsWith("0930"));
    }

    @Test
    public void switchingTheListKeepsOneSwipeHelper() {
        InspectionActivity screen = open(inspection("1012", "Hall")).get();
        int decorations = screen.itemList.getItemDecorationCount();
        // Two taps switch away and back; an unchanged decoration count means switching does not
        // attach another swipe helper.
        screen.expandButton.performClick();
        screen.expandButton.performClick();
        assertEquals(decorations, screen.itemList.getItemDecorationCount());
    }

    @Test
    public void fabAddsASectionAndOpensIt() {
        ActivityController<InspectionActivity> controller = open(inspection("1002", "Kitchen"));
        InspectionActivity screen = controller.get();
        screen.fabAddSection.performClick();

        // 2 is the helper's section plus the new one.
        ArrayList<EldanexFilter> sections = stored("1002").loadRoutes(null);
        assertEquals(2, sections.size());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(InspectionItemActivity.class.getName(), next.getComponent().getClassName());
        EldanexFilter added = (EldanexFilter) next.getSerializableExtra("SELECTED_ITEM");
        assertEquals("New section", added.getTitle());
        assertEquals("1002", ((Eldanex2) next.getSerializableExtra("ELDANEX")).getEldanexId());
        assertTrue(next.getBooleanExtra("IS_NEW_GUI", false));

        // Pausing and resuming reloads the list, which then shows both sections.
        controller.pause().resume();
        assertEquals(2, screen.itemList.getAdapter().getItemCount());
    }

    @Test
    public void closeAsksForTheSignatureAndReopens() {
        InspectionActivity screen = open(inspection("1003", "Store")).get();
        click(screen, R.id.menu_close);
        // an unanswered question: not closed
        assertTrue(screen.getFragmentManager().findFragmentByTag("dialog") instanceof InformationDialogFragment);
        assertEquals(EldanexStatus.O, stored("1003").getStatus());

        AppSettings settings = SettingsStore.loadSettings(app);
        settings.setAllowCloseIncomplete(true);
        SettingsStore.saveSettings(app, settings);
        // The setting saved just before is read on this click: status R, header disabled, fab
        // hidden and signature row shown.
        click(screen, R.id.menu_close);
        assertEquals(EldanexStatus.R, stored("1003").getStatus());
        assertFalse(screen.nameField.isEnabled());
        assertEquals(View.GONE, screen.fabAddSection.getVisibility());
        assertEquals(View.VISIBLE, screen.rowSignature.getVisibility());

        assertTrue(screen.getFragmentManager().findFragmentByTag("dialog") instanceof YesNoDialogFragment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult sign = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddSignature.class.getName(), sign.intent.getComponent().getClassName());
        assertEquals(6565, sign.requestCode);
        assertEquals("1003", ((Eldanex2) sign.intent.getSerializableExtra("ELDANEX")).getEldanexId());

        // Close on a closed inspection reopens it and enables the header again.
        click(screen, R.id.menu_close);
        assertEquals(EldanexStatus.O, stored("1003").getStatus());
        assertTrue(screen.nameField.isEnabled());
    }

    @Test
    public void savesACopyAsTemplate() {
        Eldanex2 insp = inspection("1004", "Garage");
        insp.setCreator("Monthly");
        DbManager.getInstance().updateEldanex(insp);
        InspectionActivity screen = open(insp).get();
        click(screen, R.id.menu_copytemplate);
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the choice list is clicked with a null view.
        choice.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(screen);
        assertEquals(1, templates.size());
        Eldanex2 copy = templates.get(0);
        assertEquals(screen.getString(R.string.lbl_new_template), copy.getName());
        // The copy's creator is the source's creator prefixed with "Template from ".
        assertEquals("Template from Monthly", copy.getCreator());
        assertEquals("Exits", copy.loadRoutes(null).get(0).getTitle());
        assertEquals("Garage", stored("1004").getName());
    }

    @Test
    public void addsTheSectionsOfATemplate() {
        Eldanex2 template = inspection("1010", "Fire safety");
        // Given the same site code the template tests use for their templates.
        template.setSiteCode("TEMPLATE");
        DbManager.getInstance().updateEldanex(template);
        InspectionActivity screen = open(inspection("1009", "Office")).get();
        click(screen, R.id.menu_addtemplate);
        android.app.Dialog choose = ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((android.widget.Spinner) choose.findViewById(R.id.etx_template)).setSelection(1);
        choose.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();

        // Office gains the template's section, while the template keeps its single one.
        assertEquals(2, stored("1009").loadRoutes(null).size());
        assertEquals(2, screen.itemList.getAdapter().getItemCount());
        assertEquals(1, stored("1010").loadRoutes(null).size());
    }

    @Test
    public void printWritesThePdfForAPowerUserOnly() {
        // The granted write permission lets the PDF be written to the Download folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public Download folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Points the app's data folder at the app's own external files.
        BradatorApplication.setDataDir(app.getExternalFilesDir("Donwload"));
        AppSettings settings = SettingsStore.loadSettings(app);
        settings.addReports(3);
        SettingsStore.saveSettings(app, settings);
        // Three report credits are added; the count is read after saving, for comparison at the
        // end.
        int credits = settings.getAvailableReports();
        InspectionActivity screen = open(inspection("1005", "Yard")).get();
        click(screen, R.id.menu_print);
        // Without the power status, print only offers the buy dialog and writes no PDF.
        assertTrue(screen.getFragmentManager().findFragmentByTag("dialog") instanceof PowerUserBuyDialogFragment);

        settings.setMasterUser(true);
        SettingsStore.saveSettings(app, settings);
        click(screen, R.id.menu_print);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(new File(StorageUtil.getDownloadPath(app, "1005.pdf")).length() > 0);
        // A power user's print leaves the credit count unchanged.
        assertEquals(credits, SettingsStore.loadSettings(app).getAvailableReports());
    }

    /**
     * Starts the fixture, connects the network and turns on keep-synchronized. A null serverId
     * marks the inspection as not a server inspection, and closed sets status R.
     */
    ServerFixture serverInspection(String id, String serverId, boolean closed) throws Exception {
        server = new ServerFixture();
        SettingsActivityTest.connectNetwork();
        AppSettings settings = server.settings();
        settings.setKeepSynchronized(true);
        SettingsStore.saveSettings(app, settings);
        Eldanex2 insp = inspection(id, "Server inspection");
        insp.setServerId(serverId);
        insp.setServerInspection(serverId != null);
        if (closed) insp.setStatus(EldanexStatus.R);
        DbManager.getInstance().updateEldanex(insp);
        return server;
    }

    @Test
    public void serverInspectionClosesWhenTheServerAllows() throws Exception {
        // With server id W1, the fixture is expected to let the close through.
        serverInspection("1006", "W1", false);
        InspectionActivity screen = open(stored("1006")).get();
        click(screen, R.id.menu_close);
        assertTrue(screen.getFragmentManager().findFragmentByTag("dialog") instanceof InformationDialogFragment);
        assertEquals(EldanexStatus.O, stored("1006").getStatus());

        AppSettings settings = SettingsStore.loadSettings(app);
        settings.setAllowCloseIncomplete(true);
        SettingsStore.saveSettings(app, settings);
        click(screen, R.id.menu_close);
        Eldanex2 closed = stored("1006");
        assertEquals(EldanexStatus.R, closed.getStatus());
        // The signer comes back as "inspector", and the server id is kept.
        assertEquals("inspector", closed.getSignedBy());
        assertEquals("W1", closed.getServerId());
    }

    @Test
    public void serverRefusesTheClose() throws Exception {
        serverInspection("1007", "W3", false);
        AppSettings settings = SettingsStore.loadSettings(app);
        settings.setAllowCloseIncomplete(true);
        SettingsStore.saveSettings(app, settings);
        InspectionActivity screen = open(stored("1007")).get();
        click(screen, R.id.menu_close);
        // With server id W3, the close is refused: status stays O and a dialog is shown.
        assertEquals(EldanexStatus.O, stored("1007").getStatus());
        assertNotNull(screen.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void syncMenuUploadsTheClosedInspection() throws Exception {
        // A closed inspection with no server id yet.
        serverInspection("1008", null, true);
        InspectionActivity screen = open(stored("1008")).get();
        click(screen, R.id.menu_sync);
        Eldanex2 sent = stored("1008");
        assertEquals(EldanexStatus.S, sent.getStatus());
        // Sync gives the inspection a server id and status S, and the server's record holds the
        // local id under LocalID.
        assertEquals("1008", server.server.inspection(sent.getServerId()).get("LocalID"));
    }
}
