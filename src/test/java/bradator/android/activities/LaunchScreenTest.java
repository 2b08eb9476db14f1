/*
 * Runs the app's start path under Robolectric. LaunchScreen's load task sets up storage
 * directories, the database, report assets, templates and settings. The tutorial overlay is then
 * either shown or skipped, leading to MainActivity. start() waits on the real AsyncTask thread by
 * sleeping and draining the main looper until the task reports FINISHED. DbManager is a
 * process-wide singleton, so freshDevice releases it for each test to start as a new process
 * would, and repeat-start tests depend on settings saved by an earlier start within the same test.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import app.core.ServerFixture;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;
import app.eldanex.SettingsStore;
import app.fragments.MainStatsFragment;
import bradator.android.BradatorApplication;
import bradator.android.R;

/** The start as Android runs it: BradatorApplication, LaunchScreen (first run, tutorial), MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

    /** A device with mounted storage and Wi-Fi (Robolectric's network entries get the type names a device gives). */
    @Before
    public void freshDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network entry gets the type name WIFI or MOBILE from its type, so any code that
        // matches on the type name sees device-like values.
        for (NetworkInfo ni : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // Without the release, a database opened by an earlier test would leave
        // DbManager.isInitialized true before LaunchScreen runs.
        if (DbManager.isInitialized()) DbManager.release();   // a new process: nothing opened yet
    }

    /** Starts LaunchScreen and lets its load task finish (it runs on AsyncTask's thread). */
    static LaunchScreen start() throws InterruptedException {
        return start(LaunchScreen.class);
    }

    /**
     * Sleeping 20 ms between drains lets the background thread progress, and each drain runs
     * whatever the task has posted to the paused main looper. The final idle runs anything its
     * completion posted.
     */
    static LaunchScreen start(Class<? extends LaunchScreen> kind) throws InterruptedException {
        LaunchScreen screen = Robolectric.buildActivity(kind).setup().get();
        while (screen.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void freshInstallPreparesInstallsTemplatesThenSkipReachesDashboard() throws Exception {
        LaunchScreen screen = start();

        // After the first start, the four storage directories under getExternalFilesDir(null) must
        // exist, along with non-empty report assets, including the pass icon whose file name comes
        // from a string resource.
        assertTrue(DbManager.isInitialized());
        File files = screen.getExternalFilesDir(null);
        for (String dir : new String[]{"pictures", "original_pictures", "layer_pictures", "report_assets"})
            assertTrue(dir, new File(files, dir).isDirectory());
        assertTrue(new File(files, "report_assets/" + screen.getString(R.string.ic_btn_pass)).length() > 0);
        assertTrue(new File(files, "report_assets/default_logo.png").length() > 0);
        // Two templates are installed, and the first has at least one route. The status text shows
        // a "Loading template" message, and the settings version becomes 1.
        ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(screen);
        assertEquals(2, templates.size());
        assertTrue(templates.get(0).loadRoutes(screen).size() > 0);
        assertTrue(screen.edtCompleted.getText().toString().startsWith("Loading template"));
        assertEquals(1, SettingsStore.loadSettings(screen).getVersion());

        // A first run shows the tutorial at page 1 of 7. Skip starts MainActivity and finishes the
        // launch screen.
        assertEquals(View.VISIBLE, screen.tutorialLayer.getVisibility());
        assertEquals("1/7", screen.counterText.getText().toString());
        screen.skipButton.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The intent LaunchScreen sent is used to build MainActivity, which must open on the
        // dashboard fragment in flContent with the dashboard title.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MainStatsFragment);
        assertEquals(main.getString(R.string.menu_dashboard), main.getTitle().toString());
    }

    @Test
    public void tutorialPagesNextPreviousAndTheEighthPageOpensMain() throws Exception {
        LaunchScreen screen = start();
        // Previous on page 1 stays on 1. One Next gives 2/7, and five more reach 7/7, where Next
        // reads Close; Previous then gives 6/7 and restores the Next label.
        screen.previousButton.performClick();
        assertEquals("1/7", screen.counterText.getText().toString());
        screen.nextButton.performClick();
        assertEquals("2/7", screen.counterText.getText().toString());
        assertEquals(screen.getString(R.string.txt_tutorialtitle2), screen.tutorialTitle.getText().toString());
        for (int i = 0; i < 5; i++) screen.nextButton.performClick();
        assertEquals("7/7", screen.counterText.getText().toString());
        assertEquals(screen.getString(R.string.txt_tutorialpage7), screen.tutorialText.getText().toString());
        assertEquals(screen.getString(R.string.menu_close), screen.nextButton.getText().toString());
        screen.previousButton.performClick();
        assertEquals("6/7", screen.counterText.getText().toString());
        assertEquals(screen.getString(R.string.txt_btnnext), screen.nextButton.getText().toString());
        // Paging within the seven pages starts no activity.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // From 6/7 the first press returns to page 7, and the second, on Close, hides the overlay
        // and starts MainActivity.
        screen.nextButton.performClick();
        screen.nextButton.performClick();
        assertEquals(View.GONE, screen.tutorialLayer.getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartOfTheSameVersionGoesStraightToMain() throws Exception {
        // The first start saves settings version 1. A second start of the same version skips the
        // tutorial, goes to MainActivity and does not repeat the template install, so there are
        // still two templates.
        start().skipButton.performClick();

        LaunchScreen again = start();
        assertEquals(View.GONE, again.tutorialLayer.getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, Eldanex2.loadTemplates(again).size());   // not installed twice
    }

    /** A device that can't give the app's download folder (getExternalFilesDir answers null for it). */
    public static class NoDownloadFolder extends LaunchScreen {
        /**
         * Only the typed call returns null, so getExternalFilesDir(null) still gives the files
         * directory the storage setup uses.
         */
        @Override public File getExternalFilesDir(String type) { return type == null ? super.getExternalFilesDir(null) : null; }
    }

    @Test
    public void startsWithoutTheDownloadFolder() throws Exception {
        // Without that folder, BradatorApplication records no data directory, yet the launch still
        // reaches the tutorial.
        LaunchScreen screen = start(NoDownloadFolder.class);
        assertEquals(null, BradatorApplication.getDataDirectory());
        assertEquals(View.VISIBLE, screen.tutorialLayer.getVisibility());
    }

    /** Networked starts in the background: the 11th authenticated one logs in again; otherwise a cloud request is polled. */
    @Test
    public void backgroundChecksReLoginOnTheEleventhStartAndPollTheCloudRequest() throws Exception {
        // The settings say sync is on, the user is authenticated and ten logins have been counted.
        // The next start counts as the 11th, logs in again, resets the counter to 1 and records
        // "inspector" as the last connected user.
        ServerFixture f = new ServerFixture();
        try {
            AppSettings s = f.settings();
            s.setVersion(1);
            s.setKeepSynchronized(true);
            s.setAuthenticated(true);
            s.setLoginDone(10);
            SettingsStore.saveSettings(f.activity, s);
            start();
            s = f.settings();
            assertEquals(1, s.getLoginDone());
            assertTrue(s.isAuthenticated());
            assertEquals("inspector", s.getLastUsersConnected());

            // A second start, now unauthenticated and with a cloud request flagged, polls that
            // request, and the fixture's answer leaves the status PENDING.
            s.setAuthenticated(false);
            s.setCloudRequested(true);
            s.setCloudRequestEmail("waiting@example.com");
            SettingsStore.saveSettings(f.activity, s);
            start();
            assertEquals("PENDING", f.settings().getCloudRequestStatus());
        } finally {
            f.stop();
        }
    }
}
