/*
 * Checks the yes/no dialog against a bare host activity. The dialog is shown with the exit texts
 * and the id "CloseApplication", then one of its buttons is clicked, and the host's result field
 * records what reached onDialogResult. Yes should hand over the id; no should leave result null
 * and remove the dialog fragment.
 */
package bradator.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import listeners.DialogResultListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YesNoDialogFragmentTest {

    /**
     * Keeps the last id passed to onDialogResult; it stays null if that callback never runs.
     */
    public static class Host extends Activity implements DialogResultListener {
        String result;

        @Override
        public void onDialogResult(String id) {
            result = id;
        }

        @Override
        public void onCredentialsEntered(String user, String password) {
        }
    }

    private Host showAndClick(int button) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        YesNoDialogFragment.newInstance(bradator.android.R.string.dlg_exit,
                bradator.android.R.string.dlg_exit_confirm, "CloseApplication")
                .show(host.getFragmentManager(), "dialog");
        // Lets the show transaction run so the dialog exists before ShadowDialog.getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Runs what the click queued on the main looper before the asserts look at the host and
        // its fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void yesHandsTheIdToTheHost() {
        assertEquals("CloseApplication", showAndClick(AlertDialog.BUTTON_POSITIVE).result);
    }

    @Test
    public void noOnlyCloses() {
        Host host = showAndClick(AlertDialog.BUTTON_NEGATIVE);
        assertNull(host.result);
        assertNull(host.getFragmentManager().findFragmentByTag("dialog"));
    }
}
