/*
 * Checks that the settings lock dialog lets the user through only with the stored PIN. Each test
 * starts MainActivity, locks the settings behind "4321", opens settings, types a PIN into the
 * dialog and presses its positive button, then reads which activity main started.
 */
package bradator.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.eldanex.AppSettings;
import app.eldanex.SettingsStore;
import bradator.android.activities.MainActivity;
import bradator.android.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoginDialogFragmentTest {

    private Intent enterPin(String pin) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSettings settings = SettingsStore.loadSettings(main);
        settings.setLockPreferences(true);
        settings.setPreferencesPass("4321");
        SettingsStore.saveSettings(main, settings);
        // Takes off the first activity main started during setup, if there is one, so the intent
        // read at the end comes from the PIN dialog.
        shadowOf(main).getNextStartedActivity();

        main.openSettings();
        // Runs the queued fragment transaction so the dialog tagged "dialog" exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsLoginDialogFragment dialog =
                (SettingsLoginDialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        dialog.pinEdit.setText(pin);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when no activity was started, which is what the wrong-PIN test expects.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rightPinOpensTheSettings() {
        assertEquals(SettingsActivity.class.getName(), enterPin("4321").getComponent().getClassName());
    }

    @Test
    public void wrongPinOpensNothing() {
        assertNull(enterPin("1234"));
    }
}
