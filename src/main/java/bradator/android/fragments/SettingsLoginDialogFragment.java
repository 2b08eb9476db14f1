/*
 * Shows a numeric password field in an alert and, on OK, passes its text unchecked to
 * MainActivity.openSettingsIfAuthorized; both buttons first hide the soft keyboard. The field is
 * created in onCreateDialog and kept in pinEdit, so hideKeyboard and the OK handler rely on
 * onCreateDialog having run.
 */
package bradator.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import bradator.android.R;
import bradator.android.activities.MainActivity;

/**
 * Asks for the settings PIN when the preferences are locked. OK hands the PIN to
 * MainActivity.openSettingsIfAuthorized, which opens the settings only when it matches.
 */
public class SettingsLoginDialogFragment extends DialogFragment {

    public EditText pinEdit;

    public static SettingsLoginDialogFragment newInstance() {
        return new SettingsLoginDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pinEdit = new EditText(getActivity());
        // The number class with the password variation brings up a digit keypad and masks the
        // typed digits.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_preferences_pass)
                .setView(pinEdit)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideKeyboard();
                        // Outside MainActivity the PIN is dropped and the settings stay closed.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).openSettingsIfAuthorized(pinEdit.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideKeyboard();
                    }
                })
                .create();
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit field's window token; HIDE_NOT_ALWAYS hides the keyboard unless it was
        // shown forced.
        imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
