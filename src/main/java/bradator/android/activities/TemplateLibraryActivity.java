/*
 * Shows a paged list of server templates that can be filtered by name or author, switched between
 * a public listing and a private one that needs a login, and downloaded into the local database.
 * The toggles, switch, search box and paging buttons update page, searchType, searchText and
 * privateMode, then call reloadTemplates. That method starts TemplateListTask either publicly or
 * with saved, stored or prompted credentials. TemplateListTask fetches one page in the background
 * and then rebuilds the adapter, paging buttons and title. downloadTemplate starts
 * TemplateDownloadTask, which copies a template with its routes and results into DbManager and
 * then marks the row as downloaded. An anonymous Firebase sign-in runs on start when no user is
 * signed in, and an auth listener is attached only between onStart and onStop.
 */
package bradator.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TemplateAdapter;
import app.core.ListAction;
import app.core.NetworkUtil;
import app.core.ProgressTask;
import app.core.RemoteClient;
import app.core.TimestampIds;
import app.core.ToastUtil;
import app.core.EldanexJson;
import app.eldanex.AppSettings;
import app.eldanex.Contact;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.listeners.ActivityLifecycleListener;
import app.listeners.DescriptionListener;
import listeners.DialogResultListener;

import java.util.ArrayList;
import java.util.List;

import bradator.android.R;

/**
 * Serves as the DescriptionListener handed to each new TemplateAdapter and as the
 * DialogResultListener that receives entered credentials; the fields below are shared by UI
 * callbacks and both nested tasks.
 */
public class TemplateLibraryActivity extends AppCompatActivity implements DescriptionListener, DialogResultListener {

    public ListAction displayMode = ListAction.DETAIL;
    public RecyclerView templateList;
    /**
     * Replaced wholesale by each non-empty TemplateListTask result; an empty or failed load keeps
     * the previous list object.
     */
    public List<Contact> templates;
    /**
     * Null until the first non-empty load; TemplateDownloadTask checks it before marking rows.
     */
    public TemplateAdapter adapter;
    public TextView titleView;
    public EditText searchField;
    public ImageView nextButton, backButton, searchButton;
    public ToggleButton toggleFirst, toggleSecond, toggleThird;
    public Switch privateSwitch;
    public TableRow toggleRow;
    public FirebaseAuth firebaseAuth;
    public FirebaseAuth.AuthStateListener authListener;
    /**
     * Copy of the private switch, taken only in applySearch; reloadTemplates reads this field, not
     * the switch, so flipping the switch takes effect through applySearch.
     */
    public boolean privateMode;
    /**
     * Set only by saveCredentials after a successful login and reset only in onCreate, so one
     * working login is reused for later private pages and downloads.
     */
    public boolean hasCredentials;
    public String savedUser;
    public String savedPassword;
    /**
     * One-based index of the first record shown, moved in steps of 10; e.g. the second page starts
     * at 11 and is requested as offset 10.
     */
    public int page;
    /**
     * Empty means no filter, otherwise NAME or AUTHOR; this and searchText are snapshots from the
     * last applySearch and are cleared by switchMode(0).
     */
    public String searchType;
    public String searchText;
    public boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_library);
        // Resets paging and search state so the first load lists record 1 onward, with no filter,
        // in public mode.
        initialized=false;
        privateMode=false;
        hasCredentials=false;
        page=1;
        searchType="";
        searchText="";
        Log.d("Bradator","***  TemplateLibraryActivity-Create   *********************************   ****");
        // Initialises the database singleton once per process; the list task later queries it to
        // flag templates already downloaded.
        if(!DbManager.isInitialized())
        {
            DbManager.init(getApplication());
        }
        // bindViews fails only if a lookup or cast throws, and isBundleValid always passes; on
        // failure the activity finishes, but the Firebase setup below still runs.
        if(!bindViews()||!isBundleValid(savedInstanceState))
        {
            finish();
        }
        else
        {
            // setupRecyclerView issues the first load, so the views must already be bound here.
            setupRecyclerView();
            setupListeners();
            setupActionBar();
        }
        firebaseAuth=FirebaseAuth.getInstance();
        // Only logs sign-in changes; it is registered in onStart and removed in onStop.
        authListener=new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth)
            {
                FirebaseUser user=firebaseAuth.getCurrentUser();
                if(user!=null)
                    Log.d("Bradator", "onAuthStateChanged:signed_in:" + user.getUid());
                else
                    Log.d("Bradator", "onAuthStateChanged:signed_out");
            }
        };
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            // The up arrow enabled in setupActionBar closes the activity.
            case android.R.id.home: finish(); return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // The listener is attached before the user check, so the outcome of any anonymous sign-in
        // started below is logged through it.
        firebaseAuth.addAuthStateListener(authListener);
        FirebaseUser user=firebaseAuth.getCurrentUser();
        if(user!=null)
        {
            Log.d("Bradator",user.getUid());
        }
        else
        {
            Log.d("Bradator", "Usuario nulo, llamando a anonimo");
            signInAnonymously();
        }
    }
    @Override
    public void onStop()
    {
        super.onStop();
        if(authListener!=null)
        {
            firebaseAuth.removeAuthStateListener(authListener);
        }
    }

    public final void signInAnonymously()
    {
        // Play Services delivers this completion on the main thread and drops it when the activity
        // stops; a failure shows a short toast, and nothing retries until the next onStart.
        firebaseAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(Task<AuthResult> task)
            {
                if(task.isSuccessful())
                {
                    Log.d("Bradator", "signInAnonymously:success");
                    Log.d("DEBUG", firebaseAuth.getCurrentUser().getUid());
                }
                else
                {
                    Log.w("Bradator", "signInAnonymously:failure", task.getException());
                    Toast.makeText(TemplateLibraryActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public final void setupRecyclerView()
    {
        // Only a vertical layout is set here; the adapter is attached later, and only when a load
        // returns rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        templateList.setLayoutManager(layoutManager);
        Log.d("Bradator", "reloadtemplates desde setViewsData");
        // This first load is public because privateMode is still false from onCreate.
        reloadTemplates();
    }
    public final void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    /**
     * Always accepts, so the finish branch in onCreate depends only on bindViews.
     */
    public final boolean isBundleValid(Bundle bundle) {
        return true;
    }
    public final boolean bindViews()
    {
        // Stays false if any lookup or cast throws; a missing id makes findViewById return null
        // without throwing, which still counts as success.
        boolean isSucceed=false;
        try
        {
            templateList = (RecyclerView)findViewById(R.id.eldanex_list);
            titleView = (TextView) findViewById(R.id.edtTitle);
            nextButton = (ImageView)findViewById(R.id.btnnext);
            backButton= (ImageView)findViewById(R.id.btnback);
            searchButton= (ImageView)findViewById(R.id.btnSearch);
            searchField=(EditText)findViewById(R.id.edtsearchstr);
            toggleFirst = (ToggleButton) findViewById(R.id.tb1);
            toggleSecond = (ToggleButton) findViewById(R.id.tb2);
            toggleThird = (ToggleButton) findViewById(R.id.tb3);
            privateSwitch =(Switch)findViewById(R.id.chkPrivate);
            toggleRow= (TableRow)findViewById(R.id.tr1);
            isSucceed = true;
        }
        catch (Exception ex) {}
        return isSucceed;
    }
    public final void setupListeners()
    {
        // The paging and search buttons only change fields and reload; the toggle state reaches
        // the query only through applySearch.
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goNextPage();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBackPage();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applySearch();
            }
        });
        // One shared listener keeps exactly one of the three toggles on.
        toggleFirst.setOnCheckedChangeListener(toggleListener);
        toggleSecond.setOnCheckedChangeListener(toggleListener);
        toggleThird.setOnCheckedChangeListener(toggleListener);
        privateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Turning the switch on resets the filter to toggle one (list all) and clears the
                // text. switchMode(0) reloads before applySearch updates privateMode, so that load
                // uses the previous mode; applySearch then reloads with the new one.
                if(isChecked)
                {
                    toggleFirst.setChecked(true);
                    toggleSecond.setChecked(false);
                    toggleThird.setChecked(false);
                    switchMode(0);
                    searchField.setText("");
                }
                applySearch();
            }
        });
    }

    /**
     * Loads the current page with a login; the pair is stored only if the server accepts it.
     */
    public void loadTemplates(String username, String password)
    {
        TemplateListTask task=new TemplateListTask(this, page,username,password);
        task.execute();
    }
    // Keeps the toggles mutually exclusive; unchecking the only checked one re-checks it
    public CompoundButton.OnCheckedChangeListener toggleListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Each setChecked(false) below re-enters this listener with isChecked false; by then
            // the new button is on, so getCheckedMode is non-zero and nothing is re-checked.
            if(isChecked)
            {
                if(buttonView!=toggleFirst)toggleFirst.setChecked(false);
                if(buttonView!=toggleSecond)toggleSecond.setChecked(false);
                if(buttonView!=toggleThird)toggleThird.setChecked(false);
                // Name and author searches need the field enabled (switchMode(0) disables it).
                if(getCheckedMode()>1) switchMode(getCheckedMode()-1);
            }
            else
            {
                // Reached when the user turns off the only checked toggle: it is turned back on
                // and switchMode sets the search box state for that toggle.
                if(buttonView==toggleFirst&&getCheckedMode()==0)
                {
                    toggleFirst.setChecked(true);
                    switchMode(0);
                }
                if(buttonView==toggleSecond&&getCheckedMode()==0)
                {
                    toggleSecond.setChecked(true);
                    switchMode(1);
                }
                if(buttonView==toggleThird&&getCheckedMode()==0)
                {
                    toggleThird.setChecked(true);
                    switchMode(2);
                }
            }
        }
    };
    /**
     * Runs a progress dialog while loading one page; the page number is fixed at construction, but
     * searchType and searchText are read from the activity when the background step runs.
     */
    public class TemplateListTask extends ProgressTask<String, Void, List<Contact>>
    {
        /**
         * Total matching records for the query; it is 0 when the login or the interface check
         * fails, and it decides whether the next button shows.
         */
        public int resultCount;
        /**
         * One-based first record index copied from the activity when the task was created.
         */
        public int page;
        public boolean useCredentials;
        public String username;
        public String password;
        public TemplateListTask(Activity activity,int page)
        {
            super(activity);
            title="";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = true;
            this.page=page;
            useCredentials=false;
            this.username="";
            this.password="";
        }
        public TemplateListTask(Activity activity, int page, String username, String password)
        {
            super(activity);
            title="";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = true;
            this.page=page;
            useCredentials=true;
            this.username=username;
            this.password=password;
        }
        @Override
        public List<Contact> doInBackground(String... params)
        {
            AppSettings settings = SettingsStore.loadSettings(this.activity);
            List<Contact>contacts=null;
            try
            {
                RemoteClient client = new RemoteClient(settings);
                // Private path: the private search runs only after a valid login and a server
                // interface version above 3; otherwise null is returned, which onPostExecute shows
                // as the empty state.
                if(useCredentials)
                {
                    boolean isValidLogin=client.login(this.username,this.password);
                    if(isValidLogin)
                    {
                        // Stored only after a successful login, so later private loads and
                        // downloads in downloadTemplate reuse them.
                        saveCredentials(username,password);
                        Log.e("Bradator","Valid Login");
                        int ver=client.fetchInterfaceVersion();
                        if(ver>3)
                        {
                            // page - 1 turns the one-based record index into a zero-based offset,
                            // e.g. page 21 is requested as offset 20.
                            contacts = client.searchTemplates(searchType,searchText, page - 1, true);
                        }
                        else
                        {
                            resultCount=0;
                            return contacts;
                        }
                    }
                    else
                    {
                        resultCount=0;
                        return contacts;
                    }
                }
                else
                {
                    // Public path: no login, and the final false flag asks for public templates.
                    contacts = client.searchTemplates(searchType,searchText, page - 1, false);
                }
                // The total comes from EldanexJson after the search, not from the list size, and
                // drives the next button.
                resultCount = EldanexJson.getTemplateCount();
                // A template is downloaded when a local template keeps its template id as id_sync.
                for (Contact contact : contacts)
                    if (DbManager.getInstance().isTemplate(contact.getTemplateId())) contact.setDownloaded(true);
            }
            catch (Exception ex) {}
            // After a swallowed exception this is null if the search failed, or the fetched list
            // with only some rows flagged if a later step failed.
            return contacts;
        }
        @Override
        public void onPostExecute(List<Contact> contacts)
        {
            super.onPostExecute(contacts);
            try
            {
                // A null or empty result falls to the empty state below, not to an error message.
                if ((contacts != null) && !contacts.isEmpty())
                {
                    templates = contacts;
                    // The list is cast to ArrayList for the adapter; the activity is passed as the
                    // row DescriptionListener and the application as the
                    // ActivityLifecycleListener.
                    adapter = new TemplateAdapter((ArrayList<Contact>) templates, activity, (DescriptionListener)activity, (ActivityLifecycleListener) getApplication());
                    // Number of the last record shown: page 11 with 10 rows gives 20, and with
                    // resultCount 25 the next button stays visible because 20 < 25.
                    int last = page + templates.size() - 1;
                    // Back is hidden only when the page starts at record 1.
                    if (page == 1)
                    {
                        backButton.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        backButton.setVisibility(View.VISIBLE);
                    }
                    if (last < resultCount)
                    {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                    titleView.setText(String.format(activity.getString(R.string.tvw_records_shown), page, last, resultCount));
                    templateList.setAdapter(adapter);
                    templateList.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Empty state: hides the list and both paging buttons, so the user must change
                    // the search or mode to continue.
                    templateList.setVisibility(View.GONE);
                    nextButton.setVisibility(View.INVISIBLE);
                    backButton.setVisibility(View.INVISIBLE);
                    titleView.setText(activity.getString(R.string.tvw_templates_empty));
                }
            }
            catch (Exception ex) {}
        }
    }
    /**
     * Keeps the pair in memory only; it is called from TemplateListTask.doInBackground after a
     * successful login.
     */
    public final void saveCredentials(String user, String pass)
    {
        hasCredentials=true;
        savedUser=user;
        savedPassword=pass;
    }
    /**
     * The single name is wrapped in a list, so the size check always passes. Mode is judged from
     * the switch itself. With the switch on, a download starts only if a login has already
     * succeeded, otherwise the tap does nothing; with it off, no login is needed.
     */
    @Override public void downloadTemplate(String templateName)
    {
        ArrayList<String> selectedTemplates=new ArrayList<>();
        selectedTemplates.add(templateName);
        if(selectedTemplates.size()>0)
        {
            if(privateSwitch.isChecked())
            {
                if(hasCredentials)
                {
                    new TemplateDownloadTask(this,selectedTemplates,savedUser,savedPassword).execute();
                }
            }
            else
            {
                TemplateDownloadTask task=new TemplateDownloadTask(this,selectedTemplates);
                task.execute();
            }
        }
    }
    /**
     * Copies each named template into DbManager in parent-first order: the template row first,
     * then each route under the template's new id, then each route's results under that route's
     * new item id.
     */
    public class TemplateDownloadTask extends ProgressTask<String, Void, Boolean>
    {
        /**
         * Template names to fetch; downloadTemplate always passes exactly one.
         */
        public ArrayList<String> names;
        public boolean useCredentials;
        public String username;
        public String password;
        public TemplateDownloadTask(Activity activity, ArrayList<String> selectedTemplates)
        {
            super(activity);
            title = "";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = true;
            useCredentials=false;
            this.username="";
            this.password="";
            this.names=selectedTemplates;
        }
        public TemplateDownloadTask(Activity activity, ArrayList<String> selectedTemplates,String user, String password)
        {
            super(activity);
            title = "";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = true;
            useCredentials=true;
            this.username=user;
            this.password=password;
            this.names=selectedTemplates;
        }
        @Override
        public Boolean doInBackground(String... strings)
        {
            AppSettings settings = SettingsStore.loadSettings(activity);
            try
            {
                RemoteClient client = new RemoteClient(settings);
                if(useCredentials)
                {
                    // A rejected login returns false before anything is stored.
                    if(client.login(this.username,this.password))
                    {
                        for(String name:names)
                        {
                            Eldanex2 template = client.getTemplate(name,true);
                            if(template!=null)
                            {
                                // Each stored copy gets site code TEMPLATE and a fresh id from
                                // TimestampIds, which its routes then reference.
                                template.setSiteCode("TEMPLATE");
                                template.setEldanexId(TimestampIds.currentTimeId());
                                DbManager db=DbManager.getInstance();
                                // Routes and results are written only if the template insert
                                // reported a stored row.
                                boolean success=saveTemplate(db,template);
                                if(success)
                                {
                                    ArrayList<EldanexFilter>sections=template.getRoutes();
                                    if(sections!=null)
                                    {
                                        for(EldanexFilter section:sections)
                                        {
                                            section.setEldanexId(template.getEldanexId());
                                            // The route's item id is new, and each result below
                                            // copies it into its section id, so results must be
                                            // inserted after the route's item id is set.
                                            section.setItemId(TimestampIds.currentTimeId());
                                            // Pauses between this route's id call and the next id
                                            // call; each result below pauses 50 ms the same way.
                                            Thread.sleep(100);
                                            db.insertInspectionItem(section);
                                            ArrayList<Eldanex>questions=section.getResults();
                                            if(questions!=null)
                                            {
                                                for(Eldanex question:questions)
                                                {
                                                    // Links the result to the route inserted just above
                                                    // before the result gets its own fresh uuid.
                                                    question.setSectionId(section.getItemId());
                                                    question.setUuid(TimestampIds.currentTimeId());
                                                    Thread.sleep(50);
                                                    db.insertBehaviour(question);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        client.logout();
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    // Same storage steps as the private path, but getTemplate is called with false
                    // and there is no login or logout.
                    for(String name:names)
                    {
                        Eldanex2 template = client.getTemplate(name, false);
                        if(template!=null)
                        {
                            template.setSiteCode("TEMPLATE");
                            template.setEldanexId(TimestampIds.currentTimeId());
                            DbManager db=DbManager.getInstance();
                            boolean success=saveTemplate(db,template);
                            if(success)
                            {
                                ArrayList<EldanexFilter> sections = template.getRoutes();
                                if (sections != null)
                                {
                                    for (EldanexFilter section : sections)
                                    {
                                        section.setEldanexId(template.getEldanexId());
                                        section.setItemId(TimestampIds.currentTimeId());
                                        Thread.sleep(100);
                                        db.insertInspectionItem(section);
                                        ArrayList<Eldanex>questions=section.getResults();
                                        if(questions!=null)
                                        {
                                            for(Eldanex question:questions)
                                            {
                                                question.setSectionId(section.getItemId());
                                                question.setUuid(TimestampIds.currentTimeId());
                                                Thread.sleep(50);
                                                db.insertBehaviour(question);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            catch (Exception ex){ return false; }
            // A rejected login or any exception returns false.
            return true;
        }
        /**
         * A row id above 0 counts as stored; any other value keeps the template's routes from
         * being written.
         */
        public final boolean saveTemplate(DbManager manager,Eldanex2 eldanex)
        {
            long rowID = manager.insertEldanex(eldanex);
            return rowID>0;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            try
            {
                // Unboxing is sound here because doInBackground returns only true or false.
                boolean success=result;
                if(success&&adapter!=null)
                {
                    // success is also true after a failed fetch: only stored templates are marked.
                    for(String name:names) if(DbManager.getInstance().isTemplate(name)) adapter.markDownloaded(name);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {}
        }
    }
    /**
     * Loads the current page with the given pair; the pair is saved for reuse only if the server
     * accepts it.
     */
    @Override public void onCredentialsEntered(String username, String password)
    {
        loadTemplates(username,password);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Snapshots the text box, active toggle and private switch into the fields every later reload
     * uses, and restarts at record 1; paging reuses these snapshots, so text typed later applies
     * only after the next search.
     */
    public final void applySearch()
    {
        page=1;
        searchText=searchField.getText().toString();
        searchType=computeSearchType();
        privateMode=privateSwitch.isChecked();
        if(templateList!=null)
        {
            reloadTemplates();
        }
    }
    /**
     * Returns 1, 2 or 3 for the first checked toggle in that order, or 0 when none is on.
     */
    public int getCheckedMode()
    {
        int mode=0;
        if(toggleFirst.isChecked()) return 1;
        else if(toggleSecond.isChecked()) return 2;
        else if(toggleThird.isChecked()) return 3;
        return mode;
    }
    /**
     * Maps the toggle to the server filter: toggle two gives NAME, toggle three gives AUTHOR, and
     * toggle one or none gives an empty type, meaning no filter.
     */
    public String computeSearchType()
    {
        String searchType="";
        int buttonId=getCheckedMode();
        switch (buttonId)
        {
            case 2: searchType="NAME";break;
            case 3: searchType="AUTHOR";break;
        }
        return searchType;
    }
    /**
     * Advances the first record index by one page of 10, e.g. 1 to 11; the button is only visible
     * when more records exist.
     */
    public final void goNextPage()
    {
        page=page+10;
        if(templateList!=null)
        {
            reloadTemplates();
        }
    }
    public final void goBackPage()
    {
        // Clamped so that stepping back from e.g. 5 lands on 1, not -5.
        page=page-10;
        if(page<1)
        {
            page=1;
        }
        if(templateList!=null)
        {
            reloadTemplates();
        }
    }
    public final void reloadTemplates()
    {
        Log.d("Bradator","reloadtemplates");
        // Private mode loads only when keep-synchronized is on; otherwise nothing loads and no
        // message appears.
        if(privateMode)
        {
            AppSettings settings = SettingsStore.loadSettings(this);
            if(settings.isKeepSynchronized())
            {
                // With always-ask on and no saved login, an online device gets the user and
                // password prompt, and the load waits for onCredentialsEntered.
                if (settings.isAlwaysAskPass() && !hasCredentials)
                {
                    if(NetworkUtil.isNetworkAvailable(this))
                    {
                        RemoteClient.showUserPasswordDialog(this);
                    }
                    else
                    {
                        ToastUtil.showLongToast(this, getResources().getString(R.string.no_connection));
                    }
                }
                else
                {
                    if(NetworkUtil.isNetworkAvailable(this))
                    {
                        if (hasCredentials)
                        {
                            loadTemplates(savedUser, savedPassword);
                        }
                        else
                        {
                            // Without a saved login, the stored settings user is used only when
                            // both the user id and the connection string are non-empty; otherwise
                            // nothing loads.
                            if ((settings.getUserId().length() > 0) && (settings.getConnString().length() > 0))
                            {
                                loadTemplates(settings.getUserId(), settings.getUserPass());
                            }
                        }
                    }
                    else
                    {
                        ToastUtil.showLongToast(this, getResources().getString(R.string.no_connection));
                    }
                }
            }
        }
        else
        {
            // Public mode loads without a network check; a failed fetch shows the empty state.
            TemplateListTask task;
            task=new TemplateListTask(this, page);
            task.execute();
        }
    }
    /**
     * Mode 0 (list all) disables and clears the search box, clears the stored filter and reloads
     * at the current page; modes 1 and 2 only enable the box and wait for a search.
     */
    public final void switchMode(int selected)
    {
        Log.e("Bradator", "seleccionado:"+selected);
        if(selected==0)
        {
            toggleRow.setVisibility(View.VISIBLE);
            searchField.setText("");
            searchField.setEnabled(false);
            searchType="";
            searchText="";
            reloadTemplates();
        }
        else
        {
            toggleRow.setVisibility(View.VISIBLE);
            searchField.setEnabled(true);
        }
    }
}
