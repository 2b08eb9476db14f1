/*
 * Offers a two-item list that copies the open inspection either as a template or as an inspection;
 * the chosen item calls straight into the hosting InspectionActivity, and Cancel only closes the
 * list.
 */
package bradator.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import bradator.android.R;
import bradator.android.activities.InspectionActivity;

/**
 * Copies the open inspection as a new template or as a new inspection
 * (InspectionActivity.startNewTemplate / startNewInspection), or cancels.
 */
public class SaveAsTemplateDialogFragment extends DialogFragment {

    public static SaveAsTemplateDialogFragment newInstance() {
        return new SaveAsTemplateDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of this array fixes the index that the click handler checks, so reordering it
        // swaps the two actions.
        String[] choices = {getString(R.string.lbl_new_template), getString(R.string.lbl_new_inspection)};

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_t_save_as_template)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog must be shown from an InspectionActivity, because the host is
                        // cast here without a check.
                        InspectionActivity host = (InspectionActivity) getActivity();
                        // Item 0 is the template copy, item 1 the inspection copy.
                        if (which == 0) {
                            host.startNewTemplate();
                        } else {
                            host.startNewInspection();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
