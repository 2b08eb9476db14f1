/*
 * Offers to edit or delete one photo and passes that choice, with the photo's number, to the host.
 * The number travels in the arguments bundle from newInstance to onCreateDialog. Each action
 * button closes the dialog before calling startEditActivity or deletePhoto on the host. Both
 * action buttons cast the host to FindingDetailActivity without checking, so any other host throws
 * ClassCastException.
 */
package bradator.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import bradator.android.R;
import bradator.android.activities.FindingDetailActivity;

public class EditPhotoDialogFragment extends DialogFragment {

    /**
     * Create a new instance, providing the photo number
     * as an argument.
     */
    public static EditPhotoDialogFragment newInstance(int photoNum) {
        EditPhotoDialogFragment f = new EditPhotoDialogFragment();

        // Supply photoNum input as an argument.
        Bundle args = new Bundle();
        args.putInt("photonum", photoNum);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int photoNum = getArguments().getInt("photonum");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setTitle(R.string.dlg_photoedit);
        // The dlg_deletephoto layout holds the edit, delete and cancel buttons wired below.
        View view = inflater.inflate(R.layout.dlg_deletephoto, null);
        builder.setView(view);
        final AlertDialog alert = builder.create();

        view.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((FindingDetailActivity)getActivity()).startEditActivity(photoNum);
            }
        });

        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deletePhoto is called as soon as the button is pressed, with no further prompt
                // here.
                dismiss();
                ((FindingDetailActivity)getActivity()).deletePhoto(photoNum);
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return alert;
    }
}
