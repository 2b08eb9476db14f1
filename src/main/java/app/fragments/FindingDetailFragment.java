/*
 * Builds and runs an edit form for one Eldanex record: description, comments, priority, an answer
 * widget chosen by the record's type string, and up to three photo slots. The creator's arguments
 * carry the record and two flags. onCreate reads them, and onCreateView then binds the views,
 * fills them and attaches listeners, in that order, because the later steps use the fields
 * bindViews sets. Picker and photo callbacks write into the same record at once. canLeavePage
 * copies the remaining widget values into it, checks number answers and reports whether the record
 * saved. The host activity must implement FindingListener and is given the record before any photo
 * dialog opens.
 */
package app.fragments;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.eldanex.AppSettings;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.core.StorageUtil;
import app.core.ToastUtil;
import app.core.EldanexJson;

import listeners.FindingListener;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import bradator.android.R;
import bradator.android.fragments.ChoosePhotoDialogFragment;
import bradator.android.fragments.EditPhotoDialogFragment;
import bradator.android.fragments.PowerUserBuyDialogFragment;

/**
 * Implements both picker listener interfaces so showDatePicker and showTimePicker can pass this
 * fragment as the callback, which makes onDateSet and onTimeSet write straight into the record.
 */
public class FindingDetailFragment extends Fragment implements TimePickerDialog.OnTimeSetListener,  DatePickerDialog.OnDateSetListener {

    /**
     * Stores the record as a Serializable and both flags in the arguments Bundle under the keys
     * onCreate reads back. LOCK_DESC ends up in lockItems and IS_EDITABLE in editable. Because the
     * values live in the arguments, a fragment the framework recreates gets them again.
     */
    public static FindingDetailFragment newInstance(Eldanex behaviour, boolean editable, boolean lockItemsFromTemplate) {
        FindingDetailFragment fragment = new FindingDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BEHAVIOUR", behaviour);
        bundle.putBoolean("IS_EDITABLE", editable);
        bundle.putBoolean("LOCK_DESC", lockItemsFromTemplate);
        fragment.setArguments(bundle);
        return fragment;
    }

    public EditText commentsField, descriptionField;
    public ImageButton firstPhotoButton, secondPhotoButton, thirdPhotoButton;
    public FindingListener callback;
    /**
     * The single record that every method reads and changes in place. getFinding and
     * callback.setFinding both hand out this same instance.
     */
    public Eldanex finding;
    public RadioButton passButton;
    public RadioButton failButton;
    public RadioButton naButton;
    public RadioGroup typeGroup;
    public Spinner optionSpinner;
    public ToggleButton toggle1,toggle2,toggle3,toggle4;
    public LinearLayout toggleContainer;
    public TextView hint1Label;
    public TextView hint2Label;
    public TextView behaviourCommentsLabel, behaviourPriorityLabel, behaviourPictureLabel;


    public Spinner prioritySpinner;
    /**
     * Set only by populateViews for type 10 and holds the option texts in first. canLeavePage
     * reads first.get(index - 1) when a toggle is chosen.
     */
    public Pair<java.util.List<String>,java.util.List<String>> inspList;
    public EditText value1Field;
    public EditText value2Field;

    public boolean editable;
    /**
     * The slot (1 to 3) of the photo button pressed last. It is set in the click listener just
     * before showPhotoDialog, which uses it for the access check and passes it on to the choose or
     * edit dialog.
     */
    public int photoSlot;
    /**
     * Starts from the LOCK_DESC argument. populateViews also sets it true when the settings lock
     * template items and the record is a favorite. When true, the description field is disabled.
     */
    public boolean lockItems;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("Bradator", "*****attach ");
        // Fails fast during attach if the host cannot receive the record, because the photo
        // dialogs later call callback.setFinding without a null check.
        if (!(context instanceof FindingListener)) {
            throw new RuntimeException(context.toString() + " must implement FindingListener");
        }
        callback = (FindingListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, finding stays null and populateViews returns at once, leaving the
        // inflated layout as it was.
        if (getArguments() != null) {
            finding = (Eldanex) getArguments().getSerializable("BEHAVIOUR");
            editable = getArguments().getBoolean("IS_EDITABLE");
            lockItems = getArguments().getBoolean("LOCK_DESC");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. bindViews must run first, since populateViews and bindListeners use
        // every field it sets.
        View view = inflater.inflate(R.layout.activity_finding_detail, container, false);
        bindViews(view);
        populateViews();
        bindListeners();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("Bradator", "detach ****** " + finding.getQuestionText());
        // Drops the host reference so the detached fragment does not keep the activity. The log
        // line before it reads finding, so finding must be set by this point.
        callback = null;
    }

    //clear a section of the findings
    public void handleOption(int section){
        Log.i("FragmentAlertDialog", "Edit!");
        // Section 3 deletes the third slot's photo, original and layer files. Each path is blanked
        // only when its delete succeeds. updatePhotoPath("", 3) then restores the placeholder and
        // blanks the photo path anyway. Section 2 and section 1 delete their files and then shift
        // later slots down, so filled slots stay contiguous from slot 1. Any other section number
        // does nothing.
        if (section==3){
            if (StorageUtil.deleteFile(getActivity(),finding.getThirdPhotoPath())){
                if(finding!=null) finding.setThirdPhotoPath("");
            }
            if (StorageUtil.deleteFile(getActivity(),finding.getThirdOriginalPath())){
                if(finding!=null) finding.setThirdOriginalPath("");
            }
            if (StorageUtil.deleteFile(getActivity(),finding.getThirdLayerPath())){
                if(finding!=null) finding.setThirdLayerPath("");
            }
            updatePhotoPath("", 3);
            return;
        }
        else if (section==2) {
            if (StorageUtil.deleteFile(getActivity(), finding.getSecondPhotoPath())) {
                if (finding != null) finding.setSecondPhotoPath("");
            }
            if (StorageUtil.deleteFile(getActivity(), finding.getSecondOriginalPath())) {
                if (finding != null) finding.setSecondOriginalPath("");
            }
            if (StorageUtil.deleteFile(getActivity(), finding.getSecondLayerPath())) {
                if (finding != null) finding.setSecondLayerPath("");
            }
            // A third path longer than 5 characters counts as a photo. All three of its paths move
            // into slot 2 and slot 3 is emptied. This overwrites any slot 2 path whose delete
            // failed.
            if (finding.getThirdPhotoPath().length()>5) {
                finding.setSecondPhotoPath( finding.getThirdPhotoPath());
                finding.setSecondOriginalPath( finding.getThirdOriginalPath());
                finding.setSecondLayerPath( finding.getThirdLayerPath());
                finding.setThirdPhotoPath("");
                finding.setThirdOriginalPath("");
                finding.setThirdLayerPath("");
            }
        }else if (section==1){
            if (StorageUtil.deleteFile(getActivity(),finding.getFirstPhotoPath())){
                if(finding!=null) finding.setFirstPhotoPath("");
            }
            if (StorageUtil.deleteFile(getActivity(),finding.getFirstOriginalPath())){
                if(finding!=null) finding.setFirstOriginalPath("");
            }
            if (StorageUtil.deleteFile(getActivity(),finding.getFirstLayerPath())){
                if(finding!=null) finding.setFirstLayerPath("");
            }
            if (finding.getSecondPhotoPath().length()>5) {//if there is a second section -> first section
                finding.setFirstPhotoPath( finding.getSecondPhotoPath());
                finding.setFirstOriginalPath( finding.getSecondOriginalPath());
                finding.setFirstLayerPath( finding.getSecondLayerPath());
                finding.setSecondPhotoPath("");
                finding.setSecondOriginalPath("");
                finding.setSecondLayerPath("");
            }
            if (finding.getThirdPhotoPath().length()>5) {//if there is a third section -> second section
                finding.setSecondPhotoPath( finding.getThirdPhotoPath());
                finding.setSecondOriginalPath( finding.getThirdOriginalPath());
                finding.setSecondLayerPath( finding.getThirdLayerPath());
                finding.setThirdPhotoPath("");
                finding.setThirdOriginalPath("");
                finding.setThirdLayerPath("");
            }

            // Example: with all three slots filled, clearing section 1 moves 2 into 1 and then 3
            // into 2, leaving slot 3 blank. The three updatePhotoPath calls then redraw slot 1
            // with the old second photo, slot 2 with the old third, and slot 3 as a placeholder.
            updatePhotoPath(finding.getFirstPhotoPath(), 1);
        } else {
            return;
        }
        // Reached only by sections 1 and 2. A blank path resets that button to the placeholder and
        // hides the next slot's button, so after the shift only the first empty slot is offered.
        updatePhotoPath(finding.getSecondPhotoPath(), 2);
        updatePhotoPath(finding.getThirdPhotoPath(), 3);
    }
    /**
     * Returns the live record, including edits already written by pickers and photo callbacks.
     * Fields that only canLeavePage copies are not in it until that runs.
     */
    public Eldanex getFinding() {
        return finding;
    }

    public final void bindViews(View view) {
        // Any lookup failure is swallowed, leaving the later fields null. canLeavePage checks some
        // of them for null.
        try {
            descriptionField = view.findViewById(R.id.etx_desc);
            passButton = view.findViewById(R.id.rbn_pass);
            failButton = view.findViewById(R.id.rbn_fail);
            naButton = view.findViewById(R.id.rbn_na);
            typeGroup = view.findViewById(R.id.rgp_type);

            toggleContainer = view.findViewById(R.id.buttons);
            toggle1 = view.findViewById(R.id.tb1);
            toggle2= view.findViewById(R.id.tb2);
            toggle3= view.findViewById(R.id.tb3);
            toggle4= view.findViewById(R.id.tb4);

            commentsField = view.findViewById(R.id.etx_comments);
            prioritySpinner = view.findViewById(R.id.etx_priority);
            optionSpinner = view.findViewById(R.id.etx_optionvalue);
            value1Field =  view.findViewById(R.id.edt_num1);
            value2Field = view.findViewById(R.id.edt_num2);
            // Both number fields accept a sign and a decimal point to match the Double parsing in
            // canLeavePage. populateViews later overrides this for type 4's second field and for
            // types 8, 9 and 11.
            value1Field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            value2Field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            hint1Label = view.findViewById(R.id.textenter1);
            hint2Label = view.findViewById(R.id.textenter2);
            behaviourCommentsLabel = view.findViewById(R.id.tvw_behaviour_comments);
            behaviourPriorityLabel = view.findViewById(R.id.tvw_behaviour_priority);
            behaviourPictureLabel = view.findViewById(R.id.tvw_behaviour_picture);

            firstPhotoButton = view.findViewById(R.id.btnPhoto1);
            secondPhotoButton = view.findViewById(R.id.btnPhoto2);
            thirdPhotoButton = view.findViewById(R.id.btnPhoto3);
        } catch (Exception ignored) {
        }
    }

    public void handleSelection(int slot){
        // Re-reads the photo path now stored in the record for the slot and redraws that button
        // through updatePhotoPath. Slot numbers other than 1 to 3 do nothing.
        String path="";
        if (slot==1){// refresh image
            path = finding.getFirstPhotoPath();
            updatePhotoPath(path, 1);
        }else if (slot==2){
            path = finding.getSecondPhotoPath();
            updatePhotoPath(path, 2);
        }else if (slot==3){
            path = finding.getThirdPhotoPath();
            updatePhotoPath(path, 3);
        }
    }

    public final void populateViews() {
        int priority;
        if (finding == null) {
            return;
        }
        // Lock template items plus a favorite record forces lockItems on before the widgets are
        // set. This check is repeated at the end of the method.
        AppSettings appSettings = SettingsStore.loadSettings(getActivity());
        if(appSettings.isLockItemsFromTemplate() && finding.getFavorite()){
            lockItems=true;
        }
        try {
            // A priority that is not a whole number shows as position 0.
            priority = Integer.parseInt(finding.getPriority());
        } catch (NumberFormatException e) {
            priority = 0;
        }
        // The stored priority is a spinner position string, as canLeavePage writes it. For example
        // "2" selects the third entry.
        prioritySpinner.setSelection(priority);
        descriptionField.setText(finding.getQuestionText());
        commentsField.setText(finding.getComments());

        // For types 3 to 5, hour and minute hold the two numeric values. They are shown with their
        // decimals, e.g. 2.6 as "2.6" and 3.0 as "3", so saving the page stores them unchanged, and
        // Locale.ENGLISH keeps ASCII digits and the point. Types 8, 9 and
        // 11 overwrite the value1 text further down.
        value1Field.setText(new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(finding.getHour()));
        value2Field.setText(new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(finding.getMinute()));

        // Resets the shared views before the type branches, because each branch sets only the
        // views it cares about. The option spinner stays hidden unless type 10 has a list that
        // does not fit the toggles. Each type test uses compareTo == 0, which means exact string
        // equality, so "01" falls to the last else.
        behaviourCommentsLabel.setVisibility(View.VISIBLE);
        behaviourPriorityLabel.setVisibility(View.VISIBLE);
        behaviourPictureLabel.setVisibility(View.VISIBLE);
        optionSpinner.setVisibility(View.GONE);
        if (finding.getType().compareTo("1")==0)  {
            typeGroup.setVisibility(View.VISIBLE);
            value1Field.setVisibility(View.GONE);
            hint1Label.setVisibility(View.GONE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
        } else if (finding.getType().compareTo("2")==0)  {
            typeGroup.setVisibility(View.VISIBLE);
            value1Field.setVisibility(View.GONE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
            naButton.setVisibility(View.GONE);
        } else if (finding.getType().compareTo("3")==0)  {
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.VISIBLE);
            hint1Label.setVisibility(View.VISIBLE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
        } else if (finding.getType().compareTo("4")==0)  {
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.VISIBLE);
            hint1Label.setVisibility(View.VISIBLE);
            value2Field.setVisibility(View.VISIBLE);
            hint2Label.setVisibility(View.VISIBLE);
            value2Field.setEnabled(false);
            value2Field.setInputType(InputType.TYPE_NULL);
            value2Field.setFocusable(false);
        } else if (finding.getType().compareTo("5")==0)  {
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.VISIBLE);
            hint1Label.setVisibility(View.VISIBLE);
            value2Field.setVisibility(View.VISIBLE);
            hint2Label.setVisibility(View.VISIBLE);
        } else if(finding.getType().compareTo("6")==0 || finding.getType().compareTo("12")==0 || finding.getType().compareTo("13")==0){
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.GONE);
            hint1Label.setVisibility(View.GONE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
            prioritySpinner.setVisibility(View.GONE);
            commentsField.setVisibility(View.GONE);
            behaviourCommentsLabel.setVisibility(View.GONE);
            behaviourPriorityLabel.setVisibility(View.GONE);
            behaviourPictureLabel.setVisibility(View.GONE);
            firstPhotoButton.setVisibility(View.GONE);
        } else if(finding.getType().compareTo("7")==0){
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.GONE);
            hint1Label.setVisibility(View.GONE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
            prioritySpinner.setVisibility(View.GONE);
            commentsField.setVisibility(View.VISIBLE);
            behaviourCommentsLabel.setVisibility(View.VISIBLE);
            behaviourPriorityLabel.setVisibility(View.GONE);
            behaviourPictureLabel.setVisibility(View.VISIBLE);
        } else if(finding.getType().compareTo("8")==0){
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.VISIBLE);
            hint1Label.setVisibility(View.VISIBLE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
            if(finding.getDateType() == Eldanex.DateType.R){
                value1Field.setText(DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(finding.getDate().getTime()));
            }else{
                value1Field.setText(getString(R.string.tvw_enter_value));
            }
            value1Field.setInputType(InputType.TYPE_NULL);
            value1Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        showDatePicker();
                    }
                }
            });
        } else if(finding.getType().compareTo("9")==0){
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.VISIBLE);
            hint1Label.setVisibility(View.VISIBLE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
            if(finding.getDateType() == Eldanex.DateType.R){
                value1Field.setText(SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT, java.util.Locale.getDefault()).format(finding.getDateTime().getTime()));
            }else{
                value1Field.setText(getString(R.string.tvw_enter_value));
            }
            value1Field.setInputType(InputType.TYPE_NULL);
            value1Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        showTimePicker();
                    }
                }
            });
        }
        else if(finding.getType().compareTo("10")==0){
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.GONE);
            hint1Label.setVisibility(View.GONE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);


            // The option list for type 10 comes from labelTwo, which is why hint2 never shows
            // labelTwo for this type. One to four options use the toggle row. Zero options, or
            // five and more, fall to the spinner.
            inspList = EldanexJson.parseListItemPairs(finding.getLabelTwo());
            if(inspList.first.size()<=4 && inspList.first.size()>0){
                toggle1.setChecked(false);
                toggle2.setChecked(false);
                toggle3.setChecked(false);
                toggle4.setChecked(false);
                toggleContainer.setVisibility(View.VISIBLE);
                toggle1.setTextOn(inspList.first.get(0));
                toggle1.setTextOff(inspList.first.get(0));
                toggle1.setText(inspList.first.get(0));

                if(inspList.first.size()>1) {
                    toggle2.setTextOn(inspList.first.get(1));
                    toggle2.setTextOff(inspList.first.get(1));
                    toggle2.setText(inspList.first.get(1));
                }
                else{
                    toggle2.setVisibility(View.GONE);
                }
                if(inspList.first.size()>2){
                    toggle3.setTextOn(inspList.first.get(2));
                    toggle3.setTextOff(inspList.first.get(2));
                    toggle3.setText(inspList.first.get(2));
                }
                else {
                    toggle3.setVisibility(View.GONE);
                }
                if(inspList.first.size()>3){
                    toggle4.setTextOn(inspList.first.get(3));
                    toggle4.setTextOff(inspList.first.get(3));
                    toggle4.setText(inspList.first.get(3));
                }
                else {
                    toggle4.setVisibility(View.GONE);
                }
                // Picks drawables by count: a single toggle gets the full drawable, otherwise the
                // first gets the left one, the last gets the right one and middle ones the plain
                // one. Counts above 4 never reach this switch.
                switch (inspList.first.size()){
                    case 1:
                        toggle1.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs_full));break;
                    case 2:
                        toggle1.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs_left));
                        toggle2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs_right));
                        break;
                    case 3:
                        toggle1.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs_left));
                        toggle2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs));
                        toggle3.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs_right));
                        break;
                    case 4:
                        toggle1.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs_left));
                        toggle2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs));
                        toggle3.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs));
                        toggle4.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.toggle_specs_right));
                        break;
                }

                String selectedItem = finding.getLabelThree();
                // Counter starts at 1 to match getSelectedToggleIndex. If labelThree matches
                // several options, the last match wins, and no match leaves all four unchecked.
                // The toggle listener is attached only later by bindListeners, so these setChecked
                // calls do not trigger it.
                int counter=1,selected=0;
                for (String s : inspList.first){
                    if (s.equals(selectedItem)){
                        selected = counter;
                    }
                    counter++;
                }
                if(selected==1){
                    toggle1.setChecked(true);
                }
                else if (selected==2){
                    toggle2.setChecked(true);
                }
                else if (selected==3){
                    toggle3.setChecked(true);
                }
                else if (selected==4){
                    toggle4.setChecked(true);
                }
            }
            else{
                optionSpinner.setVisibility(View.VISIBLE);
                // The spinner selects the last option equal to labelThree, or stays at position 0
                // when none matches. With an empty list, getSelectedItem is null, which
                // canLeavePage checks.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, inspList.first);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                optionSpinner.setAdapter(dataAdapter);
                int pos=0;
                for (String s : inspList.first){
                    if (s.equals(finding.getLabelThree())){
                        optionSpinner.setSelection(pos);
                    }
                    pos++;
                }

            }
        }
        else if(finding.getType().compareTo("11")==0){
            typeGroup.setVisibility(View.GONE);
            value1Field.setVisibility(View.VISIBLE);
            hint1Label.setVisibility(View.VISIBLE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.GONE);
            value1Field.setInputType(InputType.TYPE_CLASS_TEXT);


            //to set the text max size;
            int maxLength = (int)finding.getMinute();
            Log.e("Bradator",String.format("longitud %d",maxLength));
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            value1Field.setFilters(fArray);
            value1Field.setText(String.format("%s",finding.getLabelThree()));
        }
        else{
            // Any type not named above falls back to the radio group with both number fields
            // hidden.
            typeGroup.setVisibility(View.VISIBLE);
            value1Field.setVisibility(View.GONE);
            hint1Label.setVisibility(View.GONE);
            value2Field.setVisibility(View.GONE);
            hint2Label.setVisibility(View.VISIBLE);
        }
        // The description is re-enabled here when not locked, but the archived, read-only and
        // template-lock checks below can still disable it again, so all four have to agree before
        // it is editable.
        if (lockItems){
            descriptionField.setEnabled(false);
        }else {
            descriptionField.setEnabled(true);
        }

        // Restores the radio choice: R checks pass, F checks fail, N checks N/A, and any other
        // value clears the group. For non-radio types the group is hidden, so the check only
        // matters for types 1 and 2 and the fallback.
        switch (finding.getDateType()) {
            case R:
                passButton.setChecked(true);
                break;
            case F:
                failButton.setChecked(true);
                break;
            case N:
                naButton.setChecked(true);
                break;
            default:
                typeGroup.clearCheck();
                break;
        }

        // labelOne replaces the first hint only for the value-entry types 3, 4, 5, 8, 9, 10 and
        // 11. labelTwo replaces the second hint only for types 4 and 5, the only ones showing
        // value2.
        if(!finding.getLabelOne().isEmpty()){
            if(finding.getType().compareTo("3")==0 || finding.getType().compareTo("4")==0  || finding.getType().compareTo("5")==0  ||
                    finding.getType().compareTo("8")==0  || finding.getType().compareTo("9")==0  || finding.getType().compareTo("10")==0
                    || finding.getType().compareTo("11")==0) {
                hint1Label.setText(finding.getLabelOne());
            }
        }
        if(!finding.getLabelTwo().isEmpty() && (finding.getType().compareTo("4")==0  || finding.getType().compareTo("5")==0 )){
            hint2Label.setText(finding.getLabelTwo());
        }
        // A path longer than 10 characters counts as a photo here. A filled first slot reveals the
        // second button only when editable and not type 12 or 13, so slots open in order.
        if(finding.getFirstPhotoPath().length()>10) {
            firstPhotoButton.setImageURI(Uri.fromFile(new File(finding.getFirstPhotoPath())));
            firstPhotoButton.setVisibility(View.VISIBLE);
            if(editable && !finding.getType().contentEquals("12") && !finding.getType().contentEquals("13")){
                secondPhotoButton.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty first slot stays visible as a placeholder to add from when editable, and is
            // hidden when read-only.
            if(!editable){
                firstPhotoButton.setVisibility(View.GONE);
            }
            firstPhotoButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.photo));
            secondPhotoButton.setVisibility(View.GONE);
        }

        // A filled second slot reveals the third button only when editable. An empty one hides the
        // third, so a gap never exposes a later slot.
        if(finding.getSecondPhotoPath().length()>10){
            secondPhotoButton.setImageURI(Uri.fromFile(new File(finding.getSecondPhotoPath())));
            if(editable) {
                thirdPhotoButton.setVisibility(View.VISIBLE);
            }
        }else{
            secondPhotoButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.photo));
            thirdPhotoButton.setVisibility(View.GONE);
        }

        if(finding.getThirdPhotoPath().length()>10){
            thirdPhotoButton.setImageURI(Uri.fromFile(new File(finding.getThirdPhotoPath())));
        }else{
            thirdPhotoButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.photo));
        }

        if(finding.getArchived()){
            descriptionField.setEnabled(false);
        }
        // Read-only mode disables the text, radio, number, priority, comment and photo widgets.
        // Setting it disables, besides the description field, every widget that the archived check
        // does not touch.
        if(!editable){
            descriptionField.setEnabled(false);
            typeGroup.setEnabled(false);
            passButton.setEnabled(false);
            failButton.setEnabled(false);
            naButton.setEnabled(false);
            value1Field.setEnabled(false);
            value2Field.setEnabled(false);
            prioritySpinner.setEnabled(false);
            commentsField.setEnabled(false);
            firstPhotoButton.setEnabled(false);
            secondPhotoButton.setEnabled(false);
            thirdPhotoButton.setEnabled(false);
        }
        // Repeats the type 12 and 13 rule after the photo logic, since an empty first slot does
        // not hide the second button in every case.
        if(finding.getType().contentEquals("12") || finding.getType().contentEquals("13")){
            secondPhotoButton.setVisibility(View.GONE);
        }

        // Same settings test as at the top of the method, applied last so nothing before it can
        // re-enable the description for a locked favorite.
        if(SettingsStore.loadSettings(getActivity()).isLockItemsFromTemplate() && finding.getFavorite()){
            descriptionField.setEnabled(false);
        }

    }

    public final void bindListeners() {
        // Dereferences every photo, value and toggle field, so it depends on bindViews having
        // found them. It runs after populateViews, so the text and checked changes made while
        // filling the form trigger no listeners.
        firstPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(finding.getType().compareTo("12") != 0 && finding.getType().compareTo("13") != 0){
                    photoSlot = 1;
                    showPhotoDialog();
                }
            }
        });
        secondPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoSlot = 2;
                showPhotoDialog();
            }
        });
        thirdPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoSlot = 3;
                showPhotoDialog();
            }
        });

        value1Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tells validateNumbers which field the user typed in, so an ordering error goes
                // on that field where possible. Picker callbacks that set value1 also arrive here,
                // but validateNumbers ignores types other than 3 to 5.
                validateNumbers(true);
            }
        });
        value2Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateNumbers(false);
            }
        });

        toggle1.setOnCheckedChangeListener(toggleCheckedListener);
        toggle2.setOnCheckedChangeListener(toggleCheckedListener);
        toggle3.setOnCheckedChangeListener(toggleCheckedListener);
        toggle4.setOnCheckedChangeListener(toggleCheckedListener);
    }

    /**
     * Makes the four toggles act as a single-choice group that cannot be emptied once something is
     * chosen. Example: toggle1 is on and the user checks toggle2. The listener unchecks toggle1,
     * whose own call sees index 2 checked and does nothing. Pressing toggle2 again to uncheck it
     * finds index 0 and checks it back on.
     */
    public final CompoundButton.OnCheckedChangeListener toggleCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                if (buttonView != toggle1) toggle1.setChecked(false);
                if (buttonView != toggle2) toggle2.setChecked(false);
                if (buttonView != toggle3) toggle3.setChecked(false);
                if (buttonView != toggle4) toggle4.setChecked(false);
            }
            else{
                if (buttonView == toggle1 && getSelectedToggleIndex()==0) toggle1.setChecked(true);
                if (buttonView == toggle2 && getSelectedToggleIndex()==0) toggle2.setChecked(true);
                if (buttonView == toggle3 && getSelectedToggleIndex()==0) toggle3.setChecked(true);
                if (buttonView == toggle4 && getSelectedToggleIndex()==0) toggle4.setChecked(true);
            }
        }
    };


    public boolean canLeavePage() {
        if (descriptionField != null) {
            // Description, comments and priority are written before any check, so they stay in the
            // record even when a later check returns false.
            finding.setQuestionText(descriptionField.getText().toString());
        }
        if (commentsField != null) {
            finding.setComments(commentsField.getText().toString());
        }
        if (prioritySpinner != null) {
            // Priority is stored as the spinner position, the same number populateViews passes back
            // to setSelection.
            finding.setPriority(String.valueOf(prioritySpinner.getSelectedItemPosition()));
        }
        // Null paths become empty strings so later length and isEmpty calls on these fields do not
        // fail.
        if(finding.getFirstPhotoPath()==null) finding.setFirstPhotoPath("");
        if(finding.getFirstOriginalPath()==null) finding.setFirstOriginalPath("");
        if(finding.getSoundPath()==null)finding.setSoundPath("");
        // Types 1 and 2 map the radio group onto the record: pass to R, fail to F, N/A to N, and
        // nothing checked to B.
        if (finding.getType().compareTo("1")==0 || finding.getType().compareTo("2")==0)  {
            if (passButton.isChecked()) {
                finding.setDateType(Eldanex.DateType.R);
            } else if (failButton.isChecked()) {
                finding.setDateType(Eldanex.DateType.F);
            } else if (naButton.isChecked()) {
                finding.setDateType(Eldanex.DateType.N);
            } else {
                finding.setDateType(Eldanex.DateType.B);
            }
        }else if (finding.getType().compareTo("3")==0 || finding.getType().compareTo("4")==0 || finding.getType().compareTo("5")==0){
            // An empty value, or an incomplete number such as "-", fails the save without a toast.
            if(value1Field.getText().toString().isEmpty()){
                return false;
            }
            if(value2Field.getText().toString().isEmpty()){
                return false;
            }
            double val1, val2;
            try {
                val1=Double.parseDouble(value1Field.getText().toString());
                val2=Double.parseDouble(value2Field.getText().toString());
            } catch (NumberFormatException e) {
                return false;
            }
            // getDay picks the rule: 1 needs val1 > val2, 2 needs val1 >= val2, -1 needs val2 >
            // val1, and -2 needs val2 >= val1. Any other value sets no order. Example: day 1 with
            // 5 and 5 fails, while day 2 with 5 and 5 passes. On success the two numbers go into
            // hour and minute and DateType becomes R.
            if(finding.getDay()==1 && val1<=val2){
                ToastUtil.showLongToast(getActivity(), getResources().getString(R.string.Invalid_values));
                return false;
            }
            else if (finding.getDay()==2 && val1<val2){
                ToastUtil.showLongToast(getActivity(), getResources().getString(R.string.Invalid_values));
                return false;
            }
            else if (finding.getDay()==-1 && val2<=val1){
                ToastUtil.showLongToast(getActivity(), getResources().getString(R.string.Invalid_values));
                return false;
            }
            else if (finding.getDay()==-2 && val2<val1){
                ToastUtil.showLongToast(getActivity(), getResources().getString(R.string.Invalid_values));
                return false;
            }
            finding.setHour(val1);
            finding.setMinute(val2);
            finding.setDateType(Eldanex.DateType.R);
        }else if (finding.getType().compareTo("10")==0){
            // The visible widget decides the source, as populateViews left it: spinner for lists
            // outside 1 to 4 items, toggles otherwise.
            if(optionSpinner.getVisibility() == View.VISIBLE){
                // An empty option list selects nothing, which leaves the answer as it was, as
                // with no toggle checked.
                if(optionSpinner.getSelectedItem()!=null){
                    finding.setLabelThree(optionSpinner.getSelectedItem().toString());
                    finding.setDateType(Eldanex.DateType.R);
                }
            }
            else{
                int selected = getSelectedToggleIndex();
                if(selected>0){
                    // getSelectedToggleIndex is 1-based, so subtracting 1 gives the option index.
                    // Index 0 means no choice and leaves the stored answer untouched.
                    finding.setLabelThree(inspList.first.get(selected-1));
                    finding.setDateType(Eldanex.DateType.R);
                }
            }
        }else if (finding.getType().compareTo("11")==0){
            // The typed text goes into both labelTwo and labelThree. populateViews reads
            // labelThree back for type 11.
            finding.setLabelTwo(value1Field.getText().toString());
            finding.setLabelThree(value1Field.getText().toString());
            finding.setDateType(Eldanex.DateType.R);
        }
        // The result is whatever isSaved reports after the writes. Types 6 to 9 and unknown types
        // write no answer here, and 8 and 9 rely on the picker callbacks having set it.
        return finding.isSaved(getActivity());
    }
    /**
     * Returns the first checked toggle, from 1 to 4, or 0 when none is checked. With the toggle
     * listener attached, at most one is checked.
     */
    public final int getSelectedToggleIndex(){
        if(toggle1.isChecked()){
            return 1;
        }
        if(toggle2.isChecked()){
            return 2;
        }
        if(toggle3.isChecked()){
            return 3;
        }
        if(toggle4.isChecked()){
            return 4;
        }
        return 0;
    }

    /**
     * Gives live feedback on fields 3 to 5 without saving. It clears both errors first so a fixed
     * value loses its old message, then marks the first empty field as required. Unparsable
     * partial input shows no error.
     */
    public final void validateNumbers(boolean value1Changed){
        if (finding.getType().compareTo("3")==0 || finding.getType().compareTo("4")==0 || finding.getType().compareTo("5")==0)  {
            String required = getActivity().getString(R.string.str_required);
            String invalid=getActivity().getString(R.string.str_invalid);

            value1Field.setError(null);
            value2Field.setError(null);
            if(value1Field.getText().toString().isEmpty()){
                value1Field.setError(required);
                return;
            }
            if(value2Field.getText().toString().isEmpty()){
                value2Field.setError(required);
                return;
            }
            double val1, val2;
            try {
                val1=Double.parseDouble(value1Field.getText().toString());
                val2=Double.parseDouble(value2Field.getText().toString());
            } catch (NumberFormatException e) {
                // incomplete number such as "-" or "." while typing
                return;
            }
            // Same ordering rules as canLeavePage. The error goes on value2 only when value2
            // triggered the check and is enabled. Type 4 disables value2, so its errors always
            // land on value1.
            if(finding.getDay()==1 && val1<=val2){
                // The str_invalid format receives the operator the edited field must satisfy and
                // the other value. Example: day 1, value1 changed to 3 while value2 is 7 gives
                // value1 the error with ">" and 7.0.
                if(!value1Changed && value2Field.isEnabled()) {
                    value2Field.setError(String.format(invalid, "<", val1));
                }else{
                    value1Field.setError(String.format(invalid, ">", val2));
                }
            }
            else if (finding.getDay()==2 && val1<val2){
                if(!value1Changed && value2Field.isEnabled()) {
                    value2Field.setError(String.format(invalid, "<=", val1));
                }else{
                    value1Field.setError(String.format(invalid, ">=", val2));
                }
            }
            else if (finding.getDay()==-1 && val2<=val1){
                if(!value1Changed && value2Field.isEnabled()) {
                    value2Field.setError(String.format(invalid, ">", val1));
                }else{
                    value1Field.setError(String.format(invalid, "<", val2));
                }
            }
            else if (finding.getDay()==-2 && val2<val1){
                if(!value1Changed && value2Field.isEnabled()) {
                    value2Field.setError(String.format(invalid, ">=", val1));
                }else{
                    value1Field.setError(String.format(invalid, "<=", val2));
                }
            }
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Stores the time and sets DateType to R, so the conditional below always takes the
        // formatted-time branch. Moving focus to the next view afterwards lets a later tap on
        // value1 gain focus again and reopen the picker.
        finding.setTime(hourOfDay, minute);
        finding.setDateType(Eldanex.DateType.R);
        value1Field.setText(finding.getDateType() == Eldanex.DateType.R ?
                DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(finding.getDateTime().getTime())
                : getString(R.string.tvw_enter_value));
        if(value1Field.focusSearch(View.FOCUS_DOWN)!=null) {
            value1Field.focusSearch(View.FOCUS_DOWN).requestFocus();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear uses the same zero-based Calendar.MONTH numbering that showDatePicker gave
        // the picker, so the value goes into setDate unchanged. Display and focus handling match
        // onTimeSet.
        finding.setDate(year, monthOfYear, dayOfMonth);
        finding.setDateType(Eldanex.DateType.R);
        value1Field.setText(finding.getDateType() == Eldanex.DateType.R ?
                DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(finding.getDate().getTime())
                : getString(R.string.tvw_enter_value));

        if(value1Field.focusSearch(View.FOCUS_DOWN)!=null) {
            value1Field.focusSearch(View.FOCUS_DOWN).requestFocus();
        }
    }

    public final void showDatePicker(){
        // Starts from today unless DateType is R, in which case the stored date is preselected.
        // Any earlier fragment tagged "dialog" is removed in the same transaction so only one
        // shows, and the back stack entry lets Back undo it. The activity's platform fragment
        // manager is used because that is the transaction type this picker's show accepts.
        Calendar c = Calendar.getInstance();
        if (finding.getDateType() == Eldanex.DateType.R) {
            c.setTime(finding.getDate().getTime());
        }
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DatePickerDialog dpd = DatePickerDialog.newInstance(this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dpd.show(ft,"dialog");
    }

    public final void showTimePicker(){
        // Preselects the stored time only when DateType is R, otherwise the current time. The last
        // argument puts the picker in 24-hour mode.
        Calendar c = Calendar.getInstance();
        if (finding.getDateType() == Eldanex.DateType.R) {
            c.setTime(finding.getDateTime().getTime());
        }
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                true);
        tpd.show(ft, "dialog");

    }

    /**
     * Writes the photo, original and layer paths of one slot into the record only. Buttons are
     * redrawn separately by handleSelection or updatePhotoPath, and an unknown slot changes
     * nothing.
     */
    public void updatePhotoPaths(String pathOne, String pathTwo, String pathThree, int slot) {
        switch (slot) {
            case 1:
                finding.setFirstPhotoPath(pathOne);
                finding.setFirstOriginalPath(pathTwo);
                finding.setFirstLayerPath(pathThree);
                break;
            case 2:
                finding.setSecondPhotoPath(pathOne);
                finding.setSecondOriginalPath(pathTwo);
                finding.setSecondLayerPath(pathThree);
                break;
            case 3:
                finding.setThirdPhotoPath(pathOne);
                finding.setThirdOriginalPath(pathTwo);
                finding.setThirdLayerPath(pathThree);
                break;
        }
    }

    public final void showPhotoDialog() {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev =  getActivity().getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        AppSettings appSettings = SettingsStore.loadSettings(getActivity());
        // Slots 2 and 3 are open only to a master user, or to one who keeps synchronized and is
        // authenticated. Anyone else gets the PowerUserBuyDialogFragment with the lbl_powerImages
        // text, and no photo dialog opens.
        if ( photoSlot  >1 && !appSettings.isMasterUser() && !(appSettings.isKeepSynchronized() && appSettings.isAuthenticated())) {
                PowerUserBuyDialogFragment newFragment = PowerUserBuyDialogFragment.newInstance(getResources().getString(R.string.lbl_powerImages), false, null);
                newFragment.show(ft, "dialog");
                return;
        }

        ft.addToBackStack(null);
        boolean hasData=false;
        // A slot with any non-empty photo path opens the edit dialog, and an empty one opens the
        // choose dialog.
        switch (photoSlot) {
            case 1:
                if(!finding.getFirstPhotoPath().isEmpty()){
                    hasData  = true;
                }
                break;
            case 2:
                if(!finding.getSecondPhotoPath().isEmpty()){
                    hasData  = true;
                }
                break;
            case 3:
                if(!finding.getThirdPhotoPath().isEmpty()){
                    hasData  = true;
                }
                break;
        }

        if(hasData){
            showEditPhotoDialog();
        }else{
            showChoosePhotoDialog();
        }
    }

    public final void showChoosePhotoDialog(){
        // Hands the record to the host before the dialog opens. The dialog itself receives only
        // the slot number.
        callback.setFinding(finding);
        ChoosePhotoDialogFragment choosePhotoFragment = ChoosePhotoDialogFragment.newInstance(photoSlot);
        choosePhotoFragment.show(getActivity().getFragmentManager(), "dialog");
    }

    public final void showEditPhotoDialog(){
        callback.setFinding(finding);
        EditPhotoDialogFragment editPhotoFragment = EditPhotoDialogFragment.newInstance( photoSlot);
        editPhotoFragment.show(getActivity().getFragmentManager(), "dialog");
    }

    public void updatePhotoPath(String imagePath, int slot) {
        // An empty path shows the placeholder, hides the next slot's button and clears the photo
        // path. A non-empty path loads a preview from the file, reveals the next button and stores
        // the path. Slot 1 does not reveal slot 2 for types 12 and 13. Only the photo path changes
        // here, never the original or layer paths.
        if (imagePath.equals("")) { // no data, default screen
            if (slot == 1  ) {
                firstPhotoButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.photo));
                secondPhotoButton.setVisibility(View.GONE);
                finding.setFirstPhotoPath(imagePath);
            } else if (slot == 2) {
                secondPhotoButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.photo));
                thirdPhotoButton.setVisibility(View.GONE);
                finding.setSecondPhotoPath(imagePath);
            } else if (slot == 3) {
                thirdPhotoButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.photo));
                finding.setThirdPhotoPath(imagePath);
            }
        } else {// show previews
            if (slot == 1) {
                firstPhotoButton.setImageDrawable(Drawable.createFromPath(imagePath));
                if(!finding.getType().contentEquals("12") && !finding.getType().contentEquals("13")){
                    secondPhotoButton.setVisibility(View.VISIBLE);
                }
                finding.setFirstPhotoPath(imagePath);
            } else if (slot == 2) {
                secondPhotoButton.setImageDrawable(Drawable.createFromPath(imagePath));
                thirdPhotoButton.setVisibility(View.VISIBLE);
                finding.setSecondPhotoPath(imagePath);
            } else if (slot == 3) {
                thirdPhotoButton.setImageDrawable(Drawable.createFromPath(imagePath));
                finding.setThirdPhotoPath(imagePath);
            }

        }
    }


}
