/*
 * Checks SettingsActivity: its preference pages store values that SettingsStore reads back, and
 * its test action logs in to and out of the ServerFixture's server. It also covers MainActivity's
 * PIN lock and how it handles the settings result. open shows a single page with no header list
 * and returns that page's fragment, and type enters a value the way a user does, through the
 * preference's dialog. startTest sets up the fixture, a connected network and saved credentials
 * before building the screen and pressing the test action, so every server test starts from that
 * state. tearDown stops the fixture only when a test created one.
 */
package bradator.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.core.ServerFixture;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexGroup;
import app.eldanex.SettingsStore;
import bradator.android.R;
import bradator.android.fragments.NotConnectedDialogFragment;
import bradator.android.fragments.SettingsLoginDialogFragment;

/** The settings pages store what the app reads; "test" logs in to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    ServerFixture server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    static PreferenceFragment open(Class<?> page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS makes PreferenceActivity show only
        // that page.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The page is found by type among the framework fragments, and the test fails if it is not
        // shown.
        for (Fragment f : screen.getFragmentManager().getFragments())
            if (page.isInstance(f)) return (PreferenceFragment) f;
        throw new AssertionError("page not shown: " + page);
    }

    /** A tap on the preference's row, typing into its dialog and OK, as a user enters a value. */
    static void type(PreferenceFragment page, String key, String text) {
        ListAdapter rows = page.getPreferenceScreen().getRootAdapter();
        // Clicks the row whose key matches, which opens the EditTextPreference's dialog. The rows
        // can hold non-Preference items, hence the instanceof check.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey()))
                page.getPreferenceScreen().onItemClick(null, null, i, 0);
        EditTextPreference pref = (EditTextPreference) page.findPreference(key);
        // The text goes into the dialog's EditText, and the value is stored only when OK is
        // pressed.
        pref.getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagesStoreUnderTheKeysTheAppReads() {
        // One template is inserted so the default-template list has an entry beyond its first.
        DbManager.init(RuntimeEnvironment.getApplication());
        Eldanex2 template = new Eldanex2();
        template.setName("Vehicle check");
        template.setSiteCode("TEMPLATE");
        template.setEldanexId("t-1");
        DbManager.getInstance().insertEldanex(template);

        PreferenceFragment sync = open(SettingsActivity.DataSyncPreferenceFragment.class);
        type(sync, "BRADATOR_CONN_STRING", "http://server.example");
        type(sync, "BRADATOR_USER_ID", "inspector");
        type(sync, "BRADATOR_USER_PASS", "secret");
        // Summaries show the stored text, except for passwords, which show nine asterisks whatever
        // their length: a six-letter password and the four-digit PIN both show "*********".
        assertEquals("http://server.example", sync.findPreference("BRADATOR_CONN_STRING").getSummary());
        assertEquals("*********", sync.findPreference("BRADATOR_USER_PASS").getSummary());

        PreferenceFragment general = open(SettingsActivity.GeneralPreferenceFragment.class);
        ListPreference templates = (ListPreference) general.findPreference("BRADATOR_INS_DEFAULT_TEMPLATE");
        // Two entries: the one at index 0 and the inserted template, whose name is the entry value
        // at index 1.
        assertEquals(2, templates.getEntries().length);
        assertEquals("Vehicle check", templates.getEntryValues()[1]);
        type(general, "BRADATOR_PREFERENCES_PASS", "1234");
        assertEquals("*********", general.findPreference("BRADATOR_PREFERENCES_PASS").getSummary());

        // Opens the reporting page and types into it in one step.
        type(open(SettingsActivity.ReportingPreferenceFragment.class), "BRADATOR_REPORT_TITLE", "Site audit");

        // Reading all five values back through SettingsStore shows the pages write under the keys
        // the app reads.
        AppSettings s = SettingsStore.loadSettings(RuntimeEnvironment.getApplication());
        assertEquals("http://server.example", s.getConnString());
        assertEquals("inspector", s.getUserId());
        assertEquals("secret", s.getUserPass());
        assertEquals("1234", s.getPreferencesPass());
        assertEquals("Site audit", s.getReportTitle());
    }

    /** Robolectric's default networks have no type name, which NetworkUtil reads: a connected WIFI and MOBILE. */
    static void connectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each type gets a connected NetworkInfo, and the reflection writes the type name that the
        // shadow's factory leaves unset.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    SettingsActivity startTest(String password, boolean sync) throws Exception {
        server = new ServerFixture();
        connectNetwork();
        // The fixture's settings are changed and saved back through its activity, so the screen
        // built next reads them.
        AppSettings s = server.settings();
        s.setKeepSynchronized(sync);
        s.setUserPass(password);
        SettingsStore.saveSettings(server.activity, s);
        // Inline AsyncTasks let the login finish within the idle that follows the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Presses the test action, and the idle then runs the server exchange and any dialog it
        // shows.
        shadowOf(screen).clickMenuItem(R.id.action_test);
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void testLogsInDownloadsFacilitiesAndLogsOut() throws Exception {
        SettingsActivity screen = startTest("secret", true);
        // A successful test sets the authenticated flag, downloads groups of Kind S, and registers
        // one device with the server.
        assertTrue(server.settings().isAuthenticated());
        assertFalse(EldanexGroup.loadAll(screen, EldanexGroup.Kind.S).isEmpty());
        assertEquals(1, server.server.devices().size());

        // Pressing the same action again while logged in logs out.
        shadowOf(screen).clickMenuItem(R.id.action_test);
        assertFalse(server.settings().isAuthenticated());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        SettingsActivity screen = startTest("wrong", true);
        assertFalse(server.settings().isAuthenticated());
        // A wrong password leaves the login off and shows an alert titled dlg_srv_error, and no
        // groups are downloaded.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals(screen.getString(R.string.dlg_srv_error), shadowOf(error).getTitle());
        assertTrue(EldanexGroup.loadAll(screen, EldanexGroup.Kind.S).isEmpty());
    }

    @Test
    public void withSyncOffTestSaysNotConnected() throws Exception {
        SettingsActivity screen = startTest("secret", false);
        // With keep-synchronized off, the action shows NotConnectedDialogFragment instead of
        // logging in.
        assertTrue(screen.getFragmentManager().findFragmentByTag("dialog") instanceof NotConnectedDialogFragment);
        assertFalse(server.settings().isAuthenticated());
    }

    static MainActivity mainWithSettings(boolean lock, boolean authenticated) {
        // Saves the lock flag, PIN "1234" and the login flag, then releases the database and
        // builds MainActivity so it starts with those settings.
        AppSettings s = SettingsStore.loadSettings(RuntimeEnvironment.getApplication());
        s.setLockPreferences(lock);
        s.setPreferencesPass("1234");
        s.setAuthenticated(authenticated);
        SettingsStore.saveSettings(RuntimeEnvironment.getApplication(), s);
        if (DbManager.isInitialized()) DbManager.release();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Chooses Settings from the drawer menu, enters the pin in the SettingsLoginDialogFragment and
     * presses OK. That dialog is an androidx AlertDialog, unlike the framework dialogs cast
     * elsewhere in this file.
     */
    static void pickSettings(MainActivity main, String pin) {
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_settings, 0);
        ShadowLooper.idleMainLooper();
        // Runs pending transactions so the PIN dialog can be found.
        main.getFragmentManager().executePendingTransactions();
        SettingsLoginDialogFragment ask = (SettingsLoginDialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ask.pinEdit.setText(pin);
        ((androidx.appcompat.app.AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lockedSettingsOpenOnlyWithThePin() {
        MainActivity main = mainWithSettings(true, false);
        // A wrong PIN starts nothing.
        pickSettings(main, "9999");
        assertNull(shadowOf(main).getNextStartedActivity());
        // A second pick with the right PIN opens SettingsActivity for a result, with request code
        // 3344.
        pickSettings(main, "1234");
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(3344, settings.requestCode);
    }

    @Test
    public void leavingWithSyncOffClearsTheLogin() {
        // The lock is off so settings open directly, the user is logged in, and this test never
        // switches sync on.
        MainActivity main = mainWithSettings(false, true);
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Builds the settings screen from the exact intent MainActivity started, so its result
        // pairs with that request.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        // Home finishes the settings screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // Passes the screen's result back to MainActivity, after which the saved login must be
        // cleared.
        shadowOf(main).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertFalse(SettingsStore.loadSettings(main).isAuthenticated());
    }
}
