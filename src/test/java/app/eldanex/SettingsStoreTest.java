/*
 * Round-trips AppSettings through SettingsStore. A first load yields the defaults, values that are
 * set and saved come back on the next load, and the report credit count is clamped at zero.
 * Robolectric gives each test fresh preferences, which is why the first load sees the defaults.
 */
package app.eldanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings load and save through the default SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void settingsAreSavedAndLoadedBack() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = SettingsStore.loadSettings(context);
        // first start: the defaults of loadSettings
        assertTrue(settings.isShowFrontCover());
        assertEquals("240", settings.getPictureSize());
        assertEquals("Letter", settings.getPaperSize());
        assertEquals(0, settings.getAvailableReports());
        assertNull(settings.getLastUsersConnectedList());

        // Each setter below is matched by a getter check after the reload, and saveSettings must
        // report success.
        settings.setConnString("http://127.0.0.1:8080");
        settings.setUserId("inspector");
        settings.setKeepSynchronized(true);
        settings.setKeepOptionsIndex(3);
        settings.setShowFrontCover(false);
        settings.setReportTitle("Monthly audit");
        // inspector is added twice but stored once, and the list keeps the order in which names
        // were first added, as the loaded array shows.
        settings.addLastUserConnected("inspector");
        settings.addLastUserConnected("auditor");
        settings.addLastUserConnected("inspector");
        // Adding 3 and taking 1 leaves 2 credits, which load back both as a number and as the
        // string from getRemainingReports.
        settings.addReports(3);
        settings.subtractReports(1);
        assertTrue(SettingsStore.saveSettings(context, settings));

        AppSettings loaded = SettingsStore.loadSettings(context);
        assertEquals("http://127.0.0.1:8080", loaded.getConnString());
        assertEquals("inspector", loaded.getUserId());
        assertTrue(loaded.isKeepSynchronized());
        assertEquals(3, loaded.getKeepOptionsIndex());
        assertFalse(loaded.isShowFrontCover());
        assertEquals("Monthly audit", loaded.getReportTitle());
        assertArrayEquals(new String[]{"inspector", "auditor"}, loaded.getLastUsersConnectedList());
        assertEquals(2, loaded.getAvailableReports());
        assertEquals("2", loaded.getRemainingReports());

        // a report costs a credit; the count never goes below zero
        loaded.subtractReports(5);
        SettingsStore.saveSettings(context, loaded);
        assertEquals(0, SettingsStore.loadSettings(context).getAvailableReports());
    }
}
