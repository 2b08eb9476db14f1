package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;

import bradator.android.R;
import bradator.android.activities.InspectionActivity;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

/**
 * Copies a eldanex with all its routes and findings into a new record, optionally marked as a
 * template. A cancelable spinner dialog runs meanwhile, and cancelling it cancels the task.
 */
public class SaveEldanexTask extends ProgressTask <Void, String, Boolean> {
    //region FIELDS AND PROPERTIES
    public Eldanex2 eldanex;
    public String name;
    public String description;
    public boolean asTemplate;
    //endregion

    //region CONSTRUCTORS
    public SaveEldanexTask(Activity activity, Eldanex2 eldanex, String name, String description, boolean asTemplate) {
        super(activity);
        this.eldanex = eldanex;
        this.name = name;
        this.description = description;
        this.asTemplate = asTemplate;
    }
    //endregion

    //region OVERRIDES
    @Override
    public void showProgressDialog() {
        createProgressDialog();
    }

    @Override
    public void dismissProgressDialog() {
        // Clears the field after dismissing, so a second call does nothing.
        if(progressDialog4 != null) {
            progressDialog4.dismiss();
            progressDialog4 = null;
        }
    }

    @Override
    public Boolean doInBackground(Void... params) {
        return saveEldanex();
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        if(activity != null) {
            progressDialog4.dismiss();

            if(activity instanceof InspectionActivity) {
                // Refreshes the form only after a successful copy. Exceptions from the refresh are
                // swallowed so they cannot break the task's completion.
                if(aBoolean) {
                    try {
                        ((InspectionActivity) activity).refreshForm();
                        ((InspectionActivity) activity).rebuildItemList();
                    } catch (Exception ignored) {}
                } else {
                    ToastUtil.showShortToast(activity.getApplicationContext(), activity.getResources().getString(R.string.error_with_eldanex_template));
                }
            }
        } else {
            Log.d("SaveAsTemplateTask", "AsyncTask finished while no Activity was attached.");
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        createProgressDialog();
    }
    //endregion

    public final boolean saveEldanex () {
        DbManager DB = DbManager.getInstance();
        DB.open(); //try to open or create
        if(activity == null) return false;
        // The source is reloaded from the database by id, and the edits below apply to the loaded
        // object.
        Eldanex2 saveData = DB.getEldanex(activity, eldanex.getEldanexId());
        DB.close(); //close db
        boolean result = false;

        //update data
        saveData.setName(name);
        // The entered name goes into the name field and the entered description into the creator
        // field.
        saveData.setCreator(description);

        //create new template
        saveData.setEldanexId(TimestampIds.currentTimeId());
        // A new time-based id was just assigned, so the insert below creates a separate record.
        // Only a template copy gets the TEMPLATE marker in the site code.
        if(asTemplate)
            saveData.setSiteCode("TEMPLATE");
        // The copy never counts as synced from the server and has no server id.
        saveData.setFavoriteFromInt(0);
        saveData.setServerId("");

        //save new template data
        try {
            DB.open();
            // Only a positive return counts as a successful insert. Otherwise no routes are copied
            // and the result stays false.
            if(DB.insertEldanex(saveData) > 0) {
                result = true;

                //save routes
                if(!saveFindings(DB, saveData, eldanex))
                    return false;

                result = true;
            }
            DB.close();
        } catch (InterruptedException | SQLException e) {
            // The database is closed on these failures as well, and a partial copy is no
            // success. The InterruptedException comes from the pauses in saveFindings.
            result = false;
            DB.close();
        }

        return result;
    }

    /**
     * Gives every route of oldData a new item id and points it at saveData's id. Each finding is
     * then re-pointed at its route's new item id. Returns false only when the activity is gone. A
     * null or empty route list copies nothing and returns true.
     */
    public final boolean saveFindings(DbManager DB, Eldanex2 saveData, Eldanex2 oldData) throws InterruptedException {
        if(activity == null) return false;
        //load routes
        final ArrayList<EldanexFilter> routes = oldData.loadRoutes(activity);
        if(routes != null && !routes.isEmpty()) {
            for(EldanexFilter filter : routes) {
                // The activity is checked again for each route because it can detach while the
                // loop runs.
                if(activity == null) return false;
                //load findings
                ArrayList<Eldanex> findings = filter.loadResults(activity);

                //change data
                filter.setEldanexId(saveData.getEldanexId());
                // This new item id is what the findings below store as their section id, which
                // links them to the copied route.
                filter.setItemId(TimestampIds.currentTimeId());
                filter.setActiveFlag(0);
                filter.setServerId("");

                //save filter
                Thread.sleep(100);
                // Because of the sleep just before this insert, an interrupt during the copy ends
                // it with InterruptedException.
                DB.insertInspectionItem(filter);

                //save findings
                if(findings != null && !findings.isEmpty()) {
                    for(Eldanex item : findings) {
                        item.setSectionId(filter.getItemId());
                        // Each copied finding gets its own new uuid, so it never shares one with
                        // its source.
                        item.setUuid(TimestampIds.currentTimeId());
                        item.setFavorite(0);
                        item.reset();

                        Thread.sleep(50);
                        DB.insertBehaviour(item);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Requires a non-null activity. Each call replaces progressDialog4 with a new dialog.
     * Cancelling by back press or touch cancels the task through the listener.
     */
    public final void createProgressDialog() {
        progressDialog4 = new ProgressDialog(activity);
        progressDialog4.setTitle(activity.getResources().getString(R.string.please_wait));
        progressDialog4.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if(asTemplate)
            progressDialog4.setMessage(activity.getResources().getString(R.string.dlg_savingTemplate));
        else
            progressDialog4.setMessage(activity.getResources().getString(R.string.dlg_savingInspection));
        progressDialog4.setIndeterminate(true);
        progressDialog4.setCancelable(true);
        progressDialog4.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SaveEldanexTask.this.cancel(true);
            }
        });
        progressDialog4.show();
    }

    //region VARIABLES
    public ProgressDialog progressDialog4;
    //endregion
}
