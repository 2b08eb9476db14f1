/*
 * Edits one serialized Eldanex question and writes it back through DbManager. onCreate binds the
 * views and loads the object from saved state or from the launching intent. It then fills the
 * inputs and lays out the screen from the type code, and only then attaches listeners, so the
 * setChecked calls made while filling fire no listener. After that, the question toggles and the
 * reference switch can rewrite the type code and rerun configureLayout. The numericMode and
 * textMode flags set by configureLayout tell the toggle listener which codes its first two toggles
 * stand for. Back and the up arrow both run saveQuestion, and onSaveInstanceState keeps the object
 * and the editable flag for a recreated screen.
 */
package bradator.android.activities;

import android.database.SQLException;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.EldanexJson;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;

import bradator.android.R;

import java.util.List;

/**
 * Editor for one template question held in behaviour. The question kind is a numeric string type
 * code from "1" to "11". The code decides which rows are shown, what the toggles mean and which
 * Eldanex fields each input is saved into, so saveQuestion, populateFields and configureLayout
 * must agree on every code.
 */
public class TemplateQuestionActivity extends AppCompatActivity {

    /**
     * Text inputs that saveQuestion reads back. weightEdit holds the order for most types, the
     * line count for "6" and the maximum characters for "11"; valueEdit holds the reference value
     * for "4".
     */
    public EditText questionText;
    public EditText descriptionText;
    public EditText weightEdit;
    public EditText valueEdit;
    /**
     * These hold label text for most types but the ok and fail scores for "1" and "2". For those
     * two codes configureLayout switches them to signed decimal input.
     */
    public EditText valueLabel1Edit;
    public EditText valueLabel2Edit;
    public EditText picklistEdit;

    /**
     * Rows and groups that configureLayout shows or hides per type code. row9 is visible only for
     * "10", because each layout pass hides it first.
     */
    public TableRow row4;
    public TableRow row5;
    public TableRow row6;
    public TableRow constraintRow;
    public TableRow row8;
    public TableRow row9;
    public TableRow mandatoryRow;
    public TableRow samplesRow;
    public RelativeLayout constraintButtons;
    public RelativeLayout optionsLayout;


    /**
     * Captions whose text configureLayout changes per type. Each pass resets the two value
     * captions, but weightLabel is only ever set, for "6" and "11".
     */
    public TextView value1Label;
    public TextView value2Label;
    public TextView weightLabel;

    /**
     * Four exclusive toggles whose meaning depends on the type code. For "1"/"2" the first picks
     * "1"; for "3" to "5" they mean one or two numbers; for "6" they are four choices kept in day
     * as 0 to 3; for "7"/"11" they pick the text kind; for "8"/"9" they pick date or time.
     */
    public ToggleButton questionToggle1;
    public ToggleButton questionToggle2;
    public ToggleButton questionToggle3;
    public ToggleButton questionToggle4;

    /**
     * Five exclusive toggles that saveQuestion stores in day as 0, 1, 2, -1 and -2 in this order.
     * populateFields maps those values back to the toggles.
     */
    public ToggleButton optionToggle1;
    public ToggleButton optionToggle2;
    public ToggleButton optionToggle3;
    public ToggleButton optionToggle4;
    public ToggleButton optionToggle5;
    /**
     * In numeric mode referenceSwitch picks "4" when on and "5" when off. mandatorySwitch is saved
     * as required only for "1" and "2".
     */
    public Switch mandatorySwitch;
    public Switch referenceSwitch;
    /**
     * Each sample button fills the picklist text with a sample string resource.
     */
    public Button sampleButton1;
    public Button sampleButton2;
    public Button sampleButton3;

    public ActionBar actionBar;

    /**
     * The question being edited. It is null if neither the saved state nor the intent held one, in
     * which case populateFields stops after setting the title.
     */
    public Eldanex behaviour;
    /**
     * Inverse of the IS_EDITABLE flag. When true, configureLayout disables all the inputs, though
     * back and the up arrow still run saveQuestion.
     */
    public boolean readOnly;

    /**
     * Both are reset to false on each configureLayout pass. numericMode is set for "3", "4" and
     * "5", textMode for "7" and "11", and the listeners change the type code only while one of
     * them is true.
     */
    public boolean numericMode;
    public boolean textMode;

    /**
     * Saves the edited question to the database.
     */
    public final boolean saveQuestion()
    {
        // Copies the screen back into behaviour and saves it. Numeric fields are reused per type:
        // hour and minute hold the ok and fail scores for "1"/"2", minute holds the line count for
        // "6", the reference value for "4" and the maximum characters for "11". A save that throws
        // SQLException returns false, so both callers keep the screen and its edits open.
        int selectedOption;

        // Question text and detail are copied for every type code, before the type-specific branch
        // runs.
        behaviour.setQuestionText(questionText.getText().toString());
        behaviour.setDetail(descriptionText.getText().toString());

        // Order field
        try {
            // Empty or non-integer text such as "2.5" gives order 1. The same field is read again
            // as the line count for "6", so "3" sets both order and lines to 3. It is also read as
            // the maximum characters for "11", which then resets order to 0; "7" resets it to 0 as
            // well.
            int ordering = Integer.parseInt(weightEdit.getText().toString()); // plain number
            behaviour.setOrder(ordering);
        }
        catch(NumberFormatException e)
        {
            behaviour.setOrder(1);
        }

        // Maps the checked toggle to the value stored in day. The first assignment gives 0 either
        // way and each later one overrides, so with none checked the result is 0, and with several
        // checked the last one in this list wins. Outside "6" the option toggles give 0, 1, 2, -1,
        // -2; for "6" the question toggles give 0 to 3.
        if(behaviour.getType().compareTo("6") != 0) {
            selectedOption = optionToggle1.isChecked() ? 0 : 0;
            selectedOption = optionToggle2.isChecked() ? 1 : selectedOption;
            selectedOption = optionToggle3.isChecked() ? 2 : selectedOption;
            selectedOption = optionToggle4.isChecked() ? -1 : selectedOption;
            selectedOption = optionToggle5.isChecked() ? -2 : selectedOption;
        }
        else
        {
            selectedOption = questionToggle1.isChecked() ? 0 : 0;
            selectedOption = questionToggle2.isChecked() ? 1 : selectedOption;
            selectedOption = questionToggle3.isChecked() ? 2 : selectedOption;
            selectedOption = questionToggle4.isChecked() ? 3 : selectedOption;
        }

        // For these codes the first question toggle decides between "1" and "2". The listener does
        // not touch these codes, so switching the toggle changes the saved type only here, at save
        // time.
        if(behaviour.getType().compareTo("1") == 0 || behaviour.getType().compareTo("2") == 0)
        {
            if(questionToggle1.isChecked())
                behaviour.setType("1");
            else
                behaviour.setType("2");

            behaviour.setRequired(mandatorySwitch.isChecked());

            // An unparsable ok score falls back to 1 and an unparsable fail score to 0. Signed
            // values such as "-0.5" parse, since the inputs accept signed decimals.
            try {
                double score = Double.parseDouble(valueLabel1Edit.getText().toString());
                behaviour.setHour(score); // Ok score
            }
            catch (NumberFormatException e)
            {
                behaviour.setHour(1);
            }

            try {
                double score = Double.parseDouble(valueLabel2Edit.getText().toString());
                behaviour.setMinute(score); // Fail score
            }
            catch (NumberFormatException e)
            {
                behaviour.setMinute(0);
            }

        }
        else if(behaviour.getType().compareTo("6") == 0) // Description
        {
            // The line count is parsed as an integer, so "2.5" or empty text falls back to 1. It
            // is then clamped into 1 to 5, so "0" becomes 1 and "9" becomes 5. day keeps the
            // question toggle as 0 to 3, which populateFields shifts by one when it selects the
            // toggle again.
            double lineCount;

            try {
                lineCount = Integer.parseInt(weightEdit.getText().toString());

            } catch (NumberFormatException e) {
                lineCount = 1;
            }

            lineCount = lineCount < 1 ? 1 : lineCount;
            lineCount = lineCount > 5 ? 5 : lineCount;

            behaviour.setMinute(lineCount);
            behaviour.setDay(selectedOption);
        }
        else if(behaviour.getType().compareTo("5") == 0 || behaviour.getType().compareTo("4") == 0)
        {
            // Types "4" and "5" share label one and the option value in day. "4" also keeps the
            // reference value in minute, 0 when unparsable, and "5" keeps label two. A day of -1
            // or -2 is turned back by populateFields into the fourth or fifth option toggle.
            behaviour.setLabelOne(valueLabel1Edit.getText().toString());

            if(behaviour.getType().compareTo("4") == 0) { // Reference value
                try {
                    double value = Double.parseDouble(valueEdit.getText().toString());
                    behaviour.setMinute(value);
                } catch (NumberFormatException e) {
                    behaviour.setMinute(0);
                }
            }

            if(behaviour.getType().compareTo("5") == 0)
                behaviour.setLabelTwo(valueLabel2Edit.getText().toString());

            behaviour.setDay(selectedOption);
        }
        else if(behaviour.getType().compareTo("3") == 0)
        {
            // Type "3" only writes label one; hour, minute and day keep whatever the object
            // already held.
            behaviour.setLabelOne(valueLabel1Edit.getText().toString());
        }
        else if(behaviour.getType().compareTo("7") == 0)
        {
            // Type "7" clears the other labels and numbers and always stores 99.0 in minute. It
            // also overwrites the order read above with 0.
            behaviour.setLabelOne(valueLabel1Edit.getText().toString());
            behaviour.setLabelTwo("");
            behaviour.setLabelThree("");
            behaviour.setOrder(0);
            behaviour.setHour(0);
            behaviour.setMinute(99.0);
            behaviour.setDay(0);
        }
        else if(behaviour.getType().compareTo("8") == 0) // Date
        {
            // The second question toggle turns "8" into "9", and below the first turns "9" into
            // "8". This matches the date and time captions that configureLayout gives those two
            // toggles.
            behaviour.setLabelOne(valueLabel1Edit.getText().toString());

            if(getQuestionIndex() == 2) // Time
                behaviour.setType("9");
        }
        else if(behaviour.getType().compareTo("9") == 0) // time
        {
            behaviour.setLabelOne(valueLabel1Edit.getText().toString());

            if(getQuestionIndex() == 1) // Date
                behaviour.setType("8");
        }
        else if(behaviour.getType().compareTo("10") == 0) // Picklist
        {
            // The picklist text is converted by EldanexJson.toListXml and kept in label two.
            // populateFields reads it back with parseListItemPairs to rebuild the editable lines.
            String xml = EldanexJson.toListXml(picklistEdit.getText().toString());
            Log.e("Bradator",  xml);

            behaviour.setLabelOne(valueLabel1Edit.getText().toString());
            behaviour.setLabelTwo(xml);
            behaviour.setDay(0);
        }
        else if(behaviour.getType().compareTo("11") == 0)
        {

            behaviour.setLabelOne(valueLabel1Edit.getText().toString());
            behaviour.setLabelTwo("");
            behaviour.setLabelThree("");

            double maxChars;

            // Maximum characters are parsed as a double, so "40" stores 40.0 and empty text stores
            // 0. populateFields shows the value back as a whole number.
            try {
                maxChars = Double.parseDouble(weightEdit.getText().toString());
            } catch (NumberFormatException e) {
                maxChars = 0;
            }


            behaviour.setOrder(0);
            behaviour.setHour(0);
            behaviour.setMinute(maxChars); // Max characters
            behaviour.setDay(0);
        }
        else
        {
            // Any other type code, including one that is not a number, clears labels and numbers
            // but keeps text, detail and order.
            behaviour.setLabelOne("");
            behaviour.setLabelTwo("");
            behaviour.setHour(0);
            behaviour.setMinute(0);
            behaviour.setDay(0);
        }

        // open, save and close run in this order on the shared DbManager instance. Exceptions of
        // types other than SQLException are not caught here and reach the caller.
        try {
            DbManager dbm = DbManager.getInstance();
            dbm.open();
            dbm.save(behaviour);
            dbm.close();
        }
        catch (SQLException sql)
        {
            return false;
        }

        return true;
    }


    /**
     * Shows the up arrow and the edit title. A missing action bar is skipped and still counts as
     * success; only a thrown exception returns false.
     */
    public final boolean setupActionBar()
    {
        boolean result = true;

        try {
            actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);

                actionBar.setTitle(getString(R.string.msg_editquestion));
            }
        }
        catch(Exception ex)
        {
            result = false;
        }

        return result;
    }

    /**
     * Takes the behaviour from the saved state when that bundle has any content, otherwise from
     * the launching intent. IS_EDITABLE defaults to true, so a missing flag leaves the screen
     * editable. onSaveInstanceState stores the behaviour and the flag.
     */
    public final boolean loadBehaviour(Bundle savedInstanceState)
    {
        boolean result = true;

        try {
            // Get last selected behaviour, loading one from previous screen
            if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
                // Restore previously loaded behaviour
                behaviour = (Eldanex) savedInstanceState.getSerializable("SELECTED_BEHAVIOUR");
                // A key that is absent gives a null behaviour, which populateFields handles by
                // returning early.
                readOnly = !savedInstanceState.getBoolean("IS_EDITABLE", true);
            } else {
                // The intent extras are read only when there is no non-empty saved state. So a
                // recreated screen gets the object as onSaveInstanceState left it, including any
                // type change made by the toggles.
                behaviour = (Eldanex) getIntent().getSerializableExtra("SELECTED_BEHAVIOUR");

                readOnly = !getIntent().getBooleanExtra("IS_EDITABLE", true);
            }
        }
        catch(Exception ex)
        {
            result = false;
        }

        return result;
    }

    public final boolean bindViews()
    {
        // Looks up every view the other methods use, so it must run before populateFields,
        // configureLayout and bindListeners. findViewById gives null for an id missing from the
        // layout, which does not make the result false; only an exception, such as a failed cast,
        // does.
        boolean result = true;

        try {
            questionText = (EditText) findViewById(R.id.edt_question);
            descriptionText = (EditText) findViewById(R.id.edt_desc);
            weightEdit = (EditText) findViewById(R.id.edt_weight);
            valueLabel1Edit = (EditText) findViewById(R.id.edt_val_label1);
            valueLabel2Edit = (EditText) findViewById(R.id.edt_val_label2);
            valueEdit = (EditText) findViewById(R.id.edt_value);
            picklistEdit = (EditText) findViewById(R.id.edt_picklist);

            row4 = (TableRow) findViewById(R.id.row4);
            row5 = (TableRow) findViewById(R.id.row5);
            row6 = (TableRow) findViewById(R.id.row6);
            constraintRow = (TableRow) findViewById(R.id.rowconstitle);
            row8 = (TableRow) findViewById(R.id.row8);
            row9 = (TableRow) findViewById(R.id.row9);
            mandatoryRow = (TableRow) findViewById(R.id.rowmandatory);
            samplesRow = (TableRow) findViewById(R.id.rowsamples);

            value1Label = (TextView) findViewById(R.id.lbl_val1);
            value2Label = (TextView) findViewById(R.id.lbl_val2);
            weightLabel = (TextView) findViewById(R.id.lbl_weight);

            constraintButtons = (RelativeLayout) findViewById(R.id.constrainsbuttons);
            optionsLayout = (RelativeLayout) findViewById(R.id.questionoptions);

            questionToggle1 = (ToggleButton) findViewById(R.id.tbuttonq1);
            questionToggle2 = (ToggleButton) findViewById(R.id.tbuttonq2);
            questionToggle3 = (ToggleButton) findViewById(R.id.tbuttonq3);
            questionToggle4 = (ToggleButton) findViewById(R.id.tbuttonq4);

            optionToggle1 = (ToggleButton) findViewById(R.id.tb1);
            optionToggle2 = (ToggleButton) findViewById(R.id.tb2);
            optionToggle3 = (ToggleButton) findViewById(R.id.tb3);
            optionToggle4 = (ToggleButton) findViewById(R.id.tb4);
            optionToggle5 = (ToggleButton) findViewById(R.id.tb5);
            sampleButton1 = (Button) findViewById(R.id.btns1);
            sampleButton2 = (Button) findViewById(R.id.btns2);
            sampleButton3 = (Button) findViewById(R.id.btns3);

            mandatorySwitch = (Switch) findViewById(R.id.swmandatory);
            referenceSwitch = (Switch) findViewById(R.id.swreferenceval);
        }
        catch(Exception ex)
        {
            result = false;
        }

        return result;
    }

    /**
     * Returns the 1-based index of the checked question toggle, or 0 if none is checked.
     */
    public final int getQuestionIndex()
    {
        int index = 0;

        // The toggles are checked in order, so if several are checked the lowest index wins. The
        // listeners keep one toggle checked once the user interacts.
        if( questionToggle1.isChecked())
            index = 1;
        else if( questionToggle2.isChecked())
            index = 2;
        else if( questionToggle3.isChecked())
            index = 3;
        else if( questionToggle4.isChecked())
            index = 4;

        return index;
    }

    /**
     * Returns the 1-based index of the checked option toggle, or 0 if none is checked.
     */
    public final int getOptionIndex()
    {
        int index = 0;

        // The result is 1-based, unlike the 0, 1, 2, -1, -2 values that saveQuestion stores in
        // day. The listener uses only its 0 case, to detect that nothing is checked.
        if( optionToggle1.isChecked())
            index = 1;
        else if( optionToggle2.isChecked())
            index = 2;
        else if( optionToggle3.isChecked())
            index = 3;
        else if( optionToggle4.isChecked())
            index = 4;
        else if( optionToggle5.isChecked())
            index = 5;

        return index;
    }

    /**
     * Checks the question toggle with the given 1-based index; any other value checks the fourth.
     * @param index
     */
    public final void selectQuestionToggle(int index)
    {
        // All four states are set explicitly, and once bindListeners has run each change fires
        // questionToggleListener. populateFields passes day + 1 for "6", so a stored day of 0 to 3
        // selects toggles 1 to 4.
        switch(index)
        {
            case 1:
                questionToggle1.setChecked(true);
                questionToggle2.setChecked(false);
                questionToggle3.setChecked(false);
                questionToggle4.setChecked(false);
                break;
            case 2:
                questionToggle1.setChecked(false);
                questionToggle2.setChecked(true);
                questionToggle3.setChecked(false);
                questionToggle4.setChecked(false);
                break;
            case 3:
                questionToggle1.setChecked(false);
                questionToggle2.setChecked(false);
                questionToggle3.setChecked(true);
                questionToggle4.setChecked(false);
                break;
            default:
                questionToggle1.setChecked(false);
                questionToggle2.setChecked(false);
                questionToggle3.setChecked(false);
                questionToggle4.setChecked(true);
                break;
        }
    }

    /**
     * Listeners for changing state + UI on screen
     */
    public final void bindListeners()
    {
        // Change visibility and state of views + data model
        questionToggleListener = new CompoundButton.OnCheckedChangeListener() {

            // Shared by the four question toggles. A check unchecks the other three, and each of
            // those unchecks re-enters this method with isChecked false. The reselect branch then
            // finds the new toggle checked and does nothing.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Ensure one is always selected.
                if (isChecked) {
                    if (buttonView == questionToggle1) {
                        questionToggle2.setChecked(false);
                        questionToggle3.setChecked(false);
                        questionToggle4.setChecked(false);

                        // In numeric mode the first toggle means one number, type "3"; in text
                        // mode it means "11". Rerunning configureLayout applies the rows and
                        // captions of the new code.
                        if(numericMode) {
                            behaviour.setType("3");
                            configureLayout();
                        }

                        if(textMode) {
                            behaviour.setType("11");
                            configureLayout();
                        }
                    }
                    else if (buttonView == questionToggle2) {
                        questionToggle1.setChecked(false);
                        questionToggle3.setChecked(false);
                        questionToggle4.setChecked(false);

                        // The second toggle means "4" or "5" in numeric mode, chosen by the
                        // reference switch, and "7" in text mode. Outside these modes, as for "1",
                        // "2", "8" and "9", the toggles change nothing here and saveQuestion reads
                        // them instead.
                        if(numericMode) {
                            if(referenceSwitch.isChecked())
                                behaviour.setType("4");
                            else
                                behaviour.setType("5");
                            configureLayout();
                        }

                        if(textMode) {
                            behaviour.setType("7");
                            configureLayout();
                        }
                    }
                    else if (buttonView == questionToggle3) {
                        // The third and fourth toggles only keep the group exclusive here. Their
                        // state matters for "6", whose choice saveQuestion stores in day.
                        questionToggle1.setChecked(false);
                        questionToggle2.setChecked(false);
                        questionToggle4.setChecked(false);
                    }
                    else if (buttonView == questionToggle4) {
                        questionToggle1.setChecked(false);
                        questionToggle2.setChecked(false);
                        questionToggle3.setChecked(false);
                    }
                }
                else{
                    // Reselect the button if none is checked.

                    if (buttonView == questionToggle1 && getQuestionIndex() == 0){
                        questionToggle1.setChecked(true);
                    }
                    else if (buttonView == questionToggle2 && getQuestionIndex() == 0){
                        questionToggle2.setChecked(true);
                    }
                    else if (buttonView == questionToggle3 && getQuestionIndex() == 0){
                        questionToggle3.setChecked(true);
                    }
                    else if (buttonView == questionToggle4 && getQuestionIndex() == 0){
                        questionToggle4.setChecked(true);
                    }
                }
            }
        };

        optionToggleListener = new CompoundButton.OnCheckedChangeListener() {

            // Same exclusivity for the five option toggles. Each uncheck made here re-enters with
            // isChecked false and changes nothing, because getOptionIndex then finds the new
            // choice.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Ensure one is always selected.
                if (isChecked) {
                    if (buttonView != optionToggle1)
                        optionToggle1.setChecked(false);

                    if (buttonView != optionToggle2)
                        optionToggle2.setChecked(false);

                    if (buttonView != optionToggle3)
                        optionToggle3.setChecked(false);

                    if (buttonView != optionToggle4)
                        optionToggle4.setChecked(false);

                    if (buttonView != optionToggle5)
                        optionToggle5.setChecked(false);
                }
                else{
                    // Reselect the button if none is checked.

                    if(buttonView == optionToggle1 && getOptionIndex() == 0) {
                        optionToggle1.setChecked(true);
                    }

                    if(buttonView == optionToggle2 && getOptionIndex() == 0) {
                        optionToggle2.setChecked(true);
                    }

                    if(buttonView == optionToggle3 && getOptionIndex() == 0) {
                        optionToggle3.setChecked(true);
                    }

                    if(buttonView == optionToggle4 && getOptionIndex() == 0) {
                        optionToggle4.setChecked(true);
                    }

                    if(buttonView == optionToggle5 && getOptionIndex() == 0) {
                        optionToggle5.setChecked(true);
                    }
                }
            }
        };

        // The shared listeners are attached only here, after populateFields has run, so filling
        // the screen does not rewrite the type code.
        questionToggle1.setOnCheckedChangeListener(questionToggleListener);
        questionToggle2.setOnCheckedChangeListener(questionToggleListener);
        questionToggle3.setOnCheckedChangeListener(questionToggleListener);
        questionToggle4.setOnCheckedChangeListener(questionToggleListener);
        optionToggle1.setOnCheckedChangeListener(optionToggleListener);
        optionToggle2.setOnCheckedChangeListener(optionToggleListener);
        optionToggle3.setOnCheckedChangeListener(optionToggleListener);
        optionToggle4.setOnCheckedChangeListener(optionToggleListener);
        optionToggle5.setOnCheckedChangeListener(optionToggleListener);

        referenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Outside numeric mode the switch has no effect here. In numeric mode flipping it
                // sets "4" when on and "5" when off, whichever toggle was checked, and
                // configureLayout then checks the second toggle.
                if(numericMode) {

                    if(referenceSwitch.isChecked())
                        behaviour.setType("4");
                    else
                        behaviour.setType("5");
                    configureLayout();
                }
            }
        });

        sampleButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sample button replaces the whole picklist text with a sample resource,
                // discarding what was typed.
                picklistEdit.setText(R.string.ic_picklistSample1);
            }
        });

        sampleButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picklistEdit.setText(R.string.ic_picklistSample2);
            }
        });

        sampleButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picklistEdit.setText(R.string.ic_picklistSample3);
            }
        });
    }

    /**
     * Created by bindListeners and shared by every toggle of its group; both are null before it
     * runs.
     */
    public CompoundButton.OnCheckedChangeListener questionToggleListener;
    public CompoundButton.OnCheckedChangeListener optionToggleListener;

    /**
     * Fills the inputs from behaviour and lays out the screen. Generic values go in first, then
     * configureLayout runs, then per-type values that reuse the same inputs override them.
     */
    public void populateFields()
    {
        setTitle(getString(R.string.msg_editquestion));

        // Without a question only the title is set; configureLayout is not called and the inputs
        // keep their layout defaults.
        if(behaviour == null)
            return;

        questionText.setText(behaviour.getQuestionText());
        descriptionText.setText(behaviour.getExtendedDesc());

        valueLabel1Edit.setText(behaviour.getLabelOne());
        valueLabel2Edit.setText(behaviour.getLabelTwo());
        // The reference value is shown rounded to a whole number, so 2.6 appears as "3" and saving
        // unchanged then stores 3. String.format here uses the default locale.
        valueEdit.setText(String.format("%.0f", behaviour.getMinute()));

        // Order fills weightEdit first. For "6" and "11" the switch below replaces it with the
        // line count or the maximum characters.
        weightEdit.setText(String.format("%d", behaviour.getOrder()));

        mandatorySwitch.setChecked(behaviour.isRequired());

        // Type code minus one
        int type;

        try {
            // The code minus one drives the switch below, so "1" becomes 0 and "10" becomes 9. A
            // non-numeric code is logged and treated as 0, the same as "1".
            type = Integer.parseInt(behaviour.getType()); // plain number
            type --;
        }
        catch(NumberFormatException e)
        {
            Log.d("Bradator", "ERRORPARSEO!!!!");
            type = 0;
        }

        // For the picklist, label two holds the stored list, and each item becomes one line with
        // ";weight" appended unless the weight text is exactly "0.0". Items ("Yes", "2.0") and
        // ("No", "0.0") give the lines "Yes;2.0" and "No". Weights are read by position, so the
        // second list must be at least as long as the first.
        if(type == 9) // Picklist so add values to box
        {
            Pair<List<String>,List<String>> tuple = EldanexJson.parseListItemPairs(behaviour.getLabelTwo());

            String prepopulatedText = "";
            int i = 0;

            for(String s : tuple.first)
            {
                String weighting = tuple.second.get(i++);

                if(!weighting.equals("0.0")) { // Weighted item
                    prepopulatedText += String.format("%s", s) + ";" + String.format("%s", weighting) + "\n";
                }
                else {
                    prepopulatedText += s + "\n"; // No weighting
                }
            }

            picklistEdit.setText(prepopulatedText);
        }

        // Runs before the per-type values below because it checks a default toggle for most codes.
        // The switch then restores the stored choice, as it does for "6".
        configureLayout();

        // Set the labels again after the layout has been configured
        valueLabel1Edit.setText(behaviour.getLabelOne());
        valueLabel2Edit.setText(behaviour.getLabelTwo());

        // Case numbers are the type code minus one; cases 2 and 6 to 9 add nothing beyond the
        // layout and the labels set above.
        switch(type)
        {
            case 0:
            case 1:
                // For "1" and "2" the two label inputs show the ok and fail scores; an hour of 1.0
                // shows as "1.0".
                valueLabel1Edit.setText(String.valueOf(behaviour.getHour()));
                valueLabel2Edit.setText(String.valueOf(behaviour.getMinute()));
                break;
            case 3:
            case 4:
                // For "4" and "5" the stored day maps back to an option toggle: 0, 1 and 2 pick
                // the first three, -1 the fourth and -2 the fifth. All toggles are cleared first,
                // so any other value leaves none checked.
                int ordinalIndex = (int)behaviour.getDay();
                ordinalIndex = ordinalIndex == -1 ? 3 : ordinalIndex;
                ordinalIndex = ordinalIndex == -2 ? 4 : ordinalIndex;

                optionToggle1.setChecked(false);
                optionToggle2.setChecked(false);
                optionToggle3.setChecked(false);
                optionToggle4.setChecked(false);
                optionToggle5.setChecked(false);

                if(ordinalIndex == 0)
                    optionToggle1.setChecked(true);
                if(ordinalIndex == 1)
                    optionToggle2.setChecked(true);
                if(ordinalIndex == 2)
                    optionToggle3.setChecked(true);
                if(ordinalIndex == 3)
                    optionToggle4.setChecked(true);
                if(ordinalIndex == 4)
                    optionToggle5.setChecked(true);
                break;
            case 5: // Description
                // day + 1 turns the stored 0 to 3 into the 1-based toggle index.
                selectQuestionToggle((int) behaviour.getDay() + 1);
                weightEdit.setText(String.format("%d", (int) behaviour.getMinute())); // number of lines
                break;
            case 10:
                // For "11" the maximum characters replace the order shown in weightEdit; a stored
                // 40.0 shows as "40".
                weightEdit.setText(String.format("%d", (int) behaviour.getMinute())); // max characters
                break;
        }
    }

    /**
     * Shows, hides and relabels the inputs for the current type code and sets numericMode or
     * textMode. It runs from populateFields and again whenever a listener changes the code. Only
     * the two flags, row9 and the two value captions are reset at the start; other views keep
     * their last state unless the chosen branch sets them.
     */
    public final void configureLayout()
    {
        numericMode = false;
        textMode = false;
        row9.setVisibility(View.GONE);
        value1Label.setText(R.string.tvw_value1label);
        value2Label.setText(R.string.tvw_value2label);

        // Disables all the inputs. Nothing here enables them again, which holds because readOnly
        // only changes in loadBehaviour.
        if(readOnly) {
            questionText.setEnabled(false);
            descriptionText.setEnabled(false);

            valueEdit.setEnabled(false);
            valueLabel1Edit.setEnabled(false);
            valueLabel2Edit.setEnabled(false);

            mandatorySwitch.setEnabled(false);
            referenceSwitch.setEnabled(false);

            optionToggle1.setEnabled(false);
            optionToggle2.setEnabled(false);
            optionToggle3.setEnabled(false);
            optionToggle4.setEnabled(false);
            optionToggle5.setEnabled(false);

            weightEdit.setEnabled(false);

            questionToggle1.setEnabled(false);
            questionToggle2.setEnabled(false);
            questionToggle3.setEnabled(false);
            questionToggle4.setEnabled(false);

            sampleButton1.setEnabled(false);
            sampleButton2.setEnabled(false);
            sampleButton3.setEnabled(false);
            picklistEdit.setEnabled(false);
        }

        // Score types: both value inputs switch to signed decimal input so scores like "-1.5" can
        // be typed, and the option toggles are shown.
        if(behaviour.getType().compareTo("1") == 0 || behaviour.getType().compareTo("2") == 0)
        {
            value1Label.setText(R.string.tvw_score_ok);
            valueLabel1Edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); // Override so signed decimal

            value2Label.setText(R.string.tvw_score_fail);
            valueLabel2Edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); // Override so signed decimal

            row5.setVisibility(View.VISIBLE);
            row6.setVisibility(View.VISIBLE);
            constraintRow.setVisibility(View.GONE);
            row8.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            constraintButtons.setVisibility(View.GONE);

            // Code "1" checks the first toggle and "2" the second, mirroring how saveQuestion
            // picks the code from the toggles.
            selectQuestionToggle(behaviour.getType().compareTo("1") == 0 ? 1 : 2);
        }
        else
        {
            if(behaviour.getType().compareTo("3") == 0)
            {
                // One number ("3"): the first two toggles are captioned for one or two numbers and
                // numeric mode is on. Of rows 5, 6 and 8, only row5 shows.
                questionToggle1.setTextOn(getResources().getString(R.string.ic_btn_onenumber));
                questionToggle1.setTextOff(getResources().getString(R.string.ic_btn_onenumber));
                questionToggle2.setTextOn(getResources().getString(R.string.ic_btn_twonumber));
                questionToggle2.setTextOff(getResources().getString(R.string.ic_btn_twonumber));
                questionToggle2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_specs_right));

                numericMode = true;

                constraintButtons.setVisibility(View.GONE);
                constraintRow.setVisibility(View.GONE);
                row5.setVisibility(View.VISIBLE);
                row6.setVisibility(View.GONE);
                row8.setVisibility(View.GONE);

                selectQuestionToggle(1);
            }
            else if(behaviour.getType().compareTo("4") == 0)
            {
                // Two numbers with a reference ("4"): the constraint rows show, the reference
                // switch is turned on and valueEdit is visible to take the reference value.
                questionToggle1.setTextOn(getResources().getString(R.string.ic_btn_onenumber));
                questionToggle1.setTextOff(getResources().getString(R.string.ic_btn_onenumber));
                questionToggle2.setTextOn(getResources().getString(R.string.ic_btn_twonumber));
                questionToggle2.setTextOff(getResources().getString(R.string.ic_btn_twonumber));
                questionToggle2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_specs_right));

                numericMode = true;

                constraintButtons.setVisibility(View.VISIBLE);
                constraintRow.setVisibility(View.VISIBLE);
                row5.setVisibility(View.VISIBLE);
                row6.setVisibility(View.VISIBLE);
                row8.setVisibility(View.VISIBLE);

                selectQuestionToggle(2);
                referenceSwitch.setChecked(true);

                valueEdit.setVisibility(View.VISIBLE);
            }
            else if(behaviour.getType().compareTo("5") == 0)
            {
                // Two numbers without a reference ("5"): the same rows as "4" show, but the switch
                // is off and valueEdit is INVISIBLE, so it keeps its space in the row.
                questionToggle1.setTextOn(getResources().getString(R.string.ic_btn_onenumber));
                questionToggle1.setTextOff(getResources().getString(R.string.ic_btn_onenumber));
                questionToggle2.setTextOn(getResources().getString(R.string.ic_btn_twonumber));
                questionToggle2.setTextOff(getResources().getString(R.string.ic_btn_twonumber));
                questionToggle2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_specs_right));

                numericMode = true;

                constraintButtons.setVisibility(View.VISIBLE);
                constraintRow.setVisibility(View.VISIBLE);
                row5.setVisibility(View.VISIBLE);
                row6.setVisibility(View.VISIBLE);
                row8.setVisibility(View.VISIBLE);

                selectQuestionToggle(2);
                referenceSwitch.setChecked(false);

                valueEdit.setVisibility(View.INVISIBLE);
            }
            else if(behaviour.getType().compareTo("6") == 0) // Description
            {
                // Description ("6"): the third and fourth toggles become visible and the value and
                // mandatory rows hide. weightLabel now captions the line count that saveQuestion
                // reads from weightEdit.
                questionToggle1.setTextOn(getResources().getString(R.string.ic_btn_desc1));
                questionToggle1.setTextOff(getResources().getString(R.string.ic_btn_desc1));
                questionToggle2.setTextOn(getResources().getString(R.string.ic_btn_desc2));
                questionToggle2.setTextOff(getResources().getString(R.string.ic_btn_desc2));
                questionToggle2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_specs));

                questionToggle3.setVisibility(View.VISIBLE);
                questionToggle4.setVisibility(View.VISIBLE);

                row5.setVisibility(View.GONE);
                row6.setVisibility(View.GONE);
                mandatoryRow.setVisibility(View.GONE);
                row8.setVisibility(View.GONE);
                constraintRow.setVisibility(View.GONE);
                constraintButtons.setVisibility(View.GONE);
                weightLabel.setText(R.string.tvw_lines); // adapt label to correspond to number of description lines

                selectQuestionToggle(1);
            }
            else if(behaviour.getType().compareTo("7") == 0)
            {
                // Code "7": text mode is on, its second toggle is checked and row4 is hidden,
                // while "11" shows it.
                questionToggle1.setTextOn(getResources().getString(R.string.ic_btn_text1));
                questionToggle1.setTextOff(getResources().getString(R.string.ic_btn_text1));
                questionToggle2.setTextOn(getResources().getString(R.string.ic_btn_text2));
                questionToggle2.setTextOff(getResources().getString(R.string.ic_btn_text2));
                questionToggle2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_specs_right));

                value1Label.setText(R.string.tvw_valuelabel);
                selectQuestionToggle(2);

                textMode = true;

                row5.setVisibility(View.VISIBLE);
                row6.setVisibility(View.GONE);
                row4.setVisibility(View.GONE);
                row8.setVisibility(View.GONE);
                constraintRow.setVisibility(View.GONE);
                constraintButtons.setVisibility(View.GONE);
            }
            else if(behaviour.getType().compareTo("8") == 0 || behaviour.getType().compareTo("9") == 0) { // Date, time
                // Date ("8") and time ("9") share this layout. The first toggle is captioned date
                // and the second time, and the current code picks which one is checked.
                questionToggle1.setTextOn(getResources().getString(R.string.tvw_enter_date));
                questionToggle1.setTextOff(getResources().getString(R.string.tvw_enter_date));
                questionToggle2.setTextOn(getResources().getString(R.string.tvw_enter_time));
                questionToggle2.setTextOff(getResources().getString(R.string.tvw_enter_time));
                questionToggle2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_specs_right));

                value1Label.setText(R.string.tvw_valuelabel);

                row5.setVisibility(View.VISIBLE);
                row6.setVisibility(View.GONE);
                row4.setVisibility(View.GONE);
                row8.setVisibility(View.GONE);
                constraintRow.setVisibility(View.GONE);
                constraintButtons.setVisibility(View.GONE);

                if(behaviour.getType().compareTo("8") == 0)
                    selectQuestionToggle(1);
                else
                    selectQuestionToggle(2);
            }
            else if(behaviour.getType().compareTo("10") == 0) // Picklist
            {
                // Picklist ("10"): row9 and the samples row are shown, while the value rows, the
                // option layout and its last two toggles are hidden.
                row5.setVisibility(View.GONE);
                row6.setVisibility(View.GONE);
                row8.setVisibility(View.GONE);
                row9.setVisibility(View.VISIBLE);
                constraintRow.setVisibility(View.GONE);
                constraintButtons.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.GONE);
                optionToggle4.setVisibility(View.GONE);
                optionToggle5.setVisibility(View.GONE);
                samplesRow.setVisibility(View.VISIBLE);
            }
            else if(behaviour.getType().compareTo("11") == 0)
            {
                // Code "11": text mode with the first toggle checked. row4 shows, with weightLabel
                // captioning the maximum characters, and the samples row shows as well.
                questionToggle1.setTextOn(getResources().getString(R.string.ic_btn_text1));
                questionToggle1.setTextOff(getResources().getString(R.string.ic_btn_text1));
                questionToggle2.setTextOn(getResources().getString(R.string.ic_btn_text2));
                questionToggle2.setTextOff(getResources().getString(R.string.ic_btn_text2));
                questionToggle2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_specs_right));

                value1Label.setText(R.string.tvw_valuelabel);
                selectQuestionToggle(1);

                textMode = true;

                weightLabel.setText(R.string.ic_lbl_maxchars);

                row5.setVisibility(View.VISIBLE);
                row6.setVisibility(View.GONE);
                row4.setVisibility(View.VISIBLE);
                row8.setVisibility(View.GONE);
                constraintRow.setVisibility(View.GONE);
                constraintButtons.setVisibility(View.GONE);
                samplesRow.setVisibility(View.VISIBLE);
            }
            else
            {
                // An unknown code hides the value rows, constraint rows and options, leaving the
                // question and description inputs.
                row5.setVisibility(View.GONE);
                row6.setVisibility(View.GONE);
                row4.setVisibility(View.GONE);
                row8.setVisibility(View.GONE);
                constraintRow.setVisibility(View.GONE);
                constraintButtons.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.GONE);
            }
        }

        // SettingsStore is committed after every layout pass, including those triggered by the
        // listeners.
        SettingsStore.getInstance(this).commit();
    }


    /**
     * Leaving by back or by the up arrow always saves first. The screen closes only when the save
     * succeeds.
     */
    @Override
    public void onBackPressed()
    {
        if(saveQuestion())
            super.onBackPressed();
    }

    /**
     * The order matters: views are bound before anything reads them, and the question is loaded
     * before populateFields uses it. Listeners come last, so filling the screen changes no type
     * code. DbManager is initialised with the application only when it is not yet initialised,
     * before saveQuestion can need it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_question);

        // Set up the action bar
        setupActionBar();

        // Initialize the database if needed
        if(!DbManager.isInitialized())
            DbManager.init(this.getApplication());

        bindViews();
        loadBehaviour(savedInstanceState);
        populateFields();
        bindListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow saves just like back. The event is reported as handled even when the save
        // fails and the screen stays open.
        if (id == android.R.id.home)  // back arrow
        {
            if(saveQuestion())
                this.finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores a new Eldanex when none was loaded, so a recreated screen reads a behaviour object
     * instead of null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (behaviour == null) // Never save a null behaviour
            behaviour = new Eldanex();

        // The key names match the ones loadBehaviour reads, and IS_EDITABLE is stored as the
        // inverse of readOnly.
        outState.putSerializable("SELECTED_BEHAVIOUR", behaviour);
        outState.putBoolean("IS_EDITABLE", !readOnly);
        super.onSaveInstanceState(outState);
    }
}
