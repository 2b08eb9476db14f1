/*
 * Refreshes local reference data from the server in the background behind a progress dialog. It
 * logs in, registers this device, downloads the site list and the risk source list, stores each in
 * the database and logs out. Any failed step ends the task early with errorMessage set, and that
 * text is shown in an alert. A successful run in SettingsActivity refreshes its options menu. The
 * login outcome is saved to the stored settings before any later step runs.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.ReportItem;
import app.eldanex.SettingsStore;
import app.eldanex.EldanexGroup;
import bradator.android.R;
import bradator.android.activities.SettingsActivity;

public class SyncTask extends ProgressTask<Void, String, Boolean> {

    public AppSettings session;
    public String username, password, errorMessage;

    public SyncTask(Activity activity, AppSettings s, String user, String pass) {
        super(activity);
        session = s;
        username = user;
        password = pass;

        message = activity.getResources().getString(R.string.fetching_results);
        title = activity.getResources().getString(R.string.please_wait);
        showProgress = true;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Boolean doInBackground(Void... params) {
        Boolean result = true;
        errorMessage = "";
        String resp;

        // A freshly loaded settings copy records the login state and supplies the device values.
        // The session passed in supplies the connection string for login and both downloads.
        AppSettings walkSession = SettingsStore.loadSettings(app);
        publishProgress(app.getResources().getString(R.string.dlg_srv_login_attempt));

        result = WebServiceClient.login(username, password, session.getConnString());

        walkSession.setAuthenticated(result);
        if(result) {
            walkSession.setLoginDone(1);
            walkSession.addLastUserConnected(username);
        }
        // Saved whether login succeeded or not, so a failed attempt stores authenticated as false.
        SettingsStore.saveSettings(app, walkSession);

        if (!result) {
            errorMessage = WebServiceClient.errorLog;
            // A blank server error log falls back to the generic login error text so the alert
            // does not open empty after a login failure.
            if(errorMessage.trim().isEmpty()){
                errorMessage = app.getResources().getString(R.string.dlg_srv_error_login);
            }
            return result;
        }

        publishProgress(app.getResources().getString(R.string.dlg_srv_device_register));
        result = WebServiceClient.registerDevice(walkSession.getConnString(), walkSession.getDeviceId(), walkSession.getDeviceName());

        if (!result) {
            errorMessage = WebServiceClient.errorLog;
            return result;
        }

        publishProgress(app.getResources().getString(R.string.dlg_srv_get_sites));
        resp = WebServiceClient.getFacilities(session.getConnString());

        // parseDefaultResponse judges the raw response first, and only then is it parsed; on
        // failure the parser's last error becomes the message.
        if (EldanexJson.parseDefaultResponse(resp)) {
            syncSites(EldanexJson.parseFacilities(resp));
        }
        else {
            errorMessage = EldanexJson.getLastError();
            return Boolean.FALSE;
        }

        publishProgress(app.getResources().getString(R.string.dlg_srv_get_resource));
        resp = WebServiceClient.getRiskSources(session.getConnString());

        if (EldanexJson.parseDefaultResponse(resp)) {
            syncResources(EldanexJson.parseSources(resp));
        }
        else {
            errorMessage = EldanexJson.getLastError();
            return Boolean.FALSE;
        }

        // Logout is reached only when every step succeeded; each early return leaves it out.
        WebServiceClient.logout(session.getConnString());
        return Boolean.TRUE;
    }

    @Override
    public void onPostExecute(Boolean result){
        super.onPostExecute(result);

        if (!result && activity != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

            alertDialog.setTitle(app.getResources().getString(R.string.dlg_srv_error));
            alertDialog.setMessage(errorMessage);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
        else if (activity != null && activity instanceof SettingsActivity) {
            // On success outside SettingsActivity nothing is shown.
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onProgressUpdate (String... values) {
        if (!values[0].isEmpty()) {
            super.updateProgressMessage(values[0]);
        }
    }

    /**
     * Server groups are matched to stored ones by getId. Matches are updated and new ones
     * inserted. Stored groups the server no longer lists are deleted, except the one titled
     * "LOCAL".
     */
    public final void syncSites(ArrayList<EldanexGroup> groups) {
        DbManager m = DbManager.getInstance();
        m.getSelf();
        boolean found;

        // Matching marks each stored group through setSelected, and the second loop uses that mark
        // to find groups the server left out. Example: the server sends A and B, and B, C and
        // LOCAL are stored. B is updated, A inserted, C deleted and LOCAL kept.
        ArrayList<EldanexGroup> existing = EldanexGroup.loadAll(activity, null);
        for (EldanexGroup srvGroup: groups) {
            found = false;
            for (EldanexGroup exGroup: existing) {
                // Linear search per server item, so the cost grows with the product of both list
                // sizes.
                if (srvGroup.getId().equals(exGroup.getId())) {
                    m.updateFacility(srvGroup);
                    found = true;
                    exGroup.setSelected(true);
                    break;
                }
            }

            if (!found) {
                m.insertFacility(srvGroup);
            }
        }

        for (EldanexGroup exGroup: existing) {
            if (!exGroup.isSelected() && (!exGroup.getTitle().equals("LOCAL"))) {
                exGroup.delete(activity);
            }
        }

        m.doNothing();
    }

    public final void syncResources(ArrayList<ReportItem> resources) {
        DbManager m = DbManager.getInstance();
        m.getSelf();
        boolean found;

        ArrayList<ReportItem> existing = ReportItem.loadItems(activity, null);
        for (ReportItem srvRes: resources) {
            found = false;
            for (ReportItem exRes: existing) {
                // Same match-and-mark scheme as syncSites, keyed by getCode instead of getId.
                if (srvRes.getCode().equals(exRes.getCode())) {
                    m.updateRiskSource(srvRes);
                    found = true;
                    exRes.setSelected(true);
                    break;
                }
            }

            if (!found) {
                m.insertRiskSource(srvRes);
            }
        }

        // Unlike sites, no title is kept here; every unmarked stored source is deleted by its code
        // through the database manager.
        for (ReportItem exRes: existing) {
            if (!exRes.isSelected()) {
                m.deleteRiskSource(exRes.getCode());
            }
        }

        m.doNothing();
    }
}
