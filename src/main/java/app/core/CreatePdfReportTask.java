/*
 * Generates a PDF report for an Eldanex2 off the main thread and opens it when done. The
 * constructor loads each route's results, fixes the output path and sets the wait dialog text.
 * doInBackground builds the report with AuditReport and returns whether it succeeded.
 * onPostExecute then checks that an activity is still attached. If so and the PDF was created, it
 * takes one report credit from the settings for a non-power user, saves them, and passes the path
 * to the attached screen.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import java.util.ArrayList;

import bradator.android.BradatorApplication;
import bradator.android.R;
import bradator.android.activities.InspectionActivity;
import bradator.android.activities.MainActivity;
import app.eldanex.AppSettings;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

/**
 * Builds the PDF report for a eldanex in the background, then opens it. For non-power users, it
 * also uses up one report credit.
 */
public class CreatePdfReportTask extends ProgressTask<Void, String, Boolean> {

    public Eldanex2 template;
    public AppSettings inspection;
    public String pdfPath;
    public ProgressDialog progressDialog3;
    public boolean powerUser;

    public CreatePdfReportTask(Activity activity, Eldanex2 eldanex, AppSettings inspection, boolean poweruser) {
        super(activity);

        powerUser = poweruser;
        template = eldanex;
        this.inspection = inspection;

        // Results are loaded here on the calling thread, with the activity, before the background
        // work reads the routes.
        ArrayList<EldanexFilter> items = eldanex.getRoutes();
        if (items != null) {
            for (EldanexFilter item : items) {
                item.loadResults(activity);
            }
        }

        // The file name is the eldanex id. doInBackground derives the same path, and
        // onPostExecute opens it.
        pdfPath = StorageUtil.getDownloadPath(app, eldanex.getEldanexId() + ".pdf");

        // Reports a PDF generation event whose detail text records the power-user flag.
        BradatorApplication.getInstance().onPurchaseUpdate("Android", "Generating PDF", poweruser ? "Power User: true" : "Power User: false");

        // Fills the inherited dialog title and message with the wait strings and asks for the
        // progress display.
        title = this.activity.getResources().getString(R.string.please_wait);
        message = this.activity.getResources().getString(R.string.building_report);
        showProgress = true;
    }

    @Override
    public Boolean doInBackground(Void... params) {

        // Stays false unless createPdf returns true. A false result writes the report's log, and
        // any exception also leaves it false.
        boolean report = false;

        try {
            String pdfPath = StorageUtil.getDownloadPath(app, template.getEldanexId() + ".pdf");
            AuditReport auditReport = new AuditReport(app, template, inspection, pdfPath, powerUser);
            if (auditReport.createPdf()) {
                report = true;
            } else {
                SdLogger.writeLog(auditReport.getLog());
            }
        } catch (Exception ex) {

        }
        // Ends the log session whether or not the report was built.
        SdLogger.endLogSession();

        return report;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(String... values) {
        if (null != this.activity) {
            // Shows the first progress value as the dialog message.
            progressDialog3.setMessage(values[0]);
        } else {
            Log.d("CreatePdfReportTask", "Progress updated while no Activity was attached.");
        }
    }

    @Override
    public void onPostExecute(Boolean created) {
        super.onPostExecute(created);

        if (null != this.activity) {
            // A credit is spent only when a non-power user's build succeeds, and the settings are
            // saved at once so the new count persists.
            if (!powerUser && created) {
                inspection.subtractReports(1);
                SettingsStore.saveSettings(activity, inspection);
            }

            if (created) {
                // Only these two screens can open the file; any other activity gets no viewer.
                if (activity instanceof InspectionActivity) {
                    ((InspectionActivity) activity).openPdf(pdfPath);
                } else if (activity instanceof MainActivity) {
                    ((MainActivity) activity).openPdf(pdfPath);
                }
            }
        } else {
            Log.d("CreatePdfReportTask", "AsyncTask finished while no Activity was attached.");
        }
    }
}
