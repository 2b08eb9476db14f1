/*
 * Exercises MainActivity's navigation shell. It covers each drawer item with the fragment, title,
 * argument and FAB visibility it gives, and the settings entry with and without its PIN lock. It
 * also covers the FAB's action in each section, the header logo without a purchase, Back, a failed
 * inspection insert, and the sign-in at start-up. Each test builds a new activity after releasing
 * any DbManager left from an earlier test. pick drives the drawer as a user would and returns the
 * fragment in flContent, while dialog finds the framework fragment tagged "dialog".
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.fragments.InspectionListFragment;
import app.fragments.MainStatsFragment;
import app.fragments.PowerInfoFragment;
import app.fragments.TemplateLibraryFragment;
import bradator.android.R;
import bradator.android.fragments.NewInspectionDialog;
import bradator.android.fragments.PowerUserBuyDialogFragment;
import bradator.android.fragments.SettingsLoginDialogFragment;
import bradator.android.fragments.YesNoDialogFragment;
import bradator.android.util.CustomGauge;

/** MainActivity: the drawer, the FAB by section, the header logo and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity main;

    @Before
    public void startMain() {
        // The test does not call init itself; that is left to the activity's setup.
        if (DbManager.isInitialized()) DbManager.release();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer and clicks one of its items, as a user does. */
    private Fragment pick(int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false skips the opening animation, so the drawer is open before the item is
        // performed.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when an item with that id exists and was
        // handled, so an id missing from the menu fails here.
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The sections live in the support fragment manager, while dialogs live in the framework
        // one that dialog() reads.
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private android.app.Fragment dialog() {
        // Runs pending transactions so a dialog that was just shown can be found.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        // The columns are: drawer item, expected fragment class, title string, expected "param1"
        // argument (null skips that check) and whether the FAB shows. For example, nav_open gives
        // an InspectionListFragment titled menu_in_progress with param1 "OPEN" and a visible FAB.
        // The dashboard row comes last, so the dashboard is the current screen for the checks
        // after the loop.
        Object[][] items = {
                {R.id.nav_templates, InspectionListFragment.class, R.string.menu_templates, "TEMPLATE", true},
                {R.id.nav_all, InspectionListFragment.class, R.string.menu_all, "", false},
                {R.id.nav_open, InspectionListFragment.class, R.string.menu_in_progress, "OPEN", true},
                {R.id.nav_locked, InspectionListFragment.class, R.string.menu_completed, "READY", false},
                {R.id.nav_library, TemplateLibraryFragment.class, R.string.menu_library, null, false},
                {R.id.nav_info, PowerInfoFragment.class, R.string.text_info, null, false},
                {R.id.nav_home, MainStatsFragment.class, R.string.menu_dashboard, null, true},
        };
        for (Object[] it : items) {
            Fragment shown = pick((Integer) it[0]);
            String title = main.getString((Integer) it[2]);
            // The title is used as the assertion message, so a failure names the section.
            assertEquals(title, it[1], shown.getClass());
            assertEquals(title, main.getTitle().toString());
            if (it[3] != null) assertEquals(title, it[3], shown.getArguments().getString("param1"));
            assertEquals(title, it[4], main.fab.getVisibility() == View.VISIBLE);
            // A non-null view shows that the idle inside pick built the fragment's view.
            assertNotNull(title, shown.getView());
        }
        // the dashboard: two gauges and the list of open inspections
        View dash = main.currentFragment.getView();
        assertTrue(dash.findViewById(R.id.gauge1) instanceof CustomGauge);
        assertTrue(dash.findViewById(R.id.gauge2) instanceof CustomGauge);
        assertNotNull(dash.findViewById(R.id.eldanex_list));

        // settings is a screen of its own, opened for a result; with the lock on, the PIN comes first
        Fragment before = pick(R.id.nav_settings);
        // Settings starts an activity instead of replacing the fragment, which is why the screen
        // shown before it stays in flContent.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(3344, settings.requestCode);
        assertEquals(before, main.getSupportFragmentManager().findFragmentById(R.id.flContent));
        // Clears the queue of started intents so the null check below sees only what the second
        // pick starts.
        shadowOf(main).clearNextStartedActivities();
        AppSettings s = SettingsStore.loadSettings(main);
        s.setLockPreferences(true);
        SettingsStore.saveSettings(main, s);
        pick(R.id.nav_settings);
        // With lock preferences saved, nothing is started and the PIN dialog appears instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialog() instanceof SettingsLoginDialogFragment);
    }

    @Test
    public void fabBySectionAndHeaderLogo() {
        // The activity starts on the dashboard, where the FAB asks for a new inspection.
        main.fab.performClick();                       // dashboard: a new inspection
        assertTrue(dialog() instanceof NewInspectionDialog);
        // Removes the dialog at once so that later dialog() calls do not find this one.
        main.getFragmentManager().beginTransaction().remove(dialog()).commitNow();

        pick(R.id.nav_templates);
        main.fab.performClick();                       // templates: the sheet of three options
        // Two seconds on the clock let the sheet animation finish before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(main.fabSheet.isSheetVisible());
        // Moving to another section must close the open sheet.
        pick(R.id.nav_all);                            // leaving the section closes the sheet
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(main.fabSheet.isSheetVisible());

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // lbltap is visible while no logo is set.
        assertEquals(View.VISIBLE, header.findViewById(R.id.lbltap).getVisibility());
        // Without a purchase, tapping the logo offers to buy instead of picking an image.
        header.findViewById(R.id.imageLogo).performClick();   // no power status: the buy dialog
        assertTrue(dialog() instanceof PowerUserBuyDialogFragment);
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first Back only closes the open drawer.
        main.onBackPressed();
        // The drawer's settle scroll is driven by hand: 100 steps of 16 ms advance the clock by
        // about 1.6 seconds, and each step calls computeScroll.
        for (int i = 0; i < 100; i++) {           // animation frames, as drawing would run them
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // No exit prompt has been shown yet.
        assertNull(dialog());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer closed, Back asks before leaving, and the activity keeps running until
        // the question is answered.
        main.onBackPressed();
        YesNoDialogFragment ask = (YesNoDialogFragment) dialog();
        assertNotNull(ask);
        assertFalse(main.isFinishing());
        // Answers the prompt by calling the activity's dialog callback with "CloseApplication"
        // directly.
        main.onDialogResult("CloseApplication");
        assertTrue(main.isFinishing());
    }

    @Test
    public void scratchInspectionWhoseInsertFailsLeavesMainOpen() {
        DbManager.getInstance().getDatabase().execSQL("PRAGMA query_only = ON");   // writes refused
        main.createInspection("Boiler room", 0, false);
        // After the failed insert, no screen is started and the activity stays open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void signsInAnonymouslyAndOpensTheCloudSession() {
        // By the end of start-up a user is signed in and the database field is set.
        assertNotNull(main.auth.getCurrentUser());
        assertNotNull(main.database);
    }
}
