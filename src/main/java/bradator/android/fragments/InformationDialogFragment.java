/*
 * Shows a title and message with one OK button, taking either string resource ids or plain
 * strings. Each factory fills the arguments bundle under its own keys, and onCreateDialog checks
 * for the "titlestr" key to decide which pair to read. Pressing OK closes the dialog and, when the
 * host is a StoreActivity, also finishes that activity; other hosts stay open.
 */
package bradator.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import bradator.android.R;
import bradator.android.activities.StoreActivity;

public class InformationDialogFragment extends DialogFragment {

    /**
     * Create a new instance, providing the title and message
     * resources as arguments.
     */
    public static InformationDialogFragment newInstance(int title, int message) {
        InformationDialogFragment frag = new InformationDialogFragment();

        // Supply title and message as arguments.
        Bundle args = new Bundle();
        // These values are resource ids, read back with getInt in onCreateDialog.
        args.putInt("title", title);
        args.putInt("message", message);
        frag.setArguments(args);

        return frag;
    }

    public static InformationDialogFragment newInstanceWithStrings(String title, String message) {
        InformationDialogFragment frag = new InformationDialogFragment();

        // Supply strings input as an argument.
        Bundle args = new Bundle();
        // The presence of "titlestr" is what selects the string branch in onCreateDialog; each
        // factory here writes only one kind of key.
        args.putString("titlestr", title);
        args.putString("messagestr", message);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;
        DialogInterface.OnClickListener positive;

        if (this.getArguments().containsKey("titlestr")) {
            String title = this.getArguments().getString("titlestr");
            String message = this.getArguments().getString("messagestr");
            builder = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message);
            positive = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InformationDialogFragment.this.dismiss();

                    // A StoreActivity host is finished once the message is acknowledged.
                    if (getActivity() instanceof StoreActivity) {
                        getActivity().finish();
                    }
                }
            };
        } else {
            int title = this.getArguments().getInt("title");
            int message = this.getArguments().getInt("message");
            builder = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message);
            positive = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InformationDialogFragment.this.dismiss();

                    if (getActivity() instanceof StoreActivity) {
                        getActivity().finish();
                    }
                }
            };
        }

        // Both branches end here, so the OK label and its behaviour are the same whichever factory
        // built the dialog.
        return builder.setPositiveButton(R.string.dlg_ok, positive)
                .create();
    }
}
