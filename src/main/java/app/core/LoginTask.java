/*
 * Background server check with a progress dialog whose outcome drives the calling screen.
 * doInBackground keeps two outputs apart: errorMessage gathers WebServiceClient's debug and error
 * logs for the SD log, and errorDetail keeps only the short reason for the user. onPostExecute
 * then does one of two things. It either shows that reason in a dialog and logs the full text, or
 * it passes username to InspectionActivity.finishSigning or MainActivity.saveInspection, depending
 * on the activity currently attached.
 */
package app.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;

import app.eldanex.AppSettings;
import bradator.android.R;
import bradator.android.activities.InspectionActivity;
import bradator.android.activities.MainActivity;
import bradator.android.fragments.InformationDialogFragment;

/**
 * Logs in, asks the server whether the eldanex identified by token can be closed, then logs out.
 */
public class LoginTask extends ProgressTask<Void, String, Boolean> {

    public AppSettings session;
    public String username, password, token, errorMessage, errorDetail;

    public LoginTask(Activity activity, AppSettings s, String user, String pass, String auth) {
        super(activity);
        session = s;
        username = user;
        password = pass;
        token = auth;
        message = activity.getResources().getString(R.string.dlg_srv_login_attempt);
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
        // Both are reset first because every later step appends to errorMessage.
        errorMessage = errorDetail = "";

        publishProgress(app.getResources().getString(R.string.dlg_srv_login_attempt));
        result = WebServiceClient.login(username, password, session.getConnString());

        if (session.isDebugSynch())
            errorMessage += WebServiceClient.debugLog;

        if (!result) {
            errorMessage += WebServiceClient.errorLog;
            errorDetail = app.getResources().getString(R.string.dlg_srv_error_login);
            errorMessage += errorDetail;
        } else {
            // result is overwritten by the close check, so a good login with a refused close still
            // fails the task.
            result = WebServiceClient.canCloseEldanex(token, session.getConnString());
            if (session.isDebugSynch())
                errorMessage += WebServiceClient.debugLog;

            if (!result) {
                errorMessage += WebServiceClient.errorLog;
                // ioError picks the network message when the call itself failed; otherwise the
                // user sees the not-closable message.
                errorDetail = WebServiceClient.ioError ? app.getResources().getString(R.string.dlg_network_error) : app.getResources().getString(R.string.dlg_item_notclose);
                errorMessage += errorDetail;
            }

            // Logout runs after a successful login whatever the close check returned; a failed
            // login skips it.
            WebServiceClient.logout(session.getConnString());
        }

        return result;
    }

    @Override
    public void onPostExecute(Boolean result){
        super.onPostExecute(result);

        // activity is null while the task is detached, and then neither the dialog, the log write
        // nor the callbacks run.
        if (!result && activity != null) {
            showErrorDialog();
            SdLogger.writeLog(errorMessage);
        }
        else if (result && activity != null) {
            if (activity instanceof InspectionActivity) {
                InspectionActivity inspectionActivity = (InspectionActivity) activity;
                inspectionActivity.finishSigning(username);
            }

            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.saveInspection(username);
            }
        }
    }

    @Override
    public void onProgressUpdate (String... values) {
        // Empty progress strings are ignored so the dialog keeps its current message.
        if (!values[0].isEmpty()) {
            super.updateProgressMessage(values[0]);
        }
    }

    public final void showErrorDialog () {
        if (activity == null)
            return;

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // Removing an earlier fragment tagged dialog in the same transaction keeps only one error
        // dialog on screen.
        Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");

        if (prev != null)
            transaction.remove(prev);

        transaction.addToBackStack(null);

        DialogFragment dialog = InformationDialogFragment.newInstanceWithStrings(app.getResources().getString(R.string.dlg_srv_error), errorDetail);

        dialog.show(transaction, "dialog");
    }
}
