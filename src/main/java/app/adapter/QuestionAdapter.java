/*
 * Binds a list of question items to swipeable RecyclerView rows, picking one of six row layouts
 * from each item's type code, and writes answer changes back through DbManager. Binding fills a
 * row from its item and attaches listeners kept on the holder: PassFailListener for radio rows,
 * ToggleListener for list items with one to four options, and EditClickListener, which routes taps
 * to showEditDialog. That method opens a date or time picker, a value dialog, a scan or another
 * activity. Picker results come back through onDateSet and onTimeSet, and two-value input is
 * checked and saved by applyValues; each save ends in refreshItem, which rebinds the item's row.
 * The editable and swipeEnabled flags are read at bind time and again inside click and swipe
 * callbacks.
 */
package app.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.core.PermissionUtil;
import app.core.StorageUtil;
import app.core.ToastUtil;
import app.core.EldanexJson;
import listeners.ActionListener;
import app.listener.FindingValidator;
import app.listener.ItemActionListener;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex.DateType;
import app.eldanex.Eldanex2;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import bradator.android.R;
import bradator.android.activities.AddSignature;
import bradator.android.activities.FindingDetailActivity;
import bradator.android.activities.InspectionItemActivity;
import bradator.android.activities.InspectionLocationActivity;
import bradator.android.fragments.EditFindingValueDialog;
import bradator.android.fragments.InformationDialogFragment;

/**
 * One instance serves as the list's data source, as the date and time picker callback, and as the
 * object handed to the value dialog, so picker and dialog results all come back to this adapter.
 */
public class QuestionAdapter extends
		RecyclerSwipeAdapter<QuestionAdapter.ViewHolder> implements
		ItemActionListener, FindingValidator,
		DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	/**
	 * Backing list. Binding reads it by position, and delete, dismiss and move change it in place;
	 * setItems replaces the reference without notifying the view.
	 */
	public ArrayList<Eldanex> items;
	public final ActionListener listener;
	public CharSequence[] typeValues = null;
	public CharSequence[] typeNames = null;
	/**
	 * Item last handed to a date or time picker by showEditDialog. onDateSet and onTimeSet write
	 * to this item, so it has to be set before either picker can answer.
	 */
	public Eldanex pickerItem;
	/**
	 * When false, right-edge swiping is turned off at bind time and the detail screen is opened
	 * with LOCK_DESC set to true.
	 */
	public boolean swipeEnabled = true;
	/**
	 * Drives the enabled state of row controls at bind time, and makes the swipe denier refuse
	 * every swipe while it is false.
	 */
	public boolean editable;
	public final Eldanex2 host;
	/**
	 * Cast to Activity, AppCompatActivity and sometimes InspectionItemActivity in showEditDialog
	 * and showInfo, so those paths need an activity context here.
	 */
	public Context context;

	/**
	 * Keeps the four toggles of a list row acting as a single choice. With active false, as
	 * during binding, changes are never written to the database and an unchecked toggle is not
	 * re-checked. With active true, a user tap is persisted, and the only checked toggle cannot
	 * be unchecked.
	 */
	public class ToggleListener implements CompoundButton.OnCheckedChangeListener {
		public QuestionAdapter.ViewHolder holder;
		public Eldanex item = null;
		/**
		 * Option lists parsed from the item's getLabelTwo. first holds the labels shown on the
		 * toggles, and the chosen one is stored through setLabelThree.
		 */
		public Pair<List<String>, List<String>> specs;
		public boolean active = false;

		public ToggleListener(QuestionAdapter.ViewHolder holder) {
			this.holder = holder;
		}

		/**
		 * Returns the 1-based position of the first checked toggle, in toggle order, or 0 when
		 * none is checked. For example, toggle3 alone gives 3, which onCheckedChanged turns into
		 * specs.first index 2.
		 */
		public int getCheckedIndex() {
			int ret = 0;
			if (holder.toggle1.isChecked()) {
				ret = 1;
			} else {
				if (holder.toggle2.isChecked()) {
					ret = 2;
				} else {
					if (holder.toggle3.isChecked()) {
						ret = 3;
					} else {
						if (holder.toggle4.isChecked()) {
							ret = 4;
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Remembers the item and its options, then checks the toggle whose label equals the stored
		 * getLabelThree, but only when getDateType is R. With repeated labels the last match wins.
		 * With no match, or a match beyond the fourth label, no toggle is checked. Binding calls
		 * it after clearing all four toggles and while active is false.
		 */
		public void bindSpecs(Eldanex item,
				Pair<List<String>, List<String>> specs) {
			this.item = item;
			this.specs = specs;

			int i = 1;

			String storedLabel = this.item.getLabelThree();
			// 0 stands for no match. i starts at 1 so the matched number lines up with toggle1 to
			// toggle4.
			int nIndex = 0;
			for (String s : specs.first) {
				if (s.equals(storedLabel)) {
					nIndex = i;
				}
				i++;
			}
			switch (nIndex) {
			case 1:
				if (this.item.getDateType() == Eldanex.DateType.R) {
					holder.toggle1.setChecked(true);
				}
				break;
			case 2:
				if (this.item.getDateType() == Eldanex.DateType.R) {
					holder.toggle2.setChecked(true);
				}
				break;
			case 3:
				if (this.item.getDateType() == Eldanex.DateType.R) {
					holder.toggle3.setChecked(true);
				}
				break;
			case 4:
				if (this.item.getDateType() == Eldanex.DateType.R) {
					holder.toggle4.setChecked(true);
				}
				break;
			default:
				break;
			}

		}

		public void setActive(boolean on) {
			this.active = on;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the other toggles fires this callback again for each of them. active is
			// cleared for those nested calls so they neither re-check nor write, then the caller's
			// value is restored.
			boolean wasActive = active;

			if (isChecked == true) {
				this.active = false;
				if (buttonView != holder.toggle1)
					holder.toggle1.setChecked(false);
				if (buttonView != holder.toggle2)
					holder.toggle2.setChecked(false);
				if (buttonView != holder.toggle3)
					holder.toggle3.setChecked(false);
				if (buttonView != holder.toggle4)
					holder.toggle4.setChecked(false);
				this.active = wasActive;
			} else {
				// getCheckedIndex is read again in each test, and only the test for the toggle
				// that fired can pass, so at most one toggle is checked again.
				if (active) {
					if ((buttonView == holder.toggle1)
							&& (getCheckedIndex() == 0))
						holder.toggle1.setChecked(true);
					if ((buttonView == holder.toggle2)
							&& (getCheckedIndex() == 0))
						holder.toggle2.setChecked(true);
					if ((buttonView == holder.toggle3)
							&& (getCheckedIndex() == 0))
						holder.toggle3.setChecked(true);
					if ((buttonView == holder.toggle4)
							&& (getCheckedIndex() == 0))
						holder.toggle4.setChecked(true);
				}
			}

			// The write happens only for active calls that leave a toggle checked and change the
			// stored label. A re-check from the branch above also ends up here and finds the label
			// unchanged.
			if (!active)
				return;
			if (getCheckedIndex() == 0)
				return;
			// For example, with specs.first [A, B, C], stored label A and a tap on toggle3: the
			// other toggles are unchecked, getCheckedIndex gives 3, newStr is C, and the item is
			// saved with label C and date type R.
			String storedLabel = this.item.getLabelThree();
			String newStr = specs.first.get(getCheckedIndex() - 1);
			if (storedLabel.equals(newStr))
				return;

			// Saved with the same getSelf, updateBehaviour, doNothing sequence that comes with
			// every updateBehaviour call in this adapter.
			try {
				item.setLabelThree(newStr);
				item.setDateType(Eldanex.DateType.R);
				DbManager db = DbManager.getInstance();
				db.getSelf();
				db.updateBehaviour(item);
				db.doNothing();
			} catch (SQLException s) {
			}
		}

	}

	/**
	 * Listener for pass/fail/na radio rows. While listening is false, the next change is dropped
	 * and the flag turns true. Binding sets it false
	 * around programmatic setChecked calls so those calls are not persisted.
	 */
	public class PassFailListener implements
			RadioGroup.OnCheckedChangeListener {

		public Eldanex item;
		/**
		 * Starts false, so a freshly created listener ignores the first change it sees.
		 */
		public boolean listening;

		public PassFailListener(Eldanex item) {
			this.item = item;
			listening = false;
		}

		public void setItem(Eldanex item) {
			this.item = item;
		}

		public void setListening(boolean on) {
			listening = on;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (!listening) {
				listening = true;
				return;
			}
			// RadioGroup reports -1 when its check is cleared, as clearCheck does for a blank
			// answer, and nothing is saved for it.
			if (checkedId == -1)
				return;

			// An id outside the three radio buttons leaves rt at the current value, so the
			// comparison below skips the write.
			DateType rt = item.getDateType();
			switch (checkedId) {
			case R.id.rbn_pass:
				rt = Eldanex.DateType.R;
				break;
			case R.id.rbn_fail:
				rt = Eldanex.DateType.F;
				break;
			case R.id.rbn_na:
				rt = Eldanex.DateType.N;
				break;
			}

			// Only a real change is saved, so choosing the answer that is already stored causes no
			// database write.
			if (!rt.equals(item.getDateType())) {
				try {
					item.setDateType(rt);
					DbManager db = DbManager.getInstance();
					db.getSelf();
					db.updateBehaviour(item);
					db.doNothing();
				} catch (SQLException s) {
				}
			}
		}

	}

	/**
	 * One instance serves both the value text and the edit button of a row. A tap on btn_edit
	 * passes scan true, which lets a type 11 item start a scan; a tap on the text opens the normal
	 * editor.
	 */
	public class EditClickListener implements View.OnClickListener {
		public Eldanex item;

		public EditClickListener(Eldanex item) {
			this.item = item;
		}

		/**
		 * Rebinding swaps the item instead of creating a new listener, so a recycled row edits the
		 * item it now shows.
		 */
		public void setItem(Eldanex item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_edit)
				showEditDialog(item, true);
			else
				showEditDialog(item, false);

		}

	}

	// provide a suitable constructor (depends on the kind of dataset)
	public QuestionAdapter(Context context, Eldanex2 host,
			ArrayList<Eldanex> itemsList, ActionListener listener) {
		// Reads both type arrays from resources and loads SettingsStore before any row is bound.
		// editable starts true, so rows are editable until setEditable turns this off.
		this.items = itemsList;
		this.context = context;
		typeValues = context.getResources().getStringArray(
				R.array.fullquestion_types_values);
		typeNames = context.getResources()
				.getStringArray(R.array.fullquestion_types);
		this.listener = listener;
		this.host = host;
		editable = true;

		SettingsStore.loadSettings(context);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public QuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// create a new view
		View v;

		// viewType comes from getItemViewType. 0 and any value not listed here fall through to the
		// default title swipe layout.
		switch (viewType) {
		case 1:
			// -- pass / fail
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_question_check_swipe, parent, false);
			break;
		case 2:
			// -- values
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_question_number_swipe, parent, false);
			break;
		case 3:
			// -- sections
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_question_subsection_swipe, parent, false);
			break;
		case 4:
			// -- user input (edit question)
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_question_edit_swipe, parent, false);
			break;
		case 5:
			// -- title item
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_item_title, parent, false);
			break;
		default:
			// -- swipe item
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_question_title_swipe, parent, false);
			break;
		}
		return new ViewHolder(v);
	}

	@Override
	public int getItemViewType(int position) {
		// Maps the type code string to a layout number. For example, "4" gives 2 (a number row)
		// and "10" gives 4 (an edit row).
		Eldanex item = items.get(position);
		if (item.getType().contentEquals("T"))
			return 5; // -- title type

		if (item.getType().contentEquals("1"))
			return 1; // -- Good/Fail
		else if (item.getType().contentEquals("2"))
			return 1; // -- Y/N
		else if (item.getType().contentEquals("3"))
			return 2; // -- single number
		else if (item.getType().contentEquals("4"))
			return 2; // -- number/number
		else if (item.getType().contentEquals("5"))
			return 2; // -- time values
		else if (item.getType().contentEquals("6"))
			return 3; // -- sections
		else if (item.getType().contentEquals("7"))
			return 0; // -- header
		else if (item.getType().contentEquals("8"))
			return 4; // -- User Input date
		else if (item.getType().contentEquals("9"))
			return 4; // -- User Input time
		else if (item.getType().contentEquals("10"))
			return 4; // -- User Input list item
		else if (item.getType().contentEquals("11"))
			return 4; // -- User Input string
		else if (item.getType().contentEquals("12"))
			return 4; // -- User Input signature
		else if (item.getType().contentEquals("13"))
			return 4; // -- User Input location

		// A code not listed above returns 0, the same layout as header code "7".
		return 0;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	public final String formatNumber(double n) {
		// group thousands and keep up to three decimal places
		String format = "###,###,###,###,###,###,##0.###";
		// For example, 1234567.891 formats as 1,234,567.891 in an English locale and 2.5 as 2.5.
		// Digits past the third decimal are rounded in DecimalFormat's default half-even mode, and
		// the separators follow the default locale.
		DecimalFormat form = new DecimalFormat(format);
		return (form.format(n));
	}

	public void refreshItem(Eldanex item) {
		int index = 0;

		// Matches by uuid, ignoring case, rather than by reference, so another object with the
		// same uuid still refreshes the row. Every matching position is notified, not just the
		// first.
		for (Eldanex b : items) {
			if (b.getUuid().equalsIgnoreCase(item.getUuid())) {
				notifyItemChanged(index);
			}
			index++;
		}
	}

	public final int dpToPx(float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// For example, 48 dp at density 2.0 gives 96 px; the cast drops any fraction.
		float px = dp * metrics.density;
		return (int) px;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(final ViewHolder holder,
			final int position) {

		// Holders are reused across positions, so visibility, text, enabled state and listener
		// targets are set here from the item being bound.
		final Eldanex item = items.get(position);

		holder.questionText.setText(item.getQuestionText());
		holder.item = items.get(position);

		// Row layouts contain different views, so each optional view is null-checked. The edit
		// button and the toggles follow editable.
		if (holder.editButton != null)
			holder.editButton.setEnabled(editable);
		if (holder.toggle1 != null)
			holder.toggle1.setEnabled(editable);
		if (holder.toggle2 != null)
			holder.toggle2.setEnabled(editable);
		if (holder.toggle3 != null)
			holder.toggle3.setEnabled(editable);
		if (holder.toggle4 != null)
			holder.toggle4.setEnabled(editable);

		// Defaults that the list-item branch below can override: the answer area is shown and the
		// toggle bar is hidden.
		if (holder.answerLayout != null)
			holder.answerLayout.setVisibility(ViewGroup.VISIBLE);
		if (holder.buttonsLayout != null)
			holder.buttonsLayout.setVisibility(ViewGroup.GONE);
		
		// A path longer than 10 characters counts as a stored photo. It is decoded through
		// StorageUtil with 100 as the size argument; otherwise the view is hidden.
		if ((item.getFirstPhotoPath().length() > 10) && (holder.photo1 != null)){
			Bitmap bmp = StorageUtil.decodeScaledBitmap(item.getFirstPhotoPath(), 100); 
			holder.photo1.setImageBitmap(bmp);
			holder.photo1.setVisibility(ViewGroup.VISIBLE);
		}else{
			if (holder.photo1 != null) holder.photo1.setVisibility(ViewGroup.GONE);
		}
		if ((item.getSecondPhotoPath().length() > 10) && (holder.photo2 != null)){
			Bitmap bmp = StorageUtil.decodeScaledBitmap(item.getSecondPhotoPath(), 100); 
			holder.photo2.setImageBitmap(bmp);
			holder.photo2.setVisibility(ViewGroup.VISIBLE);
		}else{
			if (holder.photo2 != null) holder.photo2.setVisibility(ViewGroup.GONE);
		}
		if ((item.getThirdPhotoPath().length() > 10) && (holder.photo3 != null)){
			Bitmap bmp = StorageUtil.decodeScaledBitmap(item.getThirdPhotoPath(), 100);
			holder.photo3.setImageBitmap(bmp);
			holder.photo3.setVisibility(ViewGroup.VISIBLE);
		}else{
			if (holder.photo3 != null) holder.photo3.setVisibility(ViewGroup.GONE);
		}
		
		
		// On the first bind no radio listener exists yet, so the stored answer is checked before
		// one is attached. Later binds mute the existing listener and point it at the new item
		// first. Type 1 shows the na choice, and type 2 hides it.
		if (item.getType().contentEquals("1")) {
			// -- Good/Fail
			holder.naRadio.setVisibility(View.VISIBLE);
			if (holder.radioListener != null) {
				holder.radioListener.setListening(false);
				holder.radioListener.setItem(item);
			}
			switch (item.getDateType()) {
			case R:
				holder.passRadio.setChecked(true);
				break;
			case F:
				holder.failRadio.setChecked(true);
				break;
			case N:
				holder.naRadio.setChecked(true);
				break;
			default:
				// Any other date type clears the group, so a reused row shows no answer.
				holder.radioGroup.clearCheck();
				break;
			}

			holder.radioGroup.setEnabled(editable);
			holder.passRadio.setEnabled(editable);
			holder.failRadio.setEnabled(editable);
			holder.naRadio.setEnabled(editable);

			if (holder.radioListener == null) {
				holder.radioListener = new PassFailListener(item);
				holder.radioGroup.setOnCheckedChangeListener(holder.radioListener);
			}
			// Turning it on here also covers the case where the setChecked above changed nothing
			// and so never consumed the muted state.
			holder.radioListener.setListening(true); // -- react to user
														// changes again

		} else if (item.getType().contentEquals("2")) {
			// -- Y/N
			holder.naRadio.setVisibility(View.GONE);
			if (holder.radioListener != null) {
				holder.radioListener.setListening(false);
				holder.radioListener.setItem(item);
			}
			switch (item.getDateType()) {
			case R:
				holder.passRadio.setChecked(true);
				break;
			case F:
				holder.failRadio.setChecked(true);
				break;

			default:
				holder.radioGroup.clearCheck();
				break;
			}

			holder.radioGroup.setEnabled(editable);
			holder.passRadio.setEnabled(editable);
			holder.failRadio.setEnabled(editable);
			holder.naRadio.setEnabled(editable);

			if (holder.radioListener == null) {
				holder.radioListener = new PassFailListener(item);
				holder.radioGroup.setOnCheckedChangeListener(holder.radioListener);
			}
			holder.radioListener.setListening(true); // -- react to user
														// changes again

		} else if (item.getType().contentEquals("3")) {
			// -- Number Text
			holder.numberText.setHint(R.string.tvw_enter_value);
			// Types 3, 4 and 5 show a value only when getDateType is R. Type 3 shows getHour
			// alone; types 4 and 5 show getHour/getMinute, so hour 12 and minute 3.5 appear as
			// 12/3.5.
			if (item.getDateType() != DateType.R)
				holder.numberText.setText("");
			else {
				holder.numberText.setText((String.format("%s",
						formatNumber(item.getHour()))));
			}

		} else if (item.getType().contentEquals("4")) {
			// -- number/number
			holder.numberText.setHint(R.string.tvw_enter_value);
			if (item.getDateType() != DateType.R)
				holder.numberText.setText("");
			else {
				holder.numberText.setText((String.format("%s/%s",
						formatNumber(item.getHour()),
						formatNumber(item.getMinute()))));
			}

		} else if (item.getType().contentEquals("5")) {
			// -- time values
			holder.numberText.setHint(R.string.tvw_enter_value);
			if (item.getDateType() == DateType.R) {
				holder.numberText
						.setText((String.format("%s/%s",
								formatNumber(item.getHour()),
								formatNumber(item.getMinute()))));
			} else
				holder.numberText.setText("");

		} else if (item.getType().contentEquals("8")) {
			// -- date
			holder.editButton.setVisibility(View.VISIBLE);
			holder.editButton.setImageResource(R.drawable.ic_today_black_36dp);
			holder.numberText.setHint(R.string.tvw_enter_date);
			if (item.getDateType() == DateType.R) {
				// Shows the stored date in the default locale's medium style.
				holder.numberText.setText(DateFormat.getDateInstance(
						java.text.DateFormat.MEDIUM, java.util.Locale.getDefault())
						.format(item.getDate().getTime()));

			} else {
				holder.numberText.setText("");
			}

		} else if (item.getType().contentEquals("9")) {
			// -- time entry
			holder.editButton.setVisibility(View.VISIBLE);
			holder.editButton.setImageResource(R.drawable.ic_schedule_black_36dp);
			holder.numberText.setHint(R.string.tvw_enter_time);

			if (item.getDateType() == DateType.R) {
				// Shows the stored time in the default locale's short style.
				holder.numberText.setText(SimpleDateFormat.getTimeInstance(
						java.text.DateFormat.SHORT, java.util.Locale.getDefault())
						.format(item.getDateTime().getTime()));
			} else {
				holder.numberText.setText("");
			}

		} else if (item.getType().contentEquals("10")) {
			// -- list box
			holder.editButton.setVisibility(View.VISIBLE);
			holder.editButton.setImageResource(R.drawable.ic_more_horiz_black_36dp);
			holder.numberText.setHint(R.string.tvw_select_value);

			if (item.getDateType() == DateType.R) {

				// Shows the chosen label as text. When the options fit on toggles, this text area
				// is hidden below and the toggles show the choice instead.
				holder.numberText.setText(item.getLabelThree());
			} else {
				holder.numberText.setText("");
			}

			// Parsed from getLabelTwo. first holds the option labels, and its size decides whether
			// toggles replace the text.
			Pair<List<String>, List<String>> specs = EldanexJson
					.parseListItemPairs(item.getLabelTwo());
			// -- up to four options are shown as toggle buttons
			if ((specs.first.size() <= 4) && (specs.first.size() > 0)) {

				// Created once per holder and kept; bindSpecs later points it at the item being
				// bound.
				if (holder.toggleListener == null) {
					holder.toggleListener = new ToggleListener(holder);
				}
				// Active stays off while listeners are attached, the toggles are cleared and the
				// stored choice is restored, so none of this is persisted. It is turned on again
				// at the end of this block.
				holder.toggleListener.setActive(false);
				holder.toggle1.setOnCheckedChangeListener(holder.toggleListener);
				holder.toggle2.setOnCheckedChangeListener(holder.toggleListener);
				holder.toggle3.setOnCheckedChangeListener(holder.toggleListener);
				holder.toggle4.setOnCheckedChangeListener(holder.toggleListener);

				// Clearing all four first removes the previous row's choice before bindSpecs
				// checks the stored one.
				holder.toggle1.setChecked(false);
				holder.toggle2.setChecked(false);
				holder.toggle3.setChecked(false);
				holder.toggle4.setChecked(false);

				holder.toggleListener.bindSpecs(item, specs);

				holder.answerLayout.setVisibility(ViewGroup.GONE);
				holder.buttonsLayout.setVisibility(ViewGroup.VISIBLE);

				// Setting the on, off and current text to the same label keeps the caption
				// unchanged when the toggle flips.
				holder.toggle1.setTextOn(specs.first.get(0));
				holder.toggle1.setTextOff(specs.first.get(0));
				holder.toggle1.setText(specs.first.get(0));
				if (specs.first.size() > 1) {
					// A recycled row may have hidden this toggle for a shorter list.
					holder.toggle2.setVisibility(ViewGroup.VISIBLE);
					holder.toggle2.setTextOn(specs.first.get(1));
					holder.toggle2.setTextOff(specs.first.get(1));
					holder.toggle2.setText(specs.first.get(1));
				} else {
					holder.toggle2.setVisibility(ViewGroup.GONE);
				}
				if (specs.first.size() > 2) {
					// A recycled row may have hidden this toggle for a shorter list.
					holder.toggle3.setVisibility(ViewGroup.VISIBLE);
					holder.toggle3.setTextOn(specs.first.get(2));
					holder.toggle3.setTextOff(specs.first.get(2));
					holder.toggle3.setText(specs.first.get(2));

					// With three or more options, the photos are placed below the toggle bar: the
					// first with no left margin, the others with 13 px, and all with a 10 px top
					// margin.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.photo1.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, R.id.buttons);
					layoutParams.setMargins(0, 10, 0, 0);
					layoutParams = (RelativeLayout.LayoutParams) holder.photo2.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, R.id.buttons);
					layoutParams.setMargins(13, 10, 0, 0);
					layoutParams = (RelativeLayout.LayoutParams) holder.photo3.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, R.id.buttons);
					layoutParams.setMargins(13, 10, 0, 0);
				} else {
					holder.toggle3.setVisibility(ViewGroup.GONE);
				}
				if (specs.first.size() > 3) {
					// A recycled row may have hidden this toggle for a shorter list.
					holder.toggle4.setVisibility(ViewGroup.VISIBLE);
					holder.toggle4.setTextOn(specs.first.get(3));
					holder.toggle4.setTextOff(specs.first.get(3));
					holder.toggle4.setText(specs.first.get(3));

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.photo1.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, R.id.buttons);
					layoutParams.setMargins(0, 10, 0, 0);
					holder.photo1.setLayoutParams(layoutParams);
					layoutParams = (RelativeLayout.LayoutParams) holder.photo2.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, R.id.buttons);
					layoutParams.setMargins(13, 10, 0, 0);
					layoutParams = (RelativeLayout.LayoutParams) holder.photo3.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, R.id.buttons);
					layoutParams.setMargins(13, 10, 0, 0);
				} else {
					holder.toggle4.setVisibility(ViewGroup.GONE);
				}

				// The first toggle gets the left drawable and the last the right drawable; any
				// middle toggles get the plain one, and a single toggle gets the full one.
				if (specs.first.size() == 1) {
					holder.toggle1.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs_full));
				} else if (specs.first.size() == 2) {
					holder.toggle1.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs_left));
					holder.toggle2.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs_right));
				} else if (specs.first.size() == 3) {
					holder.toggle1.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs_left));
					holder.toggle2.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs));
					holder.toggle3.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs_right));
				} else if (specs.first.size() == 4) {
					holder.toggle1.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs_left));
					holder.toggle2.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs));
					holder.toggle3.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs));
					holder.toggle4.setBackgroundDrawable(ContextCompat.getDrawable(context,
							R.drawable.toggle_specs_right));
				}

				// Only from here on are toggle taps saved.
				holder.toggleListener.setActive(true);
			}

		} else if (item.getType().contentEquals("11")) {
			// -- edit string
			holder.editButton.setVisibility(View.VISIBLE);
			holder.editButton.setImageResource(R.drawable.ic_barcode);
			holder.numberText.setHint(R.string.tvw_enter_value);
			if (item.getDateType() == DateType.R) {
				holder.numberText.setText(item.getLabelThree());
			} else {
				holder.numberText.setText("");
			}

		} else if (item.getType().contentEquals("12")) {
			// -- edit signature
			holder.editButton.setVisibility(View.VISIBLE);
			holder.editButton.setImageResource(R.drawable.ic_signature);
			holder.numberText.setHint(R.string.tvw_enter_signature);
			// When a stored signature file exists, its image replaces the edit icon, decoded with
			// dpToPx(48), and the photo1 thumbnail of the same file is hidden.
			if (item.getDateType() == DateType.R) {
				holder.numberText.setText(item.getLabelThree());
				if (item.getFirstPhotoPath().length() > 10) {
					if (StorageUtil.fileExists(context, item.getFirstPhotoPath())) {
						holder.editButton.setImageBitmap(StorageUtil
								.decodeScaledBitmap(item.getFirstPhotoPath(),
										dpToPx(48)));
						if (holder.photo1 != null)
							holder.photo1.setVisibility(ViewGroup.GONE);
					}
				}
			} else {
				holder.numberText.setText("");
			}

		} else if (item.getType().contentEquals("13")) {
			// -- edit location
			holder.editButton.setVisibility(View.VISIBLE);
			holder.editButton.setImageResource(R.drawable.ic_location_on_black_36dp);
			holder.numberText.setHint("");
			// Type 13 shows no text. A stored image at getFirstPhotoPath, when the file exists,
			// replaces the icon at dpToPx(56), and photo1 is hidden.
			if (item.getDateType() == DateType.R) {
				holder.numberText.setText("");
				if (item.getFirstPhotoPath().length() > 10) {
					if (StorageUtil.fileExists(context, item.getFirstPhotoPath())) {
						holder.editButton.setImageBitmap(StorageUtil
								.decodeScaledBitmap(item.getFirstPhotoPath(),
										dpToPx(56)));

						if (holder.photo1 != null)
							holder.photo1.setVisibility(ViewGroup.GONE);
					}
				}
			} else {
				holder.numberText.setText("");
			}
		}

		// -- open the editor when the value or the edit button is tapped
		if (holder.editButton != null) {
			// In rows with an edit button, the button and the value text share one listener; in
			// rows without one, only the text is made clickable. The listener is created on the
			// holder's first bind and pointed at the new item on later binds.
			if (holder.editListener == null) {
				holder.editListener = new EditClickListener(item);
				holder.numberText.setOnClickListener(holder.editListener);
				holder.numberText.setClickable(true);

				holder.editButton.setOnClickListener(holder.editListener);
			} else
				holder.editListener.setItem(item);

		} else {
			if (holder.numberText != null) {
				if (holder.editListener == null) {
					holder.editListener = new EditClickListener(item);
					holder.numberText.setOnClickListener(holder.editListener);
					holder.numberText.setClickable(true);
				} else
					holder.editListener.setItem(item);
			}

		}

		// Right swipe reveals bottom_wrapper only when swiping is on and the item is not archived.
		// A left wrapper, where the layout has one, is always enabled.
		holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		if ((swipeEnabled == true) && (item.getArchived() == false)) {
			holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
					holder.swipeLayout.findViewById(R.id.bottom_wrapper));
			holder.swipeLayout.setRightSwipeEnabled(true);
		} else {
			holder.swipeLayout.setRightSwipeEnabled(false);
		}
		if (holder.swipeLayout.findViewById(R.id.bottom_wrapper1) != null) {
			holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
					holder.swipeLayout.findViewById(R.id.bottom_wrapper1));
			holder.swipeLayout.setLeftSwipeEnabled(true);
		}

		holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

			@Override
			public void onClose(SwipeLayout layout) {
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
			}

			@Override
			public void onOpen(SwipeLayout layout) {
			}

			@Override
			public void onStartClose(SwipeLayout layout) {
			}

			@Override
			public void onStartOpen(SwipeLayout layout) {
			}

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
			}
		});
		// editable is read when a swipe starts, not when the row is bound, so a later setEditable
		// affects swiping without a rebind.
		holder.swipeLayout.addSwipeDenier(new SwipeLayout.SwipeDenier() {
			@Override
			public boolean shouldDenySwipe(MotionEvent ev) {
				if (editable)
					return false;
				else
					return true; // -- prevent overtype
			}
		});
		// A tap on the row surface opens FindingDetailActivity for every type except 13, 12 and T,
		// which do nothing here. holder.item is read at tap time, so the handler follows whichever
		// item the holder holds then.
		holder.swipeLayout.getSurfaceView().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (holder.item.getType().equals("13")) {

						} else if (holder.item.getType().equals("12")) {
							// -- take signature

						} else if (holder.item.getType().equals("T")) {
							// -- title item

						} else {
							// -- open extended note dialog
							Intent intent = new Intent(holder.itemView
									.getContext(), FindingDetailActivity.class);
							intent.putExtra("BEHAVIOUR",
									holder.item);
							intent.putExtra("IS_EDITABLE", editable);
							intent.putExtra("LOCK_DESC", !swipeEnabled);
							intent.putExtra("FINDINGS", items);
							holder.itemView.getContext().startActivity(intent);
						}
					}
				});

		// Delete drops this layout from the swipe manager, removes the item from the list and the
		// database, then closes any open rows.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemManger.removeShownLayouts(holder.swipeLayout);
				deleteItem(holder.item);
				mItemManger.closeAllItems();
			}
		});
		if (holder.infoButton != null) {
			holder.infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItemManger.removeShownLayouts(holder.swipeLayout);
					showInfo(holder.item);
				}
			});
		}
		if (holder.undoButton != null) {

			// Undo clears the stored answer through resetItem, which saves the item and rebinds
			// its row.
			holder.undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItemManger.removeShownLayouts(holder.swipeLayout);
					resetItem(holder.item);
				}
			});
		}

		// mItemManger methods essential. Binds each view in the entire list.
		mItemManger.bindView(holder.itemView, position);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		// pickerItem holds the item last opened in a picker. The type check skips the write if it is
		// not a time item.
		if (!pickerItem.getType().equals("9"))
			return;
		// Saving and then calling refreshItem makes the row rebind and show the time through
		// getDateTime.
		pickerItem.setTime(hourOfDay, minute);
		pickerItem.setDateType(DateType.R);
		DbManager db = DbManager.getInstance();
		db.getSelf();
		db.updateBehaviour(pickerItem);
		db.doNothing();
		refreshItem(pickerItem);
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
			int dayOfMonth) {
		// Same guard as onTimeSet, but for date items (type 8). monthOfYear comes back on the
		// scale showEditDialog took from Calendar.MONTH, which counts from 0.
		if (!pickerItem.getType().equals("8"))
			return;
		pickerItem.setDate(year, monthOfYear, dayOfMonth);
		pickerItem.setDateType(DateType.R);
		DbManager db = DbManager.getInstance();
		db.getSelf();
		db.updateBehaviour(pickerItem);
		db.doNothing();
		refreshItem(pickerItem);
	}

	@Override
	public void onItemDismiss(int position) {
		// The database row is deleted by uuid before the list entry is removed, so position must
		// still point at that item.
		DbManager db = DbManager.getInstance();
		db.deleteBehaviour(items.get(position).getUuid());
		items.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Dragging a question moves it in adjacent steps, as in the template question list: each step
	 * swaps the two ids in the list and in the database, so the stored order follows the list.
	 */
	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		DbManager db = DbManager.getInstance();
		int step = fromPosition < toPosition ? 1 : -1;
		// For example, moving 0 to 2 swaps 0 with 1, then 1 with 2, so the dragged item ends at 2
		// and the other two shift up by one. In each step the two objects trade uuids and then
		// trade places, so each list position keeps its uuid while the database swaps the two
		// rows' ids.
		for (int i = fromPosition; i != toPosition; i += step) {
			String fromId = items.get(i).getUuid();
			String toId = items.get(i + step).getUuid();
			items.get(i).setUuid(toId);
			items.get(i + step).setUuid(fromId);
			db.swapBehaviourIds(fromId, toId);
			Collections.swap(items, i, i + step);
		}
		notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public boolean applyValues(Eldanex item, String value1, String value2) {

		// Returns true when the value is accepted and saved. Invalid input shows a toast and
		// returns false without changing the item.
		if (item.getType().equals("10")) {
			// -- list box
			item.setLabelThree(value1);
			item.setDateType(DateType.R);
			DbManager db = DbManager.getInstance();
			db.getSelf();
			db.updateBehaviour(item);
			db.doNothing();

			refreshItem(item);
			return true;
		} else if (item.getType().equals("11")) {
			// Type 11 stores the entered text in both labels.
			item.setLabelTwo(value1);
			item.setLabelThree(value1);
			item.setDateType(DateType.R);
			DbManager db = DbManager.getInstance();
			db.getSelf();
			db.updateBehaviour(item);
			db.doNothing();

			refreshItem(item);

			return true;
		} else if (item.getType().equals("12")) {
			// -- signature, nothing to store here
			return true;
		}

		// Every type not handled above reaches this point with two strings, and both must be
		// non-empty even for type 3, which displays only the first.
		if ((value1.isEmpty()) || (value2.isEmpty())) {
			ToastUtil.showLongToast(context, context.getResources().getString(R.string.Invalid_values));
			return false;
		}

		// Values must parse as doubles. An incomplete number such as "-" is refused like an empty
		// one.
		double number1, number2;
		try {
			number1 = Double.parseDouble(value1);
			number2 = Double.parseDouble(value2);
		} catch (NumberFormatException e) {
			ToastUtil.showLongToast(context, context.getResources().getString(R.string.Invalid_values));
			return false;
		}

		// -- validate (ignore if single number)
		if (item.getType().compareTo("3") != 0) {
			// getDay selects the required order: 1 needs value1 > value2, 2 needs value1 >= value2,
			// -1 needs value2 > value1, and -2 needs value2 >= value1. For example, 5 and 5 is
			// rejected under 1 but accepted under 2. Other values are not checked.
			if (((item.getDay() == 1) && (number1 <= number2))
					|| ((item.getDay() == 2) && (number1 < number2))
					|| ((item.getDay() == -1) && (number2 <= number1))
					|| ((item.getDay() == -2) && (number2 < number1))) {
				ToastUtil.showLongToast(context, context.getResources().getString(R.string.Invalid_values));
				return false;
			}
		}

		// For example, type 4 with 120 and 80 and getDay 1 passes the check, is stored as hour 120
		// and minute 80, and shows as 120/80 after the refresh.
		item.setHour(number1);
		item.setMinute(number2);

		item.setDateType(DateType.R);

		DbManager db = DbManager.getInstance();
		db.getSelf();
		db.updateBehaviour(item);
		db.doNothing();

		refreshItem(item);

		return true;
	}

	public void resetItem(Eldanex item) {
		// Date type B makes the rebound row show no answer for every type. The branches below also
		// clear the fields each type displays, and types 12 and 13 delete their stored image file
		// before clearing the path.
		item.setDateType(DateType.B);

		if (item.getType().contentEquals("3")
				|| item.getType().contentEquals("4")) {
			// -- Numeric values
			item.setHour(0);
		} else if (item.getType().contentEquals("5")) {
			// -- time values
			item.setHour(0);
			item.setMinute(0);
		} else if (item.getType().contentEquals("8")) {
			// -- date
			item.setDate(0, 0, 0);
			item.setDateType(DateType.B);
		} else if (item.getType().contentEquals("9")) {
			// -- time
			item.setTime(0, 0);
			item.setDateType(DateType.B);
		} else if (item.getType().contentEquals("10")) {
			// -- list box
			item.setLabelThree("");
		} else if (item.getType().contentEquals("11")) {
			// -- edit string
			item.setLabelTwo("");
			item.setLabelThree("");
		} else if (item.getType().contentEquals("12")) {
			// -- bitmap attachment
			StorageUtil.deleteFile(context, item.getFirstPhotoPath());
			item.setFirstPhotoPath("");
			item.setLabelThree("");
		} else if (item.getType().contentEquals("13")) {
			// -- location
			StorageUtil.deleteFile(context, item.getFirstPhotoPath());
			item.setFirstPhotoPath("");
		}
		DbManager db = DbManager.getInstance();
		db.getSelf();
		db.updateBehaviour(item);
		db.doNothing();

		refreshItem(item);
	}

	/**
	 * Looks up every view any row layout might contain. Ids missing from the inflated layout leave
	 * their fields null, which is why binding null-checks the optional views.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Listeners live on the holder so they are created once and then pointed at each newly
		 * bound item.
		 */
		public QuestionAdapter.PassFailListener radioListener = null;
		public QuestionAdapter.EditClickListener editListener;
		public QuestionAdapter.ToggleListener toggleListener;

		public TextView questionText;
		public RadioButton passRadio;
		public RadioButton naRadio;
		public RadioButton failRadio;
		public RadioGroup radioGroup;
		public final ImageView editButton;
		public ImageView photo1;
		public ImageView photo2;
		public ImageView photo3;
		public ImageButton deleteButton;
		public ImageButton undoButton;
		public ImageButton infoButton;
		public TextView numberText;
		public SwipeLayout swipeLayout;
		/**
		 * Item currently bound to this row; click handlers read it at tap time.
		 */
		public Eldanex item;

		public LinearLayout buttonsLayout;
		public RelativeLayout answerLayout;

		public ToggleButton toggle1;
		public ToggleButton toggle2;
		public ToggleButton toggle3;
		public ToggleButton toggle4;

		public ViewHolder(View v) {
			super(v);

			questionText = (TextView) v.findViewById(R.id.question_text);
			// -- check
			passRadio = (RadioButton) v.findViewById(R.id.rbn_pass);
			failRadio = (RadioButton) v.findViewById(R.id.rbn_fail);
			naRadio = (RadioButton) v.findViewById(R.id.rbn_na);
			radioGroup = (RadioGroup) v.findViewById(R.id.rgp_type);

			// -- edit
			editButton = (ImageView) v.findViewById(R.id.btn_edit);
			numberText = (TextView) v.findViewById(R.id.tvw_number);
			deleteButton = (ImageButton) v.findViewById(R.id.btnDelete);
			infoButton = (ImageButton) v.findViewById(R.id.btnInfo);
			undoButton = (ImageButton) v.findViewById(R.id.btnUndo);
			swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);

			buttonsLayout = (LinearLayout) v.findViewById(R.id.buttons);
			answerLayout = (RelativeLayout) v.findViewById(R.id.answer);
			toggle1 = (ToggleButton) v.findViewById(R.id.tb1);
			toggle2 = (ToggleButton) v.findViewById(R.id.tb2);
			toggle3 = (ToggleButton) v.findViewById(R.id.tb3);
			toggle4 = (ToggleButton) v.findViewById(R.id.tb4);

			photo1 = (ImageView) v.findViewById(R.id.imgphoto1);
			photo2 = (ImageView) v.findViewById(R.id.imgphoto2);
			photo3 = (ImageView) v.findViewById(R.id.imgphoto3);
		}

	}

	public void setItems(ArrayList<Eldanex> items) {
		// Replaces only the list reference; the adapter has to be notified before the rows change.
		this.items = items;
	}

	// Remove the item from the list and from the database
	public void deleteItem(Eldanex item) {
		// contains and indexOf use the item's equals. If the item is not in the list, nothing is
		// deleted.
		if (items.contains(item)) {
			int index = items.indexOf(item);
			DbManager db = DbManager.getInstance();
			db.deleteBehaviour(items.get(index).getUuid());
			items.remove(index);
			notifyItemRemoved(index);
		}
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	public void setEditable(boolean edit) {
		// Enabled states of controls change on the next bind, while the swipe denier reads the new
		// value at once.
		editable = edit;
	}

	public void showEditDialog(final Eldanex item, boolean scan) {
		Calendar now = Calendar.getInstance();

		// A dialog already shown under the tag "dialog" is removed in the same transaction that
		// later shows the picker or value dialog, and the transaction is put on the back stack.
		FragmentTransaction ft = ((Activity) context).getFragmentManager()
				.beginTransaction();
		Fragment prev =  ((Activity) context).getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
			ft.remove(prev);
		ft.addToBackStack(null);

		// With scan true, a type 11 item goes to the activity's scanner, but only when the context
		// is an InspectionItemActivity; otherwise it falls through to the value dialog below.
		if ((scan) && item.getType().equals("11")) {
			if (context instanceof InspectionItemActivity) {
				((InspectionItemActivity) context).startScan(item);
				return;
			}
		}

		DialogFragment picker = null;
		if (item.getType().equals("8")) {
			// test date
			if (item.getDateType() == DateType.R) {
				now.setTime(item.getDate().getTime());
			}
			picker = DatePickerDialog.newInstance(this,
					now.get(Calendar.YEAR), now.get(Calendar.MONTH),
					now.get(Calendar.DAY_OF_MONTH));

		} else if (item.getType().equals("9")) {
			// test time
			if (item.getDateType() == DateType.R) {
				now.setTime(item.getDateTime().getTime());
			}
			// The last argument asks the picker for a 24-hour clock. The picker starts at the
			// stored time or, if none is stored, the current time.
			picker = TimePickerDialog.newInstance(this,
					now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
					true);
		} else {
			if (item.getType().equals("12")) {
				// take signature
				Intent myIntent;
				myIntent = new Intent(context.getApplicationContext(),
						AddSignature.class);
				myIntent.putExtra("BEHAVIOUR", item);
				context.startActivity(myIntent);
				return;

			} else if (item.getType().equals("13")) {
				// take location
				
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {

					PermissionUtil.requestPermission((AppCompatActivity) context,
							1, Manifest.permission.ACCESS_FINE_LOCATION, true);
					return;
					
				}
				
				Intent myIntent;
				myIntent = new Intent(context.getApplicationContext(),
						InspectionLocationActivity.class);
				myIntent.putExtra("BEHAVIOUR", item);
				context.startActivity(myIntent);
				return;

			} else {

				// Every remaining type gets the value dialog, with the item and this adapter
				// passed in.
				DialogFragment newFragment = EditFindingValueDialog
						.newInstance(item, this);
				newFragment.show(ft, "dialog");
				return;
			}
		}

		// pickerItem is set only on the picker path, just before the picker is shown, so onDateSet
		// and onTimeSet act on this item.
		pickerItem = item;
		picker.show(ft, "dialog");
	}

	public void showInfo(final Eldanex item) {

		// Falls back to the no-info string when getExtendedDesc is empty. The dialog is created
		// with an empty first string and this text.
		String help = item.getExtendedDesc();
		if (help.isEmpty())
			help = context.getString(R.string.dlg_noinfo);
		DialogFragment newFragment = InformationDialogFragment.newInstanceWithStrings("", help);

		newFragment.show(((AppCompatActivity)context).getFragmentManager(), "dialog");
	}
}
