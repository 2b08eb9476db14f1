/*
 * Edits one item of an Eldanex2: header fields (title, weight, required flag, finding lock) and
 * the item's questions, listed through a QuestionAdapter. onCreate builds the fab sheet and the
 * option lists, then runs initViews, loadState, updateViews and setListeners in that order,
 * because each step reads fields the one before it set. New questions are inserted through
 * DbManager by addQuestion and opened in TemplateQuestionActivity, and onResume reloads the list
 * when the user returns. The next and previous buttons walk the eldanex routes and load each item
 * from the database. saveItem writes the header back on back or home, and startScan with
 * onActivityResult stores a barcode result into the question held in the behaviour field, which is
 * kept in the saved state.
 */
package bradator.android.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.QuestionAdapter;
import app.core.DividerItemDecoration;
import app.core.ItemSwipeCallback;
import app.core.EldanexStatus;
import app.core.TimestampIds;
import listeners.ActionListener;
import listeners.QuestionSelectionListener;
import androidx.core.content.ContextCompat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import com.gordonwong.materialsheetfab.MaterialSheetFab;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.fragments.NewQuestionDialog;
import bradator.android.util.Fab;

public class InspectionItemActivity extends AppCompatActivity implements
        ActionListener, QuestionSelectionListener {

    // Writes the edited header fields back to the item and stores it.
    public final boolean saveItem() {
        // Only the current header values are copied here. The questions are stored separately, as
        // they are created or scanned.
        selectedItem.setTitle(nameEdit.getText().toString());

        // Any text that does not parse, including an empty field, is saved as a weight of 1. For
        // example, "2.5" gives 2.5 and "" gives 1.0.
        Double weight;
        try {
            weight = Double.parseDouble(weightText.getText().toString());
        } catch (NumberFormatException ex) {
            weight = 1d;
        }
        selectedItem.setWeight(weight);

        selectedItem.setRequired(requiredSwitch.isChecked());
        // The lock switch is inverted: checked means no findings can be added.
        selectedItem.setCanAddFindings(!lockSwitch.isChecked());

        // A failed update is swallowed, so the in-memory item keeps the edited values even if the
        // row was not written.
        try {
            DbManager.getInstance().updateInspectionItem(selectedItem);
        } catch (SQLException ignore) {
        }

        // The result is true on every path, so onBackPressed and the home action always go on to
        // close the screen after this call.
        return true;
    }

    /**
     * Receives a chosen type position, for example from the new question dialog, and handles it
     * exactly like a fab option click.
     */
    @Override
    public void onQuestionSelected(int position) {
        addQuestion(position);
    }

    /**
     * Maps a question type position to its drawable. Positions 3 and 4 share an icon, as do 6 and
     * 10. Every other value falls through to the check box, including 0, 1, 13 and negatives. With
     * the default optionIndexes 0..4, the first two fab options therefore show the check box,
     * option 3 shows looks_one, and options 4 and 5 show looks_two.
     */
    public final int getTypeIcon(final int position) {
        switch (position) {
            case 7:
                return R.drawable.ic_today_black_24dp;

            case 8:
                return R.drawable.ic_access_time_black_24dp;

            case 12:
                return R.drawable.ic_place_black_24dp;

            case 9:
                return R.drawable.ic_list_black_24dp;

            case 6:
                return R.drawable.ic_format_align_left_black_24dp;

            case 10:
                return R.drawable.ic_format_align_left_black_24dp;

            case 5:
                return R.drawable.ic_format_indent_increase_black_24dp;

            case 3:
            case 4:
                return R.drawable.ic_looks_two_black_24dp;

            case 2:
                return R.drawable.ic_looks_one_black_24dp;

            case 11:
                return R.drawable.ic_signature_black_24;

            default:
                return R.drawable.ic_check_box_black_24dp;
        }
    }

    /**
     * Reads the item, the eldanex and the two flags from the launching intent on a fresh start, or
     * from the saved bundle after recreation. Only the bundle path restores behaviour. A missing
     * IS_EDITABLE extra defaults to editable, so readOnly is false. Any exception, including a
     * failed cast, makes the method return false and leaves the fields partly set.
     */
    public final boolean loadState(final Bundle savedInstanceState) {
        boolean result;

        try {
            if (savedInstanceState == null || savedInstanceState.isEmpty()) {
                // On a fresh start the extras are expected to be set by the caller. If
                // SELECTED_ITEM is absent, selectedItem stays null and no adapter is built.
                selectedItem = (EldanexFilter) getIntent().getSerializableExtra("SELECTED_ITEM");
                eldanex = (Eldanex2) getIntent().getSerializableExtra("ELDANEX");
                newGui = getIntent().getBooleanExtra("IS_NEW_GUI", false);
                readOnly = !getIntent().getBooleanExtra("IS_EDITABLE", true);
            } else {
                selectedItem = (EldanexFilter) savedInstanceState.getSerializable("SELECTED_ITEM");
                eldanex = (Eldanex2) savedInstanceState.getSerializable("ELDANEX");
                readOnly = !savedInstanceState.getBoolean("IS_EDITABLE", true);
                newGui = savedInstanceState.getBoolean("IS_NEW_GUI", false);
                behaviour = (Eldanex) savedInstanceState.getSerializable("BEHAVIOUR");
            }

            // The adapter is only created when an item was passed. Swipe starts disabled for
            // sections that take no findings and for inspections that take no sections.
            if (selectedItem != null) {
                // The adapter gets this activity both as context and as its ActionListener, and
                // its rows come from selectedItem.loadResults.
                adapter = new QuestionAdapter(this, eldanex,
                        selectedItem.loadResults(this), this);
                if (!selectedItem.canAddFindings() || !eldanex.canAddSections()) {
                    adapter.setSwipeEnabled(false);
                }
            }

            result = true;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Looks up every view this screen edits. It must run after onCreate has filled typeNames and
     * optionIndexes, because the first five fab options take their label and icon from
     * typeNames[optionIndexes.get(i)]. The sixth option keeps its layout text and opens the dialog
     * instead. Any failure returns false, with the fields found so far left set.
     */
    public final boolean initViews() {
        boolean result = false;

        try {
            nameEdit = findViewById(R.id.txt_item_name);
            collapsedHeader = findViewById(R.id.template_header2);
            // The compact header starts hidden because expanded starts true.
            collapsedHeader.setVisibility(View.GONE);

            itemList = findViewById(R.id.item_list);
            // Added once here rather than in updateViews, which runs again on every navigation and
            // would stack another divider on each call.
            itemList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

            fabOption1 = findViewById(R.id.fab_sheet_option1);
            fabOption2 = findViewById(R.id.fab_sheet_option2);
            fabOption3 = findViewById(R.id.fab_sheet_option3);
            fabOption4 = findViewById(R.id.fab_sheet_option4);
            fabOption5 = findViewById(R.id.fab_sheet_option5);
            fabOption6 = findViewById(R.id.fab_sheet_option6);

            headerLayout = findViewById(R.id.template_header);
            weightText = findViewById(R.id.txt_item_weight);
            requiredSwitch = findViewById(R.id.sw_all);
            lockSwitch = findViewById(R.id.sw_lock);
            nextButton = findViewById(R.id.btn_nextitem);
            prevButton = findViewById(R.id.btn_previtem);

            fabOption1.setText(typeNames[optionIndexes.get(0)]);
            fabOption2.setText(typeNames[optionIndexes.get(1)]);
            fabOption3.setText(typeNames[optionIndexes.get(2)]);
            fabOption4.setText(typeNames[optionIndexes.get(3)]);
            fabOption5.setText(typeNames[optionIndexes.get(4)]);
            fabOption1.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                    getTypeIcon(optionIndexes.get(0))), null, null, null);
            fabOption2.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                    getTypeIcon(optionIndexes.get(1))), null, null, null);
            fabOption3.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                    getTypeIcon(optionIndexes.get(2))), null, null, null);
            fabOption4.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                    getTypeIcon(optionIndexes.get(3))), null, null, null);
            fabOption5.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                    getTypeIcon(optionIndexes.get(4))), null, null, null);

            result = true;
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * Creates a question of the type chosen by position in the current item, stores it, and opens
     * it for editing. The question text and the logged type both use position + 1, so position 4
     * gives "New Question 5" and "Type: 5".
     */
    public final void addQuestion(final int position) {
        Eldanex behaviour = new Eldanex();

        // The new question gets a time-based id and is linked to the current item through its item
        // id.
        behaviour.setUuid(TimestampIds.currentTimeId());
        behaviour.setSectionId(selectedItem.getItemId());
        behaviour.setQuestionText("New Question " + (position + 1));
        bradator.android.BradatorApplication.getInstance().onPurchaseUpdate("Android",
                "AddingQuestionToWK", "Type: " + (position + 1));

        // Positions 0 to 11 map to the type string position + 1. Any other value, such as 12 or a
        // negative, becomes "13". For example, position 9 gives "10".
        String typeValue;
        switch (position) {
            case 0:
                typeValue = "1";
                break;

            case 1:
                typeValue = "2";
                break;

            case 2:
                typeValue = "3";
                break;

            case 3:
                typeValue = "4";
                break;

            case 4:
                typeValue = "5";
                break;

            case 5:
                typeValue = "6";
                break;

            case 6:
                typeValue = "7";
                break;

            case 7:
                typeValue = "8";
                break;

            case 8:
                typeValue = "9";
                break;

            case 9:
                typeValue = "10";
                break;

            case 10:
                typeValue = "11";
                break;

            case 11:
                typeValue = "12";
                break;

            default:
                typeValue = "13";
                break;
        }
        behaviour.setType(typeValue);

        // The getSelf, insert and doNothing calls run in the same order as in the other database
        // blocks of this class. If the insert throws SQLException, the method returns before
        // opening the editor, so no editor opens for an unsaved question.
        try {
            final DbManager manager = DbManager.getInstance();
            manager.getSelf();

            manager.insertBehaviour(behaviour);

            manager.doNothing();
        } catch (SQLException ignore) {
            return;
        }

        // Bring the new behaviour up:
        Intent intent = new Intent(this, TemplateQuestionActivity.class);
        // The new question is passed by value in the intent. The list picks up the stored row in
        // onResume, not from this object.
        intent.putExtra("SELECTED_BEHAVIOUR", behaviour);
        startActivity(intent);
    }

    /**
     * Moves to the route after the current item. Button visibility is first set from the new
     * index, then the item is loaded and updateViews recomputes the same visibility from the
     * loaded item. With three routes and the current item at 0, index becomes 1, so both buttons
     * show because 1 < 2.
     */
    public final void showNextItem() {
        int index = eldanex.indexOfRoute(selectedItem.getItemId()) + 1;

        if (index > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.GONE);
        }
        if (index < eldanex.getRoutes().size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
        // The target item id comes from the route list, and the full item is read fresh from the
        // database rather than kept in memory.
        String itemId = eldanex.getRoutes().get(index).getItemId();

        EldanexFilter previousItem = selectedItem;
        try {
            DbManager manager = DbManager.getInstance();
            manager.getSelf();

            selectedItem = manager.getInspectionItem(this, itemId);

            manager.doNothing();

            updateViews();
            // The adapter is kept and only given the new item's questions, so its editable and
            // swipe settings come from the updateViews call just before.
            adapter.setItems(selectedItem.loadResults(this));
            itemList.getAdapter().notifyDataSetChanged();
        } catch (SQLException ignore) {
            // If loading fails, the previous item is restored so later saves and navigation still
            // refer to a loaded item. The buttons keep the visibility set above.
            selectedItem = previousItem;
        }
    }

    /**
     * Mirror of showNextItem, stepping one route back. Example: with the current item at index 2,
     * index becomes 1, the previous button shows because 1 > 0, and the next button shows because
     * 1 < size - 1 when there are three routes.
     */
    public final void showPreviousItem() {
        int index = eldanex.indexOfRoute(selectedItem.getItemId()) - 1;

        if (index > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.GONE);
        }
        if (index < eldanex.getRoutes().size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
        String itemId = eldanex.getRoutes().get(index).getItemId();

        EldanexFilter previousItem = selectedItem;
        try {
            DbManager manager = DbManager.getInstance();
            manager.getSelf();

            selectedItem = manager.getInspectionItem(this, itemId);

            manager.doNothing();

            updateViews();
            adapter.setItems(selectedItem.loadResults(this));
            itemList.getAdapter().notifyDataSetChanged();
        } catch (SQLException ignore) {
            selectedItem = previousItem;
        }
    }

    // Remembers the behaviour that receives the scan result and starts the scanner.
    public void startScan(Eldanex behaviour) {
        this.behaviour = behaviour;
        // The scan result returns through onActivityResult, which writes it into the behaviour
        // stored here.
        new IntentIntegrator(this).initiateScan();
    }

    /**
     * Must run after initViews, because it attaches listeners to the views found there. It also
     * needs onCreate to have created fabSheet.
     */
    public final void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextItem();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousItem();
            }
        });

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Locking always hides the fab. Unlocking only shows it again while the eldanex
                // is OPEN and the header is expanded.
                if (isChecked) {
                    fab.setVisibility(View.GONE);
                } else {
                    if (eldanex.getStatus() != EldanexStatus.OPEN) {
                        return;
                    }
                    if (!expanded) {
                        return;
                    }

                    fab.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each of the first five options adds a question of the type at the same slot of
        // optionIndexes. The sixth opens the type dialog, whose choice reaches addQuestion through
        // onQuestionSelected.
        fabOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabSheet.hideSheet();
                addQuestion(optionIndexes.get(0));
            }
        });

        fabOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQuestion(optionIndexes.get(1));
                fabSheet.hideSheet();
            }
        });

        fabOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQuestion(optionIndexes.get(2));
                fabSheet.hideSheet();
            }
        });

        fabOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQuestion(optionIndexes.get(3));
                fabSheet.hideSheet();
            }
        });

        fabOption5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQuestion(optionIndexes.get(4));
                fabSheet.hideSheet();
            }
        });

        fabOption6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabSheet.hideSheet();
                showNewQuestionDialog();
            }
        });
    }

    /**
     * Refreshes the screen from selectedItem and eldanex. It is called from onCreate and after
     * each navigation, so every step here must be safe to repeat. It expects eldanex and adapter
     * to be set, which loadState only does when an item was passed.
     */
    public void updateViews() {
        // The window title is fixed, while the action bar title below follows the item's title.
        setTitle(getString(R.string.msg_editsection));

        if (selectedItem != null) {
            getSupportActionBar().setTitle(selectedItem.getTitle());
            nameEdit.setText(selectedItem.getTitle());

            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            itemList.setLayoutManager(llm);
            itemList.setAdapter(adapter);
            // The previous helper is detached before a new one is attached, so repeated calls from
            // navigation do not leave two swipe handlers on the list.
            if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
            ItemSwipeCallback swipeCallback = new ItemSwipeCallback(adapter, itemList, true);
            itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(itemList);

            // Shown without trailing zeros in the form saveItem parses: a weight of 2.5 displays as
            // "2.5" and 3.0 as "3", so saving without editing keeps the stored weight.
            weightText.setText(new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(selectedItem.getWeight()));
            requiredSwitch.setChecked(selectedItem.isRequired());
            // The lock switch shows the inverse of canAddFindings, matching how saveItem writes it
            // back.
            lockSwitch.setChecked(!selectedItem.canAddFindings());

            if (!selectedItem.canAddFindings() ||
                    !eldanex.canAddSections()) {
                fab.setVisibility(View.GONE);
            }

            // With a single route there is nowhere to move, so both buttons are hidden without
            // looking up the index.
            if (eldanex.getRoutes().size() == 1) {
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
            } else {
                int index = eldanex.indexOfRoute(selectedItem.getItemId());

                if (index > 0) {
                    prevButton.setVisibility(View.VISIBLE);
                } else {
                    prevButton.setVisibility(View.GONE);
                }
                if (index < eldanex.getRoutes().size() - 1) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.GONE);
                }
            }
        }

        // In the new GUI the screen opens collapsed. Because expanded is false afterwards, later
        // calls do not toggle it back.
        if (newGui && expanded) {
            toggleExpanded();
        }

        // The restrictions are applied in order. A eldanex that is not OPEN locks everything. An
        // active item locks the header fields but keeps questions editable. readOnly, applied
        // last, overrides any field enabled above.
        if (eldanex.getStatus() != EldanexStatus.OPEN) {
            nameEdit.setEnabled(false);
            weightText.setEnabled(false);
            requiredSwitch.setEnabled(false);
            lockSwitch.setEnabled(false);
            fab.setVisibility(View.GONE);
            adapter.setEditable(false);
        } else {
            if (selectedItem.isActive()) {
                nameEdit.setEnabled(false);
                weightText.setEnabled(false);
                requiredSwitch.setEnabled(false);
                lockSwitch.setEnabled(false);
                adapter.setEditable(true);

                if (!selectedItem.canAddFindings() || !eldanex.canAddSections()) {
                    fab.setVisibility(View.GONE);
                } else {
                    fab.setVisibility(View.VISIBLE);
                }
            } else {
                // In an editable, inactive item, swipe follows the same rule as the fab: it is off
                // when the item takes no findings or the eldanex takes no sections.
                nameEdit.setEnabled(true);
                weightText.setEnabled(true);

                if (!selectedItem.canAddFindings() || !eldanex.canAddSections()) {
                    adapter.setSwipeEnabled(false);
                } else {
                    adapter.setSwipeEnabled(true);
                }

                // For a favorite eldanex the name and weight stay editable, but the required and
                // lock switches stay fixed.
                if (eldanex.getFavorite()) {
                    requiredSwitch.setEnabled(false);
                    lockSwitch.setEnabled(false);
                } else {
                    requiredSwitch.setEnabled(true);
                    lockSwitch.setEnabled(true);
                }
            }
        }

        if (readOnly) {
            nameEdit.setEnabled(false);
            weightText.setEnabled(false);
            requiredSwitch.setEnabled(false);
            lockSwitch.setEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scanner helper returns null for results that did not come from its own scan request,
        // which is when the toast below shows.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            String content = result.getContents();

            // A cancelled scan has null contents. It clears the label to "" but leaves the date
            // type unchanged. Only a non-empty code marks the question as SCANNED.
            behaviour.setLabelThree(content == null ? "" : content);
            if (content != null && !content.isEmpty()) {
                behaviour.setDateType(Eldanex.DateType.SCANNED);
            }

            // behaviour must have been set by startScan or restored in loadState. The update is
            // written before the adapter row is refreshed, so the row shows the stored value.
            DbManager manager = DbManager.getInstance();
            manager.getSelf();
            manager.updateBehaviour(behaviour);
            manager.doNothing();

            adapter.refreshItem(behaviour);
        } else {
            Toast.makeText(getApplicationContext(),
                    "No scan data received!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The header is saved before leaving, so edits made on this screen are not lost on back.
        if (saveItem()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspection_item);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        activityContext = this;

        // The database manager is created on first use, because this activity may be the first to
        // need it.
        if (!DbManager.isInitialized()) {
            DbManager.init(getApplication());
        }

        fab = findViewById(R.id.fab);
        View fabSheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.overlay);
        int sheetColor = getResources().getColor(R.color.icons);
        int fabColor = getResources().getColor(R.color.colorAccent);
        // The fab opens a sheet that holds the six question options, with the overlay dimming the
        // rest of the screen.
        fabSheet = new MaterialSheetFab<>(fab, fabSheetView, overlay, sheetColor, fabColor);

        // The five fab slots start as type positions 0 to 4. getTypeIcon, the fab labels and
        // addQuestion all read these slots, so a change here changes all three together.
        optionIndexes = new ArrayList<>();
        optionIndexes.add(0, 0);
        optionIndexes.add(1, 1);
        optionIndexes.add(2, 2);
        optionIndexes.add(3, 3);
        optionIndexes.add(4, 4);
        typeNames = getResources().getStringArray(R.array.fullquestion_types);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The order matters. initViews needs optionIndexes and typeNames, updateViews needs the
        // adapter that loadState builds, and setListeners needs the views from initViews.
        initViews();
        loadState(savedInstanceState);
        updateViews();
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When expanded, the expand menu is shown. toggleExpanded calls invalidateOptionsMenu so
        // this runs again with the other menu.
        if (expanded) {
            getMenuInflater().inflate(R.menu.menu_expand, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_collapse, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home saves the header first and then finishes the activity directly.
                if (saveItem()) {
                    finish();
                }
                return true;

            case R.id.menu_expand:
                toggleExpanded();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the questions on each resume, so a question edited in TemplateQuestionActivity
        // shows its current stored state.
        if (itemList != null) {
            adapter.setItems(selectedItem.loadResults(this));
            itemList.getAdapter().notifyDataSetChanged();
        }

        BradatorApplication myApp = (BradatorApplication) this.getApplication();
        myApp.onActivityResumed(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Save the current state:
        if (selectedItem == null) {
            // A null item is replaced by an empty one, so the restored bundle always holds an item
            // and loadState builds an adapter for it.
            selectedItem = new EldanexFilter();
        }

        savedState.putSerializable("SELECTED_ITEM", selectedItem);
        savedState.putSerializable("ELDANEX", eldanex);
        // Stored under the same key and sense as the intent extra, so loadState's restore branch
        // reads both sources the same way.
        savedState.putBoolean("IS_EDITABLE", !readOnly);
        savedState.putBoolean("IS_NEW_GUI", newGui);
        // The question waiting for a scan result, which can arrive in a recreated activity.
        savedState.putSerializable("BEHAVIOUR", behaviour);

        // The application's pause hook is called here, while its resume hook is called in
        // onResume.
        BradatorApplication myApp = (BradatorApplication) this.getApplication();
        myApp.onActivityPaused(this);

        // Always call the superclass so it can save the view hierarchy state:
        super.onSaveInstanceState(savedState);
    }

    /**
     * Shows the question type dialog under the tag "dialog". Any dialog already showing with that
     * tag is removed in the same transaction, so only one is shown at a time.
     */
    public void showNewQuestionDialog() {
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();

        // Remove a dialog that is already showing:
        Fragment prev = this.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets back dismiss the dialog before it reaches
        // onBackPressed.
        ft.addToBackStack(null);

        NewQuestionDialog newFragment = NewQuestionDialog.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * Collapsing hides the list and the fab. Expanding shows the fab only when the eldanex is
     * OPEN and the lock switch is off.
     */
    public final void toggleExpanded() {
        if (expanded) {
            collapsedHeader.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);

            itemList.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);

            expanded = false;
        } else {
            collapsedHeader.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);

            itemList.setVisibility(View.VISIBLE);
            if (eldanex.getStatus() == EldanexStatus.OPEN) {
                if (!lockSwitch.isChecked()) {
                    fab.setVisibility(View.VISIBLE);
                }
            }

            // The title takes the text still being edited, not the saved item title, so the
            // expanded header and the action bar agree.
            getSupportActionBar().setTitle(nameEdit.getText().toString());

            expanded = true;
        }

        // Rebuilds the options menu so onCreateOptionsMenu picks the menu that matches the new
        // state.
        invalidateOptionsMenu();
    }

    /**
     * Starts true, matching the layout, where the full header and list are visible and the compact
     * header is hidden by initViews.
     */
    public boolean expanded = true;

    public Context activityContext;
    public EldanexFilter selectedItem;
    /**
     * The question that receives the next scan result. It is set by startScan and saved in
     * onSaveInstanceState.
     */
    public Eldanex behaviour;
    public Eldanex2 eldanex;

    public boolean newGui;

    public EditText nameEdit;

    public TableLayout collapsedHeader;
    public RelativeLayout headerLayout;
    public RecyclerView itemList;
    public ItemTouchHelper itemTouchHelper;
    public Switch requiredSwitch;
    public Switch lockSwitch;
    public TextView weightText;
    public ImageView nextButton;
    public ImageView prevButton;

    /**
     * Set from the inverse of IS_EDITABLE. It disables the header fields after every other rule in
     * updateViews.
     */
    public boolean readOnly;

    public Fab fab;
    public MaterialSheetFab<Fab> fabSheet;
    /**
     * Type positions for the first five fab options, filled with 0 to 4 in onCreate.
     */
    public ArrayList<Integer> optionIndexes;
    public TextView fabOption1, fabOption2, fabOption3, fabOption4,
            fabOption5, fabOption6;
    /**
     * Labels for question types, indexed by the values in optionIndexes.
     */
    public CharSequence[] typeNames;

    /**
     * Created by loadState only when an item exists. Navigation replaces its rows but keeps the
     * same adapter.
     */
    public QuestionAdapter adapter;
}
