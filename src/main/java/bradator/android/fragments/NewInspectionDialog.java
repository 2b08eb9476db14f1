/*
 * Collects a description and a template choice and asks the host to create an inspection from
 * them. onCreateDialog works out which template to preselect, taking the argument or else the
 * stored settings. It fills the spinner from the loaded templates behind a blank entry and locks
 * the spinner when a template was preselected. OK passes the description and the spinner position
 * to createInspection, with false as the last argument, and closes. An empty description shows a
 * snackbar and leaves the dialog open.
 */
package bradator.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.eldanex.SettingsStore;
import app.eldanex.Eldanex2;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bradator.android.R;
import bradator.android.activities.MainActivity;
import bradator.android.activities.EldanexTemplateActivity;

/**
 * Asks for a description and a template for a new inspection. The result is sent to the host only
 * when the host is a MainActivity or a EldanexTemplateActivity; any other host just sees the
 * dialog close.
 */
public class NewInspectionDialog extends DialogFragment {

    public static NewInspectionDialog newInstance(String defaultTemplate) {
        NewInspectionDialog frag = new NewInspectionDialog();
        Bundle args = new Bundle();
        // Stored under "template" and read back in onCreateDialog; "" means use the default from
        // the settings.
        args.putString("template", defaultTemplate);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String defaultTemplate = getArguments().getString("template");
        String template = SettingsStore.loadSettings(getActivity()).getInsDefaultTemplate();

        // Any argument other than "" replaces the stored default; passing "" keeps the settings
        // value.
        if (!"".equals(defaultTemplate)) {
            template = defaultTemplate;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setTitle(R.string.lbl_new_inspection);
        View view = inflater.inflate(R.layout.dlg_new_eldanex, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        final EditText descEdit = (EditText) view.findViewById(R.id.etx_desc);

        final Spinner templateSpinner = (Spinner) view.findViewById(R.id.etx_template);

        final ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(getActivity());
        List<String> list = new ArrayList<>();
        // Position 0 is the blank entry. It stays selected when no template name matches.
        int position = 0;

        list.add("");
        // i tracks each template's spinner position, which is one more than its index in templates
        // because of the blank entry.
        int i = 1;
        Iterator<Eldanex2> iterator = templates.iterator();
        while (iterator.hasNext()) {
            Eldanex2 eldanex = iterator.next();
            list.add(eldanex.getName());
            // Templates are matched by name. If names repeat, the last match wins.
            if (template.compareTo(eldanex.getName()) == 0) {
                position = i;
            }
            i++;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        templateSpinner.setAdapter(dataAdapter);
        templateSpinner.setSelection(position);
        // A preselected template cannot be changed, so the inspection is created with exactly that
        // template; with no match the user picks freely.
        if (position > 0) {
            templateSpinner.setEnabled(false);
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden from the description field's window before closing.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty description is rejected; whitespace alone counts as text.
                if (!descEdit.getText().toString().isEmpty()) {
                    // The spinner position goes to the host as is: 0 for the blank entry, n for
                    // the n-th loaded template.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).createInspection(descEdit.getText().toString(), templateSpinner.getSelectedItemPosition(), false);
                    } else if (getActivity() instanceof EldanexTemplateActivity) {
                        ((EldanexTemplateActivity) getActivity()).createInspection(descEdit.getText().toString(),templateSpinner.getSelectedItemPosition(), false);
                    }
                    dialog.dismiss();
                } else {
                    // The snackbar is anchored to the OK button, and the dialog stays open so the
                    // user can type a name; its action has no listener.
                    Snackbar.make(v,"falta el nombre", Snackbar.LENGTH_LONG)
                            .setAction("Action", null)
                            .show();
                }
            }
        });
        return dialog;
    }
}
