/*
 * Hosts the navigation drawer, toolbar, floating action button and its option sheet, and swaps the
 * dashboard, list, library and info fragments into the content frame through navigateTo. Eldanex2
 * records are created here, and are reopened, closed, locked or unlocked with their status written
 * back through update, followed by refreshCurrentFragment so the visible screen reflects the
 * change. Confirmation dialogs are shown under the tag "dialog" and report back through
 * onDialogResult as a string key, while password dialogs return through onCredentialsEntered,
 * which reads the currentFragment, syncPending and currentEldanex fields set earlier by
 * navigateTo, startSync or openInspection. Activity results are told apart by request codes 2222
 * (XML template import), 3333 (logo photo) and 3344 (settings screen). Anonymous Firebase sign-in
 * starts in onStart, and the auth listener opens a cloud database session the first time a
 * signed-in user is reported.
 */
package bradator.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.core.ApplyTemplateTask;
import app.core.LoginTask;
import app.core.NetworkUtil;
import app.core.PermissionUtil;
import app.core.ServerSyncTask;
import app.core.StorageUtil;
import app.core.TemplateImportTask;
import app.core.TimestampIds;
import app.core.ToastUtil;
import app.core.EldanexStatus;
import app.core.RemoteClient;
import app.fragments.InspectionListFragment;
import app.fragments.MainStatsFragment;
import app.fragments.PowerInfoFragment;
import app.fragments.TemplateLibraryFragment;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import listeners.ConnectionListener;
import listeners.DialogResultListener;

import com.gordonwong.materialsheetfab.MaterialSheetFab;

import app.cloud.CloudDatabase;
import app.cloud.CloudDatabaseSession;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.fragments.InformationDialogFragment;
import bradator.android.fragments.NewInspectionDialog;
import bradator.android.fragments.NotConnectedDialogFragment;
import bradator.android.fragments.PowerUserBuyDialogFragment;
import bradator.android.fragments.SettingsLoginDialogFragment;
import bradator.android.fragments.YesNoDialogFragment;
import bradator.android.util.Fab;

/*
 * Main activity of the app, the other main interface screens start from here
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        MainStatsFragment.Listener, DialogResultListener, ConnectionListener {

    /**
     * The Eldanex2 waiting for a signature or for a server login before closing; it starts null,
     * openInspection sets it, and the "CloseInspection" dialog result clears it after passing it
     * to AddSignature.
     */
    public Eldanex2 currentEldanex;
    public Context context;
    
    /**
     * Both views live in the navigation drawer header; refreshLogo hides tapLabel only when a
     * stored logo decodes into a bitmap.
     */
    public ImageView logoImage; 
    public TextView tapLabel;
    /**
     * Set by openInspection just before asking for a password to close a server inspection; while
     * it is true, credentials entered on the dashboard run the closing login instead of a sync,
     * and that login branch resets it to false.
     */
    public boolean syncPending;
    /**
     * The option sheet that expands from fab on the templates screen; navigateTo hides it first
     * whenever the screen changes.
     */
    public MaterialSheetFab<Fab> fabSheet;
    /**
     * The sheet's new-template, library and import entries, wired in setupFabSheetListeners.
     */
    public TextView newTemplateOption, libraryOption, importOption;
    /**
     * Its click handler is replaced by navigateTo on every screen that shows it; screens that hide
     * it leave the previous handler attached.
     */
    public Fab fab;

    /**
     * Holds the fragment last built by navigateTo; onResume, updateLibraryList and
     * onCredentialsEntered branch on its type. Choosing Settings leaves it unchanged because
     * navigateTo returns before assigning it.
     */
    public Fragment currentFragment = null;

    /**
     * Assigned in onCreate; onStart attaches authListener to it and onStop detaches it.
     */
    public FirebaseAuth auth;

    /**
     * Shows or hides the loading icon of the dashboard fragment, if it is displayed.
     *
     * @param flag true to show the loading icon
     */
    public void showSyncProgress(boolean flag){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        // Any other fragment in the frame, or an empty frame, makes this call do nothing.
        if (fragment instanceof MainStatsFragment ) {
            MainStatsFragment mainFragment = (MainStatsFragment)fragment;
            mainFragment.setLoading(flag);
        }
    }

    /**
     * Refreshes the dashboard or the inspection list currently displayed
     */
    public final void refreshCurrentFragment(){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment instanceof InspectionListFragment ) {
            // The list is refreshed by calling its onResume directly, outside the normal
            // lifecycle.
            fragment.onResume();
        }else if (fragment instanceof MainStatsFragment ) {
            MainStatsFragment mainFragment = (MainStatsFragment)fragment;
            mainFragment.refreshCounters();
            mainFragment.refreshList();
        }
    }

    /**
     * Displays the exit confirmation dialog
     */
    public void confirmExit(){
        // Any earlier dialog tagged "dialog" is removed in the same transaction, so the new one
        // replaces it, and addToBackStack lets Back undo the transaction.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        YesNoDialogFragment newFragment = YesNoDialogFragment.newInstance(R.string.dlg_exit,R.string.dlg_exit_confirm,"CloseApplication");
        newFragment.show(ft, "dialog");
    }


    /**
     * Unlike confirmExit, this shows straight on the manager without removing an earlier "dialog"
     * fragment; the "CloseInspection" result makes onDialogResult start AddSignature with
     * currentEldanex, so currentEldanex must be set before this call.
     */
    public final void askForSignature(){
        FragmentManager fm = getFragmentManager();
        // Create and show the dialog.
        YesNoDialogFragment newFragment = YesNoDialogFragment.newInstance(R.string.ic_dlg_alert,R.string.ic_dlg_signature,"CloseInspection");
        newFragment.show(fm, "dialog");
    }

    /**
     * Asks the user to confirm deleting the report logo
     */
    public final void showDeleteLogoDialog()
    {
        FragmentManager fm = getFragmentManager();
        // Create and show the dialog.
        YesNoDialogFragment newFragment = YesNoDialogFragment.newInstance(R.string.ic_dlg_alert,R.string.dlg_confirm_deleteLogo,"DeleteLogo");
        newFragment.show(fm, "dialog");
    }

    /**
     * Displays the password dialog for app settings
     */
    public void showSettingsLogin(){
        // The entered pin is compared against the stored preferences password by
        // openSettingsIfAuthorized.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        SettingsLoginDialogFragment newFragment = SettingsLoginDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * Shows the new location dialog
     */
    public void showNewInspectionDialog(String defaultTemplate){
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        NewInspectionDialog newFragment = NewInspectionDialog.newInstance(defaultTemplate);
        newFragment.show(ft, "dialog");
    }

    /**
     * Pops up the dialog to create a new eldanex
     */
    public void confirmNewInspection()
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        YesNoDialogFragment newFragment = YesNoDialogFragment.newInstance(R.string.ic_dlg_newtitle,R.string.ic_dlg_newtext,"NewInspection");
        newFragment.show(ft, "dialog");
    }

    /**
     * Displays a dialog showing that the current inspection must be complete in order to close
     */
    public final void showNotCompletedDialog(){
        FragmentManager fm = getFragmentManager();
        // Create and show the dialog.
        InformationDialogFragment newFragment = InformationDialogFragment.newInstance(R.string.ic_dlg_alert,R.string.ic_dlg_notcompleted);
        newFragment.show(fm, "dialog");
    }

    /**
     * Displays the no network message
     */
    public final void showNotConnectedDialog(){
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        NotConnectedDialogFragment newFragment = NotConnectedDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    public final void signInAnonymously(){
        // Binding the listener to the activity means Play services drops it when the activity
        // stops, so the callback never touches a stopped activity.
        auth.signInAnonymously().addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, log the signed-in user's id
                    Log.d("Bradator", "signInAnonymously:success");
                    FirebaseUser user = auth.getCurrentUser();
                    Log.d("DEBUG",user.getUid());
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w("Bradator", "signInAnonymously:failure", task.getException());
                    Toast.makeText(MainActivity.this, "Authentication failed.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns false when the app is premium, or when debug sync is on without storage permission,
     * in which case the permission is also requested. Every other path returns true, even when no
     * sync started because of missing settings or no network. Example: keep-synchronized on,
     * always-ask-password off, user id and connection string both non-empty, network up: the
     * dashboard spinner shows, ServerSyncTask starts with the stored credentials, and true comes
     * back after the pause.
     */
    public final boolean startSync(){
        if (((BradatorApplication)getApplication()).isPremium()){
            return false;
        }

        AppSettings localAppSettings = SettingsStore.loadSettings(this);
        if ((localAppSettings.isDebugSynch()) && (!checkStoragePermission())){
            return false;
        }

        if (localAppSettings.isKeepSynchronized()) {
            if (localAppSettings.isAlwaysAskPass())
            {
                // With "always ask password" the sync continues in onCredentialsEntered once the
                // password is entered.
                RemoteClient.showUserPasswordDialog(this);
                return true;
            }
            // Both the user id and the connection string must be non-empty; the stored password is
            // not checked here.
            if ((localAppSettings.getUserId().length() > 0) && (localAppSettings.getConnString().length() > 0)) {
                if (NetworkUtil.isNetworkAvailable(this)){
                    showSyncProgress(true);
                    new ServerSyncTask(this, localAppSettings.getUserId(), localAppSettings.getUserPass(), null).execute();
                }else{
                    ToastUtil.showLongToast(this,getResources().getString(R.string.no_connection));
                }
            }else{
                ToastUtil.showLongToast(this, getResources().getString(R.string.setup_bradator_server_fields));
            }
        }else{
            showNotConnectedDialog();
        }
        // Every path that gets this far blocks the calling thread for 500 ms before reporting
        // true.
        try{Thread.sleep(500);}catch(InterruptedException e){}
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem){
        // Returning true makes the drawer show the tapped item as selected.
        navigateTo(menuItem.getItemId());
        return true;
    }

    /**
     * Created in onCreate, attached in onStart and removed in onStop.
     */
    public FirebaseAuth.AuthStateListener authListener;
    /**
     * Stays null until the first signed-in auth event; later events keep the existing session
     * rather than opening another.
     */
    public CloudDatabaseSession database = null;

    /**
     * Sets who signed the current eldanex, marks it as ready and saves it
     */
    public void saveInspection(String signedBy){
        // The signer is set first, then the signing time replaces the start time, and the status
        // moves to READY before a single update saves all three.
        currentEldanex.setSignedBy(signedBy);
        Calendar time;
        // The stamp is built as year, month, day, hour and minute, each after the year padded to
        // two digits. Calendar.MONTH counts from 0, so March gives 2 and field + 1 makes "03"; day
        // 5 at 09:07 then adds "05", "09" and "07", giving the year followed by "03050907", twelve
        // characters in all.
        time = Calendar.getInstance();
        String timestamp;
        int field;
        field = time.get(Calendar.YEAR);
        timestamp = String.valueOf(field);
        field = time.get(Calendar.MONTH);
        timestamp += padTwoDigits(field + 1);
        field = time.get(Calendar.DAY_OF_MONTH);
        timestamp += padTwoDigits(field);
        field = time.get(Calendar.HOUR_OF_DAY);
        timestamp += padTwoDigits(field);
        field = time.get(Calendar.MINUTE);
        timestamp += padTwoDigits(field);
        currentEldanex.setStartTime(timestamp);
        currentEldanex.setStatus(EldanexStatus.READY);
        currentEldanex.update(this);
        refreshCurrentFragment();
    }

    /**
     * Opens the location if possible
     *
     * @param insp location instance
     * @param isNewGUI passed on to the opened activity as IS_NEW_GUI
     */
    public void openInspectionActivity(Eldanex2 insp, boolean isNewGUI) {
        // The target activity is chosen by site code, so templates open in the template editor and
        // all other records in the inspection screen.
        Intent intent = new Intent();
        // getSiteCode() must not be null here. "TEMPLATE" is the marker that createInspection sets
        // for templates.
        if (insp.getSiteCode().contentEquals("TEMPLATE")) {
            intent.setClass(getApplicationContext(), EldanexTemplateActivity.class);
        } else {
            intent.setClass(getApplicationContext(), InspectionActivity.class);
        }
        intent.putExtra("SELECTED_ELDANEX", insp);
        // The null is cast to Serializable because a bare null would match several putExtra
        // overloads and not compile.
        intent.putExtra("FACILITY", (Serializable) null);
        intent.putExtra("WALK_FILTER", EldanexStatus.OPEN);
        intent.putExtra("IS_NEW_GUI",isNewGUI);
        startActivity(intent);
    }

    /**
     * Updates the template library list, by merging the local database with the specified
     * server json list
     *
     * @param cloudIds ArrayList containing all the template global unique ids
     */
    public void updateLibraryList(ArrayList<String> cloudIds){
        // When another screen is current, the cloud ids are dropped without effect.
        if (currentFragment instanceof TemplateLibraryFragment) {
            TemplateLibraryFragment currentFrag = (TemplateLibraryFragment)currentFragment;
            currentFrag.mergeCloudTemplates(cloudIds);
        }
    }

    public void onDescription(String title){
    }

    /**
     * Starts a synchronization, or shows the no network message if synchronization is disabled
     */
    @Override
    public void onSyncRequested(){
        // Uses the context field, so this must not be called before onCreate sets it.
        AppSettings appSettings = SettingsStore.loadSettings(context);
        if (appSettings.isKeepSynchronized() == false) {
            showNotConnectedDialog();
        } else {
            // startSync checks keep-synchronized again itself and also handles the premium and
            // permission checks.
            startSync();
        }
    }

    /**
     * Let's the user choose an XML file from the file explorer
     */
    public void pickXmlFile()
    {
        // The picked file comes back to onActivityResult under request code 2222, where its stream
        // is handed to TemplateImportTask.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/xml");

        try {
            // When no app can handle the intent, startActivityForResult throws
            // ActivityNotFoundException, which this catch turns into the no-explorer toast.
            startActivityForResult(intent,2222);
        } catch (Exception e) {
            ToastUtil.showLongToast(this, getResources().getString(R.string.no_explorer));
        }
    }

    /**
     * Handles the job to do when a yes no dialog button is clicked
     *
     * @param id string indicator of the kind of dialog displayed, and the result of the user's answer
     */
    @Override
    public void onDialogResult(String id) {
        // Each key is tested on its own, and a key that matches none of the four cases does
        // nothing.
        if (id.equals( "CloseInspection" )) {

            // context is the activity itself, so AddSignature starts from an activity task without
            // needing a new-task flag.
            Intent intent = new Intent(context.getApplicationContext(), AddSignature.class);
            intent.putExtra("ELDANEX",currentEldanex);
            context.startActivity(intent);
            // The eldanex now belongs to AddSignature, so the reference is dropped here.
            currentEldanex = null;
        }

        if (id.equals("DeleteLogo"))
        {
            deleteLogo();
        }
        
        if (id.equals("NewInspection"))
        {
            // Requires at least one template, since get(0) throws on an empty list; onResume shows
            // this prompt only when exactly two templates exist.
            ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(this);
            // The first template's name becomes the subject, and index 1 picks that same
            // template to copy.
            Eldanex2 firstTemplate = templates.get(0);
            createInspection(firstTemplate.getName(),1,false);
        }
        if (id.equals("CloseApplication"))
        {
            // Ends only this activity; the confirmation comes from confirmExit, which
            // onBackPressed calls.
            this.finish();
        }
    }

    /**
     * Used by the option sheet's library entry.
     */
    public void openLibrary()
    {
        navigateTo(R.id.nav_library);
    }

    /**
     * Creates a new location
     *
     * @param subject ubication of the new location
     * @param templateType 1-based index of the template to copy, 0 to start from scratch
     * @param template true if a new template will be created
     */
    public void createInspection(String subject,int templateType,boolean template)
    {
        // Only template creation and from-scratch creation are reported at this point; creation
        // from a template is reported further down together with the template title.
        if (template){
            BradatorApplication.getInstance().onPurchaseUpdate("Android","GeneratingNewTemplate", Locale.getDefault().getLanguage());
        }
        else if (templateType == 0) {
            BradatorApplication.getInstance().onPurchaseUpdate("Android", "NewInspectionFromScratch", Locale.getDefault().getLanguage());
        }
        
        Eldanex2 insp;        
        DbManager dbManager;
        Calendar time;
        // A new eldanex always starts OPEN with the given subject as its name.
        insp = new Eldanex2();
        insp.setName(subject);
        insp.setStatus(EldanexStatus.OPEN);
        String timestamp;
        // Same twelve-character stamp format as saveInspection, stored as both the start time and
        // the actual time.
        time = Calendar.getInstance();
        int field;
        field = time.get(Calendar.YEAR);
        timestamp = String.valueOf(field);
        field = time.get(Calendar.MONTH);
        timestamp += padTwoDigits(field + 1);
        field = time.get(Calendar.DAY_OF_MONTH);
        timestamp += padTwoDigits(field);
        field = time.get(Calendar.HOUR_OF_DAY);
        timestamp += padTwoDigits(field);
        field = time.get(Calendar.MINUTE);
        timestamp += padTwoDigits(field);
        insp.setStartTime(timestamp);
        insp.setActualTime(timestamp);
        String dateString;
        String timeString;
        Date date;
        Date timeOfDay;

        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, which
        // matches Calendar.MONTH directly without the +1 used for the stamp.
        date = new Date(time.get(Calendar.YEAR) - 1900, time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
                     
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        dateString = format.format(date);             
        // The time of day is copied from the same Calendar rather than reading the clock again, so
        // the displayed text agrees with the stamp; the SHORT format shows only hours and minutes.
        timeOfDay = new Date();
        timeOfDay.setHours( time.get(Calendar.HOUR_OF_DAY));
        timeOfDay.setMinutes(time.get(Calendar.MINUTE));
        
        format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        timeString = format.format(timeOfDay);
        // Both texts are the locale's medium date, " - ", then its short time.
        insp.setStartDateText(dateString + " - " +timeString);
        insp.setActualDateText(dateString + " - " +timeString);
        if (template){

            // "TEMPLATE" is the marker openInspectionActivity checks to open the template editor.
            insp.setSiteCode("TEMPLATE");
        }
        // The code is the stamp with "-LOC" appended, for example "...03050907-LOC".
        insp.setCode(timestamp + "-LOC");
        // The eldanex id comes from TimestampIds, not from the database row id.
        insp.setEldanexId(TimestampIds.currentTimeId());
        
        ArrayList<Eldanex2> mTemplates = Eldanex2.loadTemplates(this);
        // An index outside 1..size keeps the new eldanex's default canAddSections and visible flags.
        if (templateType > 0)
        {
            // The index is 1-based, so templateType 2 copies the flags from mTemplates.get(1);
            // templateType 0 skips this entirely.
            if (templateType <=  mTemplates.size() ) {
                Eldanex2 tempInsp = mTemplates.get(templateType-1);
                insp.setCanAddSections(tempInsp.canAddSections());
                insp.setRequired(tempInsp.isRequired());
            }
        }
        // created becomes true only when insertEldanex returns a positive row id; a SQLException
        // leaves it false and shows no message.
        boolean created = false;
        try {
            dbManager = DbManager.getInstance();
            dbManager.getSelf();
            long id = dbManager.insertEldanex(insp);
            created = id > 0;
            dbManager.doNothing();
        }
            catch (SQLException exc)
        {
        }
        // A from-scratch eldanex or new template opens right away only after a successful insert,
        // a new template landing in the template editor because of its site code. An in-range
        // template index instead hands the new eldanex to ApplyTemplateTask, and an out-of-range
        // index or a failed from-scratch insert ends without opening anything.
        if ( (created) && (templateType ==0) ) {
            openInspectionActivity(insp,true);
        } else {
            if (templateType > 0 && templateType <=  mTemplates.size() ) {
                Eldanex2 tempInsp = mTemplates.get(templateType-1);
                // The ternary applies only to the title: an empty title reports just
                // "genericTemplate", otherwise the title, " - " and the language code, for example
                // "Boiler - en".
                BradatorApplication.getInstance().onPurchaseUpdate("Android","CreateInspectionFromTemplate",tempInsp.getTitle().isEmpty()? "genericTemplate" : tempInsp.getTitle() + " - " + Locale.getDefault().getLanguage());
                new ApplyTemplateTask(this, insp).execute(tempInsp);
            }
        }
    }

    /**
     * Reopens a ready location, or closes an open one
     *
     * @param insp the location instance
     */
    public void openInspection(Eldanex2 insp) {
        // Loaded up front because both the incomplete-close rule and the server credentials come
        // from the settings.
        AppSettings localAppSettings = SettingsStore.loadSettings(this);
        // A READY eldanex is simply reopened; invalidateOptionsMenu makes the toolbar menu rebuild
        // for the new state. Statuses other than READY and OPEN fall through and nothing happens.
        if (insp.getStatus() == EldanexStatus.READY) {
            insp.setStatus(EldanexStatus.OPEN);
            insp.update(this);
            refreshCurrentFragment();
            invalidateOptionsMenu();
        } else if (insp.getStatus() == EldanexStatus.OPEN) {
            // Closing goes ahead when the eldanex is complete, or when the settings allow closing
            // incomplete ones.
            if ((insp.isComplete(this) == true) || (localAppSettings.isAllowCloseIncomplete())) {
                // Server inspections need a server login before they close. currentEldanex is
                // kept so onCredentialsEntered can pass its server id to LoginTask, and
                // syncPending tells it that the password is for closing, not for syncing.
                if (insp.isServerInspection()) {
                    currentEldanex = insp;
                    if (localAppSettings.isAlwaysAskPass())
                    {
                        syncPending = true;
                        RemoteClient.showUserPasswordDialog(this);
                    }
                    else {
                        // Without always-ask-password the stored user id and password are used
                        // with no prompt.
                        LoginTask task = new LoginTask(this, localAppSettings, localAppSettings.getUserId(), localAppSettings.getUserPass(), insp.getServerId());
                        task.execute();
                    }
                }else{
                    // A local eldanex is marked READY and re-stamped with the closing time, saved,
                    // and only then is the signature prompt shown.
                    insp.setStatus(EldanexStatus.READY);
                    Calendar time = Calendar.getInstance();
                    String timestamp;
                    int field = time.get(Calendar.YEAR);
                    timestamp = String.valueOf(field);
                    field = time.get(Calendar.MONTH);
                    timestamp += padTwoDigits(field + 1);
                    field = time.get(Calendar.DAY_OF_MONTH);
                    timestamp += padTwoDigits(field);
                    field = time.get(Calendar.HOUR_OF_DAY);
                    timestamp += padTwoDigits(field);
                    field = time.get(Calendar.MINUTE);
                    timestamp += padTwoDigits(field);
                    insp.setStartTime(timestamp);
                    insp.update(this);
                    refreshCurrentFragment();
                    // This must be set before askForSignature, because the "CloseInspection"
                    // result hands currentEldanex to AddSignature.
                    currentEldanex = insp;
                    askForSignature();
                }
            } else {
                showNotCompletedDialog();
            }
        }
    }

    /**
     * Swaps CANCELLED and OPEN; READY or any other status returns before anything is saved or
     * refreshed.
     */
    public void toggleLocked(Eldanex2 insp) {
        if (insp.getStatus() == EldanexStatus.CANCELLED)
        {
            insp.setStatus(EldanexStatus.OPEN);
        }
        else if (insp.getStatus() == EldanexStatus.OPEN)
        {
            insp.setStatus(EldanexStatus.CANCELLED);
        }
        else
        {
            return;
        }
        insp.update(this);
        refreshCurrentFragment();
        invalidateOptionsMenu();
    }

    @Override
    public void onCredentialsEntered(String userId,String userPass){
        // Credentials go to the library fragment when it is shown. On the dashboard they start a
        // sync, unless a server inspection is waiting to close. Any other case runs the closing
        // login and clears syncPending.
        if (currentFragment instanceof TemplateLibraryFragment) {
            TemplateLibraryFragment currentFrag = (TemplateLibraryFragment)currentFragment;
            currentFrag.login(userId, userPass);
        }else if ((currentFragment instanceof MainStatsFragment)&& (!syncPending) ) {
            // Same sync start as startSync, but with the credentials just typed instead of the
            // stored ones, and with the same half-second pause after starting.
            if (NetworkUtil.isNetworkAvailable(this)) {
                showSyncProgress(true);
                new ServerSyncTask(this, userId, userPass, null).execute();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            } else {
                ToastUtil.showLongToast(this, getResources().getString(R.string.no_connection));
            }
        }
        else {
            syncPending = false;
            AppSettings localAppSettings = SettingsStore.loadSettings(this);
            if (NetworkUtil.isNetworkAvailable(this)) {
                // currentEldanex must be non-null here, as openInspection guarantees before it
                // opens the password dialog for a server inspection.
                LoginTask task = new LoginTask(this, localAppSettings, userId, userPass, currentEldanex.getServerId());
                task.execute();
            }else{
                ToastUtil.showLongToast(this, getResources().getString(R.string.no_connection));
            }
        }
    }

    /**
     * Opens the gallery only when storage permission is already granted; otherwise
     * checkStoragePermission requests it and no picker opens now. The chosen image returns under
     * request code 3333.
     */
    public void pickPhoto()
    {
        if (checkStoragePermission()){
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 3333);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is handled, so a cancelled picker or settings screen changes nothing.
        if (resultCode == RESULT_OK){
            if (requestCode == 2222) {
                try {
                    // A null result intent or an unreadable URI throws inside the try and ends in
                    // the template error toast.
                    Uri uri =  intent.getData();
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    TemplateImportTask task = new TemplateImportTask(this);
                    task.execute(inputStream);
                } catch (Exception e) {
                    ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_template));
                }
            }
            if (requestCode == 3333) {
                if (intent != null) {
                    try {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            Cursor cur;
                            try {
                                // The DATA column holds the image's file path, which is what gets
                                // stored as the report logo.
                                String[] fileColumn = {MediaStore.Images.Media.DATA};
                                cur = getContentResolver().query(uri, fileColumn, null, null,
                                        null);

                                if (cur == null){
                                    Log.d("Bradator", "cursor vacio");
                                    Log.d("Bradator", uri.getPath());
                                    ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo));
                                    return;
                                } else {
                                    // On an empty cursor getString throws, and the inner catch
                                    // turns that into the same photo error toast.
                                    cur.moveToFirst();
                                    String path = cur.getString(0);
                                    cur.close();
                                    if (path != null) {
                                        AppSettings setts = SettingsStore.loadSettings(context);
                                        // The path is saved into the settings before refreshLogo,
                                        // because refreshLogo reloads the settings to find the
                                        // logo.
                                        setts.setReportLogo(path);
                                        SettingsStore.saveSettings(context,setts);
                                        refreshLogo();
                                    }else{
                                        Log.d("Bradator", "path vacio");
                                        Log.d("Bradator", uri.getPath());
                                        ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo));
                                    }
                                }

                            } catch (Exception e) {
                                ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo));
                            }

                        }
                    } catch (Exception e) {
                        ToastUtil.showLongToast(this, getResources().getString(R.string.error_retrieving_photo));
                    }
                }
            }else if (requestCode == 3344){
                AppSettings setts = SettingsStore.loadSettings(this);
                if (setts.isKeepSynchronized() == false) {
                    setts.setAuthenticated(false);
                    SettingsStore.saveSettings(this,setts);
                 }
            }
        }
    }

    @Override
    public void onBackPressed(){
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; otherwise it asks before exiting instead of finishing
        // straight away.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            confirmExit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncPending = false;
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_main);

        //MAIN
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Initialize the database
        if (!DbManager.isInitialized()) {
            DbManager.init(this.getApplication());
        }

        // context is the activity itself, so context.startActivity launches from an activity.
        context = this;

        setTitle(R.string.menu_dashboard);

        // Initialize the the FAB button and its FAB Sheet.
        fab = findViewById(R.id.fab);
        View sheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.overlay);
        // The two colours are read before building the sheet, which takes them as plain colour
        // ints.
        int sheetColor = getResources().getColor(R.color.icons);
        int fabColor = getResources().getColor(R.color.colorAccent);


        // Create the fab sheet.
        fabSheet = new MaterialSheetFab<>(fab, sheetView, overlay, sheetColor, fabColor);

        // This empty handler is replaced straight away when navigateTo(R.id.nav_home) installs the
        // dashboard's handler.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // The toggle animates the toolbar's drawer icon as the drawer moves, and syncState matches
        // the icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //set default screen

        navigateTo(R.id.nav_home);

        // The sheet options and header views are looked up before refreshLogo and
        // setupFabSheetListeners, both of which use them.
        newTemplateOption = findViewById(R.id.fab_sheet_option1);
        libraryOption = findViewById(R.id.fab_sheet_option2);
        importOption = findViewById(R.id.fab_sheet_option3);
        View header = navigationView.getHeaderView(0);
        logoImage = header.findViewById(R.id.imageLogo);
        tapLabel = header.findViewById(R.id.lbltap);
        refreshLogo();

        setupFabSheetListeners();
        //FIREBASE
        auth = FirebaseAuth.getInstance();
        // The session is opened only while database is null, so later signed-in events return
        // early; a sign-out does not reset database.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d("Bradator", "onAuthStateChanged:signed_in:" + user.getUid());
                    if (database != null){
                        return ;
                    }
                    database = CloudDatabase.getInstance().getSession();
                    Log.d("Bradator", "onAuthStateChanged:DAtabase connected" + database.getDatabaseName());

                } else {
                    // User is signed out
                    Log.d("Bradator", "onAuthStateChanged:signed_out");
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Returning true without inflating anything leaves the toolbar with no menu items from
        // this activity.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings action is consumed without doing anything; other items go to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first-use check runs only while the dashboard is the current fragment.
        if (currentFragment instanceof MainStatsFragment ) {
            DbManager dbManager = DbManager.getInstance();

            HashMap<String,Integer> locationCounters = new HashMap<>();
            // countWalkabouts fills the map with counters; a missing "all" key counts as zero.
            dbManager.countWalkabouts(locationCounters);
            int totalInspections = 0;
            if (locationCounters.containsKey("all")){
                totalInspections = locationCounters.get("all");
            }
            ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(this);
            AppSettings locAppSettings = SettingsStore.loadSettings(this);
            // The new-inspection prompt appears only when there are no eldanexes, exactly two
            // templates, sync off and no master user.
            if ((totalInspections== 0) && (templates.size()==2) &&
                    (locAppSettings.isKeepSynchronized() ==false) && (locAppSettings.isMasterUser()==false)) {
                confirmNewInspection();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached on every start and removed in onStop, so auth callbacks arrive only while the
        // activity is started.
        auth.addAuthStateListener(authListener);
        FirebaseUser currentUser = auth.getCurrentUser();
        // With no current user an anonymous sign-in starts, and authListener then reacts to the
        // new user.
        if (currentUser!=null){
            Log.d("Bradator", currentUser.getUid());
        }else{
            Log.d("Bradator", "Usuario nulo, llamando a anonimo");
            signInAnonymously();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    public final void deleteLogo()
    {
        AppSettings setts = SettingsStore.loadSettings(context);
        // An empty path is what refreshLogo treats as having no logo, so the default image is
        // shown again.
        setts.setReportLogo("");
        SettingsStore.saveSettings(context,setts);
        refreshLogo();
    }

    @Override
    public void onNavigate(int id){
        navigateTo(id);
    }

    /**
     * Numbers 0 to 9 get a leading "0", for example 7 becomes "07", and 10 or more are kept as
     * they are, for example 59 stays "59".
     */
    public static String padTwoDigits(int num) {
        return (num >= 10) ? String.valueOf(num) : "0" + String.valueOf(num);
    }

    public void navigateTo(int id)
    {
        // Hidden first so an open sheet does not stay over the next screen.
        if (fabSheet.isSheetVisible()) {
            fabSheet.hideSheet();
        }

        // An id missing from the switch leaves fragmentClass null, so getName throws inside the
        // try and the catch prints it; currentFragment then keeps its previous value for the
        // commit below.
        Class fragmentClass = null;
        String listFilter = "";
        // param2 stays "" for every destination; listFilter stays "" for the all-items list, which
        // shows the whole list unfiltered.
        String param2 = "";

        switch(id){

            case R.id.nav_home:
                setTitle(R.string.menu_dashboard);
                fragmentClass = MainStatsFragment.class;
                fab.show();
                // On the dashboard the fab opens the new-inspection dialog with no default
                // template.
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNewInspectionDialog("");
                    }
                });
                break;
            case R.id.nav_templates:
                setTitle(R.string.menu_templates);
                fragmentClass = InspectionListFragment.class;
                listFilter = "TEMPLATE";
                fab.show();
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On the templates list the fab expands the sheet instead of opening a
                        // dialog.
                        fabSheet.showSheet();
                    }
                });
                break;
            case R.id.nav_all:
                setTitle(R.string.menu_all);
                fragmentClass = InspectionListFragment.class;
                fab.hide();
                break;
            case R.id.nav_open:
                setTitle(R.string.menu_in_progress);
                fragmentClass = InspectionListFragment.class;
                listFilter = "OPEN";
                fab.show();
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNewInspectionDialog("");
                    }
                });

                break;
            case R.id.nav_locked:
                setTitle(R.string.menu_completed);
                fragmentClass = InspectionListFragment.class;
                listFilter = "READY";
                fab.hide();
                break;

            case R.id.nav_settings:
                // SettingsActivity is an activity, not a fragment; it serves here only as a marker
                // for the name check below.
                fragmentClass = SettingsActivity.class;
                break;

            case R.id.nav_library:
                setTitle(R.string.menu_library);
                fragmentClass = TemplateLibraryFragment.class;
                fab.hide();
                break;

            case R.id.nav_info:
                setTitle(R.string.text_info);
                fragmentClass = PowerInfoFragment.class;
                fab.hide();
                break;

        }

        // The destination is recognised by its class name
        try{
            // Settings returns before the drawer-closing step at the end, so openSettings closes
            // the drawer itself.
            if (fragmentClass.getName().contains("SettingsActivity")){
                openSettings();
                return;
            }
            if (fragmentClass.getName().contains("InspectionListFragment")){
                // The list fragment is built through its factory so it gets its status filter;
                // every other destination is built through its no-argument constructor by
                // reflection.
                currentFragment = InspectionListFragment.newInstance(listFilter,param2);
            }else{
                currentFragment = (Fragment) fragmentClass.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentFragment != null) {
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            // commit only schedules the swap, so findFragmentById may still return the old
            // fragment right after this while currentFragment already holds the new one.
            transaction.replace(R.id.flContent, currentFragment).commit();
        }
        // Close the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    public final void openSettings(){
        AppSettings setts = SettingsStore.loadSettings(this);
        // Locked preferences open the pin dialog instead of the settings screen.
        if (setts.isLockPreferences()){
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            showSettingsLogin();
        }else{
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            // Request code 3344 makes onActivityResult clear the authenticated flag when sync ends
            // up off.
            startActivityForResult(settingsActivity, 3344);
        }
    }

    public void refreshLogo()
    {
        AppSettings setts = SettingsStore.loadSettings(this);
        // The tap hint is shown by default and hidden only after a stored logo decodes
        // successfully; an empty path or a file that does not decode shows the default logo
        // instead.
        tapLabel.setVisibility(View.VISIBLE);
        if (!setts.getReportLogo().isEmpty()){
            Bitmap bm = StorageUtil.decodeScaledBitmap(setts.getReportLogo(), 400);
            if (bm != null) {
                logoImage.setImageBitmap(bm);
                tapLabel.setVisibility(View.INVISIBLE);
            }else {
                logoImage.setImageResource(R.drawable.default_logo);
            }
        }else{
            logoImage.setImageResource(R.drawable.default_logo);
        }
    }

    /**
     * Reloads only the dashboard's list, without its counters as refreshCurrentFragment does.
     */
    public void reloadInspectionList() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment instanceof MainStatsFragment) {
            ((MainStatsFragment) fragment).refreshList();
        }
    }

    /**
     * Returns true only when the permission is already granted; otherwise it requests the
     * permission with request code 2 and returns false at once without waiting for the answer.
     */
    public final boolean checkStoragePermission() {
        // Check if the permission is already available.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is missing and must be requested.
            PermissionUtil.requestPermission(this,2,android.Manifest.permission.WRITE_EXTERNAL_STORAGE,true);
            return false;
        } else {
            // Permission is present
            return true;
        }
    }

    public void openPdf(String reportPath)
    {
        // A null path is ignored with no message.
        if (reportPath != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // getUriForFile throws IllegalArgumentException when the authority does not match a
            // FileProvider declared in the manifest or the file lies outside its configured paths.
            Uri uri = FileProvider.getUriForFile(this, "bradator.android.provider", new File(reportPath));
            intent.setDataAndType(uri, "application/pdf");
            // The read grant lets the chosen viewer open the content URI, which it could not read
            // otherwise.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

         
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void openSettingsIfAuthorized(String pin)
    {
        AppSettings setts = SettingsStore.loadSettings(this);

        // The pin must equal the stored preferences password exactly; a mismatch does nothing and
        // shows no message.
        if ( pin.equals(setts.getPreferencesPass())) {
            Intent myIntent = new Intent(this, SettingsActivity.class);
            this.startActivityForResult(myIntent, 3344);
        }
    }

    /**
     * Must run after the sheet options and logoImage are looked up in onCreate, since it attaches
     * listeners to them.
     */
    public final void setupFabSheetListeners()
    {
        // Setup action button listeners.
        newTemplateOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fabSheet.hideSheet();
                // Index 0 with template true makes a blank template, which opens in the template
                // editor once inserted.
                createInspection("New Template",0,true);


            }
        });
        libraryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openLibrary();
                fabSheet.hideSheet();
            }
        });
        importOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file picker opens only when the permission is already granted, but the sheet
                // is hidden either way.
                if (checkStoragePermission())
                {
                    pickXmlFile();
                }
                fabSheet.hideSheet();
            }
        });
        logoImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Unlike the other dialog helpers, this transaction is not added to the back
                // stack.
                android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                AppSettings settings = SettingsStore.loadSettings(context);
                // Non-master users get the purchase dialog unless sync is on and they are
                // authenticated; for example master false, sync on and not authenticated shows the
                // purchase dialog.
                if (!settings.isMasterUser() && (!settings.isKeepSynchronized() || !settings.isAuthenticated() )) {
                    // Create and show the dialog.
                    PowerUserBuyDialogFragment dlg = PowerUserBuyDialogFragment.newInstance(getResources().getString(R.string.lbl_powerImages),false,null);
                    dlg.show(ft, "dialog");
                }
                else
                {
                    // With a logo already set the tap offers deletion; without one it opens the
                    // gallery picker.
                    if (!settings.getReportLogo().isEmpty())
                    {
                        showDeleteLogoDialog();
                    }
                    else
                    {
                        pickPhoto();
                    }
                }
            }
        });

    }

    public void setSearchQuery(String query ){
        // Only the dashboard receives the query, through setStatus; other screens ignore it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment instanceof MainStatsFragment) {
            ((MainStatsFragment) fragment).setStatus(query);
        }
    }
}
