/*
 * Base for background tasks that show an optional spinner dialog while they run and can be moved
 * between activity instances. The task registers itself with the application in onPreExecute and
 * unregisters in onPostExecute or onCancelled. attachActivity swaps the activity, dropping the
 * dialog on detach and redrawing it on attach. Subclasses set title, message and showProgress in
 * their constructor, before execute, because onPreExecute reads them.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import bradator.android.BradatorApplication;

public abstract class ProgressTask<TParams, TProgress, TResult> extends
        AsyncTask<TParams, TProgress, TResult> {

    public BradatorApplication app;
    public Activity activity;
    public ProgressDialog progressDialog;

    public boolean showProgress = false;
    public String title = "", message = "";

    public ProgressTask(Activity act) {
        activity = act;
        // The activity must be non-null here since its application is read at once.
        app = (BradatorApplication)activity.getApplication();
    }

    public void onAttached() {}
    public void onDetached() {}

    public void attachActivity(Activity act) {
        activity = act;

        // A null activity means the old one is gone; the dialog is dismissed so it is not left
        // tied to it.
        if (activity == null) {
            if(progressDialog!=null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            onDetached();
        } else {
            if (showProgress) {
                showProgressDialog();
            }
            onAttached();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showProgressDialog(){
        // An earlier dialog is dismissed first so at most one is open.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog){
                // Cancelling the dialog cancels the task, so AsyncTask calls onCancelled instead
                // of onPostExecute.
                ProgressTask.this.cancel(true);
            }
        });
        progressDialog.show();
    }

    public void updateProgressMessage(String msg){
        // only update while a progress dialog exists
        if (progressDialog!=null) progressDialog.setMessage(msg);
    }

    @Override
    public void onPreExecute(){
        app.registerCallback(activity, this);
        if (showProgress){
            showProgressDialog();
        }
    }

    @Override
    public void onCancelled(){
        app.unregisterCallback(this);
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPostExecute(final TResult result){
        app.unregisterCallback(this);
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
