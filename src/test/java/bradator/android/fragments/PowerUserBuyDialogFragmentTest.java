/*
 * Tests PowerUserBuyDialogFragment in a plain activity. show creates the dialog with a message, a
 * report flag and an empty Eldanex2, commits it, and fetches the AlertDialog back through the
 * fragment's tag. The negative button must open StoreActivity for the yearly subscription, and the
 * neutral report button must stay hidden until the saved settings hold at least one report credit.
 */
package bradator.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.eldanex.AppSettings;
import app.eldanex.Eldanex2;
import app.eldanex.SettingsStore;
import bradator.android.activities.StoreActivity;

@RunWith(RobolectricTestRunner.class)
public class PowerUserBuyDialogFragmentTest {

    private AlertDialog show(Activity host, boolean report) {
        PowerUserBuyDialogFragment.newInstance("PDF reports need the Power status", report, new Eldanex2())
                .show(host.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by tag after idling, because show commits its transaction
        // asynchronously.
        return (AlertDialog) ((PowerUserBuyDialogFragment) host.getFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void subscriptionButtonsOpenTheStore() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        show(host, false).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        // The store is told which subscription to offer through the FUNCTION extra.
        assertEquals("year", intent.getStringExtra("FUNCTION"));
    }

    @Test
    public void reportIsOfferedOnlyWithACreditLeft() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With no report credits in the settings, the neutral report button stays GONE.
        assertEquals(View.GONE, show(host, true).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        AppSettings settings = SettingsStore.loadSettings(host);
        // Adds one credit and saves it; a new host then shows a new dialog, which reads the saved
        // settings.
        settings.addReports(1);
        SettingsStore.saveSettings(host, settings);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(View.VISIBLE, show(host, true).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }
}
