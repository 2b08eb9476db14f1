/*
 * Asks which kind of question to add and reports the chosen spinner position to the host. The
 * spinner's entries come from the fragment_newquestion layout. OK passes the selected position to
 * onQuestionSelected when the host implements QuestionSelectionListener, then closes the dialog in
 * every case.
 */
package bradator.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import listeners.QuestionSelectionListener;

import bradator.android.R;

public class NewQuestionDialog extends DialogFragment {

    /**
     * Set in onCreateDialog and null before it runs.
     */
    public Spinner typeSpinner;

    public static NewQuestionDialog newInstance() {
        // No arguments bundle is set; onCreateDialog reads none.
        return new NewQuestionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setTitle(R.string.tvw_newfinding);
        View view = inflater.inflate(R.layout.fragment_newquestion, null);
        builder.setView(view);
        final AlertDialog alert = builder.create();

        typeSpinner = (Spinner) view.findViewById(R.id.etx_questiontype);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that does not implement the listener gets no callback, and OK then
                // behaves like Cancel.
                if (getActivity() instanceof QuestionSelectionListener) {
                    ((QuestionSelectionListener) getActivity()).onQuestionSelected(typeSpinner.getSelectedItemPosition());
                }
                alert.dismiss();
            }
        });
        return alert;
    }

}
