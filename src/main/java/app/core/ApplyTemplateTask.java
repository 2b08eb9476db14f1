/*
 * Background task that writes a template eldanex to the local database, then copies the routes and
 * behaviours of the current eldanex under it. doInBackground runs applyTemplate, which inserts or
 * updates the template, calls copyEldanexItems and reloads the template by id. onPostExecute then
 * opens or refreshes that template in the attached activity and reports the outcome. The attached
 * activity is shared state that may become null while the task runs, so each database step that
 * needs it first waits for one. A cancelable progress dialog is shown on start and on each
 * re-attach, and dismissed on detach or completion.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;
import bradator.android.activities.InspectionActivity;
import bradator.android.activities.MainActivity;
import bradator.android.activities.EldanexTemplateActivity;

public class ApplyTemplateTask extends ProgressTask<Eldanex2, Void, Boolean> {

    /**
     * Set by showProgressDialog2 and cleared to null on detach.
     */
    public ProgressDialog progressDialog2;
    /**
     * Template being applied; after the write step it is replaced by the row reloaded from the
     * database, and that row is what the activity receives.
     */
    public Eldanex2 template;


    public ApplyTemplateTask(Activity ctx, Eldanex2 template) {
        super(ctx);
        this.template = template;
    }

    public final void copyEldanexItems(DbManager dbmgr, Eldanex2 copy, Eldanex2 original) throws InterruptedException {

        // The wait below polls up to 100 times at 100 ms, about 10 seconds; if no activity
        // attaches in that time, nothing is copied and the method returns quietly.
        int i = 0;
        //------------- Wait for an attached activity
        while (this.activity == null) {
            i++;
            if (i > 100) {
                return;
            }
            Thread.sleep(100);
        }

        // Routes are read from the original eldanex; a null or empty list leaves the copy without
        // items.
        ArrayList<EldanexFilter> routes = original.loadRoutes(this.activity);
        if (routes == null || routes.isEmpty()) return;

        for (EldanexFilter route : routes) {

            // Retrieve behaviours according to a filter.
            i = 0;
            // Checked again before each route, because the activity can detach between iterations.
            while (this.activity == null) {
                i++;
                if (i > 100) {
                    return;
                }
                Thread.sleep(100);
            }

            // Behaviours are loaded before the route is re-keyed below, so they come from the
            // route as read from the original.
            ArrayList<Eldanex> behaviours = route.loadResults(this.activity);

            // Attach the route to the copy
            route.setEldanexId(copy.getEldanexId());
            // The same route object gets a new time-based id, is marked inactive and loses its
            // server id, so the insert creates a new row for the copy.
            route.setItemId(TimestampIds.currentTimeId());
            route.setActiveFlag(0);
            route.setServerId("");
            dbmgr.insertInspectionItem(route);

            // A route without behaviours is still inserted, only empty.
            if (behaviours == null || behaviours.isEmpty()) continue;

            // Paste behaviours
            for (Eldanex behaviour : behaviours) {
                // Each behaviour is linked to the newly inserted route rather than the original
                // one before its own insert.
                behaviour.setSectionId(route.getItemId());
                behaviour.setUuid(TimestampIds.currentTimeId());
                behaviour.setFavorite(1);
                behaviour.reset();
                dbmgr.insertBehaviour(behaviour);
            }
        }
    }

    public final boolean applyTemplate(Eldanex2 current) {

        DbManager dbmgr = null;
        boolean succeeded = false;
        boolean insertNew = false;



        // The template takes the creator of the current eldanex before it is saved.
        template.setCreator(current.getCreator());

        //------------ Set eldanex with new id if inserting a new item
        if (this.template.getEldanexId() == null || this.template.getEldanexId().length() == 0) {
            // A missing or empty id means the template has no row yet: it gets a new time-based
            // id, favorite 0 and no server id, and is inserted; otherwise the existing row is
            // updated.
            insertNew = true;
            this.template.setEldanexId(TimestampIds.currentTimeId());
            this.template.setFavoriteFromInt(0);
            this.template.setServerId("");
        }

        // Replace the code suffix with the first three characters of the site name if needed
        if (this.template.getCode().contains("-LOC") && this.template.getSiteName().length() > 0) {
            // Example: code ABC-LOC with site Harbour becomes ABC-Har, and with site NY becomes
            // ABC-NY. The prefix is the text before the first hyphen, so any further segments are
            // dropped.
            String codeSuffix = (this.template.getSiteName().length() > 3) ? this.template.getSiteName().substring(0, 3) : this.template.getSiteName();
            String codePrefix = (this.template.getCode().split("-"))[0];
            this.template.setCode(codePrefix + "-" + codeSuffix);
        }

        //------------ Write new eldanex in database
        try {
            dbmgr = DbManager.getInstance();
            dbmgr.getSelf();

            long id = insertNew ? dbmgr.insertEldanex(this.template) : dbmgr.updateEldanex(this.template);
            // A positive result from insert or update counts as success, and only then are routes
            // and behaviours copied.
            succeeded = id > 0;
            if (succeeded) {
                this.copyEldanexItems(dbmgr, this.template, current);
            }
        } catch (InterruptedException | SQLException ignored) {
            // A failed write reports failure, a failed copy keeps the written eldanex
            return succeeded;
        }

        //------------ Reload eldanex from database
        try {
            int i = 0;
            //------------- Wait for an attached activity
            while (this.activity == null) {
                i++;
                if (i > 100) {
                    // If no activity attaches within about 10 seconds, the result is failure even
                    // though the write succeeded.
                    return false;
                }
                Thread.sleep(100);
            }
            // Reload by id so onPostExecute hands over the stored row; a reload error is ignored
            // and leaves the in-memory template in place.
            this.template = dbmgr.getEldanex(this.activity, this.template.getEldanexId());
            dbmgr.doNothing();

        } catch (InterruptedException | SQLException ignored) {
        }

        return succeeded;
    }

    @Override
    public Boolean doInBackground(Eldanex2... currentEldanex) {
        // Only the first argument is used; it is the eldanex whose items are copied.
        return applyTemplate(currentEldanex[0]);
    }

    @Override
    public void onPostExecute(Boolean succeeded) {
        super.onPostExecute(succeeded);

        // Without an attached activity there is no dialog or screen to update, so the result is
        // only logged.
        if (this.activity != null) {
            //--------- Close ProgressDialog
            this.progressDialog2.dismiss();

            //--------- Handle result according to Activity
            if (this.activity instanceof MainActivity || this.activity instanceof EldanexTemplateActivity) {
                // Opening the eldanex is guarded separately so that a failure there still lets the
                // snackbar below report the result.
                try {
                    if(succeeded) {
                        if(this.activity instanceof MainActivity) {
                            ((MainActivity) this.activity).openInspectionActivity(this.template, false);
                        } else if(this.activity instanceof EldanexTemplateActivity) {
                            ((EldanexTemplateActivity) this.activity).openEldanex(this.template, false);
                        }
                    }
                } catch (Exception ignored) {
                }

                if (succeeded) {
                    Snackbar.make(this.activity.getWindow().getDecorView().getRootView(), activity.getResources().getString(R.string.eldanex_template_applied), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    Snackbar.make(this.activity.getWindow().getDecorView().getRootView(), activity.getResources().getString(R.string.error_with_eldanex_template), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            } else if (this.activity instanceof InspectionActivity) {
                ((InspectionActivity) this.activity).refreshItems(this.template);
            }
        } else {
            Log.d("ApplyTemplateTask","AsyncTask finished while no Activity was attached.");
        }
    }

    public final void showProgressDialog2() {
        this.progressDialog2 = new ProgressDialog(activity);
        this.progressDialog2.setTitle(activity.getResources().getString(R.string.please_wait));
        this.progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog2.setMessage(activity.getResources().getString(R.string.applying_eldanex_template));
        this.progressDialog2.setIndeterminate(true);
        this.progressDialog2.setCancelable(true);
        this.progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the task itself.
                ApplyTemplateTask.this.cancel(true);
            }
        });
        this.progressDialog2.show();
    }


    @Override
    public void onPreExecute() {
        // Open the progress dialog
        super.onPreExecute();
        this.showProgressDialog2();
    }

    @Override
    public void onAttached() {
        // Shows the dialog again for a newly attached activity, because it was dismissed on
        // detach.
        showProgressDialog2();
    }

    @Override
    public void onDetached() {
        // Hide the progress dialog.
        if(progressDialog2 != null) {
            // Nulling the field lets showProgressDialog2 build a new dialog for the next activity.
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
    }
}
