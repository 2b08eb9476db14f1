/*
 * Builds the value editor for one finding and passes what the user enters to a FindingValidator.
 * onCreateDialog picks the layout from the finding's type and fills the controls from the
 * finding's hour, minute and label values. It wires OK to validator.applyValues and closes only
 * when that returns true. For numeric types, text watchers call validate on every edit, which
 * marks a field when the two values break the order the finding's day value asks for. hideKeyboard
 * and validate use controls that onCreateDialog sets up, so they only work after it has run.
 */
package bradator.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.EldanexJson;

import app.listener.FindingValidator;

import app.eldanex.Eldanex;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import bradator.android.R;

/**
 * Edits the value of one finding, with a layout chosen by type. "10" shows an option spinner, "11"
 * a length-limited text field, and every other type two signed decimal fields. finding and
 * validator are plain fields rather than arguments, so newInstance is the only place they get set,
 * and a dialog the system recreates without them closes.
 */
public class EditFindingValueDialog extends DialogFragment {
    public Eldanex finding;
    /**
     * These controls are null until onCreateDialog fills them, and only the ones for the chosen
     * layout are ever set: the spinner for type "10", the edit fields, labels and row for the
     * others.
     */
    public EditText value1Edit;
    public EditText value2Edit;
    public TextView value1Label;
    public TextView value2Label;
    public TableRow value2Row;
    public Spinner optionsSpinner;
    /**
     * Decides whether the entered values are accepted; applyValues returning false keeps the
     * dialog open.
     */
    public FindingValidator validator;

    public static EditFindingValueDialog newInstance(Eldanex finding, FindingValidator validator) {
        EditFindingValueDialog frag = new EditFindingValueDialog();

        frag.finding = finding;
        frag.validator = validator;

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no finding there is nothing to edit. Turning off showsDialog before dismissing
        // keeps the framework from building the dialog, so onCreateDialog, which reads finding
        // without a check, is not reached.
        if (finding == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Prints at most three decimals, with no grouping and no trailing zeros. For example, 7.0
     * gives "7", 12.5 gives "12.5" and 3.14159 gives "3.142". Locale.ENGLISH keeps the point that
     * validate and the validator parse back.
     */
    public final String formatValue(double value) {
        DecimalFormat formatter = new DecimalFormat("##################0.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return formatter.format(value);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view ;

        Log.e("Bradator", "dialogo para tipo:" + finding.getType());

        // type "10": pick one of the listed options
        if ((finding.getType()).equals("10")) {
            view = inflater.inflate(R.layout.dlg_input_option, null);
            builder.setTitle(R.string.tvw_enter_value);
            builder.setView(view);
            optionsSpinner = (Spinner) view.findViewById(R.id.spavailableoptions);

            // The first list of the parsed pair supplies the spinner entries; the second list is
            // not used here.
            Pair<List<String>,List<String>> options = EldanexJson.parseListItemPairs(finding.getLabelTwo());
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, options.first);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            optionsSpinner.setAdapter(dataAdapter);
            // Selects the entry equal to the finding's third label. If several match, the last one
            // wins; if none does, the spinner keeps its default selection.
            int index = 0;
            for ( String option : options.first) {
                if (option.equals(finding.getLabelThree())) {
                    optionsSpinner.setSelection(index);
                }
                index++;
            }

            // lbl_1 is looked up only when there is a label to show, so value1Label stays null
            // otherwise.
            if (!finding.getLabelOne().isEmpty()) {
                value1Label = (TextView) view.findViewById(R.id.lbl_1);
                value1Label.setText(finding.getLabelOne());
            }

        } else {
            view = inflater.inflate(R.layout.dlg_input_values, null);
            builder.setTitle(R.string.tvw_enter_value);
            builder.setView(view);


            value1Label = (TextView) view.findViewById(R.id.lbl_1);
            value2Label = (TextView) view.findViewById(R.id.lbl_2);
            value1Edit = (EditText) view.findViewById(R.id.edt_1);
            value2Edit = (EditText) view.findViewById(R.id.edt_2);
            value2Row = (TableRow) view.findViewById(R.id.row2);

            // type "11": free text with a maximum length
            if ((finding.getType()).equals("11")) {
                value1Edit.setInputType(InputType.TYPE_CLASS_TEXT);
                // The maximum length comes from the finding's minute value, truncated to an int;
                // for example 20.7 allows 20 characters.
                int maxLength = (int) finding.getMinute();
                Log.e("Bradator", String.format("longitud2 %d", maxLength));
                value1Edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                // The second label pre-fills the field; it is also written to value2Label below,
                // whose row is hidden for this type.
                if (!finding.getLabelTwo().isEmpty()) {
                    value1Edit.setText(finding.getLabelTwo());
                }

            } else {
                value1Edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                value2Edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                // Hour and minute give the two starting values. They are set before the watchers
                // are attached below, so filling them in does not trigger validate.
                value1Edit.setText(formatValue(finding.getHour()));
                value2Edit.setText(formatValue(finding.getMinute()));
            }
            if (!finding.getLabelOne().isEmpty()) {
                value1Label.setText(finding.getLabelOne());
            }
            if (!finding.getLabelTwo().isEmpty()) {
                value2Label.setText(finding.getLabelTwo());
            }

            // Types "3" and "11" show only the first field. Type "4" shows the second field but
            // disables it, so it can be seen and not edited.
            if ((finding.getType()).compareTo("3") == 0 || (finding.getType()).equals("11")) {
                value2Row.setVisibility(View.GONE);
            } else if ((finding.getType()).compareTo("4") == 0) {
                value2Edit.setEnabled(false);
            }
            // Each watcher tells validate which field changed, so the error can go on the field
            // the user is editing.
            value1Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validate(true);
                }
            });


            value2Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validate(false);
                }
            });
        }
        final AlertDialog alert = builder.create();

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finding.getType().equals("10")) {
                    // For type "10", the second value is passed as an empty string. Returning
                    // without dismissing keeps the dialog open when the validator rejects the
                    // input. An empty option list selects nothing, and nothing is stored.
                    if (optionsSpinner.getSelectedItem() != null && !validator.applyValues(finding, optionsSpinner.getSelectedItem().toString(), "")) {
                        return;
                    }
                }else {
                    // The keyboard is hidden before the values are applied, whether or not they
                    // are accepted.
                    hideKeyboard();
                    // Both texts are passed unparsed; this method does not convert them to
                    // numbers.
                    if (!validator.applyValues(finding, value1Edit.getText().toString(), value2Edit.getText().toString())) {
                        return;
                    }
                }
                alert.dismiss();
            }
        });

        return alert;
    }

    public final void hideKeyboard() {
        // Uses value1Edit's window, which exists only in the numeric and text layouts; the type
        // "10" path does not call this.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(value1Edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs only for types "3", "4" and "5"; other types get no live checks. Errors from the
     * previous call are cleared first, then an empty field is marked required and the check stops.
     * The finding's day value picks the order the two numbers must keep: 1.0 asks value1 > value2,
     * 2.0 value1 >= value2, -1.0 value1 < value2 and -2.0 value1 <= value2. For example, with day
     * 1.0, value1 5 and value2 8, editing the first field marks it using ">" and 8. Any other day
     * value sets no order error.
     */
    public final void validate(boolean valueOne) {
        if (((finding.getType()).compareTo("3") == 0) ||
                ((finding.getType()).compareTo("4") == 0) ||
                ((finding.getType()).compareTo("5") == 0)) {
            String required = getActivity().getString(R.string.str_required);
            String invalid = getActivity().getString(R.string.str_invalid);
            value1Edit.setError(null);
            value2Edit.setError(null);
            // validate required
            if (value1Edit.getText().toString().isEmpty()) {
                value1Edit.setError(required);
                return;
            } else {
                if (value2Edit.getText().toString().isEmpty()) {
                    value2Edit.setError(required);
                    return;
                }
            }

            double value1;
            double value2;
            try {
                value1 = Double.parseDouble(value1Edit.getText().toString());
                value2 = Double.parseDouble(value2Edit.getText().toString());
            } catch (NumberFormatException e) {
                // incomplete number such as "-" or "." while typing
                return;
            }

            if ((finding.getDay() == 1.0) && (value1 <= value2)) {
                // When the second field is disabled, as for type "4", the error always lands on
                // the first field, since that is the only one the user can change.
                if (valueOne || !value2Edit.isEnabled()) {
                    value1Edit.setError(String.format(invalid,">",value2));
                }else {
                    value2Edit.setError(String.format(invalid,"<",value1));
                }
            }else if ((finding.getDay() == 2.0) && (value1 < value2)) {
                if (valueOne || !value2Edit.isEnabled()) {
                    value1Edit.setError(String.format(invalid,">=",value2));
                } else {
                    value2Edit.setError(String.format(invalid,"<=",value1));
                }
            } else if ((finding.getDay() == -1.0) && (value2 <= value1)) {
                if (valueOne || !value2Edit.isEnabled()) {
                    value1Edit.setError(String.format(invalid, "<", value2));
                } else {
                    value2Edit.setError(String.format(invalid, ">", value1));
                }
            }else if ((finding.getDay() == -2.0) && (value2 < value1)) {
                if (valueOne || !value2Edit.isEnabled()) {
                    value1Edit.setError(String.format(invalid,"<=",value2));
                }else {
                    value2Edit.setError(String.format(invalid, ">=", value1));
                }
            }
        }
    }

}
