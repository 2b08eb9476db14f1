/*
 * Opens RemoteClient's name-and-password dialog on a host activity that implements
 * DialogResultListener and presses its OK button. With an empty name the dialog stays open, a
 * toast appears, and the host is not called. With a name filled in, the name is trimmed and passed
 * with the password to onCredentialsEntered, and the dialog closes.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bradator.android.R;
import listeners.DialogResultListener;

/** RemoteClient.showUserPasswordDialog: an empty name is refused, the credentials go to the host. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsDialogTest {

    /**
     * The dialog reports to its host activity through DialogResultListener; entered stays null
     * until a call arrives and then holds user/password.
     */
    public static class Host extends AppCompatActivity implements DialogResultListener {
        String entered;

        @Override
        public void onCredentialsEntered(String user, String password) {
            entered = user + "/" + password;
        }
    }

    @Test
    public void asksNameAndPassword() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        RemoteClient.showUserPasswordDialog(host);
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.btn_ok).performClick();
        // Runs anything the click posted before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(host.entered);
        assertTrue(dialog.isShowing());
        assertEquals(host.getString(R.string.dlg_emptyDescription), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.edt_name)).setText(" inspector ");
        ((EditText) dialog.findViewById(R.id.edt_pass)).setText("secret");
        dialog.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The spaces around the name are trimmed; the password is passed as typed.
        assertEquals("inspector/secret", host.entered);
        assertFalse(dialog.isShowing());
    }
}
