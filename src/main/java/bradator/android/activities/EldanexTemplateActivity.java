/*
 * Shows and edits a template eldanex. It reads the eldanex from the launching intent or the saved
 * state, fills the header fields and a swipeable item list, and writes the header back to the
 * database when the user leaves. onCreate calls bindViews, loadEldanex, populateFields and
 * setListeners in that order, because each step uses views or the adapter made by an earlier one.
 * The shared expanded flag decides whether the item list or the header table is visible, and
 * toggleItems, the fab and the options menu all read it. createInspection stores a new open
 * eldanex, then either opens it or applies a chosen template to it.
 */
package bradator.android.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eldanex.DbManager;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

import app.adapter.ItemListAdapter;

import app.core.ApplyTemplateTask;
import app.core.DividerItemDecoration;
import app.core.ItemSwipeCallback;
import app.core.TimestampIds;
import app.core.EldanexStatus;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import listeners.ActionListener;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.fragments.NewInspectionDialog;

public class EldanexTemplateActivity extends AppCompatActivity implements ActionListener {

    /**
     * Attached to itemList in populateFields, so rows react to swipes through ItemSwipeCallback;
     * it stays null when no eldanex was loaded.
     */
    public ItemTouchHelper touchHelper;
    /**
     * The eldanex being edited. It is null when neither the intent nor the saved bundle carried
     * one, and then populateFields and saveEldanex do nothing.
     */
    public Eldanex2 eldanex;
    /**
     * bindViews binds these header fields, populateFields fills them from the eldanex, and
     * saveEldanex copies their text back into it.
     */
    public EditText nameField;
    public EditText authorField;
    public EditText langField;
    public EditText commentsField;
    /**
     * Checked means locked: the fab is hidden, the adapter is not editable, and canAddSections is
     * saved as false.
     */
    public Switch lockSwitch;
    public Switch requiredSwitch;
    /**
     * toggleItems shows the header table and the item list alternately, never both at once.
     */
    public TableLayout headerTable;
    public RelativeLayout mainLayout;
    public RecyclerView itemList;
    public ItemListAdapter inspectionAdapter;
    public FloatingActionButton fab;
    public TextView headerItems;
    /**
     * True while the item list is shown and the header table is hidden. onCreate sets it to true,
     * and onCreateOptionsMenu picks the expand icon from it.
     */
    public boolean expanded;
    /**
     * Taken from the IS_NEW_GUI extra or bundle value. When it is set, populateFields switches
     * straight to the header view.
     */
    public boolean newGui;


    /**
     * Creates and stores a new open eldanex. A fromTemplateNumber of 0 means a blank one, which
     * is opened straight away; a number of 1 or more is a 1-based template position whose content
     * is applied after the insert. The new-GUI flag takes precedence over the from-scratch event
     * when choosing which event to report.
     */
    public void createInspection(String name, int fromTemplateNumber, boolean isNewGui) {
        if (isNewGui) {
            BradatorApplication.getInstance().onPurchaseUpdate("Android", "GeneratingNewTemplate", Locale.getDefault().getLanguage());
        } else if (fromTemplateNumber == 0) {
            BradatorApplication.getInstance().onPurchaseUpdate("Android", "NewInspectionFromScratch", Locale.getDefault().getLanguage());
        }

        Eldanex2 newInspection = new Eldanex2();

        newInspection.setName(name);
        newInspection.setStatus(EldanexStatus.OPEN);
        // One Calendar snapshot feeds both the numeric stamp and the display text, so both show
        // the same minute.
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. For example, a MONTH value of 2 with a day
        // of 5 adds "0305" after the four-digit year.
        String date = String.valueOf(calendar.get(Calendar.YEAR)) +
                twoDigits(calendar.get(Calendar.MONTH) + 1) + twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        String time = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + twoDigits(calendar.get(Calendar.MINUTE));
        // timestamp format: yyyyMMddHHmm
        newInspection.setStartTime(date + time);
        newInspection.setActualTime(date + time);

        // This Date constructor takes the year minus 1900 and a zero-based month, which matches
        // the raw Calendar fields used here.
        Date startDate = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));    // (year, month, day);
        String startDateString = DateFormat.getDateInstance(
                DateFormat.MEDIUM, Locale.getDefault()).format(startDate);
        // Starts from the current moment and overwrites the hour and minute, so the short time
        // text matches the stamp above.
        Date startTime = new Date();
        startTime.setHours(calendar.get(Calendar.HOUR_OF_DAY));
        startTime.setMinutes(calendar.get(Calendar.MINUTE));
        String startTimeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(startTime);
        newInspection.setStartDateText(startDateString + " - " + startTimeString);
        newInspection.setActualDateText(startDateString + " - " + startTimeString);
        if (isNewGui) {
            // Site code TEMPLATE makes openEldanex send this eldanex back to the template screen
            // instead of InspectionActivity.
            newInspection.setSiteCode("TEMPLATE");
        }
        // The code is the same minute stamp as the start time, with "-LOC" appended.
        newInspection.setCode(date + time + "-LOC");
        // The id comes from the clock at creation time; addSection draws its item ids from the
        // same source.
        newInspection.setEldanexId(TimestampIds.currentTimeId());
        boolean done = false;
        try {
            DbManager db = DbManager.getInstance();
            db.getSelf();
            // Only a positive insert result counts as stored. A caught SQLException leaves done
            // false, so the blank eldanex is not opened.
            done = db.insertEldanex(newInspection) > 0;
            db.doNothing();

        } catch (SQLException e) {
        }
        // open the blank inspection directly when it is not created from a template
        if (done && fromTemplateNumber == 0) {
            openEldanex(newInspection, true);
            return;
        }
        // This line runs only when a template number was given or the insert failed. With number 0
        // the check below fails, so nothing else happens.
        ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(this);
        // The template number is 1-based, so number 3 selects templates.get(2). Numbers larger
        // than the list size, and a blank eldanex that was not stored, skip applying a template.
        if (fromTemplateNumber > 0 && fromTemplateNumber <= templates.size()) {
            Eldanex2 template = templates.get(fromTemplateNumber-1);
            // An empty title is reported as genericTemplate. Otherwise the title is joined to the
            // device language, for example "Boiler - en".
            String templateTitle = template.getTitle().isEmpty() ? "genericTemplate" : template.getTitle() + " - " + Locale.getDefault().getLanguage();
            BradatorApplication.getInstance().onPurchaseUpdate("Android", "CreateInspectionFromTemplate", templateTitle);
            // The template is applied by a separate task object, and createInspection returns
            // right after starting it.
            new ApplyTemplateTask(this, newInspection).execute(template);
        }
    }


    /**
     * Pads 0 to 9 with one leading zero: 7 gives "07", while 12 stays "12". The Calendar fields
     * passed in are never negative.
     */
    public static String twoDigits(int n) {
        if (n >= 10) {
            return String.valueOf(n);
        } else {
            return "0" + String.valueOf(n);
        }
    }

    /**
     * Switches between the header view and the item list view. When it shows the list, the lock
     * switch sets fab visibility and adapter editability, and the title comes from the current
     * name field text. invalidateOptionsMenu makes onCreateOptionsMenu choose the icon for the new
     * state.
     */
    public final void toggleItems() {
        if (expanded) {
            headerTable.setVisibility(View.VISIBLE);
            headerItems.setVisibility(View.GONE);
            itemList.setVisibility(View.GONE);
            expanded = false;
        } else {
            headerTable.setVisibility(View.GONE);
            headerItems.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.VISIBLE);
            if (lockSwitch.isChecked()) {
                fab.setVisibility(View.GONE);
                inspectionAdapter.setEditable(false);
            } else {
                fab.setVisibility(View.VISIBLE);
                inspectionAdapter.setEditable(true);
            }
            setTitle(nameField.getText().toString());
            expanded = true;
        }
        invalidateOptionsMenu();
    }

    /**
     * On a fresh start the eldanex and the new-GUI flag come from the intent; after a restore they
     * come from the saved bundle. Any exception, such as a failed cast, returns false and keeps
     * whatever was assigned before the failure.
     */
    public final boolean loadEldanex(Bundle savedInstanceState) {
        try {
            if (savedInstanceState == null || savedInstanceState.isEmpty()) {
                eldanex = (Eldanex2) getIntent().getSerializableExtra("SELECTED_ELDANEX");
                newGui = getIntent().getBooleanExtra("IS_NEW_GUI", false);
            } else {
                eldanex = (Eldanex2) savedInstanceState.getSerializable("SELECTED_ELDANEX");
                newGui = savedInstanceState.getBoolean("IS_NEW_GUI", false);
            }
            if (eldanex != null) {
                // The adapter exists only when a eldanex was found; later code that touches
                // inspectionAdapter relies on this.
                inspectionAdapter = new ItemListAdapter(this, eldanex, eldanex.loadRoutes(this), this, true);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Looks up views in the layout set by onCreate, so it must run after setContentView. The
     * header table starts hidden, which matches expanded starting true. If any lookup or cast
     * throws, it returns false and the later fields stay unset.
     */
    public final boolean bindViews() {
        try {
            nameField = (EditText) findViewById(R.id.txt_inspection_name);
            authorField = (EditText) findViewById(R.id.edt_author);
            langField = (EditText) findViewById(R.id.edt_lang);
            commentsField = (EditText) findViewById(R.id.edt_comments);
            lockSwitch = (Switch) findViewById(R.id.sw_lock);
            requiredSwitch = (Switch) findViewById(R.id.sw_required);
            headerTable = (TableLayout) findViewById(R.id.template_header2);
            headerTable.setVisibility(View.GONE);
            mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
            itemList = (RecyclerView) findViewById(R.id.item_list);
            itemList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
            headerItems = (TextView) findViewById(R.id.header_items);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Stores a new enabled section for the current eldanex, then opens EldanexItemActivity on it
     * for editing; onResume reloads the list when the user returns. A failed insert is ignored and
     * the item screen still opens.
     */
    public void addSection() {
        EldanexFilter newSection = new EldanexFilter();

        newSection.setItemId(TimestampIds.currentTimeId());
        newSection.setEldanexId(eldanex.getEldanexId());
        newSection.setTitle("New section");
        newSection.setSection(true);
        newSection.setEnabled(true);
        // A new section takes its "answer required" flag from the eldanex's required flag. Its
        // weight defaults to 1.0.
        newSection.setRequired(eldanex.isRequired());
        newSection.setWeight(1.0d);
        try {
            DbManager db = DbManager.getInstance();
            db.insertFilter(newSection);
        } catch (SQLException e) {
        }

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), EldanexItemActivity.class);
        intent.putExtra("SELECTED_ITEM", newSection);
        intent.putExtra("IS_NEW_GUI", true);
        startActivity(intent);
    }

    public final boolean saveEldanex() {
        // a screen opened without an eldanex has nothing to save
        if (eldanex == null) {
            return true;
        }
        // Save to db
        eldanex.setName(nameField.getText().toString());
        eldanex.setSubtitle(authorField.getText().toString());
        eldanex.setComment(langField.getText().toString());
        eldanex.setCreator(commentsField.getText().toString());
        // Locked means sections cannot be added, so the switch value is stored inverted.
        eldanex.setCanAddSections(!lockSwitch.isChecked());
        eldanex.setRequired(requiredSwitch.isChecked());
        try {
            DbManager db = DbManager.getInstance();
            db.updateEldanex(eldanex);
        } catch (SQLException e) {
            // a failed update keeps the screen and its edits open
            return false;
        }

        // Callers close the screen only when this returns true.
        return true;
    }

    /**
     * Must run after fab is found and the adapter exists, because both listeners use fab and the
     * lock listener also uses the adapter. If the header is showing, a fab tap first switches to
     * the item list and then adds a section.
     */
    public final void setListeners() {
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    fab.setVisibility(View.GONE);
                    inspectionAdapter.setEditable(false);
                } else {
                    fab.setVisibility(View.VISIBLE);
                    inspectionAdapter.setEditable(true);
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!expanded) {
                    toggleItems();
                }
                addSection();
            }
        });
    }

    /**
     * Fills the header views from the eldanex and wires the item list to the adapter. The lock
     * switch shows the inverse of canAddSections, and editability follows it the same way
     * toggleItems sets it.
     */
    public void populateFields() {
        if (eldanex != null) {
            // Show data
            setTitle(eldanex.getName());
            nameField.setText(eldanex.getName());
            authorField.setText(eldanex.getSubtitle());
            langField.setText(eldanex.getComment());
            commentsField.setText(eldanex.getCreator());
            lockSwitch.setChecked(!eldanex.canAddSections());
            if (lockSwitch.isChecked()) {
                fab.setVisibility(View.GONE);
                inspectionAdapter.setEditable(false);
            } else {
                fab.setVisibility(View.VISIBLE);
                inspectionAdapter.setEditable(true);
            }
            requiredSwitch.setChecked(eldanex.isRequired());
            // Show items
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            itemList.setLayoutManager(llm);
            itemList.setAdapter(inspectionAdapter);

            // Swipe handling is attached once here; onResume only refreshes the adapter's items.
            ItemSwipeCallback itemSwipeCallback = new ItemSwipeCallback(inspectionAdapter, itemList);
            touchHelper = new ItemTouchHelper(itemSwipeCallback);
            touchHelper.attachToRecyclerView(itemList);
            // Show the header instead of the item list for the new GUI
            if (newGui && expanded) {
                // expanded is still true from onCreate at this point, so the view flips to the
                // header whenever newGui is set.
                toggleItems();
            }
        }
    }

    /**
     * Picks the target screen by site code: TEMPLATE reopens this activity, and any other code
     * goes to InspectionActivity. The eldanex travels as a Serializable extra under the key
     * loadEldanex reads, along with a null facility and an OPEN walk filter.
     */
    public void openEldanex(Eldanex2 selectedEldanex, boolean isNewGui) {
        Intent intent = new Intent();
        if (selectedEldanex.getSiteCode().contentEquals("TEMPLATE")) {
            intent.setClass(getApplicationContext(), EldanexTemplateActivity.class);
        } else {
            intent.setClass(getApplicationContext(), InspectionActivity.class);
        }
        intent.putExtra("SELECTED_ELDANEX", selectedEldanex);
        intent.putExtra("FACILITY", (Serializable) null);
        intent.putExtra("WALK_FILTER", EldanexStatus.OPEN);
        intent.putExtra("IS_NEW_GUI", isNewGui);
        startActivity(intent);
    }

    public void showNewInspectionDialog(String inspectionName) {

        // Any dialog already shown under the "dialog" tag is removed first, so only one can be
        // shown. Adding the transaction to the back stack lets Back reverse it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        NewInspectionDialog newFragment = NewInspectionDialog.newInstance(inspectionName);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onBackPressed() {
        // Back leaves only after a successful save, so a database error keeps the user on the
        // screen with their edits.
        if (saveEldanex()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eldanex_template);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The database must be ready before loadEldanex and the adapter read routes from it.
        if (!DbManager.isInitialized()) {
            DbManager.init(getApplication());
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The screen starts in item list mode; populateFields may flip it to the header for the
        // new GUI.
        expanded = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Views come first, then data, then filling the views, then listeners that need both the
        // adapter and fab.
        bindViews();
        loadEldanex(savedInstanceState);
        populateFields();
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_template, menu);
        // Expand menu item
        int menuIcon;
        // The expanded state offers the expand-more icon and the header state offers expand-less.
        // toggleItems invalidates the menu so that this method runs again.
        if (expanded) {
            menuIcon = R.drawable.ic_expand_more_white_48dp;
        } else {
            menuIcon = R.drawable.ic_expand_less_white_48dp;
        }
        menu.findItem(R.id.menu_expand).setIcon(menuIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_expand:
                toggleItems();
                return true;
            case R.id.menu_start:
                // Opens the naming dialog with the template's current name as the suggested
                // inspection name.
                showNewInspectionDialog(eldanex.getName());
                return true;
            case android.R.id.home:
                // Up saves the same way as Back and finishes only when the save succeeds; the item
                // counts as handled either way.
                if (saveEldanex()) {
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update list in case items have changed; only a screen opened with an eldanex has the
        // adapter
        if (inspectionAdapter != null) {
            // Reloads routes on return, e.g. after editing a section in EldanexItemActivity.
            inspectionAdapter.setItems(eldanex.loadRoutes(this));
            // itemList holds the same inspectionAdapter that populateFields set, so this redraws
            // the reloaded routes.
            itemList.getAdapter().notifyDataSetChanged();
        }
        ((BradatorApplication) getApplication()).onActivityResumed(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (eldanex == null) {
            // Guarantees the key is present, so the restored bundle is non-empty and loadEldanex
            // reads from it instead of the intent.
            eldanex = new Eldanex2();
        }
        ((BradatorApplication) getApplication()).onActivityPaused(this);
        // Stored under the same key that loadEldanex reads from a non-empty bundle.
        savedInstanceState.putSerializable("SELECTED_ELDANEX", eldanex);
        // Call super after saving the Objects to the bundle
        super.onSaveInstanceState(savedInstanceState);
    }
}
