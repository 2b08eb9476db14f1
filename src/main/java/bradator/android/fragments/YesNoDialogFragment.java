/*
 * Builds a reusable yes/no alert whose title, message and answer id come only from the arguments
 * bundle, so they survive recreation. Only a Yes answer is reported, and only when the hosting
 * activity implements DialogResultListener. The host tells its questions apart by the id string
 * given to newInstance.
 */
package bradator.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import listeners.DialogResultListener;

import bradator.android.R;

/**
 * Yes/No question. Yes passes the dialog id to the host's DialogResultListener.onDialogResult;
 * No only closes the dialog.
 */
public class YesNoDialogFragment extends DialogFragment {

    public static YesNoDialogFragment newInstance(int title, int message, String id) {
        YesNoDialogFragment frag = new YesNoDialogFragment();

        // Title and message are string resource ids; id tells the host which question was answered.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putString("id", id);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and captured by the Yes handler, so the callback hands back the id the dialog
        // was created with.
        final String id = getArguments().getString("id");

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(R.string.dlg_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A host without the listener gets no result, so Yes then only
                                // closes the dialog.
                                if (getActivity() instanceof DialogResultListener) {
                                    ((DialogResultListener) getActivity()).onDialogResult(id);
                                }
                            }
                        })
                .setNegativeButton(R.string.dlg_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The Yes button relies on the alert closing itself after the
                                // click, while No dismisses the fragment explicitly.
                                YesNoDialogFragment.this.dismiss();
                            }
                        })
                .create();
    }
}
