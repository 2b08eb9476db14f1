package bradator.android.activities;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexGroup;

import com.google.android.material.snackbar.Snackbar;

import listeners.DialogResultListener;

import app.core.NetworkUtil;
import app.core.RemoteClient;
import app.core.SyncTask;

import java.util.ArrayList;
import java.util.List;

import bradator.android.R;
import bradator.android.fragments.InformationDialogFragment;
import bradator.android.fragments.NotConnectedDialogFragment;

/**
 * Settings screen built from pref_headers with three preference fragments. It also receives the
 * credentials entered in the password dialog through onCredentialsEntered().
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements DialogResultListener {

    /**
     * Application context, assigned only in onCreate. It stays null until then.
     */
    public Context context;

    /**
     * Syncs with the entered credentials when a network is available. Otherwise it only shows the
     * no_connection message and nothing is stored.
     */
    @Override
    public void onCredentialsEntered(String user, String password) {
        AppSettings settings = SettingsStore.loadSettings(context);
        if (NetworkUtil.isNetworkAvailable(this)) {
            SyncTask syncTask = new SyncTask(this, settings,user, password);
            syncTask.execute();
        } else
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.no_connection), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    public static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value must not be null. bindPreferenceSummary passes "" as the default, so the
            // first call never gets null.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                // Gives -1 when the value is not among the entry values, and the summary is then
                // cleared. The entries must already be set, or every lookup misses.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be persisted.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryListener
     */
    public static void bindPreference(Preference preference) {

        // Set the listener to watch for value changes.
        bindPreferenceSummary(preference);
    }

    /**
     * The preference must not be null, so every key bound here must exist in the inflated XML. The
     * stored value is read as a String with "" as the default.
     */
    public static void bindPreferenceSummary(Preference preference) {

        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so only XLARGE and above count as large.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Uses the multi-pane settings UI on extra-large screens.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        // Any fragment named in pref_headers must also be listed here, or it will not be opened.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || ReportingPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Fills the default-template list with one entry per loaded template, plus a leading empty
         * entry. Entry text and stored value are both the name. With 2 templates, both arrays
         * are ["", name1, name2].
         */
        public final void setupPreferences() {
            ArrayList<Eldanex2> templates = Eldanex2.loadTemplates(getActivity());

            // One extra slot for the empty choice at index 0.
            String entries[] = new String[templates.size() + 1];
            String entryValues[] = new String[templates.size() + 1];

            entries[0] = "";
            entryValues[0] = "";
            int index = 1;


            for (Eldanex2 template : templates) {
                entries[index] = template.getName();
                entryValues[index] = template.getName();
                index++;
            }

            // Add 'general' preferences, defined in the XML file
            addPreferencesFromResource(R.xml.pref_general);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            setHasOptionsMenu(true);
            // Entries are set before bindPreference below so the first summary can find the stored
            // name. The list is left untouched if the key is missing or is not a ListPreference.
            Preference listPref = findPreference("BRADATOR_INS_DEFAULT_TEMPLATE");
            if (listPref instanceof ListPreference) {
                ListPreference lstTemplates = (ListPreference)listPref;
                lstTemplates.setEntries(entries);
                lstTemplates.setEntryValues(entryValues);
            }

            bindPreference(findPreference("BRADATOR_DEFAULT_QUESTION"));
            bindPreference(findPreference("BRADATOR_INS_DEFAULT_TEMPLATE"));
            bindPreference(findPreference("BRADATOR_RPT_DEVICENAME"));
            // The password is not bound to summaryListener, so its value never appears as a
            // summary. Only a mask is shown when it is non-empty. The key must exist, because
            // getContext() is called on the result.
            Preference passPreference = findPreference("BRADATOR_PREFERENCES_PASS");
            String passValue = PreferenceManager.getDefaultSharedPreferences(passPreference.getContext()).getString(passPreference.getKey(), "");
            if (passValue.length() > 0)
                passPreference.setSummary("*********");

            // Replaces the summary with the mask, or clears it when emptied. Returning true still
            // saves the value.
            passPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = newValue.toString();
                    if (value.length() > 0)
                        preference.setSummary("*********");
                    else
                        preference.setSummary("");
                    return true;
                }
            });
        }

        public final void showTermsDialog() {
            InformationDialogFragment infoDlg = InformationDialogFragment
                    .newInstanceWithStrings(getString(R.string.termsconditionstitle),getString(R.string.termsconditions));
            infoDlg.show(getFragmentManager(), "dialog");
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before findPreference, since it inflates pref_general.
            setupPreferences();
            Preference termsPreference = findPreference("BRADATOR_TERMS_CONDITIONS");
            if(termsPreference != null) {
                termsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showTermsDialog();
                        // Returning false leaves the click to default handling after the dialog is
                        // shown.
                        return false;
                    }
                });
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home closes the host activity rather than going back to the header list.
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }
    }

    /**
     * This fragment shows data and sync preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        /**
         * Offers every kind-S group except the one titled LOCAL as a default site. The name is
         * shown and the id is stored. Unlike the template list there is no empty choice. A
         * stored site that is no longer present gets a cleared summary.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ArrayList<EldanexGroup> groups = EldanexGroup.loadAll(getActivity(), EldanexGroup.Kind.S);

            ArrayList<EldanexGroup> filtered = new ArrayList<>();

            for (EldanexGroup g : groups) {
                // getTitle() must not be null.
                if (!g.getTitle().equals("LOCAL")) {
                    filtered.add(g);
                }
            }

            CharSequence entries[] = new CharSequence[filtered.size()];
            CharSequence entryValues[] = new CharSequence[filtered.size()];
            int index = 0;

            for (EldanexGroup site : filtered) {
                entries[index] = site.getName();
                entryValues[index] = site.getId();
                index++;
            }

            // Inflated before any findPreference below.
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);


            // Entries are set before BRADATOR_DEFAULT_SITE is bound further down.
            Preference listPref = findPreference("BRADATOR_DEFAULT_SITE");
            if (listPref instanceof ListPreference) {
                ListPreference lstSites = (ListPreference)listPref;
                lstSites.setEntries(entries);
                lstSites.setEntryValues(entryValues);
            }

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreference(findPreference("BRADATOR_USER_ID"));
            bindPreference(findPreference("BRADATOR_FULL_NAME"));
            // Masked like the general password. This key must exist in pref_data_sync.
            Preference passPreference = findPreference("BRADATOR_USER_PASS");

            String passValue = PreferenceManager.getDefaultSharedPreferences(passPreference.getContext()).getString(passPreference.getKey(), "");
            if (passValue.length() > 0)
                passPreference.setSummary("*********");

            bindPreference(findPreference("BRADATOR_CONN_STRING"));
            bindPreference(findPreference("BRADATOR_DEFAULT_SITE"));
            bindPreference(findPreference("BRADATOR_KEEP_OPTIONS_INDEX"));

            passPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = newValue.toString();
                    if (value.length() > 0)
                        preference.setSummary("*********");
                    else
                        preference.setSummary("");

                    return true;
                }
            });
        }



        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows reporting preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ReportingPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_reporting);
            setHasOptionsMenu(true);

            bindPreference(findPreference("BRADATOR_REPORT_TITLE"));
            bindPreference(findPreference("BRADATOR_REPORT_SUBTITLE"));
            bindPreference(findPreference("BRADATOR_RPT_DISCLAIMERTEXT"));
            bindPreference(findPreference("BRADATOR_RPT_CONFIDENCIALITYTEXT"));
            bindPreference(findPreference("BRADATOR_RPT_PAPERSIZE"));

        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the settings reads in onCredentialsEntered() and onOptionsItemSelected.
        context = this.getApplicationContext();

        // Initialises the database only once, even across repeated creations of this activity.
        if (!DbManager.isInitialized())
            DbManager.init(getApplication());

        setupActionBar();
        // MainActivity re-checks the sync setting when the settings screen returns RESULT_OK.
        setResult(RESULT_OK);


    }


    public final void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Logging out only clears the stored authenticated flag.
     */
    public final void disableFlagAndSave() {
        AppSettings s = SettingsStore.loadSettings(this);
        s.setAuthenticated(false);
        SettingsStore.saveSettings(this, s);
    }

    /**
     * Removes any fragment tagged "dialog" first, so only one such dialog is present. The back
     * stack entry makes Back dismiss it, and show() commits the transaction.
     */
    public final void showSetupFieldsDialog() {
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        final Fragment previousFragment = getFragmentManager().findFragmentByTag("dialog");
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }
        fragmentTransaction.addToBackStack(null);
        // Create and show the dialog
        InformationDialogFragment dialogFragment = InformationDialogFragment
                .newInstance(R.string.ic_dlg_alert, R.string.setup_bradator_server_fields);
        dialogFragment.show(fragmentTransaction, "dialog");
    }

    /**
     * Same single-dialog handling as showSetupFieldsDialog.
     */
    public final void showNotConnectedDialog() {
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        final Fragment previousFragment = getFragmentManager().findFragmentByTag("dialog");
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }
        fragmentTransaction.addToBackStack(null);
        // Create and show the dialog
        NotConnectedDialogFragment dialogFragment = NotConnectedDialogFragment
                .newInstance();
        dialogFragment.show(fragmentTransaction, "dialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        // The title follows the stored authenticated flag. invalidateOptionsMenu() after a logout
        // re-runs this.
        AppSettings settings = SettingsStore.loadSettings(this);
        MenuItem mi = menu.findItem(R.id.action_test);
        boolean authenticated = settings.isAuthenticated();

        if (!authenticated)
            mi.setTitle(R.string.action_login);
        else
            mi.setTitle(R.string.action_logout);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }


        // Checked in order: sync disabled, then already authenticated (log out), then
        // always-ask-password (dialog, whose result arrives in onCredentialsEntered()), then stored user and
        // connection string (sync), else the setup prompt.
        if (id == R.id.action_test) {

            AppSettings settings = SettingsStore.loadSettings(context);


            // Without synchronisation enabled, only the not-connected dialog is shown.
            if (settings.isKeepSynchronized()) {

                if (settings.isAuthenticated()) {
                    disableFlagAndSave();
                    invalidateOptionsMenu();
                    return true;
                }

                if (settings.isAlwaysAskPass()) {
                    if (NetworkUtil.isNetworkAvailable(this)) {
                        RemoteClient.showUserPasswordDialog(this);
                    } else
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.no_connection), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    return true;
                }

                // Both the user id and the connection string must be non-null. Both must be
                // non-empty before the stored password is used.
                if (settings.getUserId().length() > 0 && settings.getConnString().length() > 0) {
                    if (NetworkUtil.isNetworkAvailable(this)) {
                        SyncTask syncTask = new SyncTask(this, settings, settings.getUserId(), settings.getUserPass());
                        syncTask.execute();
                    } else
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.no_connection), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                } else {
                    showSetupFieldsDialog();
                }
            } else {
                showNotConnectedDialog();
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
}
