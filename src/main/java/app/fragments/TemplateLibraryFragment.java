/*
 * Lists templates from one of two sources and imports the one the user picks into the local
 * database through DbManager. In public mode the whole index is read once from the cloud database
 * node "templateIndex", cached, and then filtered locally by name or author. In private mode the
 * fragment logs in to a remote server and searches it, moving in steps of ten positions, with
 * entered or stored credentials. The three filter toggles and the private switch each reset the
 * shared paging and search fields and then call refreshTemplates, which picks the cloud or server
 * path. A download either reads the cloud template node and rebuilds it in TemplateImportTask, or
 * fetches it from the server in DownloadTask. Both store the template with its sections and
 * questions under fresh time-based ids and then pass the imported ids to
 * MainActivity.updateLibraryList.
 */
package app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TemplateAdapter;

import app.cloud.CloudDatabase;
import app.cloud.CloudDatabaseSession;
import app.cloud.CloudError;
import app.cloud.CloudMutableData;
import app.cloud.CloudNode;
import app.cloud.CloudTransaction;
import app.cloud.ProgressNotifier;

import app.core.DividerItemDecoration;
import app.core.NetworkUtil;
import app.core.ProgressTask;
import app.core.RemoteClient;
import app.core.TimestampIds;
import app.core.ToastUtil;
import app.core.EldanexJson;

import app.listeners.ActivityLifecycleListener;
import app.listeners.DescriptionListener;

import app.eldanex.AppSettings;
import app.eldanex.Contact;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

import java.util.ArrayList;
import java.util.List;

import bradator.android.R;
import bradator.android.activities.MainActivity;
import bradator.android.fragments.NotConnectedDialogFragment;

/**
 * As a DescriptionListener this fragment is passed as the listener to each TemplateAdapter it
 * builds, and downloadTemplate is the override of that interface.
 */
public class TemplateLibraryFragment extends Fragment implements DescriptionListener {
    /**
     * username and password are set only by setCredentials after a successful server login.
     * searchText and filterType are the search used by the next refresh, and filterType is one of
     * "", "NAME" or "AUTHOR".
     */
    private String username, password, searchText, filterType;
    /**
     * Cache of the cloud template index. Once it is non-null, later public-mode refreshes filter
     * it locally instead of reading the cloud again.
     */
    private List<Contact> contacts;
    private ProgressDialog mProgressDialog;
    /**
     * loggedIn turns true only through setCredentials. privateTemplates selects the server path
     * (true) or the cloud index path (false) in refreshTemplates.
     */
    private boolean loggedIn, privateTemplates;
    /**
     * A 1-based start position, not a page count: the paging buttons move it in steps of 10, and
     * TemplateFetchTask sends it to the server minus one.
     */
    private int currentPage;
    private RecyclerView mRecyclerView;
    private TemplateAdapter mAdapter;
    private ImageView mBtnNext, mBtnBack, btnSearch;
    private TextView recordsText;
    private EditText edtSearch;
    private ToggleButton tb1, tb2, tb3;
    private Switch chkPrivate;
    private TableRow tr1;
    /**
     * Taken in onCreateView and used for every cloud read and download-counter transaction.
     */
    private CloudDatabaseSession databaseSession;
    private View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment starts in public mode, logged out, at position 1, with no filter and no
        // search text.
        privateTemplates = false;
        loggedIn = false;

        currentPage = 1;
        filterType = "";
        searchText = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_template_library, container, false);

        // Views must be bound before anything below, because setupRecyclerView and bindListeners
        // dereference them.
        bindViews();

        // The session must exist before setupRecyclerView, since its refreshTemplates call can go
        // straight to loadTemplateIndex, which reads from this session.
        databaseSession = CloudDatabase.getInstance().getSession();

        setupRecyclerView();
        bindListeners();
        // Disables and clears the search box for the unfiltered mode. This runs after the first
        // refresh has already been started.
        applyFilterMode(1); // Todos
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any spinner so it does not stay over a paused fragment. Read callbacks that
        // arrive later find mProgressDialog null and skip the dismissal.
        dismissProgressDialog();
    }

    /**
     * Moves back ten positions and clamps at 1. For example, 11 becomes 1, and 5 becomes -5 and is
     * then clamped to 1.
     */
    private void retreatPage() {
        currentPage -= 10;
        if (currentPage < 1) {
            currentPage = 1;
        }
        // The list view must exist before a refresh, because refreshTemplates and its task
        // callbacks draw into it.
        if (mRecyclerView != null)
            refreshTemplates();
    }

    /**
     * Moves forward ten positions, for example from 1 to 11. Whether more records exist is not
     * checked here; TemplateFetchTask hides the next button when the last shown position reaches
     * the total.
     */
    private void advancePage() {
        currentPage += 10;
        if (mRecyclerView != null) {
            refreshTemplates();
        }
    }

    /**
     * Maps the checked toggle to the server and local filter key. tb2 gives "NAME", tb3 gives
     * "AUTHOR", and tb1 or no toggle gives "", which filterLocally treats as no filter.
     */
    private String getFilterTypeName() {
        switch (findCheckedFilter()) {
            case 2:
                return "NAME";
            case 3:
                return "AUTHOR";
            default:
                return "";
        }
    }

    /**
     * Looks up every view from root. This must run after root is inflated and before any listener
     * or list setup.
     */
    private void bindViews() {
        try {
            mRecyclerView = root.findViewById(R.id.eldanex_list);
            recordsText = root.findViewById(R.id.edtTitle);
            mBtnNext = root.findViewById(R.id.btnnext);
            mBtnBack = root.findViewById(R.id.btnback);
            btnSearch = root.findViewById(R.id.btnSearch);
            edtSearch = root.findViewById(R.id.edtsearchstr);
            tb1 = root.findViewById(R.id.tb1);
            tb2 = root.findViewById(R.id.tb2);
            tb3 = root.findViewById(R.id.tb3);
            chkPrivate = root.findViewById(R.id.chkPrivate);
            tr1 = root.findViewById(R.id.tr1);
        } catch (Exception e) {
        }
    }

    /**
     * The task captures currentPage now, so later paging does not change a fetch already in
     * progress. The thread pool executor lets it run alongside other AsyncTasks instead of queuing
     * behind them.
     */
    private void startFetchTask(String username, String password) {
        new TemplateFetchTask(getActivity(), this, currentPage, username, password)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Entry point for credentials entered elsewhere. If the login succeeds, TemplateFetchTask
     * stores them through setCredentials, so later refreshes reuse them.
     */
    public void login(String username, String password) {
        startFetchTask(username, password);
    }

    /**
     * Each index entry becomes a Contact holding its name, author, description, template id and
     * language. The resulting list is also cached in contacts for local filtering.
     */
    private void applyTemplateIndex(CloudNode root) {
        // Builds one Contact per child of the index node. Keys not listed in the switch are
        // ignored, and null values become "" through safeString.
        ArrayList<Contact> templateList = new ArrayList<>();
        Contact registro;
        for (CloudNode template : root.getChildren()) {
            registro = new Contact();
            String templateName = safeString(template.getValue());
            for (CloudNode child : template.getChildren()) {
                switch (child.getKey()) {
                    case "Name":
                        registro.setTemplateName(safeString(child.getValue()));
                        break;
                    case "Author":
                        registro.setAuthor(safeString(child.getValue()));
                        break;
                    case "Description":
                        registro.setTemplateDescription(safeString(child.getValue()));
                        break;
                    case "TemplateID":
                        registro.setTemplateId(safeString(child.getValue()));
                        break;
                    case "Language":
                        registro.setLanguage(safeString(child.getValue()));
                        break;
                    case "Numdownloads":
                        // The download count is shifted by one before it is stored as the level;
                        // for example, "4" becomes 5. A value that is not an integer makes
                        // Integer.valueOf throw NumberFormatException.
                        registro.setLevel(Integer.valueOf(safeString(child.getValue())) + 1);
                        break;
                }
            }
            // templateName is the node's own value and is only logged. The displayed name comes
            // from the "Name" child.
            Log.d("Bradator", templateName);
            templateList.add(registro);
        }
        // Assigned before the UI work so the cache is kept even if drawing fails.
        // loadTemplateIndex's success callback iterates this list right after this call.
        contacts = templateList;
        try {
            // The whole index fits on one screen, so both paging buttons are hidden. The records
            // text reads from 1 to the count, of the count; with 42 entries, the arguments are 1,
            // 42, 42.
            mAdapter = new TemplateAdapter(templateList, getActivity(), this,
                    (ActivityLifecycleListener) getActivity().getApplication());
            mBtnBack.setVisibility(View.INVISIBLE);
            mBtnNext.setVisibility(View.INVISIBLE);
            recordsText.setText(String.format(getActivity().getString(R.string.tvw_records_shown), 1, templateList.size(), templateList.size()));
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.d("Bradator", e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the list from the cached contacts without any network access. It is called only
     * after loadTemplateIndex has checked that contacts is non-null.
     */
    private void filterLocally() {
        ArrayList<Contact> filteredList = new ArrayList<>();
        for (Contact contact : contacts) {
            // For "NAME" or "AUTHOR", a contact is kept when the field contains searchText,
            // ignoring case; for example, "ab" matches "Cabin". Any other filterType keeps every
            // contact.
            switch (filterType) {
                case "NAME":
                    // An empty searchText matches every contact, because any string contains "".
                    if (contact.getTemplateName().toLowerCase().contains(searchText.toLowerCase())) {
                        filteredList.add(contact);
                    }
                    break;
                case "AUTHOR":
                    if (contact.getAuthor().toLowerCase().contains(searchText.toLowerCase())) {
                        filteredList.add(contact);
                    }
                    break;
                default:
                    filteredList.add(contact);
                    break;
            }
        }
        // Same display as applyTemplateIndex, but the counts come from the filtered list; for
        // example, 3 matches give 1, 3, 3.
        try {
            mAdapter = new TemplateAdapter(filteredList, getActivity(), this,
                    (ActivityLifecycleListener) getActivity().getApplication());
            mBtnBack.setVisibility(View.INVISIBLE);
            mBtnNext.setVisibility(View.INVISIBLE);
            recordsText.setText(String.format(getActivity().getString(R.string.tvw_records_shown), 1, filteredList.size(), filteredList.size()));
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.d("Bradator", e.getLocalizedMessage());
        }
    }

    /**
     * Chooses the data source. Public mode always goes to loadTemplateIndex. Private mode depends
     * on the stored settings and on network availability, and does nothing at all when
     * keepSynchronized is off.
     */
    private void refreshTemplates() {
        if (privateTemplates) {
            AppSettings appSettings = SettingsStore.loadSettings(getActivity());
            if (appSettings.isKeepSynchronized()) {
                // When a password must be asked each time and none was accepted yet, the user is
                // prompted. That only happens with network; without it a toast is shown.
                if (appSettings.isAlwaysAskPass() && !loggedIn) {
                    if (NetworkUtil.isNetworkAvailable(getActivity()))
                        RemoteClient.showUserPasswordDialog(getActivity());
                    else
                        ToastUtil.showLongToast(getActivity(), getResources().getString(R.string.no_connection));
                } else {
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        // Credentials from a successful login take priority. Otherwise the stored
                        // user id and password are used, but only when both the user id and the
                        // connection string are non-empty; if neither applies, nothing is fetched.
                        if (loggedIn)
                            startFetchTask(username, password);
                        else if (appSettings.getUserId().length() > 0 && appSettings.getConnString().length() > 0)
                            startFetchTask(appSettings.getUserId(), appSettings.getUserPass());
                    } else {
                        ToastUtil.showLongToast(getActivity(), getResources().getString(R.string.no_connection));
                    }
                }
            }
        } else {
            loadTemplateIndex();
        }
    }

    /**
     * The layout manager and divider must be set before any adapter is attached. The
     * refreshTemplates call at the end starts the first load.
     */
    private void setupRecyclerView() {
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        refreshTemplates();
    }

    /**
     * Wires the paging buttons, the search button, the three filter toggles and the private
     * switch. Each handler updates the shared fields before it triggers a refresh.
     */
    private void bindListeners() {
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                advancePage();
            }
        });
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retreatPage();
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applySearchFilters();
            }
        });
        // All three toggles share one listener, which keeps exactly one of them checked.
        tb1.setOnCheckedChangeListener(toggleChangeListener);
        tb2.setOnCheckedChangeListener(toggleChangeListener);
        tb3.setOnCheckedChangeListener(toggleChangeListener);

        chkPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
                // Private mode needs keepSynchronized. Unchecking here runs this listener again
                // with isChecked false, which resets the filters, sets public mode and reloads;
                // the return then skips the rest of this call.
                if (isChecked && !SettingsStore.loadSettings(getActivity()).isKeepSynchronized()) {
                    cButton.setChecked(false);
                    showNotConnectedDialog();
                    return;
                }
                // If tb1 was not already checked, setting it fires toggleChangeListener. That
                // listener refreshes once with the previous privateTemplates value, before the
                // refresh at the end of this handler.
                tb1.setChecked(true);
                tb2.setChecked(false);
                tb3.setChecked(false);
                applyFilterMode(1); // Todos
                edtSearch.setText("");

                // Paging and search are reset before privateTemplates changes, so the new source
                // starts at position 1 with no filter.
                currentPage = 1;
                searchText = "";
                filterType = "";
                privateTemplates = isChecked;
                if (mRecyclerView != null)
                    refreshTemplates();
            }
        });
    }

    /**
     * Behaves like a radio group over tb1, tb2 and tb3: checking one unchecks the other two, and
     * unchecking the only checked one checks it again.
     */
    private final CompoundButton.OnCheckedChangeListener toggleChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
            // Unchecking the siblings runs this listener again with isChecked false. Because
            // cButton is already checked, findCheckedFilter returns its mode and nothing is
            // rechecked there.
            if (isChecked) {
                if (cButton != tb1)
                    tb1.setChecked(false);
                if (cButton != tb2)
                    tb2.setChecked(false);
                if (cButton != tb3)
                    tb3.setChecked(false);
                // The mode is read after the siblings are cleared, so it reflects cButton alone;
                // for example, checking tb3 gives 3.
                int selection = findCheckedFilter();
                applyFilterMode(selection);
                if (mRecyclerView != null)
                    refreshTemplates();
            } else {
                // A return value of 0 means the user unchecked the only checked toggle, so it is
                // checked again and its mode reapplied. This path does not refresh the list.
                if (cButton == tb1) {
                    int selection = findCheckedFilter();
                    if (selection == 0) {
                        tb1.setChecked(true);
                        applyFilterMode(1);
                    }
                }
                if (cButton == tb2) {
                    int selection = findCheckedFilter();
                    if (selection == 0) {
                        tb2.setChecked(true);
                        applyFilterMode(2);
                    }
                }
                if (cButton == tb3) {
                    int selection = findCheckedFilter();
                    if (selection == 0) {
                        tb3.setChecked(true);
                        applyFilterMode(3);
                    }
                }
            }
        }
    };

    /**
     * Mode 1 clears and disables the search box and resets filterType and searchText. Modes 2 and
     * 3 only enable typing; filterType is set when the search button calls applySearchFilters.
     */
    private void applyFilterMode(int mode) {
        Log.e("Bradator", "seleccionado:" + mode);
        if (mode == 1) {
            tr1.setVisibility(View.VISIBLE);
            edtSearch.setText("");
            edtSearch.setEnabled(false);
            filterType = "";
            searchText = "";
        } else {
            tr1.setVisibility(View.VISIBLE);
            edtSearch.setEnabled(true);
        }
    }

    /**
     * Called from TemplateFetchTask's background work after a successful login. Later refreshes
     * then use these credentials instead of the stored ones.
     */
    private void setCredentials(String username, String password) {
        loggedIn = true;
        this.username = username;
        this.password = password;
    }

    /**
     * Applies the typed text and the selected filter from position 1. It also rereads the private
     * switch, so the source follows the switch's current state.
     */
    private void applySearchFilters() {
        currentPage = 1;
        searchText = edtSearch.getText().toString();
        filterType = getFilterTypeName();
        privateTemplates = chkPrivate.isChecked();
        if (mRecyclerView != null)
            refreshTemplates();
    }

    /**
     * Turns a null node value into "" and anything else into its toString form, so the Contact and
     * template setters never receive null.
     */
    private String safeString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Returns the first checked toggle in the order tb1, tb2, tb3, or 0 when none is checked. The
     * toggle listener treats 0 as the case where the user unchecked the last one.
     */
    private int findCheckedFilter() {
        if (tb1.isChecked())
            return 1;
        else if (tb2.isChecked())
            return 2;
        else if (tb3.isChecked())
            return 3;
        else
            return 0;
    }

    /**
     * The cloud index is read only while nothing is cached. After that, each public refresh just
     * filters the cached list.
     */
    private void loadTemplateIndex() {
        if (contacts != null) {
            filterLocally();
            return;
        }
        showProgressDialog();

        // The spinner shown above is dismissed on both success and error.
        databaseSession.child("templateIndex").read(new ProgressNotifier() {
            @Override
            public void onSuccess(CloudNode value) {
                applyTemplateIndex(value);

                // Mark downloaded templates
                DbManager db = DbManager.getInstance();
                // Runs after applyTemplateIndex has set contacts. A contact is flagged when a
                // local template with the same TemplateID exists.
                for (Contact reg : contacts) {
                    if (db.isTemplate(reg.getTemplateId()))
                        reg.setDownloaded(true);
                }
                dismissProgressDialog();
            }

            @Override
            public void onError(CloudError error) {
                // On error nothing is cached, so contacts stays null and the next public refresh
                // tries the read again.
                dismissProgressDialog();
            }
        });
    }

    private void showNotConnectedDialog() {
        // Shown when the private switch is turned on while synchronization is disabled.
        NotConnectedDialogFragment
                .newInstance()
                .show(getActivity().getFragmentManager(), "dialog");
    }

    /**
     * Flags each given template id as downloaded in the current adapter, but only when that
     * adapter is a TemplateAdapter.
     */
    public void mergeCloudTemplates(ArrayList<String> uuidsDwlId) {
        if (mRecyclerView.getAdapter() instanceof TemplateAdapter) {
            for (String templateId : uuidsDwlId) {
                ((TemplateAdapter) mRecyclerView.getAdapter()).markDownloaded(templateId);
            }
        }
        // Runs for any adapter type, so an adapter must already be attached.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Any earlier spinner is closed first, so mProgressDialog holds at most one dialog.
     */
    private void showProgressDialog() {
        dismissProgressDialog();

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle("");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getActivity().getResources().getString(R.string.dlg_retrieving));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        // Cancelling only closes the dialog. The cloud read keeps running, and its callback still
        // runs dismissProgressDialog.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        mProgressDialog.show();
    }

    /**
     * Clearing the field makes repeated calls harmless; onPause and both read callbacks may all
     * call this.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Increments the "Numdownloads" counter in two places, the index entry and the full template
     * node, each in its own transaction. The outcome is only logged.
     */
    private void countDownload(final String templateId) {
        databaseSession.child("templateIndex").child(templateId).child("Numdownloads").runTransaction(new CloudTransaction.Handler() {
            @Override
            public CloudTransaction.Result doTransaction(CloudMutableData mutableData) {
                Object numDownloadsObj = mutableData.getValue();
                // A missing counter is left missing rather than created.
                if (numDownloadsObj == null) {
                    return CloudTransaction.success(mutableData);
                }

                // The value is parsed through toString, so a stored number or numeric string both
                // work; for example, 7 becomes 8.
                long numDownloads = Long.valueOf(numDownloadsObj.toString());
                mutableData.setValue(numDownloads + 1);
                return CloudTransaction.success(mutableData);
            }

            @Override
            public void onComplete(CloudError databaseError, boolean b,
                                   CloudNode dataSnapshot) {
                Log.d("Bradator", "postTransaction:onComplete:" + databaseError);
            }
        });
        // Same increment for the full template node, so both counters grow by one per cloud
        // import.
        databaseSession.child("template").child(templateId).child("Numdownloads").runTransaction(new CloudTransaction.Handler() {
            @Override
            public CloudTransaction.Result doTransaction(CloudMutableData mutableData) {
                Object numDownloadsObj = mutableData.getValue();
                if (numDownloadsObj == null) {
                    return CloudTransaction.success(mutableData);
                }

                long numDownloads = Long.valueOf(numDownloadsObj.toString());
                mutableData.setValue(numDownloads + 1);
                return CloudTransaction.success(mutableData);
            }

            @Override
            public void onComplete(CloudError databaseError, boolean b,
                                   CloudNode dataSnapshot) {
                Log.d("Bradator", "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    /**
     * In public mode the full template is read from the cloud node "template" and imported by
     * TemplateImportTask. In private mode it is fetched from the server by DownloadTask.
     */
    @Override
    public void downloadTemplate(final String templateId) {
        if (!privateTemplates) {
            showProgressDialog();
            databaseSession.child("template").child(templateId).read(new ProgressNotifier() {
                @Override
                public void onSuccess(CloudNode value) {
                    Log.d("Bradator", value.toString());
                    dismissProgressDialog();
                    new TemplateImportTask(getActivity(), value)
                            .execute();
                }

                @Override
                public void onError(CloudError error) {
                    dismissProgressDialog();
                }
            });
        } else {
            // A one-element list, so DownloadTask handles a single template.
            ArrayList<String> selected = new ArrayList<>();
            selected.add(templateId);

            if (selected.size() > 0) {
                // With the private switch on, a download starts only after a successful login;
                // otherwise nothing happens. With the switch off, DownloadTask runs without
                // credentials.
                if (chkPrivate.isChecked()) {
                    if (loggedIn)
                        new DownloadTask(getActivity(), selected, username, password).execute();
                } else
                    new DownloadTask(getActivity(), selected).execute();
            }
        }
    }

    /**
     * Builds a Eldanex2 from a cloud template node and stores it with its sections and
     * questions. It then updates the library list and the download counters.
     */
    private class TemplateImportTask extends ProgressTask<String, Void, Boolean> {
        /**
         * tpl is the cloud template node and datosTemplate is the template rebuilt from it.
         * templatesDwlId collects the TemplateID for MainActivity and stays empty if the node has
         * no TemplateID key.
         */
        CloudNode tpl;
        Eldanex2 datosTemplate;
        ArrayList<String> templatesDwlId;

        TemplateImportTask(Activity activity, CloudNode tpl) {
            super(activity);

            // Configures the inherited ProgressTask fields so a retrieving message is shown while
            // the import runs.
            title = "";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = true;
            this.tpl = tpl;
            templatesDwlId = new ArrayList<>();
        }

        @Override
        public Boolean doInBackground(String... args) {
            datosTemplate = new Eldanex2();
            CloudNode sections = null;

            // The top-level keys fill Eldanex2 fields with other names: Name goes to name, Author
            // to subtitle, Description to creator, TemplateID to title, and Language to comment.
            for (CloudNode child : tpl.getChildren()) {

                switch (child.getKey()) {
                    case "Name":
                        datosTemplate.setName(safeString(child.getValue()));
                        break;
                    case "Author":
                        datosTemplate.setSubtitle(safeString(child.getValue()));
                        break;
                    case "Description":
                        datosTemplate.setCreator(safeString(child.getValue()));
                        break;
                    case "TemplateID":
                        datosTemplate.setTitle(safeString(child.getValue()));
                        templatesDwlId.add(datosTemplate.getTitle());
                        break;
                    case "Language":
                        datosTemplate.setComment(safeString(child.getValue()));
                        break;
                    case "Numdownloads":
                        // The stored version is the cloud download count plus one; for example, 4
                        // becomes 5. No try surrounds this line, unlike the section and question
                        // keys.
                        datosTemplate.setVersion(Integer.valueOf(safeString(child.getValue())) + 1);
                        break;
                    case "Sections":
                        // The sections node is kept and parsed after the loop, so key order in the
                        // node does not matter.
                        sections = child;
                        break;
                }
            }

            if (sections != null) {
                ArrayList<EldanexFilter> sectionList = new ArrayList<>();

                // Each child of Sections becomes an EldanexFilter, and its Questions child becomes
                // that filter's list of results.
                for (CloudNode section : sections.getChildren()) {
                    EldanexFilter secItems = new EldanexFilter();

                    CloudNode questions = null;
                    for (CloudNode sectionChild : section.getChildren()) {
                        // A try around each key means a value with the wrong type, such as a
                        // Weight that is not a Double, loses only that key; the rest of the
                        // section is still read.
                        try {
                            switch (sectionChild.getKey()) {
                                case "Description":
                                    secItems.setTitle(safeString(sectionChild.getValue()));
                                    break;
                                case "Weight":
                                    secItems.setWeight((Double) sectionChild.getValue());
                                    break;
                                case "AnswerRequired":
                                    secItems.setRequired((Boolean) sectionChild.getValue());
                                    break;
                                case "CannotAddFindings":
                                    // Stored inverted: CannotAddFindings true makes
                                    // canAddFindings false.
                                    secItems.setCanAddFindings(!((Boolean) sectionChild.getValue()));
                                    break;
                                case "Questions":
                                    questions = sectionChild;
                                    break;
                                case "Id":
                                    secItems.setItemId(safeString(sectionChild.getValue()));
                                    break;
                            }
                        } catch (Exception ex) {
                            Log.d("Bradator", ex.getLocalizedMessage());
                        }
                    }

                    // A section without Questions is still added, with no results set.
                    if (questions != null) {
                        ArrayList<Eldanex> listQuestions = new ArrayList<>();

                        for (CloudNode question : questions.getChildren()) {
                            Eldanex plnQuestion = new Eldanex();
                            for (CloudNode qChild : question.getChildren()) {
                                try {
                                    switch (qChild.getKey()) {
                                        case "Id":
                                            plnQuestion
                                                    .setUuid(safeString(qChild.getValue()));
                                            break;
                                        case "TemplateID":
                                            plnQuestion
                                                    .setTemplateItemId(safeString(qChild.getValue()));
                                            break;
                                        case "Description":
                                            plnQuestion
                                                    .setQuestionText(safeString(qChild.getValue()));
                                            break;
                                        case "QuestionType":
                                            plnQuestion
                                                    .setType(safeString(qChild.getValue()));
                                            break;
                                        case "NumericValue1":
                                            plnQuestion.setHour((Double) qChild
                                                    .getValue());
                                            break;
                                        case "NumericValue2":
                                            plnQuestion.setMinute((Double) qChild
                                                    .getValue());
                                            break;
                                        case "NumericValue3":
                                            plnQuestion
                                                    .setDay((Double) qChild.getValue());
                                            break;
                                        case "StringValue1":
                                            plnQuestion.setLabelOne(safeString(qChild.getValue()));
                                            break;
                                        case "StringValue2":
                                            plnQuestion
                                                    .setLabelTwo(safeString(qChild.getValue()));
                                            break;
                                        case "StringValue3":
                                            plnQuestion
                                                    .setLabelThree(safeString(qChild.getValue()));
                                            break;
                                        case "AnswerRequired":
                                            plnQuestion.setRequired((Boolean) qChild
                                                    .getValue());
                                            break;
                                        case "Weight":
                                            // A question's Weight is cast to Integer and stored as
                                            // its order, while a section's Weight is cast to
                                            // Double.
                                            plnQuestion.setOrder((Integer) qChild
                                                    .getValue());
                                            break;
                                    }
                                } catch (Exception ex) {
                                    Log.d("Bradator", ex.getLocalizedMessage());
                                }
                            }
                            // A question is added even when some of its keys failed to parse.
                            listQuestions.add(plnQuestion);
                        }
                        secItems.setResults(listQuestions);
                    }
                    sectionList.add(secItems);
                }
                datosTemplate.setRoutes(sectionList);
            }
            if (datosTemplate != null) {
                // "TEMPLATE", with the TemplateID as server id, marks the record as a template.
                // Each section is given the fresh EldanexId too.
                datosTemplate.setSiteCode("TEMPLATE");
                datosTemplate.setServerId(datosTemplate.getTitle());
                datosTemplate.setEldanexId(TimestampIds.currentTimeId());

                // The template row is inserted first. Sections and questions are stored only when
                // that insert returns a positive value.
                DbManager mDbManager = DbManager.getInstance();
                if (isInsertSuccessful(mDbManager, datosTemplate)) {
                    try {
                        ArrayList<EldanexFilter> listaRoutes = datosTemplate.getRoutes();
                        if (listaRoutes != null) {
                            for (EldanexFilter route : listaRoutes) {
                                // Every section points to the parent through the new EldanexId.
                                route.setEldanexId(datosTemplate.getEldanexId());
                                // Each section gets a new time-based id, and its questions point
                                // to it through their section id, so ids must not repeat. The pauses
                                // separate successive currentTimeId calls.
                                route.setItemId(TimestampIds.currentTimeId());
                                Thread.sleep(100);
                                mDbManager.insertInspectionItem(route);
                                ArrayList<Eldanex> results = route.getResults();
                                if (results != null) {
                                    for (Eldanex res : results) {
                                        // The section id must be set after the section gets its
                                        // new item id, because each question refers to that id.
                                        res.setSectionId(route.getItemId());
                                        res.setUuid(TimestampIds.currentTimeId());
                                        Thread.sleep(50);
                                        mDbManager.insertBehaviour(res);
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            return true;
        }

        /**
         * Success means insertEldanex returned a value greater than zero.
         */
        private boolean isInsertSuccessful(DbManager mDbManager, Eldanex2 eldanex2) {
            return mDbManager.insertEldanex(eldanex2) > 0;
        }

        /**
         * On success MainActivity gets the imported TemplateID, and both cloud download counters
         * are incremented for it.
         */
        @Override
        public void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success) {
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).updateLibraryList(templatesDwlId);

                countDownload(datosTemplate.getTitle());
            }
        }
    }

    /**
     * Logs in to the remote server and fetches one page of private templates starting at page.
     * Results already stored locally are marked downloaded.
     */
    private class TemplateFetchTask extends ProgressTask<String, Void, List<Contact>> {
        /**
         * page is the start position captured when the task is built. totalTemplates is written in
         * doInBackground and read in onPostExecute for the paging buttons and the records text.
         */
        private final boolean isAut;
        private final int page;
        private int totalTemplates;
        private final String username, password;
        private final DescriptionListener callback;

        TemplateFetchTask(Activity activity, DescriptionListener callBack, int page, String username, String password) {
            super(activity);

            title = "";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = true;

            this.page = page;
            isAut = true;
            this.username = username;
            this.password = password;

            this.callback = callBack;
        }

        @Override
        public List<Contact> doInBackground(String... args) {
            // Reads filterType and searchText from the fragment while the task runs, so a search
            // typed meanwhile can affect it.
            AppSettings appSettings = SettingsStore.loadSettings(activity);
            List<Contact> result = null;
            try {
                RemoteClient client = new RemoteClient(appSettings);
                if (isAut) {
                    // A successful login stores the credentials on the fragment, so the next
                    // refresh does not prompt again.
                    if (client.login(username, password)) {
                        setCredentials(username, password);
                        Log.e("Bradator", "Valid Login");
                        int versionInterface = client.fetchInterfaceVersion();
                        // Searching requires a server interface version above 3. Otherwise result
                        // stays null and the total is 0, which leads to the empty-list display.
                        if (versionInterface > 3) {
                            // The 1-based position becomes a zero-based offset; for example, 11
                            // becomes 10. The total is read right after the search.
                            result = client.searchTemplates(filterType, searchText, page - 1, true);
                            totalTemplates = EldanexJson.getTemplateCount();
                        } else
                            totalTemplates = 0;
                    } else
                        totalTemplates = 0;
                } else {
                    result = client.searchTemplates(filterType, searchText, page - 1, false);
                    totalTemplates = EldanexJson.getTemplateCount();
                }
                DbManager mDbManager = DbManager.getInstance();
                // A template is matched to local storage by its TemplateID.
                for (Contact reg : result) {
                    if (mDbManager.isTemplate(reg.getTemplateId()))
                        reg.setDownloaded(true);
                }
            } catch (Exception e) {
            }
            // Returns null when the login fails, when the server version is too low, or when an
            // exception occurs.
            return result;
        }

        @Override
        public void onPostExecute(List<Contact> templates) {
            super.onPostExecute(templates);
            try {
                if (templates != null && !templates.isEmpty()) {
                    try {
                        mAdapter = new TemplateAdapter(
                                (ArrayList<Contact>) templates, activity, callback,
                                (ActivityLifecycleListener) getActivity().getApplication());
                        // last is the final position shown. With page 11 and 10 results, last is
                        // 20; if totalTemplates is 25, the next button stays visible.
                        int last = templates.size() + page - 1;
                        // The back button appears only away from position 1.
                        if (page == 1)
                            mBtnBack.setVisibility(View.INVISIBLE);
                        else
                            mBtnBack.setVisibility(View.VISIBLE);
                        if (last < totalTemplates)
                            mBtnNext.setVisibility(View.VISIBLE);
                        else
                            mBtnNext.setVisibility(View.INVISIBLE);
                        recordsText.setText(String.format(activity.getString(R.string.tvw_records_shown), page, last, totalTemplates));
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        Log.d("Bradator", ex.getLocalizedMessage());
                    }
                } else {
                    // Null or empty results hide the list and both buttons and show the empty
                    // message.
                    mRecyclerView.setVisibility(View.GONE);
                    mBtnNext.setVisibility(View.INVISIBLE);
                    mBtnBack.setVisibility(View.INVISIBLE);
                    recordsText.setText(activity.getString(R.string.tvw_templates_empty));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Imports templates by id from the remote server, logging in first when credentials are given.
     * Each id is marked downloading when the task is built and cleared after its own import, or
     * after a failed login.
     */
    private class DownloadTask extends ProgressTask<String, Void, Boolean> {
        /**
         * qLogon says whether the server login and logout happen; it is false for the constructor
         * that takes no credentials. uuidsDwlId holds the template ids to import.
         */
        final String username, password;
        final boolean qLogon;
        final ArrayList<String> uuidsDwlId;

        /**
         * Used when no login is needed; username and password stay empty.
         */
        DownloadTask(Activity activity, ArrayList<String> uuidsDwlId) {
            super(activity);
            Log.e("Bradator", "Descarga creada");
            title = "";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = false;

            qLogon = false;
            username = "";
            password = "";

            this.uuidsDwlId = uuidsDwlId;
            // Every id is marked pending as soon as the task is built, and the list is then
            // redrawn. An adapter must already be attached to mRecyclerView.
            for (String uuidStr : uuidsDwlId)
                app.addPending(uuidStr);

            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        /**
         * Used for private templates; the given credentials are checked in doInBackground before
         * any fetch.
         */
        DownloadTask(Activity activity, ArrayList<String> uuidsDwlId, String username, String password) {
            super(activity);
            Log.e("Bradator", "Descarga creada");
            title = "";
            message = activity.getString(R.string.dlg_retrieving);
            showProgress = false;

            qLogon = true;
            this.username = username;
            this.password = password;
            this.uuidsDwlId = uuidsDwlId;
            for (String uuidStr : uuidsDwlId)
                app.addPending(uuidStr);

            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public Boolean doInBackground(String... str) {
            AppSettings appSettings = null;
            Log.e("Bradator", "Inicio de la descarga");
            appSettings = SettingsStore.loadSettings(activity);
            try {
                Eldanex2 datos = null;
                RemoteClient client = new RemoteClient(appSettings);
                // A failed login imports nothing and returns false, so onPostExecute clears every
                // pending mark.
                if (qLogon && !client.login(username, password)) return false;
                for (String templateId : uuidsDwlId) {
                    datos = client.getTemplate(templateId, qLogon);
                    // A template the server does not return is skipped, but its id still loses its
                    // pending mark below.
                    if (datos != null) {
                        datos.setSiteCode("TEMPLATE");
                        datos.setEldanexId(TimestampIds.currentTimeId());
                        // Here the server id is the requested id, where TemplateImportTask uses
                        // the TemplateID.
                        datos.setServerId(templateId);
                        DbManager mDbManager = DbManager.getInstance();
                        // Sections and questions are stored only when the template insert returns
                        // a positive value, each with its own new time-based id.
                        if (isInsertSuccessful(mDbManager, datos)) {
                            ArrayList<EldanexFilter> listaRoutes = datos.getRoutes();
                            if (listaRoutes != null) {
                                for (EldanexFilter route : listaRoutes) {
                                    route.setEldanexId(datos.getEldanexId());
                                    route.setItemId(TimestampIds.currentTimeId());
                                    Thread.sleep(100);
                                    mDbManager.insertInspectionItem(route);
                                    ArrayList<Eldanex> results = route.getResults();
                                    if (results != null) {
                                        for (Eldanex res : results) {
                                            res.setSectionId(route.getItemId());
                                            res.setUuid(TimestampIds.currentTimeId());
                                            Thread.sleep(50);
                                            mDbManager.insertBehaviour(res);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The pending mark is cleared per id, whether or not that template was stored.
                    app.removePending(templateId);
                }
                // A logout happens only when a login was made.
                if (qLogon) client.logout();
            } catch (Exception ex) {
            }
            Log.e("Bradator", "Fin del doinbackground");
            return true;
        }

        private boolean isInsertSuccessful(DbManager mDbManager, Eldanex2 eldanex2) {
            return mDbManager.insertEldanex(eldanex2) > 0;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            try {
                Log.e("Bradator", "Fin de la descarga");

                // On success MainActivity gets all the requested ids. On failure the pending marks
                // are cleared and the list is redrawn.
                if (success) {
                    if (activity instanceof MainActivity)
                        ((MainActivity) activity).updateLibraryList(uuidsDwlId);
                } else {
                    for (String uuidStr : uuidsDwlId)
                        app.removePending(uuidStr);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }
        }
    }
}
