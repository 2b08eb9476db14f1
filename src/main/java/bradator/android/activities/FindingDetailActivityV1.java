/*
 * Edits a single Eldanex object on one screen and writes the user's input back into it when they
 * leave. onCreate finds the views, then loads the object from saved state or the launching intent.
 * updateViews shows only the widgets that fit the object's type string, "1" through "11", and
 * bindListeners wires the photo buttons and option toggles. validateAndSave copies the widgets
 * back into the object and checks number pairs; back and up leave the screen only when it returns
 * true. Three photo slots are filled through dialog fragments and onActivityResult, with photoSlot
 * carrying the chosen slot between those calls.
 */
package bradator.android.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.FindingPhotoTask;
import app.core.StorageUtil;
import app.core.ToastUtil;
import app.core.EldanexJson;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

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
 * Implements both picker listeners, so the date and time dialogs opened by showDatePicker and
 * showTimePicker report back to onDateSet and onTimeSet here.
 */
public class FindingDetailActivityV1 extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

	public EditText descriptionField;
	public EditText commentsField;
	public EditText value1Field;
	public EditText value2Field;
	public Spinner prioritySpinner;
	public Spinner optionSpinner;
	public RadioGroup typeGroup;
	public RadioButton passRadio;
	public RadioButton failRadio;
	public RadioButton naRadio;

	/**
	 * When one of these rows is null, updateViews shows or hides that row's field and label one by
	 * one instead.
	 */
	public TableRow typeRow;
	public TableRow value1Row;
	public TableRow value2Row;
	public TableRow optionRow;

	/**
	 * For types 8 and 9, updateViews fills these from the stored date or time, or from the current
	 * time when the DateType is not R.
	 */
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;

	/**
	 * The object being edited. loadBehaviour sets it, validateAndSave and the photo results change
	 * it, and onSaveInstanceState stores it again.
	 */
	public Eldanex behaviour;
	/**
	 * When true, updateViews changes nothing, so the layout keeps its default state.
	 */
	public Boolean newBehaviour = false;
	/**
	 * When true, updateViews enables the description only if the object is not a favorite.
	 */
	public Boolean lockDesc;
	/**
	 * Read as true from the intent unless the extra says otherwise. When false, updateViews
	 * disables every input and hides an empty first photo button.
	 */
	public Boolean editable;
	/**
	 * onActivityResult reads this path as the camera image for request codes 991 to 993. It starts
	 * empty.
	 */
	public String cameraPath = "";

	public ActionBar actionBar;

	public TextView typeLabel;
	public TextView value1Label;
	public TextView value2Label;
	public TextView commentsLabel;
	public TextView priorityLabel;
	public TextView pictureLabel;
	public TextView subtitleLabel;

	public ImageButton photoButton1;
	public ImageButton photoButton2;
	public ImageButton photoButton3;
	/**
	 * Holds 1, 2 or 3, set by the photo button just tapped. It is passed to the photo dialogs and
	 * picks the power-user check in showPhotoDialog.
	 */
	private int photoSlot;
	public LinearLayout buttonsLayout;
	public ToggleButton toggle1;
	public ToggleButton toggle2;
	public ToggleButton toggle3;
	public ToggleButton toggle4;
	/**
	 * Filled for type 10 from labelTwo. The labels in first are shown on the toggles or in the
	 * spinner, and validateAndSave maps a toggle index back to one of them.
	 */
	public Pair<List<String>, List<String>> options;

	/**
	 * Returns false only when an exception is thrown. A missing action bar still returns true.
	 */
	public boolean setupActionBar() {
		boolean result = true;
		try {
			actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(getString(R.string.txt_question_title));
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Saved state wins over the intent, but only when the bundle holds something. For example, an
	 * intent with no extras gives a new Eldanex with newBehaviour true, lockDesc false and
	 * editable true. Returns false if anything throws.
	 */
	public boolean loadBehaviour(Bundle savedInstanceState) {
		boolean result = true;
		try {
			lockDesc = true;
			if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
				newBehaviour = savedInstanceState.getBoolean("NEW_BEHAVIOUR");
				behaviour = (Eldanex) savedInstanceState.getSerializable("BEHAVIOUR");
				lockDesc = savedInstanceState.getBoolean("LOCK_DESC");
				editable = savedInstanceState.getBoolean("IS_EDITABLE");
			} else {
				newBehaviour = getIntent().getBooleanExtra("NEW_BEHAVIOUR", false);
				behaviour = (Eldanex) getIntent().getSerializableExtra("BEHAVIOUR");
				lockDesc = getIntent().getBooleanExtra("LOCK_DESC", false);
				editable = getIntent().getBooleanExtra("IS_EDITABLE", true);
			}

			// With nothing to load, a fresh object is marked new, so updateViews leaves the screen
			// as it is.
			if (behaviour == null) {
				newBehaviour = true;
				behaviour = new Eldanex();
			}
			// Forget the first photo and its companion files when the file is gone
			if (behaviour.getFirstPhotoPath().length() > 10) {
				// A path of 10 characters or fewer counts as no photo here and in updateViews. The
				// first photo, layer and original paths form the slot 1 set, which the photo editor fills
				// from PATH, LAYER_PATH and ORIGINAL_PATH.
				if (!StorageUtil.fileExists(this, behaviour.getFirstPhotoPath())) {
					behaviour.setFirstPhotoPath("");
					behaviour.setFirstLayerPath("");
					behaviour.setFirstOriginalPath("");
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns true only if every lookup and input-type call finishes. A layout without edt_num1
	 * leaves value1Field null, setInputType then throws, and the method returns false, so onCreate
	 * skips the rest of setup.
	 */
	public boolean bindViews() {
		boolean result = false;
		try {
			descriptionField = findViewById(R.id.etx_desc);
			passRadio = findViewById(R.id.rbn_pass);
			failRadio = findViewById(R.id.rbn_fail);
			naRadio = findViewById(R.id.rbn_na);
			typeGroup = findViewById(R.id.rgp_type);
			buttonsLayout = findViewById(R.id.buttons);
			toggle1 = findViewById(R.id.tb1);
			toggle2 = findViewById(R.id.tb2);
			toggle3 = findViewById(R.id.tb3);
			toggle4 = findViewById(R.id.tb4);
			commentsField = findViewById(R.id.etx_comments);
			prioritySpinner = findViewById(R.id.etx_priority);
			optionSpinner = findViewById(R.id.etx_optionvalue);
			value1Field = findViewById(R.id.edt_num1);
			value2Field = findViewById(R.id.edt_num2);
			// A signed decimal keyboard allows input such as "-2.5", which validateAndSave parses
			// with Double.parseDouble.
			value1Field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			value2Field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			value1Label = findViewById(R.id.textenter1);
			value2Label = findViewById(R.id.textenter2);

			commentsLabel = findViewById(R.id.tvw_behaviour_comments);
			priorityLabel = findViewById(R.id.tvw_behaviour_priority);
			pictureLabel = findViewById(R.id.tvw_behaviour_picture);

			photoButton1 = findViewById(R.id.btnPhoto1);
			photoButton2 = findViewById(R.id.btnPhoto2);
			photoButton3 = findViewById(R.id.btnPhoto3);

			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Hands the picked or captured image file and its slot number to FindingPhotoTask.
	 */
	public void processPhoto(File source, int slot) {
		new FindingPhotoTask(this, source, slot).execute();
	}

	/**
	 * Stores the picked date and sets the DateType to R just before the check, so the field always
	 * shows the medium date format here.
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		behaviour.setDate(year, month, day);
		behaviour.setDateType(Eldanex.DateType.R);
		value1Field.setText(behaviour.getDateType() == Eldanex.DateType.R ?
				DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(behaviour.getDate().getTime()) :
				getString(R.string.tvw_enter_value));
		// Moves focus to the next view below. The picker opens only when value1Field gains focus,
		// so focusing it again later reopens the picker.
		if (value1Field.focusSearch(View.FOCUS_DOWN) != null) value1Field.focusSearch(View.FOCUS_DOWN).requestFocus();
	}

	/**
	 * Works like onDateSet, but stores an hour and minute and shows them in the short time format.
	 */
	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		behaviour.setTime(hourOfDay, minute);
		behaviour.setDateType(Eldanex.DateType.R);
		value1Field.setText(behaviour.getDateType() == Eldanex.DateType.R ?
				SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(behaviour.getDateTime().getTime()) :
				getString(R.string.tvw_enter_value));
		if (value1Field.focusSearch(View.FOCUS_DOWN) != null) value1Field.focusSearch(View.FOCUS_DOWN).requestFocus();
	}

	/**
	 * Copies the visible inputs into behaviour and returns false to keep the user on the screen.
	 * It returns false when a number pair is missing, not a number, or in the wrong order. In
	 * every other case it returns behaviour.isSaved(this).
	 */
	public boolean validateAndSave() {
		if (descriptionField != null) {
			behaviour.setQuestionText(descriptionField.getText().toString());
		}
		if (commentsField != null) {
			behaviour.setComments(commentsField.getText().toString());
		}
		if (prioritySpinner != null) {
			behaviour.setPriority(String.valueOf(prioritySpinner.getSelectedItemPosition()));
		}
		// Null paths become empty strings before saving.
		if (behaviour.getFirstPhotoPath() == null) {
			behaviour.setFirstPhotoPath("");
		}
		if (behaviour.getFirstOriginalPath() == null) {
			behaviour.setFirstOriginalPath("");
		}
		if (behaviour.getSoundPath() == null) {
			behaviour.setSoundPath("");
		}
		// Types "1" and "2" take their DateType from the radio group: pass gives R, fail gives F,
		// N/A gives N, and no checked radio gives B.
		if (behaviour.getType().compareTo("1") == 0 || behaviour.getType().compareTo("2") == 0) {
			if (passRadio.isChecked()) {
				behaviour.setDateType(Eldanex.DateType.R);
			} else if (failRadio.isChecked()) {
				behaviour.setDateType(Eldanex.DateType.F);
			} else if (naRadio.isChecked()) {
				behaviour.setDateType(Eldanex.DateType.N);
			} else {
				behaviour.setDateType(Eldanex.DateType.B);
			}
		}
		// Types 3 to 5 need both value fields to hold text. For type 3 the second field is hidden
		// but still holds the stored minute that updateViews wrote into it, so the check passes.
		if (behaviour.getType().compareTo("3") == 0 || behaviour.getType().compareTo("4") == 0
				|| behaviour.getType().compareTo("5") == 0) {
			if (value1Field.getText().toString().isEmpty() || value2Field.getText().toString().isEmpty()) {
				return false;
			}
			double value1;
			double value2;
			try {
				value1 = Double.parseDouble(value1Field.getText().toString());
				value2 = Double.parseDouble(value2Field.getText().toString());
			} catch (NumberFormatException e) {
				// a lone "-" or "." is no number
				ToastUtil.showLongToast(this, getResources().getString(R.string.Invalid_values));
				return false;
			}
			// Day sets the order the two numbers must have. With day 1, value1 must be greater
			// than value2, so 5 and 5 is rejected. Day 2 allows equal values, so 5 and 5 passes
			// while 4 and 5 fails. Days -1 and -2 are the mirror image with value2 on the larger
			// side. Any other day value skips the check.
			if (   (behaviour.getDay() == 1 && value1 <= value2)
					|| (behaviour.getDay() == 2 && value1 < value2)
					|| (behaviour.getDay() == -1 && value2 <= value1)
					|| (behaviour.getDay() == -2 && value2 < value1)) {
				ToastUtil.showLongToast(this, getResources().getString(R.string.Invalid_values));
				return false;
			}
			// The two numbers are kept in the hour and minute fields as doubles.
			behaviour.setHour(value1);
			behaviour.setMinute(value2);
			behaviour.setDateType(Eldanex.DateType.R);
		} else if (behaviour.getType().compareTo("10") == 0) {
			// A hidden spinner means the toggles are in use. Toggle index 1 to 4 maps to
			// options.first index 0 to 3, and with no toggle checked labelThree keeps its old
			// value.
			if (optionSpinner.getVisibility() != View.VISIBLE) {
				int selected = getSelectedToggleIndex();
				if (selected > 0) {
					behaviour.setLabelThree(options.first.get(selected - 1));
					behaviour.setDateType(Eldanex.DateType.R);
				}
			} else if (optionSpinner.getSelectedItem() != null) {
				// An empty option list selects nothing and leaves labelThree as it was.
				behaviour.setLabelThree(optionSpinner.getSelectedItem().toString());
				behaviour.setDateType(Eldanex.DateType.R);
			}
		} else if (behaviour.getType().compareTo("11") == 0) {
			behaviour.setLabelTwo(value1Field.getText().toString());
			behaviour.setLabelThree(value1Field.getText().toString());
			behaviour.setDateType(Eldanex.DateType.R);
		}
		return behaviour.isSaved(this);
	}

	/**
	 * Returns the 1-based position of the first checked toggle, checking toggle1 first, or 0 when
	 * none is checked.
	 */
	public int getSelectedToggleIndex() {
		if (toggle1.isChecked()) return 1;
		else if (toggle2.isChecked()) return 2;
		else if (toggle3.isChecked()) return 3;
		else if (toggle4.isChecked()) return 4;
		return 0;
	}

	// Keeps at most one option toggle checked and prevents unchecking the last one
	public CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonview, boolean isChecked) {
			// Checking one toggle unchecks the others. Each of those setChecked(false) calls comes
			// back here with isChecked false, but getSelectedToggleIndex still finds the newly
			// checked toggle, so nothing is checked again. For example, tapping toggle3 while
			// toggle1 is on turns off toggle1 and leaves index 3.
			if (isChecked) {
				if (buttonview != toggle1) toggle1.setChecked(false);
				if (buttonview != toggle2) toggle2.setChecked(false);
				if (buttonview != toggle3) toggle3.setChecked(false);
				if (buttonview != toggle4) toggle4.setChecked(false);
			} else {
				// Unchecking the only checked toggle makes the index 0, so that toggle is checked
				// again. Once one option is chosen, the choice can change but cannot be cleared.
				if (buttonview == toggle1 && getSelectedToggleIndex() == 0) toggle1.setChecked(true);
				if (buttonview == toggle2 && getSelectedToggleIndex() == 0) toggle2.setChecked(true);
				if (buttonview == toggle3 && getSelectedToggleIndex() == 0) toggle3.setChecked(true);
				if (buttonview == toggle4 && getSelectedToggleIndex() == 0) toggle4.setChecked(true);
			}
		}
	};

	/**
	 * Each photo button records its slot before showPhotoDialog reads photoSlot.
	 */
	public void bindListeners() {
		photoButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				photoSlot = 1;
				showPhotoDialog();
			}
		});

		photoButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				photoSlot = 2;
				showPhotoDialog();
			}
		});

		photoButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				photoSlot = 3;
				showPhotoDialog();
			}
		});

		toggle1.setOnCheckedChangeListener(toggleListener);
		toggle2.setOnCheckedChangeListener(toggleListener);
		toggle3.setOnCheckedChangeListener(toggleListener);
		toggle4.setOnCheckedChangeListener(toggleListener);
	}

	/**
	 * Copies behaviour into the widgets and then sets visibility by type string. Only existing
	 * objects are shown. The code also expects bindViews to have filled every field it touches,
	 * other than the table rows, typeLabel and subtitleLabel.
	 */
	public void updateViews() {
		if (!newBehaviour) {
			int priority = 0;
			try {
				// A missing or non-numeric priority falls back to the first priority entry.
				priority = Integer.parseInt(behaviour.getPriority());
			} catch (NumberFormatException ignore) { }
			// The spinner position is the priority number, for example priority "2" selects the
			// third entry.
			prioritySpinner.setSelection(priority);
			descriptionField.setText(behaviour.getQuestionText());
			commentsField.setText(behaviour.getComments());
			// Values are shown with their decimals, e.g. 2.6 as "2.6" and 3.0 as "3", so saving
			// unchanged stores them unchanged; Locale.ENGLISH keeps the point that is parsed back.
			value1Field.setText(new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(behaviour.getHour()));
			value2Field.setText(new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(behaviour.getMinute()));

			commentsLabel.setVisibility(View.VISIBLE);
			priorityLabel.setVisibility(View.VISIBLE);
			pictureLabel.setVisibility(View.VISIBLE);

			// The option row starts hidden and only type 10 can show it again.
			if (optionRow != null) optionRow.setVisibility(View.GONE);
			else optionSpinner.setVisibility(View.GONE);

			// Type 1 shows the radio group and hides both value fields.
			if (behaviour.getType().compareTo("1") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.VISIBLE);
				else {
					typeGroup.setVisibility(View.VISIBLE);
					if (typeLabel != null) typeLabel.setVisibility(View.VISIBLE);
				}
				if (value1Row != null) value1Row.setVisibility(View.GONE);
				else {
					value1Field.setVisibility(View.GONE);
					value1Label.setVisibility(View.GONE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
			} else if (behaviour.getType().compareTo("2") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.VISIBLE);
				else {
					typeGroup.setVisibility(View.VISIBLE);
					if (typeLabel != null) typeLabel.setVisibility(View.VISIBLE);
				}
				if (value1Row != null) value1Row.setVisibility(View.GONE);
				else value1Field.setVisibility(View.GONE);
				if (value1Row == null) value1Label.setVisibility(View.GONE);
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
				// INVISIBLE keeps the N/A radio's space in the layout, so type 2 offers only pass
				// and fail.
				naRadio.setVisibility(View.INVISIBLE);
			} else if (behaviour.getType().compareTo("3") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.VISIBLE);
				else {
					value1Field.setVisibility(View.VISIBLE);
					value1Label.setVisibility(View.VISIBLE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
			} else if (behaviour.getType().compareTo("4") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.VISIBLE);
				else {
					value1Field.setVisibility(View.VISIBLE);
					value1Label.setVisibility(View.VISIBLE);
				}
				if (value2Row != null) value2Row.setVisibility(View.VISIBLE);
				else {
					value2Field.setVisibility(View.VISIBLE);
					value2Label.setVisibility(View.VISIBLE);
				}
				// Type 4 shows both values, but the second one is read-only and keeps the stored
				// minute as its text.
				value2Field.setEnabled(false);
				value2Field.setInputType(InputType.TYPE_NULL);
				value2Field.setFocusable(false);
			} else if (behaviour.getType().compareTo("5") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.VISIBLE);
				else {
					value1Field.setVisibility(View.VISIBLE);
					value1Label.setVisibility(View.VISIBLE);
				}
				if (value2Row != null) value2Row.setVisibility(View.VISIBLE);
				else {
					value2Field.setVisibility(View.VISIBLE);
					value2Label.setVisibility(View.VISIBLE);
				}
			} else if (behaviour.getType().compareTo("6") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.GONE);
				else {
					value1Field.setVisibility(View.GONE);
					value1Label.setVisibility(View.GONE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
				prioritySpinner.setVisibility(View.GONE);
				commentsField.setVisibility(View.GONE);
				commentsLabel.setVisibility(View.GONE);
				priorityLabel.setVisibility(View.GONE);
				pictureLabel.setVisibility(View.GONE);
				photoButton1.setVisibility(View.GONE);
			} else if (behaviour.getType().compareTo("7") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.GONE);
				else {
					value1Field.setVisibility(View.GONE);
					value1Label.setVisibility(View.GONE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
				prioritySpinner.setVisibility(View.GONE);
				commentsField.setVisibility(View.VISIBLE);
				commentsLabel.setVisibility(View.VISIBLE);
				priorityLabel.setVisibility(View.GONE);
				pictureLabel.setVisibility(View.VISIBLE);
			} else if (behaviour.getType().compareTo("9") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.VISIBLE);
				else {
					value1Field.setVisibility(View.VISIBLE);
					value1Label.setVisibility(View.VISIBLE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
				value1Field.setText(behaviour.getDateType() == Eldanex.DateType.R ?
						SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(behaviour.getDateTime().getTime()) :
						getString(R.string.tvw_enter_value));
                value1Field.setInputType(InputType.TYPE_NULL);
                value1Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) showTimePicker();
					}
				});
                // Starts hour and minute from the stored time when the DateType is R, otherwise
                // from the current time.
                Calendar c = behaviour.getDateType() == Eldanex.DateType.R ? behaviour.getDateTime() : Calendar.getInstance();
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
			} else if (behaviour.getType().compareTo("8") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.VISIBLE);
				else {
					value1Field.setVisibility(View.VISIBLE);
					value1Label.setVisibility(View.VISIBLE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
				value1Field.setText(behaviour.getDateType() == Eldanex.DateType.R ?
						DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(behaviour.getDate().getTime()) :
						getString(R.string.tvw_enter_value));
				value1Field.setInputType(InputType.TYPE_NULL);
                value1Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) showDatePicker();
					}
				});
                Calendar c = behaviour.getDateType() == Eldanex.DateType.R ? behaviour.getDate() : Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
			} else if (behaviour.getType().compareTo("10") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.GONE);
				else {
					value1Field.setVisibility(View.GONE);
					value1Label.setVisibility(View.GONE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
				options = EldanexJson.parseListItemPairs(behaviour.getLabelTwo());
				// Up to four options are shown as toggles, otherwise as a spinner
				if (options.first.size() > 4 || options.first.size() <= 0) {
					if (optionRow != null) optionRow.setVisibility(View.VISIBLE);
					else optionSpinner.setVisibility(View.VISIBLE);
					// For example, an empty list or six options go here, while three options use
					// toggles 1 to 3 and hide toggle4.
					ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options.first);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					optionSpinner.setAdapter(adapter);
					int i = 0;
					for (String value : options.first) {
						// Selects the entry equal to labelThree. If none matches, the spinner
						// stays on its first entry.
						if (value.equals(behaviour.getLabelThree())) optionSpinner.setSelection(i);
						i++;
					}
				} else {
					// These setChecked calls do not reach toggleListener, because onCreate runs
					// bindListeners only after updateViews.
					toggle1.setChecked(false);
					toggle2.setChecked(false);
					toggle3.setChecked(false);
					toggle4.setChecked(false);
					buttonsLayout.setVisibility(View.VISIBLE);
					toggle1.setTextOn(options.first.get(0));
					toggle1.setTextOff(options.first.get(0));
					toggle1.setText(options.first.get(0));
					if (options.first.size() > 1) {
						toggle2.setTextOn(options.first.get(1));
						toggle2.setTextOff(options.first.get(1));
						toggle2.setText(options.first.get(1));
					} else toggle2.setVisibility(View.GONE);
					if (options.first.size() > 2) {
						toggle3.setTextOn(options.first.get(2));
						toggle3.setTextOff(options.first.get(2));
						toggle3.setText(options.first.get(2));
					} else toggle3.setVisibility(View.GONE);
					if (options.first.size() > 3) {
						toggle4.setTextOn(options.first.get(3));
						toggle4.setTextOff(options.first.get(3));
						toggle4.setText(options.first.get(3));
					} else toggle4.setVisibility(View.GONE);
					// checkedIndex is 1-based and stays 0 when labelThree matches no option, so no
					// toggle is checked.
					String chosenOption = behaviour.getLabelThree();
					int checkedIndex = 0;
					int i = 1;
					for (String value : options.first) {
						if (value.equals(chosenOption)) checkedIndex = i;
						i++;
					}
					if (checkedIndex == 1) toggle1.setChecked(true);
					else if (checkedIndex == 2) toggle2.setChecked(true);
					else if (checkedIndex == 3) toggle3.setChecked(true);
					else if (checkedIndex == 4) toggle4.setChecked(true);
				}
			} else if (behaviour.getType().compareTo("11") == 0) {
				if (typeRow != null) typeRow.setVisibility(View.GONE);
				else {
					typeGroup.setVisibility(View.GONE);
					if (typeLabel != null) typeLabel.setVisibility(View.GONE);
				}
				if (value1Row != null) value1Row.setVisibility(View.VISIBLE);
				else {
					value1Field.setVisibility(View.VISIBLE);
					value1Label.setVisibility(View.VISIBLE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
                value1Field.setInputType(InputType.TYPE_CLASS_TEXT);
				int maxLength = (int)behaviour.getMinute();
				Log.e("Bradator", String.format("longitud %d", maxLength));
				value1Field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
				value1Field.setText(String.format("%s", behaviour.getLabelThree()));
			} else {
				if (typeRow != null) typeRow.setVisibility(View.VISIBLE);
				else {
					typeGroup.setVisibility(View.VISIBLE);
					if (typeLabel != null) typeLabel.setVisibility(View.VISIBLE);
				}
				if (value1Row != null) value1Row.setVisibility(View.GONE);
				else {
					value1Field.setVisibility(View.GONE);
					value1Label.setVisibility(View.GONE);
				}
				if (value2Row != null) value2Row.setVisibility(View.GONE);
				else {
					value2Field.setVisibility(View.GONE);
					value2Label.setVisibility(View.GONE);
				}
			}

			if (lockDesc) {
				if (behaviour.getFavorite()) {
					descriptionField.setEnabled(false);
				} else {
					descriptionField.setEnabled(true);
				}
			}

			// Checks the radio that matches the stored DateType. B or any other value clears the
			// group.
			switch (behaviour.getDateType()) {
				case R:
					passRadio.setChecked(true);
					break;
				case F:
					failRadio.setChecked(true);
					break;
				case N:
					naRadio.setChecked(true);
					break;
				default:
					typeGroup.clearCheck();
					break;
			}
			// For the value-entry types, a non-empty labelOne replaces the first value label and
			// the subtitle.
			if (!behaviour.getLabelOne().isEmpty() && (behaviour.getType().compareTo("3") == 0
					|| behaviour.getType().compareTo("4") == 0 || behaviour.getType().compareTo("5") == 0
					|| behaviour.getType().compareTo("8") == 0 || behaviour.getType().compareTo("9") == 0
					|| behaviour.getType().compareTo("10") == 0 || behaviour.getType().compareTo("11") == 0)) {
				value1Label.setText(behaviour.getLabelOne());
				if (subtitleLabel != null) subtitleLabel.setText(behaviour.getLabelOne());
			}
			if (!behaviour.getLabelTwo().isEmpty() && (behaviour.getType().compareTo("4") == 0
					|| behaviour.getType().compareTo("5") == 0)) {
				value2Label.setText(behaviour.getLabelTwo());
			}
			// Paths of 10 characters or fewer count as no photo. Each slot's button appears only
			// after the slot before it holds a photo, and the second button also needs editable.
			if (behaviour.getFirstPhotoPath().length() > 10) {
				this.photoButton1.setImageURI(Uri.fromFile(new File(behaviour.getFirstPhotoPath())));
				if (editable) this.photoButton2.setVisibility(View.VISIBLE);
			} else {
				if (!editable) this.photoButton1.setVisibility(View.GONE);
				this.photoButton1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo));
				this.photoButton2.setVisibility(View.GONE);
			}
			if (behaviour.getSecondPhotoPath().length() > 10) {
				this.photoButton2.setImageURI(Uri.fromFile(new File(behaviour.getSecondPhotoPath())));
				if (editable) this.photoButton3.setVisibility(View.VISIBLE);
			} else {
				this.photoButton2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo));
				this.photoButton3.setVisibility(View.GONE);
			}
			if (behaviour.getThirdPhotoPath().length() > 10) {
				this.photoButton3.setImageURI(Uri.fromFile(new File(behaviour.getThirdPhotoPath())));
			} else {
				this.photoButton3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo));
			}

			// The later checks can only disable the description. An archived object, a read-only
			// screen or the template lock setting with a favorite each turns it off.
			if (behaviour.getArchived()) descriptionField.setEnabled(false);
			if (!editable) {
				descriptionField.setEnabled(false);
				typeGroup.setEnabled(false);
				passRadio.setEnabled(false);
				failRadio.setEnabled(false);
				naRadio.setEnabled(false);
				value1Field.setEnabled(false);
				value2Field.setEnabled(false);
				prioritySpinner.setEnabled(false);
				commentsField.setEnabled(false);
				photoButton1.setEnabled(false);
				photoButton2.setEnabled(false);
				photoButton3.setEnabled(false);
			}
			AppSettings settings = SettingsStore.loadSettings(this);
			if (settings.isLockItemsFromTemplate() && behaviour.getFavorite()) {
				descriptionField.setEnabled(false);
			}
		}
	}

    /**
     * Opens the photo chooser for the current slot under the shared "dialog" tag.
     */
    public void openPhotoChooser() {
        ChoosePhotoDialogFragment.newInstance(photoSlot).show(getFragmentManager(), "dialog");
    }

    /**
     * Opens the photo editor for the current slot under the same "dialog" tag.
     */
    public void openPhotoEditor() {
        EditPhotoDialogFragment.newInstance(photoSlot).show(getFragmentManager(), "dialog");
    }

	public void showPhotoDialog() {
		// Removes any earlier fragment tagged "dialog" so the new dialog replaces it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		AppSettings settings = SettingsStore.loadSettings(this);
		// Extra photo slots need a power user
		if (photoSlot > 1 && !settings.isMasterUser() && !(settings.isKeepSynchronized() && settings.isAuthenticated())) {
			PowerUserBuyDialogFragment.newInstance(getResources().getString(R.string.lbl_powerImages), false, null).show(ft, "dialog");
		} else {
			ft.addToBackStack(null);
			boolean changePhoto = true;
			// A slot whose path is not empty opens the editor, and an empty slot opens the
			// chooser.
			switch (photoSlot) {
				case 1:
					changePhoto = !behaviour.getFirstPhotoPath().isEmpty();
					break;
				case 2:
					changePhoto = !behaviour.getSecondPhotoPath().isEmpty();
					break;
				case 3:
					changePhoto = !behaviour.getThirdPhotoPath().isEmpty();
					break;
			}
			if (changePhoto) openPhotoEditor();
			else openPhotoChooser();
		}
	}

	/**
	 * Opens on the stored date when the DateType is R, otherwise on today. The result comes back
	 * to onDateSet.
	 */
	public void showDatePicker() {
		Calendar c = Calendar.getInstance();
		if (behaviour.getDateType() == Eldanex.DateType.R) {
			c.setTime(behaviour.getDate().getTime());
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DatePickerDialog dialog = DatePickerDialog.newInstance(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.show(ft, "dialog");
	}

	/**
	 * Opens on the stored time when the DateType is R, otherwise on the current time. The last
	 * argument asks for a 24-hour dial, and the result comes back to onTimeSet.
	 */
	public void showTimePicker() {
		Calendar c = Calendar.getInstance();
		if (behaviour.getDateType() == Eldanex.DateType.R) {
			c.setTime(behaviour.getDateTime().getTime());
		}
        FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
		TimePickerDialog dialog = TimePickerDialog.newInstance(this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
		dialog.show(ft, "dialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("IMAGE", "Retorno de llamada!!");
		// 991-993: camera, 881-883: gallery, 771-773: photo editor; last digit is the photo slot
		if (requestCode == 991 || requestCode == 992 || requestCode == 993) {
			if (resultCode == RESULT_OK) {
				// Camera results come from cameraPath, not from the intent.
				File source = new File(cameraPath);
				if (requestCode == 991) {
					processPhoto(source, 1);
				} else if (requestCode == 992) {
					processPhoto(source, 2);
				} else if (requestCode == 993) {
					processPhoto(source, 3);
				}
			}
		} else if (requestCode == 881 || requestCode == 882 || requestCode == 883) {
			// For gallery results, the file path is read from the MediaStore DATA column, and the
			// file is copied with StorageUtil.copyToOriginals before processing. Any exception
			// shows a toast with its message.
			if (intent != null) {
				try {
					Uri selectedImage = intent.getData();
					Log.e("IMAGE", selectedImage.toString());
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor == null) {
						ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo));
						return;
					}
					cursor.moveToFirst();
					String picturePath = cursor.getString(0);
					cursor.close();
					if (picturePath != null) {
						String copiedPath = StorageUtil.copyToOriginals(this, picturePath);
						File source = new File(copiedPath);
						if (requestCode == 881) {
							processPhoto(source, 1);
						} else if (requestCode == 882) {
							processPhoto(source, 2);
						} else if (requestCode == 883) {
							processPhoto(source, 3);
						}
					} else {
						ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo));
					}
				} catch (Exception e) {
					ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo) + e.getMessage());
				}
			}
		} else if (requestCode == 771 || requestCode == 772 || requestCode == 773) {
			// The static drawing state in PhotoEditNew is cleared after every editor return, even
			// when it was cancelled.
			PhotoEditNew.shapes.clear();
			PhotoEditNew.drawPath.reset();
            if (resultCode == RESULT_OK) {
                if (requestCode == 771) {
                    // Each slot takes three extras: the edited image, the original and the layer.
                    // setPhotoPath then updates the button and shows the next slot.
                    String photoResult = intent.getStringExtra("PATH");
                    behaviour.setFirstPhotoPath(photoResult);
                    photoResult = intent.getStringExtra("ORIGINAL_PATH");
                    behaviour.setFirstOriginalPath(photoResult);
                    photoResult = intent.getStringExtra("LAYER_PATH");
                    behaviour.setFirstLayerPath(photoResult);
                    setPhotoPath(behaviour.getFirstPhotoPath(), 1);
                } else if (requestCode == 772) {
                    String photoResult = intent.getStringExtra("PATH");
                    behaviour.setSecondPhotoPath(photoResult);
                    photoResult = intent.getStringExtra("ORIGINAL_PATH");
                    behaviour.setSecondOriginalPath(photoResult);
                    photoResult = intent.getStringExtra("LAYER_PATH");
                    behaviour.setSecondLayerPath(photoResult);
                    setPhotoPath(behaviour.getSecondPhotoPath(), 2);
                } else if (requestCode == 773) {
                    String photoResult = intent.getStringExtra("PATH");
                    behaviour.setThirdPhotoPath(photoResult);
                    photoResult = intent.getStringExtra("ORIGINAL_PATH");
                    behaviour.setThirdOriginalPath(photoResult);
                    photoResult = intent.getStringExtra("LAYER_PATH");
                    behaviour.setThirdLayerPath(photoResult);
                    setPhotoPath(behaviour.getThirdPhotoPath(), 3);
                }
                // The menu is rebuilt after a photo changes.
                invalidateOptionsMenu();
            }
        }
    }

	@Override
	public void onBackPressed() {
		// Back leaves the screen only when validateAndSave returns true.
		if (validateAndSave()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_finding_detail);
		// The database is set up before any save that validateAndSave might trigger.
		if (!DbManager.isInitialized()) {
			DbManager.init(getApplication());
		}

		setupActionBar();
		// The && runs loadBehaviour only when bindViews succeeded. Listeners are added after
		// updateViews so that its own toggle changes do not reach toggleListener.
		if (bindViews() && loadBehaviour(savedInstanceState)) {

			updateViews();
			bindListeners();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up follows the same save-or-stay rule as back.
				if (validateAndSave()) finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Stores the four values that loadBehaviour reads back from a non-empty bundle. A null
		// object is replaced so the stored bundle always holds one.
		if (behaviour == null) behaviour = new Eldanex();
		outState.putSerializable("BEHAVIOUR", behaviour);
        outState.putBoolean("NEW_BEHAVIOUR", newBehaviour);
		outState.putBoolean("LOCK_DESC", lockDesc);
		outState.putBoolean("IS_EDITABLE", editable);
        super.onSaveInstanceState(outState);
	}

    /**
     * An empty path puts back the placeholder image and hides the next slot's button. Any other
     * path loads the image file into the button and shows the next button; for example, slot 2
     * shows photoButton3. Slot 3 has no next button. Either way the path is written into
     * behaviour.
     */
    public void setPhotoPath(String photoPath, int slot) {
    	int nextButtonVisibility;
    	if (photoPath.equals("")) {
    		nextButtonVisibility = View.GONE;
			if (slot == 1) {
				this.photoButton1.setImageDrawable(getResources().getDrawable(R.drawable.photo));
				this.photoButton2.setVisibility(nextButtonVisibility);
				behaviour.setFirstPhotoPath(photoPath);
			} else if (slot == 2) {
				this.photoButton2.setImageDrawable(getResources().getDrawable(R.drawable.photo));
				this.photoButton3.setVisibility(nextButtonVisibility);
				behaviour.setSecondPhotoPath(photoPath);
			} else if (slot == 3) {
				this.photoButton3.setImageDrawable(getResources().getDrawable(R.drawable.photo));
				behaviour.setThirdPhotoPath(photoPath);
			}
		} else {
			nextButtonVisibility = View.VISIBLE;
			if (slot == 1) {
				this.photoButton1.setImageDrawable(Drawable.createFromPath(photoPath));
				this.photoButton2.setVisibility(nextButtonVisibility);
				behaviour.setFirstPhotoPath(photoPath);
			} else if (slot == 2) {
				this.photoButton2.setImageDrawable(Drawable.createFromPath(photoPath));
				this.photoButton3.setVisibility(nextButtonVisibility);
				behaviour.setSecondPhotoPath(photoPath);
			} else if (slot == 3) {
				this.photoButton3.setImageDrawable(Drawable.createFromPath(photoPath));
				behaviour.setThirdPhotoPath(photoPath);
			}
		}
    }
}
