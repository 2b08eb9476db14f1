/*
 * Shows one inspection (an Eldanex2) as a header form plus a list of its sections and items, and
 * lets the user edit it, switch its status between O and R, sign it, sync it, print it and make
 * templates from it. onCreate binds the views, reads the inspection from the intent or saved
 * state, fills the form through refreshForm and only then attaches listeners. Widget edits go into
 * the inspection object in memory and reach the database through saveInspection. The list has two
 * modes chosen by sectionsExpanded: sections through ItemListAdapter, or section headers and items
 * flattened through QuestionAdapter. Each rebuild swaps the adapter and its ItemTouchHelper
 * together. Dialogs, server tasks and the signature screen call back through the listener
 * interfaces, and pendingSync and editingStartDate tell those callbacks which path they belong to.
 */
package bradator.android.activities;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemListAdapter;
import app.adapter.QuestionAdapter;
import app.core.ApplyTemplateTask;
import app.core.CreatePdfReportTask;
import app.core.ItemSwipeCallback;
import app.core.DividerItemDecoration;
import app.core.LoginTask;
import app.core.NetworkUtil;
import app.core.PermissionUtil;
import app.core.RemoteClient;
import app.core.SaveEldanexTask;
import app.core.ServerSyncTask;
import app.core.StorageUtil;
import app.core.TimestampIds;
import app.core.ToastUtil;
import app.core.EldanexStatus;
import listeners.ActionListener;
import listeners.ConnectionListener;
import listeners.DialogResultListener;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import app.eldanex.EldanexGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.fragments.ChooseTemplateDialog;
import bradator.android.fragments.InformationDialogFragment;
import bradator.android.fragments.NotConnectedDialogFragment;
import bradator.android.fragments.PowerUserBuyDialogFragment;
import bradator.android.fragments.SaveAsTemplateDialogFragment;
import bradator.android.fragments.YesNoDialogFragment;

/**
 * Activity to display and edit the details of a Eldanex2 instance (an inspection)
 * together with its list of sections and items.
 */
public class InspectionActivity extends AppCompatActivity
					 implements DatePickerDialog.OnDateSetListener,
                                TimePickerDialog.OnTimeSetListener,
                                ActionListener,
                                ConnectionListener,
                                DialogResultListener  {

    /**
     * Shown only while the status is O and the inspection allows new sections. refreshForm and
     * toggleDetails decide its visibility, and a click calls addSection.
     */
    public FloatingActionButton fabAddSection;
    /**
     * The inspection being edited. Widgets write into it in memory and saveInspection persists it.
     * reloadInspection replaces it, and when a reload fails it is left null and the activity
     * finishes.
     */
    public Eldanex2 inspection;
    /**
     * True while the item list is visible and the header scroll is hidden, as toggleDetails leaves
     * them. onCreateOptionsMenu picks the expand icon from it.
     */
    public boolean detailsShown;

    // Details panel
    public ScrollView headerScroll;
    /**
     * Toggles sectionsExpanded and rebuilds the item list. This is separate from the menu_expand
     * action, which toggles the details panel through toggleDetails.
     */
    public ImageView expandButton;
    public EditText codeField;
    public EditText nameField;
    public EditText descriptionField;
    /**
     * The three autocomplete fields are the free-text inputs that saveInspection reads when server
     * groups are off. refreshForm gives them suggestions from all stored groups of kinds C, S and
     * A.
     */
    public AutoCompleteTextView companyField;
    public AutoCompleteTextView siteField;
    public AutoCompleteTextView areaField;

    // Company, site and area dropdowns
    public Spinner companySpinner;
    /**
     * The spinners are read when server groups are on. Each one lists a blank entry at position 0
     * and then the group names, so spinner position n matches index n - 1 of companies, sites or
     * areas.
     */
    public Spinner siteSpinner;
    public Spinner areaSpinner;

    /**
     * Field row and spinner row pairs for company, site and area. refreshForm shows the spinner
     * rows under the same server-groups setting that makes saveInspection read the spinners
     * instead of the fields.
     */
    public TableRow rowCompanyField;
    public TableRow rowCompanySpinner;
    public TableRow rowSiteField;
    public TableRow rowSiteSpinner;
    public TableRow rowAreaField;
    public TableRow rowAreaSpinner;
    /**
     * Hidden at the start of every refreshForm and shown again only for a status other than O,
     * with the signer's name and, when it decodes, the signature image.
     */
    public TableRow rowSignature;
    /**
     * The four date and time fields take no typed input, because refreshForm sets TYPE_NULL. Focus
     * or a click opens a picker, and the picker callbacks write both the field text and the
     * inspection's date.
     */
    public EditText startDateField;
    public EditText startTimeField;
    public EditText actualDateField;
    public EditText actualTimeField;
    public RelativeLayout itemsPanel;
    public RecyclerView itemList;
    public ImageView signatureImage;
    public TextView signedByText;
    /**
     * Adapter for the section-list mode. It is created in readArguments before refreshForm runs,
     * because refreshForm calls setEditable on it in either list mode.
     */
    public ItemListAdapter itemAdapter;
    /**
     * Adapter for the flattened mode. rebuildItemList creates it right after the expand button
     * sets sectionsExpanded to true, so it exists whenever refreshItems or onResume use it in that
     * mode.
     */
    public QuestionAdapter sectionAdapter;
    /**
     * Read from the intent or saved state by readArguments. bindViews uses it to decide whether
     * the header scroll starts visible.
     */
    public boolean isNewGui;
    /**
     * The swipe helper attached to itemList. Rebuilds that replace the adapter first detach the
     * old helper with attachToRecyclerView(null). Otherwise two helpers, one bound to a stale
     * adapter, would both react to swipes on the same list.
     */
    public ItemTouchHelper itemTouchHelper;
    /**
     * Set to this activity in onCreate. It supplies the application context for the signature
     * intent and the settings lookup in syncInspection.
     */
    public Context context;

    // Choices for the dropdowns
    public ArrayList<EldanexGroup> companies;
    /**
     * companies, sites and areas hold the groups behind the spinners, in spinner order without the
     * leading blank entry. refreshForm loads companies, and loadSites and loadAreas replace sites
     * and areas.
     */
    public ArrayList<EldanexGroup> areas;
    public ArrayList<EldanexGroup> sites;

    /**
     * Tells onCredentialsEntered which flow asked for credentials: true runs a server sync and
     * false runs the login task. syncWithServer sets it, and the close action and every sync
     * attempt clear it.
     */
    public boolean pendingSync;

    /**
     * Says which date a picker edits: true for the start date, false for the actual date. The
     * field listeners set it just before opening a picker, and onDateSet and onTimeSet read it.
     */
    public boolean editingStartDate = false;
    /**
     * Selects the list mode. False lists sections through itemAdapter; true lists section headers
     * and their items through sectionAdapter.
     */
    public boolean sectionsExpanded = false;
    /**
     * The keys last passed to loadSites and loadAreas; a call with the same key returns at once.
     * Because both start as "", a first call with an empty key does nothing.
     */
    public String lastCompanyKey = "";
    public String lastSiteKey = "";
    /**
     * True only while onCreate runs. onCompanySelected and onSiteSelected return at once while it
     * is set.
     */
    public boolean initializing = false;

    /**
     * Records the signer, gives the inspection status R and a new timestamp id, saves it, and
     * reloads it so the form and menu show the stored state.
     */
    public void finishSigning(String signedBy) {
        inspection.setSignedBy(signedBy);
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. twoDigits pads month, day, hour
        // and minute, so a four-digit year gives a 12-character id ordered year, month, day, hour,
        // minute, and such ids sort by time as plain strings.
        String yyyyMMdd = String.valueOf(c.get(Calendar.YEAR)) +
                twoDigits(c.get(Calendar.MONTH) + 1) +
                twoDigits(c.get(Calendar.DAY_OF_MONTH));
        String hhmm = twoDigits(c.get(Calendar.HOUR_OF_DAY)) +
                twoDigits(c.get(Calendar.MINUTE));
        String id = yyyyMMdd + hhmm;
        inspection.setTimestampId(id);
        inspection.setStatus(EldanexStatus.R);
        inspection.save(this);
        // reloadInspection reads the record back, redraws the form and rebuilds the menu for the
        // new status.
        reloadInspection();
    }

    /**
     * Open a time picker to choose the hour and minutes for the selected instance.
     * @param date The selected date
     */
    public final void showTimePicker(Date date) {
        // Presets the picker to the date's hour and minute, or to the current time when date is
        // null. The final true argument puts the picker in 24-hour mode, and the chosen time
        // arrives in onTimeSet.
        Calendar c = Calendar.getInstance();
        if (date != null)
            c.setTime(date);
        // Any fragment tagged "dialog" is removed in the same transaction and the new one is shown
        // under that tag, so only one such dialog is tracked at a time. addToBackStack lets Back
        // undo the transaction. Every show method here follows this pattern.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        TimePickerDialog tp = TimePickerDialog.newInstance(
                this,
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                true
        );
        tp.show(ft, "dialog");
    }

    /**
     * Saves the form first so the task copies the current field values, then runs SaveEldanexTask
     * with the new-inspection label, a description formatted with the creator, and false as the
     * last flag.
     */
    public void startNewInspection() {
        saveInspection();

        SaveEldanexTask task = new SaveEldanexTask(this, inspection,
                getString(R.string.lbl_new_inspection),
                String.format(getString(R.string.lbl_new_template_desc),inspection.getCreator()),
                false );
        task.execute();
    }

    /**
     * Differs from startNewInspection only in the template label and in passing true as the last
     * flag. Both fill the creator into the lbl_new_template_desc format.
     */
    public void startNewTemplate() {
        saveInspection();

        SaveEldanexTask task = new SaveEldanexTask(this, inspection,
                getString(R.string.lbl_new_template),
                String.format(getString(R.string.lbl_new_template_desc),inspection.getCreator()),
                true );
        task.execute();
    }

    /**
     * Open a calendar to choose the date for the inspection.
     * @param date The selected date.
     */
    public final void showDatePicker(Date date) {
        // Opens on the given date, or today when it is null. The zero-based Calendar month is
        // passed to the picker unchanged.
        Calendar c = Calendar.getInstance();
        if (date != null)
            c.setTime(date);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DatePickerDialog dp = DatePickerDialog.newInstance(
                this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dp.show(ft, "dialog");
    }

    /**
     * The close action shows this when the inspection is not completed and the settings do not
     * allow closing incomplete inspections.
     */
    public final void showNotCompletedDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment =
                InformationDialogFragment.newInstance(
                        R.string.ic_dlg_alert,
                        R.string.ic_dlg_notcompleted);
        newFragment.show(ft, "dialog");

    }

    /**
     * syncInspection and syncWithServer show this when the settings report the server as not
     * enabled.
     */
    public final void showNotConnectedDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = NotConnectedDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * Passes "CloseInspection" to the yes/no dialog. The answer comes back through onDialogResult,
     * which opens the signature screen without looking at the value it receives.
     */
    public final void showSignDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment =
                YesNoDialogFragment.newInstance(
                        R.string.dlg_sign,
                        R.string.ic_dlg_signature,
                        "CloseInspection");
        newFragment.show(ft, "dialog");
    }

    /**
     * Opened by the menu_copytemplate action.
     */
    public final void showSaveTemplateDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = SaveAsTemplateDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * Opened by the menu_addtemplate action, which onCreateOptionsMenu hides for any status other
     * than O.
     */
    public final void showChooseTemplateDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = ChooseTemplateDialog.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * Reached from the print action when neither condition for direct PDF creation holds. Passes
     * the powerReports label, true and the inspection to the purchase dialog.
     */
    public void showPrintDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = PowerUserBuyDialogFragment.newInstance(
                getResources().getString(R.string.lbl_powerReports),true,inspection);
        newFragment.show(ft, "dialog");
    }

    /**
     * Store values in the inspection instance and update the database.
     * @return Always true.
     */
    public final boolean saveInspection() {
        // The widgets overwrite the inspection here: name, code, and the description field stored
        // as the creator. Because the result is always true, onBackPressed and the home action
        // always go on. An SQLException from the update is swallowed, so the object may have
        // changed while the row has not.
        AppSettings settings = SettingsStore.loadSettings(this);

        // Update the title
        getSupportActionBar().setTitle(nameField.getText().toString());

        // Update the inspection instance
        inspection.setName(nameField.getText().toString());
        inspection.setCode(codeField.getText().toString());
        inspection.setCreator(descriptionField.getText().toString());
        // With server groups, each non-empty list takes its name from the spinner's selected text
        // and its code from the first group with that name. The blank entry therefore stores an
        // empty name, and an empty code unless some group has an empty name. Without server
        // groups, the free-text values are stored and all three codes are cleared.
        if (settings.useServerGroups()) {

            if (!companies.isEmpty()) {
                String companyCode = findCodeByName(companySpinner.getSelectedItem().toString(), companies);
                inspection.setCompanyCode(companyCode);
                String companyName = companySpinner.getSelectedItem().toString();
                inspection.setCompanyName(companyName);
            }

            if (!areas.isEmpty()) {
                String areaCode = findCodeByName(areaSpinner.getSelectedItem().toString(), areas);
                inspection.setAreaCode(areaCode);
                String areaName = areaSpinner.getSelectedItem().toString();
                inspection.setAreaName(areaName);
            }

            if (!sites.isEmpty()) {
                String siteCode = findCodeByName(siteSpinner.getSelectedItem().toString(), sites);
                inspection.setSiteCode(siteCode);
                String siteName = siteSpinner.getSelectedItem().toString();
                inspection.setSiteName(siteName);
            }
        } else {
            inspection.setCompanyName(companyField.getText().toString());
            inspection.setSiteName(siteField.getText().toString());
            inspection.setAreaName(areaField.getText().toString());
            inspection.setCompanyCode("");
            inspection.setSiteCode("");
            inspection.setAreaCode("");
        }

        // Update the database
        try {
            DbManager mgr = DbManager.getInstance();
            mgr.updateEldanex(inspection);
        }
        catch (SQLException se) {
            // ignore
        }

        return true;
    }

    /**
     * Connect items to the view and set the visual behavior of various controls.
     * This method is also called after an inspection is marked as closed and reopened.
     */
    public void refreshForm() {

        // Set the activity title
        setTitle(getString(R.string.msg_editinspection));

        // Populate details
        if (inspection != null) {

            // The settings are loaded again on each refresh, so a changed server-groups setting
            // takes effect the next time the form is redrawn.
            AppSettings settings = SettingsStore.loadSettings(this);

            rowSignature.setVisibility(View.GONE);

            getSupportActionBar().setTitle(inspection.getName());
            nameField.setText(inspection.getName());
            codeField.setText(inspection.getCode());
            descriptionField.setText(inspection.getCreator());

            companyField.setText(inspection.getCompanyName());
            siteField.setText(inspection.getSiteName());
            areaField.setText(inspection.getAreaName());

            // companies is kept for the spinner and for saveInspection. The site and area lists
            // built here only feed the free-text suggestions; the spinner lists sites and areas
            // come from loadSites and loadAreas.
            companies = EldanexGroup.loadAll(this,EldanexGroup.Kind.C);
            ArrayList<EldanexGroup> siteGroups = EldanexGroup.loadAll(this,EldanexGroup.Kind.S);
            ArrayList<EldanexGroup> areaGroups = EldanexGroup.loadAll(this,EldanexGroup.Kind.A);

            ArrayAdapter<String> companyAdapter =
                    new ArrayAdapter<String>(this,R.layout.row_autocomplete, toStringArray(companies));
            ArrayAdapter<String> siteAdapter =
                    new ArrayAdapter<String>(this,R.layout.row_autocomplete, toStringArray(siteGroups));
            ArrayAdapter<String> areaAdapter =
                    new ArrayAdapter<String>(this,R.layout.row_autocomplete, toStringArray(areaGroups));
            companyField.setAdapter(companyAdapter);
            siteField.setAdapter(siteAdapter);
            areaField.setAdapter(areaAdapter);

            // Position 0 of the company spinner is a blank entry, so positions are one ahead of
            // indexes in companies. selectionIndexOf adds that offset and onCompanySelected
            // removes it.
            List<String> spinnerItemsList = new ArrayList<String>();
            spinnerItemsList.add("");

            for(EldanexGroup item : companies) {
                spinnerItemsList.add(item.getName());
            }

            ArrayAdapter<String> dataAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItemsList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            companySpinner.setAdapter(dataAdapter);

            if (settings.useServerGroups()) {

                // The stored company code decides which sites load, and with no code the key "-"
                // is passed. loadSites is called directly here rather than through the spinner
                // listener.
                if (inspection.getCompanyCode().length() > 0) {
                    int selectedIndex = selectionIndexOf(companies, inspection.getCompanyName());
                    companySpinner.setSelection(selectedIndex);
                    loadSites(inspection.getCompanyCode());
                } else {
                    loadSites("-");
               }

                // Sites and areas are matched by name. Areas load from the stored site code only
                // when a site name is stored.
                if (inspection.getSiteName().length()>0) {
                    int selectedIndex = selectionIndexOf(sites, inspection.getSiteName());
                    siteSpinner.setSelection(selectedIndex);
                    loadAreas(inspection.getSiteCode());
                }

                if (inspection.getAreaName().length()>0) {
                    int selectedIndex = selectionIndexOf(areas, inspection.getAreaName());
                    areaSpinner.setSelection(selectedIndex);
                }

                // With server groups, the spinner rows are shown and the free-text field rows are
                // hidden. Without server groups, the visibility set in the layout is
                // kept.
                rowCompanyField.setVisibility(View.GONE);
                rowCompanySpinner.setVisibility(View.VISIBLE);
                rowSiteField.setVisibility(View.GONE);
                rowSiteSpinner.setVisibility(View.VISIBLE);
                rowAreaField.setVisibility(View.GONE);
                rowAreaSpinner.setVisibility(View.VISIBLE);
            }

            // TYPE_NULL gives these fields no text input type, so their values change only through
            // the pickers wired up in setupFieldListeners.
            actualDateField.setInputType(InputType.TYPE_NULL);
            actualTimeField.setInputType(InputType.TYPE_NULL);
            startDateField.setInputType(InputType.TYPE_NULL);
            startTimeField.setInputType(InputType.TYPE_NULL);

            // The stored text is split at its first hyphen: the trimmed part before it fills the
            // date field and the trimmed part after it fills the time field, so "X - Y" gives "X"
            // and "Y". The text must contain a hyphen, or indexOf returns -1 and substring(0, -1)
            // throws.
            if (inspection.getActualDateText() != null && inspection.getActualDateText().length() > 0) {
                actualDateField.setText(inspection.getActualDateText().substring(0, inspection.getActualDateText().indexOf("-")).trim());
                actualTimeField.setText(inspection.getActualDateText().substring(inspection.getActualDateText().indexOf("-") + 1, inspection.getActualDateText().length()).trim());
            }
            if (inspection.getStartDateText() != null && inspection.getStartDateText().length() > 0) {
                startDateField.setText(inspection.getStartDateText().substring(0, inspection.getStartDateText().indexOf("-")).trim());
                startTimeField.setText(inspection.getStartDateText().substring(inspection.getStartDateText().indexOf("-") + 1, inspection.getStartDateText().length()).trim());
            }

            // Populate items and define behavior for swipe (no long click)
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            // A new vertical LinearLayoutManager replaces the previous one on every refresh.
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            itemList.setLayoutManager(layoutManager); // set LayoutManager to RecyclerView

            // In expanded mode the list is flattened. Each section with items contributes a header
            // row of type "T" holding its title, followed by its items. A section without
            // items adds nothing, not even a header.
            if (sectionsExpanded) {

                ArrayList<Eldanex> sectionItems = new ArrayList<Eldanex>();

                ArrayList<EldanexFilter> filters = inspection.getSections(this);

                for (EldanexFilter section : filters) {
                    ArrayList<Eldanex> items = section.getItems(this);

                    if (items.size() > 0) {
                        Eldanex sectionHeader = new Eldanex();
                        sectionHeader.setType("T");
                        sectionHeader.setServerId(section.getTitle());
                        sectionItems.add(sectionHeader);
                    }

                    for (Eldanex question : items) {
                        sectionItems.add(question);
                    }

                }
                // A new adapter is built only when the list has none or holds the other adapter
                // type. Otherwise the existing sectionAdapter gets the new rows and the attached
                // swipe helper stays in place.
                if (itemList.getAdapter() == null) {

                    sectionAdapter = new QuestionAdapter(this,
                                    inspection,
                                    sectionItems,
                                    this);
                    sectionAdapter.setEditable(false);
                    itemList.setAdapter(sectionAdapter);
                    boolean itemDelete = true;

                    ItemSwipeCallback swipeHandler = new ItemSwipeCallback(
                            sectionAdapter,
                            itemList,
                            itemDelete);

                    swipeHandler.setLongPressEnabled(false);
                    itemTouchHelper = new ItemTouchHelper(swipeHandler);
                    itemTouchHelper.attachToRecyclerView(itemList);
                }
                else {
                    if (!(itemList.getAdapter() instanceof QuestionAdapter)) {

                        sectionAdapter = new QuestionAdapter(this,
                                inspection,
                                sectionItems,
                                this);
                        sectionAdapter.setEditable(false);
                        itemList.setAdapter(sectionAdapter);
                        boolean itemDelete = true;

                        ItemSwipeCallback swipeHandler = new ItemSwipeCallback(
                                sectionAdapter,
                                itemList,
                                itemDelete);

                        swipeHandler.setLongPressEnabled(false);
                        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
                        itemTouchHelper = new ItemTouchHelper(swipeHandler);
                        itemTouchHelper.attachToRecyclerView(itemList);
                    }
                    else {
                        // Data may have changed set the new list of items
                        sectionAdapter.setItems(sectionItems);
                        itemList.getAdapter().notifyDataSetChanged();
                    }

                }

            }
            else {
                // Mirrors the flattened branch: build an ItemListAdapter when there is none or
                // when a QuestionAdapter is attached, and otherwise refresh the sections in place.
                if (itemList.getAdapter() == null) {

                    if (inspection != null)
                        itemAdapter = new ItemListAdapter(this,
                                inspection,
                                this.inspection.getSections(this), this, false);
                    itemList.setAdapter(itemAdapter);
                    boolean itemDelete = true;

                    ItemSwipeCallback swipeHandler = new ItemSwipeCallback(
                            itemAdapter,
                            itemList,
                            itemDelete);

                    swipeHandler.setLongPressEnabled(false);
                    itemTouchHelper = new ItemTouchHelper(swipeHandler);
                    itemTouchHelper.attachToRecyclerView(itemList);
                }
                else {
                    if (!(itemList.getAdapter() instanceof ItemListAdapter)) {

                        if (inspection != null)
                            itemAdapter = new ItemListAdapter(this,
                                    inspection,
                                    this.inspection.getSections(this), this, false);
                        itemList.setAdapter(itemAdapter);
                        boolean itemDelete = true;

                        ItemSwipeCallback swipeHandler = new ItemSwipeCallback(
                                itemAdapter,
                                itemList,
                                itemDelete);

                        swipeHandler.setLongPressEnabled(false);
                        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
                        itemTouchHelper = new ItemTouchHelper(swipeHandler);
                        itemTouchHelper.attachToRecyclerView(itemList);
                    }
                    else {
                        // Data may have changed set the new list of items
                        itemAdapter.setItems(this.inspection.getSections(this));
                        itemList.getAdapter().notifyDataSetChanged();
                    }
                }
            }

            // Any status other than O is read-only. Every header input is disabled, the add button
            // is hidden, the section adapter is made non-editable, and the signature row is shown.
            if (inspection.getStatus() != EldanexStatus.O) {
                // readonly mode
                nameField.setEnabled(false);
                codeField.setEnabled(false);
                descriptionField.setEnabled(false);
                companyField.setEnabled(false);
                siteField.setEnabled(false);
                areaField.setEnabled(false);
                companySpinner.setEnabled(false);
                siteSpinner.setEnabled(false);
                areaSpinner.setEnabled(false);
                actualDateField.setEnabled(false);
                actualTimeField.setEnabled(false);
                startDateField.setEnabled(false);
                startTimeField.setEnabled(false);
                fabAddSection.setVisibility(View.GONE);
                itemAdapter.setEditable(false);
                rowSignature.setVisibility(View.VISIBLE);
                signedByText.setText(inspection.getSignedBy());
                signatureImage.setVisibility(View.GONE);
                // The signature is decoded scaled through StorageUtil. When the path is empty or
                // decoding returns null, the image stays hidden and only the signer's name shows.
                if (inspection.getSignaturePath() != null && !inspection.getSignaturePath().isEmpty()) {
                    Bitmap bitmap = StorageUtil.decodeScaledBitmap(inspection.getSignaturePath(), 500);
                    if (bitmap != null) {
                        signatureImage.setImageBitmap(bitmap);
                        signatureImage.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                // At status O the header lock chooses between full and limited editing of the
                // header fields.
                if (!inspection.isHeaderLocked()) {
                    // Allow full edit
                    nameField.setEnabled(true);
                    codeField.setEnabled(true);
                    descriptionField.setEnabled(true);
                    companyField.setEnabled(true);
                    siteField.setEnabled(true);
                    areaField.setEnabled(true);
                    companySpinner.setEnabled(true);
                    siteSpinner.setEnabled(true);
                    areaSpinner.setEnabled(true);
                    actualDateField.setEnabled(true);
                    actualTimeField.setEnabled(true);
                    startDateField.setEnabled(true);
                    startTimeField.setEnabled(true);
                    itemAdapter.setEditable(true);

                    // canAddSections decides both the add button and the adapter's editability,
                    // overriding the setEditable(true) call just above.
                    if (inspection.canAddSections()) {
                        fabAddSection.setVisibility(View.VISIBLE);
                        itemAdapter.setEditable(true);
                    } else {
                        fabAddSection.setVisibility(View.GONE);
                        itemAdapter.setEditable(false);
                    }
                }
                else {
                    // Allow limited edit
                    nameField.setEnabled(false);
                    codeField.setEnabled(false);
                    descriptionField.setEnabled(true);
                    companyField.setEnabled(false);
                    siteField.setEnabled(false);
                    areaField.setEnabled(false);
                    companySpinner.setEnabled(false);
                    siteSpinner.setEnabled(false);
                    areaSpinner.setEnabled(false);
                    actualDateField.setEnabled(true);
                    actualTimeField.setEnabled(true);
                    startDateField.setEnabled(false);
                    startTimeField.setEnabled(false);
                    itemAdapter.setEditable(true);

                    if (inspection.canAddSections()) {
                        fabAddSection.setVisibility(View.VISIBLE);
                        itemAdapter.setEditable(true);
                    } else {
                        fabAddSection.setVisibility(View.GONE);
                        itemAdapter.setEditable(false);
                    }
                }

            }
        }
    }

    /**
     * Returns one name per group in list order, and an empty array for an empty list. It feeds the
     * autocomplete suggestions, which, unlike the spinners, have no blank first entry.
     */
    public final String[] toStringArray(ArrayList<EldanexGroup> list) {
        String[] result = new String[list.size()];
        int i = 0;
        for(EldanexGroup item : list) {
            result[i] = item.getName();
            i++;
        }
        return result;
    }

    /**
     * Returns the spinner position of a group name: its list index plus one to skip the blank
     * entry, or 0 when no group matches. For groups named A, B, C and item "B", the result is 1 +
     * 1 = 2. item must not be null, because equals is called on it.
     */
    public final int selectionIndexOf(ArrayList<EldanexGroup> list, String item) {
        int result = 0;
        for(EldanexGroup group : list) {
            if (item.equals(group.getName())) {
                result = list.indexOf(group) + 1;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the code of the first group whose name equals name, or "" when none does, so
     * duplicate names resolve to the first group.
     */
    public final String findCodeByName(String name, ArrayList<EldanexGroup> list) {
        String result = "";
        for(EldanexGroup group : list) {
            if (name.equals(group.getName())) {
                result = group.getCode();
                break;
            }
        }
        return result;
    }

    /**
     * Retrieve again the inspection from the database and refresh the view.
     * Called after closing the inspection.
     */
    public void reloadInspection() {

        // Reload the instance
        DbManager mgr = DbManager.getInstance();
        // DbManager is refreshed, then the inspection is fetched again by its folder name.
        mgr.refresh();
        inspection = mgr.getEldanex(this, inspection.getFolderName());
        // A null result ends the activity instead of drawing a form with no inspection.
        if (inspection == null) {
            finish();
            return;
        }
        // Any exception while redrawing also ends the activity, after inspection is cleared.
        try {
            this.refreshForm();
        }
        catch(Exception ex) {
            inspection = null;
            finish();
            return;
        }

        // Makes onCreateOptionsMenu run again so the menu matches the reloaded status.
        invalidateOptionsMenu();
    }

    /**
     * Refresh the list of items on the screen. It should be called after the user changes
     * the Eldanex2 instance.
     * @param target The changed instance (not used)
     */
    public void refreshItems(Eldanex2 target) {

        // Unlike refreshForm, this never creates adapters. It relies on the adapter for the
        // current mode already existing and only replaces its data. In flattened mode, sections
        // with 2, 0 and 1 items give 5 rows: a header, 2 items, a header, 1 item.
        if (itemList != null) {

            if (sectionsExpanded) {

                ArrayList<Eldanex> sectionItems = new ArrayList<Eldanex>();

                ArrayList<EldanexFilter> filters = inspection.getSections(this);

                for (EldanexFilter section : filters) {
                    ArrayList<Eldanex> items = section.getItems(this);

                    if (items.size() > 0) {
                        Eldanex sectionHeader = new Eldanex();
                        sectionHeader.setType("T");
                        sectionHeader.setServerId(section.getTitle());
                        sectionItems.add(sectionHeader);
                    }

                    for (Eldanex question : items) {
                        sectionItems.add(question);
                    }

                }

                // Data may have changed set the new list of items
                sectionAdapter.setItems(sectionItems);
                itemList.getAdapter().notifyDataSetChanged();

            } else {
                // Data may have changed set the new list of items
                itemAdapter.setItems(this.inspection.getSections(this));
                itemList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Always builds a fresh adapter and swipe helper for the current mode, detaching the old
     * helper first, so the list type changes at once after the expand button flips
     * sectionsExpanded. The flattened adapter is made non-editable. Nothing happens without an
     * inspection.
     */
    public void rebuildItemList() {

        if (inspection == null)
            return;

        if (sectionsExpanded) {

            ArrayList<Eldanex> sectionItems = new ArrayList<Eldanex>();

            ArrayList<EldanexFilter> filters = inspection.getSections(this);

            for (EldanexFilter section : filters) {
                ArrayList<Eldanex> items = section.getItems(this);

                if (items.size() > 0) {
                    Eldanex sectionHeader = new Eldanex();
                    sectionHeader.setType("T");
                    sectionHeader.setServerId(section.getTitle());
                    sectionItems.add(sectionHeader);
                }

                for (Eldanex question : items) {
                    sectionItems.add(question);
                }

            }

            sectionAdapter = new QuestionAdapter(this,
                    inspection,
                    sectionItems,
                    this);
            sectionAdapter.setEditable(false);
            itemList.setAdapter(sectionAdapter);
            boolean itemDelete = true;

            ItemSwipeCallback swipeHandler = new ItemSwipeCallback(
                    sectionAdapter,
                    itemList,
                    itemDelete);

            swipeHandler.setLongPressEnabled(false);
            if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = new ItemTouchHelper(swipeHandler);
            itemTouchHelper.attachToRecyclerView(itemList);
        }
        else {
            if (inspection != null)
                itemAdapter = new ItemListAdapter(this,
                        inspection,
                        this.inspection.getSections(this), this, false);
            itemList.setAdapter(itemAdapter);
            boolean itemDelete = true;

            ItemSwipeCallback swipeHandler = new ItemSwipeCallback(
                    itemAdapter,
                    itemList,
                    itemDelete);

            swipeHandler.setLongPressEnabled(false);
            if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = new ItemTouchHelper(swipeHandler);
            itemTouchHelper.attachToRecyclerView(itemList);
        }

    }

    /**
     * Inserts a new section for this inspection and opens it for editing at once. The item id is a
     * time-based id from TimestampIds. A failed insert is ignored, and the item screen still
     * opens.
     */
    public void addSection() {

        // The section gets fixed defaults: the title "New section", pinned, findings allowed and
        // weight 1.0, and it is linked to the inspection through its folder name.
        EldanexFilter section = new EldanexFilter();

        section.setItemId(TimestampIds.currentTimeId());
        section.setEldanexId(inspection.getFolderName());
        section.setTitle("New section");
        section.setPinned(true);
        section.setCanAddFindings(true);
        // New sections take their required flag from the inspection.
        section.setRequired(inspection.isSectionExpanded());
        section.setWeight(1.0);

        try {
            DbManager.getInstance().insertInspectionItem(section);
        } catch(SQLException se) {
            // ignore
        }

        // Open the item screen
        Intent itemEntry = new Intent();
        // After the item screen closes, onResume reloads the sections from getSections, which is
        // how the new section appears in this list.
        itemEntry.setClass(this.getApplicationContext(), InspectionItemActivity.class);
        itemEntry.putExtra("SELECTED_ITEM", section);
        itemEntry.putExtra("ELDANEX", inspection);
        itemEntry.putExtra("IS_NEW_GUI", true);
        startActivity(itemEntry);
    }

    /**
     * A null source is ignored. getSections is called on the source before the task receives it,
     * and its return value is not used. The reported label is "genericTemplate" for an unnamed
     * template; otherwise it is the name, " - " and the device language, such as "Fire - en". The
     * language is added only for named templates because the whole concatenation is the ternary's
     * third operand.
     */
    public void applyTemplate(Eldanex2 source) {
        if (source == null)
            return;

        // Load sections from the source
        source.getSections(this);

        // Report the event
        BradatorApplication.getInstance().onPurchaseUpdate(
                "Android",
                "AppliyingTemplate",
                source.getTemplateName().isEmpty() ? "genericTemplate" : source.getTemplateName() + " - " + Locale.getDefault().getLanguage());

        ApplyTemplateTask task = new ApplyTemplateTask(this, inspection);
        task.execute(source);
    }

    /**
     * A null path does nothing. The file is shared as a content URI from FileProvider, whose
     * authority must match a provider declared by the app, or getUriForFile throws
     * IllegalArgumentException.
     */
    public void openPdf(String filePath) {
        if (filePath != null) {
            Intent target = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = FileProvider.getUriForFile(this,
                    "bradator.android.provider",
                    new File(filePath));

            target.setDataAndType(fileUri,"application/pdf");
            // setFlags replaces any earlier flags and addFlags then adds CLEAR_TOP. The read grant
            // lets the viewer app open the content URI. Without an app that views PDFs, a short
            // toast is shown instead.
            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                startActivity(target);
            }
            catch(ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(),
                        "No Application Available to View PDF",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Not used by this activity.
     * @param idx Ignored
     */
    @Override
    public void onItemCallback(String idx) {
        // Not used
    }

    /**
     * Opens AddSignature for the inspection whatever idx holds. Request code 6565 links this start
     * to onActivityResult, which reloads the inspection when the screen returns RESULT_OK.
     */
    @Override
    public void onDialogResult(String idx) {

        // Open the signature entry
        Intent intent =
                new Intent(context.getApplicationContext(), AddSignature.class);

        intent.putExtra("ELDANEX", inspection);

        startActivityForResult(intent, 6565);
    }

    /**
     * Receives the credentials from the dialog RemoteClient shows. With pendingSync set, a
     * ServerSyncTask starts when a network is available and a toast reports no connection
     * otherwise; either way the flag is cleared so the next credentials go to login. Without the
     * flag, a LoginTask starts for the inspection's server id.
     */
    @Override
    public void onCredentialsEntered(String username, String password) {
        if (pendingSync) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                ServerSyncTask task = new ServerSyncTask(this, username, password, inspection);
                task.execute();
                try {
                    Thread.sleep(500);
                } catch(InterruptedException ie) {
                    // nothing here
                }
            }
            else {
                ToastUtil.showLongToast(this, getResources().getString(R.string.no_connection));
            }
            pendingSync = false;
        }
        else {
            AppSettings settings = SettingsStore.loadSettings(this);
            if (NetworkUtil.isNetworkAvailable(this)) {
                // Start an asynchronous task to login
                LoginTask task = new LoginTask(this,
                        settings,
                        username,
                        password,
                        inspection.getServerId());
                task.execute();
            } else {
                ToastUtil.showLongToast(this, this.getResources().getString(R.string.no_connection));
            }

        }
    }

    /**
     * Only RESULT_OK with request code 6565 has an effect. Cancelling the signature screen leaves
     * the form unchanged, and the close action has already saved status R before it opened the
     * sign dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 6565:

                    // Refresh the instance
                    reloadInspection();
                    break;
            }
        }
    }

    /**
     * The form is written to the inspection and the database before the default Back handling
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // Called when the Back button is clicked
        if (saveInspection())
            super.onBackPressed();
    }

    /**
     * Order matters here. Views are bound before the inspection is read, readArguments creates
     * itemAdapter before refreshForm uses it, and listeners are attached only after the form is
     * filled. DbManager is initialized once per process if needed before anything here uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.initializing = true;

            this.context = this;

            setContentView(R.layout.activity_inspection);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            if (!DbManager.isInitialized()) {
                DbManager.init(getApplication());
            }

            this.fabAddSection = (FloatingActionButton) findViewById(R.id.fab);

            // detailsShown starts true, which selects the expand_more icon in the first menu.
            this.detailsShown = true;
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            bindViews();

            readArguments(savedInstanceState);

            refreshForm();

            setupFieldListeners();

        this.initializing = false;
    }

    /**
     * Set the event handlers for the controls in this activity
     */
    public final void setupFieldListeners() {

        // Each date or time field opens its picker both on focus and on click. A tap on a field
        // that already has focus raises no new focus event, so the click listener covers that
        // case. editingStartDate is set first so the shared onDateSet and onTimeSet know which
        // date to update.
        final InspectionActivity anchor = this;

        actualDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    anchor.editingStartDate = false;
                    showDatePicker(inspection.getActualDate());
                }
            }
        });

        actualDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.editingStartDate = false;
                showDatePicker(inspection.getActualDate());
            }
        });

        actualTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    anchor.editingStartDate = false;
                    showTimePicker(inspection.getActualDate());
                }
            }
        });
        actualTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.editingStartDate = false;
                showTimePicker(inspection.getActualDate());
            }
        });

        startDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    anchor.editingStartDate = true;
                    showDatePicker(inspection.getStartDate());
                }
            }
        });

        startDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.editingStartDate = true;
                showDatePicker(inspection.getStartDate());
            }
        });

        startTimeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    anchor.editingStartDate = true;
                    showTimePicker(inspection.getStartDate());
                }
            }
        });

        startTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.editingStartDate = true;
                showTimePicker(inspection.getStartDate());
            }
        });

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.sectionsExpanded = !anchor.sectionsExpanded;

                // Rebuild the list
                rebuildItemList();

            }
        });

        // The spinner handlers pass the raw position, including 0 for the blank entry.
        // onCompanySelected and onSiteSelected remove the one-position offset.
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                anchor.onCompanySelected(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                anchor.onSiteSelected(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        fabAddSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.addSection();
            }
        });
    }

    /**
     * Runs again after every invalidateOptionsMenu call and reads inspection's status, so
     * inspection must not be null here. Status O shows menu_close with the lock-open icon. Status
     * R shows it with the lock-outline icon and hides menu_addtemplate. Any other status hides
     * menu_close, menu_addtemplate and menu_sync.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inspection, menu);

        if (detailsShown)
            menu.findItem(R.id.menu_expand).setIcon(R.drawable.ic_expand_more_white_48dp);
        else
            menu.findItem(R.id.menu_expand).setIcon(R.drawable.ic_expand_less_white_48dp);

        if (inspection.getStatus() == EldanexStatus.O) {
            // Replace the close menu icon with the icon to reopen
            menu.findItem(R.id.menu_close).setIcon(R.drawable.ic_lock_open_white_36dp);
            menu.findItem(R.id.menu_close).setVisible(true);
        } else {
            if (inspection.getStatus() == EldanexStatus.R) {
                menu.findItem(R.id.menu_close).setIcon(R.drawable.ic_lock_outline_white_36dp);
                menu.findItem(R.id.menu_close).setVisible(true);
                menu.findItem(R.id.menu_addtemplate).setVisible(false);
            } else {
                menu.findItem(R.id.menu_close).setVisible(false);
                menu.findItem(R.id.menu_addtemplate).setVisible(false);
                menu.findItem(R.id.menu_sync).setVisible(false);
            }
        }

        return true;
    }

    /**
     * Settings are loaded once per selection and used by the close and print branches. Branches
     * that break end at return true, menu_addtemplate and menu_copytemplate return true directly,
     * and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AppSettings settings = SettingsStore.loadSettings(this);

        switch (item.getItemId()) {
            case R.id.menu_sync:
                syncInspection();
                break;
            // Status R goes straight back to O and is saved. Status O needs a completed inspection
            // or the canCloseIncomplete setting, and a server inspection goes to the login path
            // instead of changing its status here. Any other status does nothing.
            case R.id.menu_close:
                // Close an open inspection or reopen a closed one

                if (inspection.getStatus() == EldanexStatus.R) {
                    inspection.setStatus(EldanexStatus.O);
                    inspection.save(this);
                    refreshForm();
                    invalidateOptionsMenu();
                } else {
                    if (inspection.getStatus() == EldanexStatus.O) {
                        boolean completed = inspection.isCompleted(this);
                        if (completed || settings.canCloseIncomplete()) {

                            // Get the username and password for the server
                            if (inspection.isServerInspection()) {
                                // The status of a server inspection is not changed here; the login
                                // path takes over. pendingSync is cleared so that onCredentialsEntered
                                // logs in instead of syncing.
                                if (settings.askForCredentials()) {
                                    pendingSync = false;
                                    RemoteClient.showUserPasswordDialog(this);
                                }
                                else {
                                    // Start an asynchronous task to login
                                    LoginTask task = new LoginTask(this,
                                            settings,
                                            settings.getUsername(),
                                            settings.getPassword(),
                                            inspection.getServerId());
                                    task.execute();
                                }
                            }
                            else {
                                // Flag the inspection as closed
                                inspection.setStatus(EldanexStatus.R);

                                // Define a new internal id
                                Calendar c = Calendar.getInstance();
                                // Uses the same 12-character id format as finishSigning. Status
                                // and id are saved before the sign dialog opens, so backing out of
                                // signing still leaves the inspection at status R.
                                String yyyyMMdd = String.valueOf(c.get(Calendar.YEAR)) +
                                        twoDigits(c.get(Calendar.MONTH) + 1) +
                                        twoDigits(c.get(Calendar.DAY_OF_MONTH));
                                String hhmm = twoDigits(c.get(Calendar.HOUR_OF_DAY)) +
                                        twoDigits(c.get(Calendar.MINUTE));

                                String id = yyyyMMdd + hhmm;
                                inspection.setTimestampId(id);
                                inspection.save(this);
                                refreshForm();
                                invalidateOptionsMenu();
                                showSignDialog();
                            }
                        } else {
                            showNotCompletedDialog();
                        }
                    }
                }
                break;
            case R.id.menu_expand:
                toggleDetails();
                break;
            case R.id.menu_print:
                // && binds tighter than ||, so this reads isPowerUser() || (isServerEnabled() &&
                // hasPowerReports()). In both branches the storage permission is checked first.
                // When it is missing, the request is raised and this selection does nothing more.
                if (settings.isPowerUser() || settings.isServerEnabled() && settings.hasPowerReports()) {
                    if (checkStoragePermission()) {
                        CreatePdfReportTask task =
                                new CreatePdfReportTask(this, inspection, settings, true);
                        task.execute();
                    }
                }
                else {
                    if (checkStoragePermission()) {
                        showPrintDialog();
                    }
                }
                break;
            case R.id.menu_addtemplate:
                showChooseTemplateDialog();
                return true;
            case R.id.menu_copytemplate:
                // Open dialog to get a template name
                showSaveTemplateDialog();
                return true;
            case android.R.id.home:
                if (saveInspection())
                    this.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Runs after onCreate and again each time the activity comes back to the foreground, for
     * example after the item or signature screens. It reloads the row data for the current mode
     * from getSections without replacing the adapters.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (itemList != null) {
            if (sectionsExpanded) {

                ArrayList<Eldanex> sectionItems = new ArrayList<Eldanex>();

                ArrayList<EldanexFilter> filters = inspection.getSections(this);

                for (EldanexFilter section : filters) {
                    ArrayList<Eldanex> items = section.getItems(this);

                    if (items.size() > 0) {
                        Eldanex sectionHeader = new Eldanex();
                        sectionHeader.setType("T");
                        sectionHeader.setServerId(section.getTitle());
                        sectionItems.add(sectionHeader);
                    }

                    for (Eldanex question : items) {
                        sectionItems.add(question);
                    }

                }

                // Data may have changed set the new list of items
                sectionAdapter.setItems(sectionItems);
                itemList.getAdapter().notifyDataSetChanged();

            }
            else {
                // Data may have changed set the new list of items
                itemAdapter.setItems(this.inspection.getSections(this));
                itemList.getAdapter().notifyDataSetChanged();
            }

        }

        // Inform the application that the activity is visible
        BradatorApplication app = (BradatorApplication)getApplication();
        // Tells the application the activity is visible. onSaveInstanceState makes the matching
        // onActivityPaused call.
        app.onActivityResumed(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // A null inspection is replaced with an empty one so the bundle always carries
        // "SELECTED_ELDANEX", which readArguments reads on restore.
        if (inspection == null)
            inspection = new Eldanex2();

        // Inform the application that the activity is not visible
        BradatorApplication app = (BradatorApplication)getApplication();
        app.onActivityPaused(this);

        // Save instance members
        state.putSerializable("SELECTED_ELDANEX", inspection);
        super.onSaveInstanceState(state);
    }

    /**
     * Pads a single digit with a leading zero, so 7 gives "07" and 12 gives "12". Values from 0 to
     * 99 always give two characters, and 100 or more are returned unchanged.
     */
    public static String twoDigits(int value) {
        if (value >= 10)
            return String.valueOf(value);
        else
            return "0" + String.valueOf(value);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // Get a new date instance
        Calendar cal = Calendar.getInstance();
        // Starting from the stored date keeps its time of day, and only year, month and day are
        // replaced; without a stored date the current time is kept. monthOfYear is zero-based,
        // like Calendar.MONTH.
        Date oldDate = editingStartDate? this.inspection.getStartDate() : this.inspection.getActualDate();
        if (oldDate != null)
            cal.setTime(oldDate);
        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH,monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);

        Date newDate = cal.getTime();

        // The field shows the medium date format of the default locale, while the inspection keeps
        // the full Date. Nothing is written to the database here.
        DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        String displayText = fmt.format(newDate);

        if (this.editingStartDate) {
            this.startDateField.setText(displayText);
            this.inspection.setStartDate(cal.getTime());
        }
        else {
            this.actualDateField.setText(displayText);
            this.inspection.setActualDate(cal.getTime());
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout rpl, int hourOfDay, int minute) {

        // Get a new date instance
        Calendar cal = Calendar.getInstance();
        // Keeps the stored date and its seconds, and only hour and minute are replaced; without a
        // stored date, today is used.
        Date oldDate = editingStartDate? this.inspection.getStartDate() : this.inspection.getActualDate();
        if (oldDate != null)
            cal.setTime(oldDate);
        cal.set(Calendar.HOUR_OF_DAY,hourOfDay);
        cal.set(Calendar.MINUTE,minute);

        Date newDate = cal.getTime();

        // The field shows the short time format of the default locale. As in onDateSet, only the
        // in-memory inspection changes.
        DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        String displayText = fmt.format(newDate);

        if (this.editingStartDate) {
            this.startTimeField.setText(displayText);
            this.inspection.setStartDate(cal.getTime());
        }
        else {
            this.actualTimeField.setText(displayText);
            this.inspection.setActualDate(cal.getTime());
        }
    }

    /**
     * Switches between the header form and the item list. Both branches call saveInspection, so
     * edits are written whether the header is opening or closing. The add button comes back only
     * for status O when sections can be added, and invalidateOptionsMenu updates the expand icon
     * from the new detailsShown.
     */
    public final void toggleDetails() {

        if (detailsShown) {
            saveInspection();
            headerScroll.setVisibility(View.VISIBLE);
            nameField.requestFocus();

            itemsPanel.setVisibility(View.GONE);
            itemList.setVisibility(View.GONE);
            fabAddSection.setVisibility(View.GONE);
            detailsShown = false;
        }
        else {
            headerScroll.setVisibility(View.GONE);
            itemsPanel.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.VISIBLE);

            if (inspection.getStatus() == EldanexStatus.O) {
                if (inspection.canAddSections()) {
                    fabAddSection.setVisibility(View.VISIBLE);
                }
            }
            getSupportActionBar().setTitle(nameField.getText().toString());

            saveInspection();

            detailsShown = true;
        }

        invalidateOptionsMenu();
    }

    /**
     * Update the dropdown choices for Site when a new company is selected
     * @param selected The index of the selected item
     */
    public final void onCompanySelected(int selected) {
        // Maps the spinner position to a company key: position 0, the blank entry, gives "-", and
        // position n gives the code of companies[n - 1], so position 2 gives the second company's
        // code. loadSites skips the work when the key has not changed.
        if (this.initializing)
            return;

        String key = selected > 0 ? companies.get(selected - 1).getCode() : "-";
        loadSites(key);
    }

    /**
     * Update the dropdown choices for Area when a new site is selected
     * @param selected The index of the selected item
     */
    public final void onSiteSelected(int selected) {
        // Uses the same mapping for sites: position 0 gives "-" and position n gives the code of
        // sites[n - 1], which loadAreas then loads areas for.
        if (this.initializing)
            return;

        String key = selected > 0 ? sites.get(selected - 1).getCode() : "-";
        loadAreas(key);
    }

    /**
     * Loads the sites for a company key and replaces the site spinner with a blank entry followed
     * by their names. A key equal to the last one returns at once, and an empty key is recorded
     * but loads nothing. After a reload, loadAreas("-") resets the areas; it also returns at once
     * when "-" was already the last site key.
     */
    public final void loadSites(String companyId) {

        if (companyId.equals(lastCompanyKey))
            return;

        lastCompanyKey = companyId;

        if (companyId.length() > 0) {

            sites = EldanexGroup.loadFiltered(this,EldanexGroup.Kind.S,companyId);

            List<String> spinnerItemsList = new ArrayList<String>();
            spinnerItemsList.add("");

            for(EldanexGroup item : sites) {
                spinnerItemsList.add(item.getName());
            }

            ArrayAdapter<String> dataAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItemsList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            siteSpinner.setAdapter(dataAdapter);

            loadAreas("-");
        }

    }

    /**
     * Follows the pattern of loadSites for areas keyed by site. An unchanged key is skipped;
     * otherwise the key is recorded, and a non-empty key replaces areas and the area spinner,
     * blank entry first.
     */
    public final void loadAreas(String siteId) {

        if (siteId.equals(lastSiteKey))
            return;

        lastSiteKey = siteId;

        if (siteId.length() > 0) {

            areas = EldanexGroup.loadFiltered(this,EldanexGroup.Kind.A,siteId);

            List<String> spinnerItemsList = new ArrayList<String>();
            spinnerItemsList.add("");

            for(EldanexGroup item : areas) {
                spinnerItemsList.add(item.getName());
            }

            ArrayAdapter<String> dataAdapter =
                    new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item,
                            spinnerItemsList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            areaSpinner.setAdapter(dataAdapter);
        }

    }

    /**
     * Returns true when write access to external storage is granted. Otherwise it asks for the
     * permission through PermissionUtil and returns false at once, so the caller goes no further
     * on this call.
     */
    public final boolean checkStoragePermission() {

        boolean result = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            result = false;

            PermissionUtil.requestPermission(this,2,Manifest.permission.WRITE_EXTERNAL_STORAGE,true);
        }

        return result;
    }

    /**
     * Sync is allowed only at status R; any other status gets an information dialog. The server
     * setting is checked here and again inside syncWithServer.
     */
    public final void syncInspection() {

        if (this.inspection.getStatus() != EldanexStatus.R) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment =
                    InformationDialogFragment.newInstance(
                            R.string.ic_dlg_alert,
                            R.string.dlg_mustbeclosed);
            newFragment.show(ft, "dialog");

            return;
        }

        // Settings are loaded through the context field, which onCreate sets to this activity.
        AppSettings settings = SettingsStore.loadSettings(context);

        if (!settings.isServerEnabled())
        {
            showNotConnectedDialog();
            return;
        }

        syncWithServer();
    }

    /**
     * Returns false only when the application reports a sync already in progress. Every other path
     * returns true, including those ending in a toast or a dialog, so the result does not show
     * whether a sync started. With stored credentials it needs a non-empty username and server URL
     * and an available network before starting ServerSyncTask.
     */
    public final boolean syncWithServer() {

        BradatorApplication app = (BradatorApplication)getApplication();

        if (app.isSyncInProgress()) {
            return false;
        }

        AppSettings settings = SettingsStore.loadSettings(this);

        if (settings.isServerEnabled()) {

            // Get the username and password for the server
            if (settings.askForCredentials()) {
                // The credentials dialog calls back into onCredentialsEntered, which sees this flag and
                // runs the sync.
                pendingSync=true;
                RemoteClient.showUserPasswordDialog(this);
                return true;
            }
            else {
                if (settings.getUsername().length()>0 && settings.getServerUrl().length()>0) {
                    if (NetworkUtil.isNetworkAvailable(this))
                    {
                        ServerSyncTask task = new ServerSyncTask(
                                this,
                                settings.getUsername(),
                                settings.getPassword(),
                                inspection);
                        task.execute();
                    }
                    else
                        ToastUtil.showLongToast(this, getResources().getString(R.string.no_connection));

                }
                else
                    ToastUtil.showLongToast(this, getResources().getString(R.string.setup_bradator_server_fields));

            }
        }
        else {
            showNotConnectedDialog();
        }

        try {
            Thread.sleep(500);
        } catch(InterruptedException ie) {
            // nothing here
        }

        return true;
    }

    /**
     * Takes the inspection from the intent when there is no saved state, meaning a null or empty
     * bundle, and from the bundle otherwise, under the same key. It returns false only when an
     * exception is caught, such as a failed cast, and then inspection is not assigned. itemAdapter
     * is built only for a non-null inspection.
     */
    public final boolean readArguments(Bundle savedInstanceState) {

        boolean result = false;

        try {

            if (savedInstanceState == null || savedInstanceState.isEmpty()) {
                // Obtain the instance passed in the intent
                Intent callingIntent = getIntent();
                inspection = (Eldanex2) callingIntent.getSerializableExtra("SELECTED_ELDANEX");
                isNewGui = getIntent().getBooleanExtra("IS_NEW_GUI", false);
            } else {
                // Retrieve instance from the state
                inspection = (Eldanex2) savedInstanceState.getSerializable("SELECTED_ELDANEX");
                isNewGui = savedInstanceState.getBoolean("IS_NEW_GUI", false);
            }

            if (inspection != null) {
                itemAdapter = new ItemListAdapter(
                        this,
                        inspection,
                        inspection.getSections(this),
                        this,
                        false);
            }

            result = true;
        }
        catch(Exception e) {
            // ignore
        }

        return result;
    }

    /**
     * Looks up every view this activity uses. A failed cast stops the lookups, leaves the later
     * fields null and makes it return false. The divider decoration is added here, so calling
     * bindViews twice on the same list would add a second divider.
     */
    public final boolean bindViews() {
        boolean result = false;

        try {
            this.headerScroll =
                    (ScrollView) findViewById(R.id.template_header2);

            if (isNewGui)
                headerScroll.setVisibility(View.VISIBLE);
            else
                headerScroll.setVisibility(View.GONE);

            this.codeField =
                    (EditText) findViewById(R.id.edt_inspection_code);

            this.nameField =
                    (EditText) findViewById(R.id.edt_inspection_name);

            this.descriptionField =
                    (EditText) findViewById(R.id.edt_inspection_desc);

            this.companyField =
                    (AutoCompleteTextView) findViewById(R.id.edt_inspection_company);

            this.siteField =
                    (AutoCompleteTextView) findViewById(R.id.edt_inspection_site);

            this.areaField =
                    (AutoCompleteTextView) findViewById(R.id.edt_inspection_area);

            this.companySpinner =
                    (Spinner) findViewById(R.id.edt_inspection_companyb);

            this.siteSpinner =
                    (Spinner) findViewById(R.id.edt_inspection_siteb);

            this.areaSpinner =
                    (Spinner) findViewById(R.id.edt_inspection_areab);

            this.startDateField =
                    (EditText) findViewById(R.id.edt_startdt);

            this.startTimeField =
                    (EditText) findViewById(R.id.edt_starth);

            this.actualDateField =
                    (EditText) findViewById(R.id.edt_actualdt);

            this.actualTimeField =
                    (EditText) findViewById(R.id.edt_actualh);

            this.itemList = (RecyclerView) findViewById(R.id.item_list);

            this.itemList.addItemDecoration(new DividerItemDecoration(
                    this, LinearLayoutManager.VERTICAL));

            this.itemsPanel =
                    (RelativeLayout) findViewById(R.id.template_header4);

            this.expandButton =
                    (ImageView) findViewById(R.id.btn_expand2);

            this.rowCompanyField =
                    (TableRow) findViewById(R.id.row4);

            this.rowCompanySpinner =
                    (TableRow) findViewById(R.id.row4b);

            this.rowSiteField =
                    (TableRow) findViewById(R.id.row5);

            this.rowSiteSpinner =
                    (TableRow) findViewById(R.id.row5b);

            this.rowAreaField =
                    (TableRow) findViewById(R.id.row6);

            this.rowAreaSpinner =
                    (TableRow) findViewById(R.id.row6b);

            this.rowSignature =
                    (TableRow) findViewById(R.id.rowsignature);

            this.signatureImage =
                    (ImageView) findViewById(R.id.imgSignature);

            this.signedByText =
                    (TextView) findViewById(R.id.txtsignedBy);

            result = true;
        }
        catch(Exception ex) {
            // ignore
        }
        return result;
    }

}
