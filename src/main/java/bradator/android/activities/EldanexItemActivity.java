/*
 * Edits one filter item's title, weight, required flag and lock flag, and lists its questions in a
 * swipeable RecyclerView. onCreate sets up the floating action sheet, then binds the views, loads
 * the item from saved state or the launching intent, fills the form and registers listeners, in
 * that order. The sheet's options and the type dialog add a question of a chosen type to the
 * database and open the question editor, and onResume reloads the list when the screen returns.
 * Leaving with back or up writes the form back through DbManager, and the screen stays open if
 * that update fails.
 */
package bradator.android.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.QuestionTemplateAdapter;
import app.core.DividerItemDecoration;
import app.core.ItemSwipeCallback;
import app.core.TimestampIds;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.EldanexFilter;

import listeners.ActionListener;
import listeners.QuestionSelectionListener;

import androidx.core.content.ContextCompat;

import com.gordonwong.materialsheetfab.MaterialSheetFab;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.fragments.NewQuestionDialog;
import bradator.android.util.Fab;

/**
 * As the QuestionSelectionListener it routes a picked type to createQuestion, and loadState passes
 * it to QuestionTemplateAdapter as context and listener.
 */
public class EldanexItemActivity extends AppCompatActivity implements ActionListener, QuestionSelectionListener {

    public EditText nameText;
    public TableLayout headerTable;
    /**
     * True while the question list is shown and the header form is hidden, which matches bindViews
     * hiding the header table at start; onCreateOptionsMenu also picks its menu from it.
     */
    public boolean expanded = true;
    public TextView itemsHeader;
    public TextView weightText;
    public Switch requiredSwitch;
    public Switch lockSwitch;
    /**
     * Null when neither the saved bundle nor the intent supplies one; populateItem and onResume
     * then skip their work, but createQuestion reads its item id.
     */
    public EldanexFilter item;
    /**
     * Inverse of the IS_EDITABLE flag, so a missing flag leaves the screen editable.
     */
    public boolean isReadOnly;
    /**
     * Read from IS_NEW_GUI; when true, populateItem opens the screen on the header form instead of
     * the list.
     */
    public boolean isNew;
    public Fab fab;
    public MaterialSheetFab<Fab> fabSheet;
    public RecyclerView itemList;
    public QuestionTemplateAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    /**
     * Five type indexes, 0 to 4 as filled in onCreate, for the sheet's first five options; each is
     * an index into typeNames and the argument to iconForType and createQuestion.
     */
    public ArrayList<Integer> selectedTypes;
    public CharSequence[] typeNames;
    public TextView optionOne, optionTwo, optionThree, optionFour, optionFive, optionSix;

    // True only for extra-large screens
    public static boolean isLargeScreen(Context context) {
        return(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns false, so the screen stays open with its edits, when the database update fails.
     */
    public final boolean saveItem () {
        Double weightValue;

        // a screen opened without an item has nothing to save
        if (item == null)
            return true;
        item.setTitle(nameText.getText().toString());

        try {
            // Surrounding whitespace is accepted, but an empty or non-numeric field such as "abc"
            // stores a weight of 1.0 instead of failing the save.
            weightValue = Double.parseDouble(weightText.getText().toString());
        } catch (NumberFormatException nfe) {
            weightValue = 1D;
        }

        item.setWeight(weightValue);
        item.setRequired(requiredSwitch.isChecked());
        // The lock switch is stored inverted: checked means no findings can be added.
        item.setCanAddFindings(!lockSwitch.isChecked());

        try {
            // A true result means the row now holds the form values; onBackPressed and the up
            // button leave only then.
            DbManager.getInstance().updateInspectionItem(item);
        } catch (SQLException e) {
            // a failed update keeps the screen and its edits open
            return false;
        }
        return true;
    }

    @Override
    public void onQuestionSelected(int type) {
        // Takes the same path as the sheet options, so the type is an index that createQuestion
        // maps to its stored type string.
        createQuestion(type);
    }

    public final void toggleExpanded() {
        // Switches from the list to the header form; the else branch reverses every visibility
        // change and clears back to the list.
        if (expanded){
            headerTable.setVisibility(View.VISIBLE);
            itemsHeader.setVisibility(View.GONE);
            itemList.setVisibility(View.GONE);
            expanded = false;
        } else {
            headerTable.setVisibility(View.GONE);
            itemsHeader.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.VISIBLE);
            // The title bar follows the edited name only when returning to the list, so a rename
            // shows once the form is closed.
            setTitle(nameText.getText().toString());
            expanded = true;
        }

        // Makes onCreateOptionsMenu run again and inflate the menu that matches the new expanded
        // value.
        invalidateOptionsMenu();
    }

    /**
     * Maps a type index to its sheet icon: 3 and 4 share one icon, as do 6 and 10, and 0, 1 and
     * any index outside 2 to 12 fall to the check box.
     */
    public final int iconForType (int type) {
        switch (type) {
            case 2:
                return R.drawable.ic_looks_one_black_24dp;
            case 3:
            case 4:
                return R.drawable.ic_looks_two_black_24dp;
            case 5:
                return R.drawable.ic_format_indent_increase_black_24dp;
            case 6:
                return R.drawable.ic_format_align_left_black_24dp;
            case 7:
                return R.drawable.ic_today_black_24dp;
            case 8:
                return R.drawable.ic_access_time_black_24dp;
            case 9:
                return R.drawable.ic_list_black_24dp;
            case 10:
                return R.drawable.ic_format_align_left_black_24dp;
            case 11:
                return R.drawable.ic_signature_black_24;
            case 12:
                return R.drawable.ic_place_black_24dp;
            default:
                return R.drawable.ic_check_box_black_24dp;
        }
    }

    public final boolean loadState (Bundle savedState) {
        try {
            // A non-empty bundle comes from onSaveInstanceState, which never writes IS_NEW_GUI, so
            // a restored screen has isNew false and opens on the list; otherwise the intent extras
            // are read.
            if (savedState != null && !savedState.isEmpty()){
                item = (EldanexFilter) savedState.getSerializable("SELECTED_ITEM");
                isNew = savedState.getBoolean("IS_NEW_GUI", false);
                isReadOnly = !savedState.getBoolean("IS_EDITABLE", true);
            } else {
                item = (EldanexFilter) getIntent().getSerializableExtra("SELECTED_ITEM");
                isNew = getIntent().getBooleanExtra("IS_NEW_GUI", false);
                isReadOnly = !getIntent().getBooleanExtra("IS_EDITABLE", true);
            }
            // The adapter exists only with an item, and its question list is loaded here from the
            // item.
            if (item != null)
                adapter = new QuestionTemplateAdapter(this, item.loadResults(this), this);
        } catch (Exception qe) {
            // Any failure, such as an extra of another class failing the cast, ends loading early;
            // fields set before it stay set.
            return false;
        }
        return true;
    }

    /**
     * Needs typeNames and selectedTypes filled first, since the labels and icons of the first five
     * options come from them.
     */
    public final boolean bindViews () {
        try {
            nameText = (EditText) findViewById(R.id.txt_item_name);
            headerTable = (TableLayout) findViewById(R.id.template_header2);
            // Starts hidden to agree with expanded being true.
            headerTable.setVisibility(View.GONE);
            itemList = (RecyclerView) findViewById(R.id.item_list);
            itemList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
            optionOne = (TextView) findViewById(R.id.fab_sheet_option1);
            optionTwo = (TextView) findViewById(R.id.fab_sheet_option2);
            optionThree = (TextView) findViewById(R.id.fab_sheet_option3);
            optionFour = (TextView) findViewById(R.id.fab_sheet_option4);
            optionFive = (TextView) findViewById(R.id.fab_sheet_option5);
            optionSix = (TextView) findViewById(R.id.fab_sheet_option6);
            itemsHeader = (TextView) findViewById(R.id.header_items);
            weightText = (TextView) findViewById(R.id.txt_item_weight);
            requiredSwitch = (Switch) findViewById(R.id.sw_all);
            lockSwitch = (Switch) findViewById(R.id.sw_lock);

            // A typeNames array shorter than the largest selected index throws here, the catch
            // returns false, and the remaining labels and icons are not set.
            optionOne.setText(typeNames[selectedTypes.get(0)]);
            optionTwo.setText(typeNames[selectedTypes.get(1)]);
            optionThree.setText(typeNames[selectedTypes.get(2)]);
            optionFour.setText(typeNames[selectedTypes.get(3)]);
            optionFive.setText(typeNames[selectedTypes.get(4)]);

            optionOne.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, iconForType(selectedTypes.get(0))), null, null, null);
            optionTwo.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, iconForType(selectedTypes.get(1))), null, null, null);
            optionThree.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, iconForType(selectedTypes.get(2))), null, null, null);
            optionFour.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, iconForType(selectedTypes.get(3))), null, null, null);
            optionFive.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, iconForType(selectedTypes.get(4))), null, null, null);
        } catch (Exception qe) {
            return false;
        }
        return true;
    }

    /**
     * Requires a non-null item, whose item id becomes the new question's section id.
     */
    public final void createQuestion (int type) {
        Eldanex newQuestion = new Eldanex();
        newQuestion.setUuid(TimestampIds.currentTimeId());
        newQuestion.setSectionId(item.getItemId());
        // The text uses the raw index while the stored type is one higher, e.g. type 4 gives "New
        // Question 4" with type "5".
        newQuestion.setQuestionText("New Question " + type);
        String newType;
        // Indexes 0 to 11 become "1" to "12"; any other index, negative ones included, becomes
        // "13".
        switch (type) {
            case 0: newType = "1"; break;
            case 1: newType = "2"; break;
            case 2: newType = "3"; break;
            case 3: newType = "4"; break;
            case 4: newType = "5"; break;
            case 5: newType = "6"; break;
            case 6: newType = "7"; break;
            case 7: newType = "8"; break;
            case 8: newType = "9"; break;
            case 9: newType = "10"; break;
            case 10: newType = "11"; break;
            case 11: newType = "12"; break;
            default: newType = "13"; break;
        }
        newQuestion.setType(newType);
        try {
            DbManager dbManager = DbManager.getInstance();
            dbManager.getSelf();
            dbManager.insertBehaviour(newQuestion);
            dbManager.doNothing();
        } catch (SQLException dbe) {
            // A failed insert returns without opening the editor, so no unsaved question is shown.
            return;
        }
        // When the editor closes, onResume reloads the list and the new question appears.
        Intent i = new Intent(this, TemplateQuestionActivity.class);
        i.putExtra("SELECTED_BEHAVIOUR", newQuestion);
        startActivity(i);
    }

    public final void setListeners () {
        // Registered after populateItem has set the switch, so that initial setChecked does not
        // fire this listener.
        lockSwitch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same rule as populateItem: the add button and row editing are on only when
                    // unlocked and not read-only.
                    if ((!isChecked) && (!isReadOnly)){
                        fab.setVisibility(View.VISIBLE);
                        adapter.setEditable(true);
                    } else {
                        fab.setVisibility(View.GONE);
                        adapter.setEditable(false);
                    }
                }
            }
        );
        optionOne.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first option hides the sheet before creating, the next four after it.
                    fabSheet.hideSheet();
                    createQuestion(selectedTypes.get(0));
                }
            }
        );
        optionTwo.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createQuestion(selectedTypes.get(1));
                    fabSheet.hideSheet();
                }
            }
        );
        optionThree.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createQuestion(selectedTypes.get(2));
                    fabSheet.hideSheet();
                }
            }
        );
        optionFour.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createQuestion(selectedTypes.get(3));
                    fabSheet.hideSheet();
                }
            }
        );
        optionFive.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createQuestion(selectedTypes.get(4));
                    fabSheet.hideSheet();
                }
            }
        );
        // The sixth option has no fixed type; it opens the type dialog instead.
        optionSix.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabSheet.hideSheet();
                    showNewQuestionDialog();
                }
            }
        );

    }

    /**
     * Needs the views from bindViews and the adapter from loadState, so it runs after both in
     * onCreate.
     */
    public void populateItem() {
        // Default title, replaced by the item's title when an item is present.
        setTitle(getString(R.string.msg_editsection));
        if (item != null) {
            setTitle(item.getTitle());
            nameText.setText(item.getTitle());
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            itemList.setLayoutManager(mLayoutManager);
            itemList.setAdapter(adapter);
            ItemSwipeCallback swipeCallback = new ItemSwipeCallback(adapter, itemList);
            itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(itemList);
            // Shown with its decimals, e.g. 2.6 as "2.6" and 3.0 as "3", so saveItem reads back the
            // stored weight; Locale.ENGLISH keeps the point that it parses.
            weightText.setText(new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(item.getWeight()));
            requiredSwitch.setChecked(item.isRequired());
            // Checked means findings cannot be added, the inverse that saveItem writes back.
            lockSwitch.setChecked(!item.canAddFindings());
            if ((lockSwitch.isChecked()) || (isReadOnly)) {
                fab.setVisibility(View.GONE);
                adapter.setEditable(false);
            } else {
                fab.setVisibility(View.VISIBLE);
                adapter.setEditable(true);
            }
            // Since expanded starts true, a new item always opens on the header form so its name
            // and settings are edited first.
            if (isNew) {
                if (expanded) {
                    toggleExpanded();
                }
            }
            // Read-only leaves the list visible but disables every header input, and the branch
            // above has already hidden the add button.
            if (isReadOnly) {
                nameText.setEnabled(false);
                requiredSwitch.setEnabled(false);
                lockSwitch.setEnabled(false);
                weightText.setEnabled(false);
            }
        }
    }

    /**
     * Uses the framework fragment manager; the tag "dialog" finds any earlier copy.
     */
    public void showNewQuestionDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        // Removing the earlier dialog in the same transaction keeps only one on screen.
        if (prev != null)
            ft.remove(prev);
        // Back then pops this transaction and closes the dialog before reaching onBackPressed's
        // save.
        ft.addToBackStack(null);
        DialogFragment newFragment = NewQuestionDialog.newInstance();
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onBackPressed() {
        // A failed save keeps the screen and its edits open rather than leaving.
        if (!saveItem())
            return;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        isLargeScreen(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eldanex_item);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Only extra-large screens may rotate; all others are fixed to portrait.
        if (!isLargeScreen(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialises the shared database manager once, before any method here asks for its
        // instance.
        if (!DbManager.isInitialized()) {
            DbManager.init(getApplication());
        }

        fab = (Fab) findViewById(R.id.fab);
        View sheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.overlay);
        int sheetColor = ContextCompat.getColor(this, R.color.icons);
        int fabColor = ContextCompat.getColor(this, R.color.colorAccent);
        fabSheet = new MaterialSheetFab<>(fab, sheetView, overlay, sheetColor, fabColor);

        // Default types for the sheet's five fixed options: indexes 0 through 4.
        selectedTypes = new ArrayList<>();
        selectedTypes.add(0);
        selectedTypes.add(1);
        selectedTypes.add(2);
        selectedTypes.add(3);
        selectedTypes.add(4);

        typeNames = getResources().getStringArray(R.array.fullquestion_types);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Order matters: views, then item and adapter, then filling the form, then listeners.
        bindViews();
        loadState(savedInstanceState);
        populateItem();
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Chosen from expanded each time invalidateOptionsMenu runs, so the menu follows the
        // current view.
        if (expanded)
            getMenuInflater().inflate(R.menu.menu_expand, menu);
        else
            getMenuInflater().inflate(R.menu.menu_collapse, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up button saves like back, but returns true either way, so a failed save
                // consumes the press without leaving.
                if (saveItem())
                    finish();
                return true;
            // Toggles between the header form and the question list.
            case R.id.menu_expand:
                toggleExpanded();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the questions each time the screen returns to the front, e.g. after the editor
        // started by createQuestion closes. Only a screen opened with an item has the adapter.
        if (adapter != null) {
            // Replaces the adapter's questions with a fresh load from the item, then redraws the
            // whole list.
            adapter.setQuestions(item.loadResults(this));
            itemList.getAdapter().notifyDataSetChanged();
        }

        ((BradatorApplication) this.getApplication()).onActivityResumed(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null item is replaced by an empty filter, so the saved bundle holds an object and a
        // restored screen has an item.
        if (item == null){
            item = new EldanexFilter();
        }
        outState.putSerializable("SELECTED_ITEM", item);
        // Neither IS_NEW_GUI nor expanded is written, so a recreated screen opens on the list.
        outState.putBoolean("IS_EDITABLE", !isReadOnly);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause, leaving with back or up included, pairs the resume notification above.
        ((BradatorApplication) this.getApplication()).onActivityPaused(this);
    }

}
