/*
 * Lets the user pick an inspection template, or none, and applies it to the host. onCreateDialog
 * loads the templates and lists their names behind a blank first entry. The OK button turns the
 * selected position back into a template through that same loaded list. Only an InspectionActivity
 * host receives the result, and OK and Cancel both close the dialog.
 */
package bradator.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.eldanex.Eldanex2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bradator.android.R;
import bradator.android.activities.InspectionActivity;

public class ChooseTemplateDialog extends DialogFragment {

    public static ChooseTemplateDialog newInstance() {
        ChooseTemplateDialog frag = new ChooseTemplateDialog();
        // The bundle is empty; onCreateDialog reads nothing from it.
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setTitle(R.string.dlg_selecttemplate);
        View view = inflater.inflate(R.layout.dlg_choose_template, null);
        builder.setView(view);

        final AlertDialog alert = builder.create();

        final Spinner templateSpinner = (Spinner) view.findViewById(R.id.etx_template);

        // Loaded on each dialog creation and kept final, so the OK listener indexes the same list
        // the spinner was filled from.
        final ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(getActivity());
        List<String> list = new ArrayList<>();

        // The blank first entry shifts every template down one place. Spinner position p therefore
        // maps to templates.get(p - 1); for example, position 2 is the second template.
        list.add("");
        Iterator<Eldanex2> iterator = templates.iterator();
        while (iterator.hasNext()) {
            Eldanex2 eldanex = iterator.next();
            list.add(eldanex.getName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        templateSpinner.setAdapter(dataAdapter);
        // Starts on the blank entry, so pressing OK without choosing sends null.
        templateSpinner.setSelection(0);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other host gets no callback, but the dialog still closes below.
                if (getActivity() instanceof InspectionActivity) {
                    Eldanex2 template = null;
                    // Position 0 is the blank entry and leaves template null; applyTemplate is
                    // still called, with null.
                    if (templateSpinner.getSelectedItemPosition() > 0) {
                        template = templates.get(templateSpinner.getSelectedItemPosition() - 1);
                    }
                    ( (InspectionActivity) getActivity()).applyTemplate(template);
                }
                alert.dismiss();
            }
        });
        return alert;
    }
}
