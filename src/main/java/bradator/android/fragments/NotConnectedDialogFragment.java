/*
 * Shows a fixed alert built only from string resources, with no arguments; its single OK button
 * just dismisses the fragment, and nothing is reported back to the host.
 */
package bradator.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import bradator.android.R;

/**
 * Tells the user that server synchronization is not set up or not turned on. OK closes it.
 */
public class NotConnectedDialogFragment extends DialogFragment {

    public static NotConnectedDialogFragment newInstance() {
        return new NotConnectedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_connection)
                .setMessage(R.string.setup_bradator_server_fields)
                .setPositiveButton(R.string.dlg_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissing through the fragment also removes it from the
                                // fragment manager, not only the dialog window.
                                NotConnectedDialogFragment.this.dismiss();
                            }
                        })
                .create();
    }
}
