/*
 * Runs CreatePdfReportTask end to end for a stored inspection with one question and checks both
 * the PDF file and the report credit count saved by SettingsStore. setUp makes AsyncTask run
 * inline, prepares the database and storage, and stores the inspection. run starts the task and
 * idles the main looper so its main-thread work is done before the checks. The test grants two
 * credits, expects one left after a run with powerUser false, and still one after a run with
 * powerUser true.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import app.eldanex.SettingsStore;
import bradator.android.BradatorApplication;

/** The report task writes the PDF of a stored inspection and uses a report credit only without the power status. */
@RunWith(RobolectricTestRunner.class)
public class CreatePdfReportTaskTest {

    BradatorApplication app;
    Eldanex2 inspection;

    @Before
    public void setUp() {
        app = (BradatorApplication) RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the task runs when started
        DbManager.init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.createStorageDirs(app);
        BradatorApplication.setDataDir(app.getExternalFilesDir("Donwload"));
        DbManager db = DbManager.getInstance();
        Eldanex2 insp = new Eldanex2();
        insp.setEldanexId("100000000002");
        insp.setServerId("");
        insp.setName("Loading dock");
        db.insertEldanex(insp);
        EldanexFilter section = new EldanexFilter();
        section.setItemId("200000000002");
        section.setEldanexId(insp.getEldanexId());
        section.setTitle("Ramps");
        db.insertInspectionItem(section);
        Eldanex question = new Eldanex();
        question.setUuid("300000000005");
        question.setSectionId("200000000002");
        question.setQuestionText("Ramp surface intact");
        db.insertBehaviour(question);
        inspection = db.getEldanex(null, insp.getEldanexId());
        // Loads the sections onto the object that is passed to the task.
        inspection.loadRoutes(null);
    }

    void run(Activity activity, AppSettings settings, boolean powerUser) {
        new CreatePdfReportTask(activity, inspection, settings, powerUser).execute();
        // The background work already ran inline during execute; idling runs whatever the task
        // posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportUsesACreditOnlyWithoutPowerStatus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings settings = SettingsStore.loadSettings(app);
        // Two credits are saved before the first run, so the count after each run shows whether
        // that run used one.
        settings.addReports(2);
        SettingsStore.saveSettings(app, settings);
        // The task writes to the download path named after the inspection id plus .pdf.
        File pdf = new File(StorageUtil.getDownloadPath(app, inspection.getEldanexId() + ".pdf"));

        run(activity, settings, false);
        assertTrue(pdf.length() > 0);
        // Reloads from the store to read the saved count rather than the in-memory settings
        // object.
        assertEquals(1, SettingsStore.loadSettings(app).getAvailableReports());

        // Deleting the file first makes the next length check prove that the second run wrote it
        // again.
        assertTrue(pdf.delete());
        run(activity, settings, true);
        assertTrue(pdf.length() > 0);
        // The count is still 1, so the run with power status used no credit.
        assertEquals(1, SettingsStore.loadSettings(app).getAvailableReports());
    }
}
