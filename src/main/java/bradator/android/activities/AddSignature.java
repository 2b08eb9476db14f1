/*
 * Lets the user draw a signature on a panel and type the signer's name, then saves the drawing as
 * a PNG and records the name and the file path on the object being signed. onCreate runs
 * initPanel, restoreState and loadSignatureText in that order, and finishes early if either of the
 * first two fails. On save, saveSignature crops the shared static path to its bounds, draws it
 * into a bitmap and hands that to SaveSignatureTask. The task writes the file in the background,
 * then updates the activity's object and finishes the screen. Leaving without saving goes through
 * ConfirmDialogFragment, whose Yes answer clears the shared path.
 */
package bradator.android.activities;

import androidx.appcompat.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;

import app.core.ProgressTask;
import app.core.StorageUtil;
import app.core.ToastUtil;

import bradator.android.R;
import bradator.android.components.PhotoPanelNew;
import bradator.android.fragments.InformationDialogFragment;

/**
 * Screen for drawing a signature and naming the signer, for either a Eldanex2 or a Eldanex;
 * restoreState sets exactly one of them. The strokes live in the static PhotoEditNew.drawPath, so
 * they outlive this activity unless reset.
 */
public class AddSignature extends AppCompatActivity {
    /**
     * Set to this in onCreate; it is the activity handed to SaveSignatureTask when saving starts.
     */
    public Activity activity;

    public Eldanex2 eldanex;
    public Eldanex behaviour;

    public ActionBar actionBar;

    public PhotoPanelNew photoPanel;

    public EditText signatureField;

    /**
     * Yes/No dialog whose answers are passed back to the AddSignature given through
     * attachActivity, or to its host when the system recreated it.
     */
    public static class ConfirmDialogFragment extends DialogFragment{

        public AddSignature activity;

        /**
         * Title and message resource ids go into the arguments bundle rather than into fields, so
         * a dialog the system rebuilds after recreation still finds them.
         */
        public static ConfirmDialogFragment newInstance(int titleId, int messageId) {
            ConfirmDialogFragment frag = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", titleId);
            args.putInt("message", messageId);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Call before show so the buttons answer this screen; without it onCreateDialog falls back
         * to the host activity.
         */
        public void attachActivity(AddSignature activity) {
            this.activity = activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // a dialog recreated with the screen answers the new screen
            if (activity == null) activity = (AddSignature) getActivity();
            int dialogTitle = getArguments().getInt("title");
            int dialogMessage = getArguments().getInt("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(R.string.dlg_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    activity.onConfirmAccepted();
                                }
                            }
                    )
                    .setNegativeButton(R.string.dlg_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    activity.onConfirmDeclined();
                                }
                            }
                    )
                    .create();
        }
    }

    public void onConfirmAccepted() {
        PhotoEditNew.drawPath.reset();    //clear drawing before exit.
        finish();
    }

    public void onConfirmDeclined() {

    }

    /**
     * Any exception while configuring the bar returns false, which onCreate ignores. It also turns
     * title display back on after onCreate switched it off, so the signature title is shown.
     */
    public final boolean setupActionBar() {
        boolean res = true;
        try {
            actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.tvw_enter_signature);
            }
        }
        catch (Exception x) {
            res = false;
        }
        return res;
    }

    /**
     * Returns false on any exception, for example when findViewById finds no panel and reading its
     * thread throws, which makes onCreate finish. Colors are set only when the panel's drawing
     * thread exists, and isDrawing is a static flag on PhotoEditNew rather than state of this
     * screen.
     */
    public final boolean initPanel() {
        boolean res = true;

        try {
            //init photo panel
            photoPanel = findViewById(R.id.panel);

            if (photoPanel.thread != null) {
                photoPanel.getThread().backgroundColor = Color.WHITE;
                photoPanel.getThread().setSelectedColor(Color.BLACK);
            }

            PhotoEditNew.isDrawing = true;
            signatureField = (EditText) findViewById(R.id.edtSignature);
        }
        catch (Exception x) {
            res = false;
        }
        return res;
    }

    /**
     * Returns false, so onCreate finishes, when neither a Eldanex2 nor a Eldanex is found. A
     * non-empty saved state is read instead of the intent, and ELDANEX is checked before
     * BEHAVIOUR.
     */
    public final boolean restoreState(Bundle savedInstanceState) {
        boolean res = false;
        try {
            //null if new else object
            if (savedInstanceState == null || savedInstanceState.isEmpty()) {
                if (getIntent().hasExtra("ELDANEX"))
                    eldanex = (Eldanex2) getIntent().getSerializableExtra("ELDANEX");
                else if (getIntent().hasExtra("BEHAVIOUR"))
                    behaviour = (Eldanex) getIntent().getSerializableExtra("BEHAVIOUR");
                else
                    return res;
            }
            else {
                if (savedInstanceState.containsKey("ELDANEX"))
                    eldanex = (Eldanex2) savedInstanceState.getSerializable("ELDANEX");
                else if (savedInstanceState.containsKey("BEHAVIOUR"))
                    behaviour = (Eldanex) savedInstanceState.getSerializable("BEHAVIOUR");
                else
                    return res;
            }

            // Reached only when one of the two objects was read; an exception while reading or
            // casting skips this line, so res stays false.
            res = true;
        }
        catch (Exception x) {

        }
        return res;
    }

    /**
     * A non-empty signer name wins; an empty one falls back to the full name from settings. The
     * Eldanex branch shows its signature text as it is.
     */
    public final void loadSignatureText() {

        AppSettings settings = SettingsStore.loadSettings(this);
        if (eldanex != null) {
            this.signatureField.setText(eldanex.getSignedBy());
            // For example, an empty signer name is shown for an instant and then replaced by the
            // full name from settings, while a stored name stays in the field.
            if (!eldanex.getSignedBy().isEmpty())
                return;
            this.signatureField.setText(settings.getFullName());
        }
        else if (behaviour != null) {
            this.signatureField.setText(behaviour.getSignatureText());
        }
    }

    public final void onSignatureReady() {
    }

    public final boolean saveSignature() {

        // Passing true asks for exact bounds, so the bitmap matches the drawn path's extent rather
        // than its control points.
        RectF rect = new RectF();
        //bounding rectangle
        PhotoEditNew.drawPath.computeBounds(rect, true);

        Bitmap sig;
        boolean hasArea = false;
        // Width and height are truncated to int, so an empty path, or one with no extent in either
        // direction, gives a 10x10 bitmap that is never drawn on and stays fully transparent. In
        // that case drawPath is not reset here.
        if ((int) rect.width() == 0 || (int) rect.height() == 0) {
            sig = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
        else {
            sig = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
            hasArea = true;
        }

        //draw path into new image
        if (hasArea) {
            Canvas canvas = new Canvas(sig);
            canvas.drawColor(Color.WHITE);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(10);

            // Worked example: bounds left 40, top 100, right 340, bottom 220 give a 300x120
            // bitmap, and translating by (-40, -100) moves the path's top-left corner to (0, 0) so
            // it fits the bitmap. The transform changes the shared static path itself, which is
            // one reason it is reset right after drawing.
            float dx = 0 - rect.left;
            float dy = 0 - rect.top;
            Matrix matrix = new Matrix();
            matrix.setTranslate(dx, dy);
            PhotoEditNew.drawPath.transform(matrix);

            canvas.drawPath(PhotoEditNew.drawPath, paint);
            PhotoEditNew.drawPath.reset();
        }

        // save picture
        if (eldanex != null) {
            eldanex.setSignedBy(signatureField.getText().toString());
            new SaveSignatureTask(activity, eldanex, sig).execute();
        }
        else if (behaviour != null) {
            behaviour.setLabelThree(signatureField.getText().toString());
            behaviour.setDateType(Eldanex.DateType.R);
            new SaveSignatureTask(activity, behaviour, sig).execute();
        }
        // Always true, including the blank-bitmap case, so the menu handler reports the save item
        // as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_signature);

        // The database manager is set up here only if no earlier screen in the process has done
        // it.
        if (!DbManager.isInitialized())
            DbManager.init(getApplication());

        activity = this;

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The order matters: because of the short-circuit, restoreState runs only once the panel
        // and signature field exist, and loadSignatureText needs both the field and the restored
        // object.
        if (!initPanel() || !restoreState(savedInstanceState)) {
            finish();
            return;
        }

        loadSignatureText();

        onSignatureReady();

        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_save:

                AppSettings settings = SettingsStore.loadSettings(this);
                // A name made only of spaces counts as empty. The information dialog blocks the
                // save unless the settings allow an empty signature.
                if (signatureField.getText().toString().trim().isEmpty() && !settings.isAllowSignatureEmpty()) {
                    //Signature field needs to be non empty
                    InformationDialogFragment dialog = InformationDialogFragment.newInstance(
                            R.string.dlg_notallowed,
                            R.string.dlg_signaturenamemissing);
                    dialog.show(this.getFragmentManager(), "dialog");
                    return false;
                }

                // The result is set before the background save starts. The task later finishes the
                // activity on both success and failure.
                setResult(Activity.RESULT_OK);
                return saveSignature();

            case R.id.menu_clear:

                // Clears the shared strokes and redraws the panel. The signer name in the field is
                // kept.
                PhotoEditNew.drawPath.reset();
                photoPanel.invalidate();
                return true;

            case android.R.id.home:

                ConfirmDialogFragment exitDialog = ConfirmDialogFragment.newInstance(
                        R.string.dlg_signatureexit,
                        R.string.dlg_signatureexitconfirm);
                exitDialog.attachActivity(this);
                exitDialog.show(getFragmentManager(), "dialog");

                return true;
        }
        // Menu items not listed above are also reported as handled.
        return true;
    }

    /** Keeps what is being signed under the keys restoreState reads after a recreation. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (eldanex != null) outState.putSerializable("ELDANEX", eldanex);
        else if (behaviour != null) outState.putSerializable("BEHAVIOUR", behaviour);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the same way as Up: through the confirmation that clears the drawing.
        ConfirmDialogFragment exitDialog = ConfirmDialogFragment.newInstance(
                R.string.dlg_signatureexit,
                R.string.dlg_signatureexitconfirm);
        exitDialog.attachActivity(this);
        exitDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Writes the signature bitmap as a PNG in the background and records its path on the object.
     * Each constructor sets exactly one of eldanex and behaviour to null.
     */
    public static class SaveSignatureTask extends ProgressTask<Void, Void, Boolean> {

        /**
         * Exactly one of these two is non-null. doInBackground and onPostExecute both branch on
         * which one it is.
         */
        public Eldanex2 eldanex;
        public Eldanex behaviour;
        public Bitmap bitmap;

        public ProgressDialog savingDialog;

        public SaveSignatureTask(Activity activity, Eldanex behaviour, Bitmap bitmap) {
            super(activity);
            this.behaviour = behaviour;
            this.eldanex = null;
            this.bitmap = bitmap;
        }

        public SaveSignatureTask(Activity activity, Eldanex2 eldanex, Bitmap bitmap) {
            super(activity);
            this.eldanex = eldanex;
            this.behaviour = null;
            this.bitmap = bitmap;
        }

        /**
         * A fresh saving dialog is built for whichever activity the task is attached to, and
         * onDetached dismisses and drops it, so the dialog follows the current activity.
         */
        @Override
        public void onAttached() {
            showSavingDialog();
        }

        @Override
        public void onDetached() {
            if (savingDialog != null) {
                savingDialog.dismiss();
                savingDialog = null;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showSavingDialog();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The name passed here, the Eldanex2 id or the Eldanex uuid, must match the one
            // onPostExecute builds into the stored path.
            if (eldanex != null)
                return StorageUtil.saveBitmapPng(app, bitmap, eldanex.getEldanexId());
            else if (behaviour != null) {
                // For a Eldanex, some attachments are deleted before the new PNG is written
                // under its uuid.
                behaviour.deleteSomeAttachments(activity);
                return StorageUtil.saveBitmapPng(app, bitmap, this.behaviour.getUuid());
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (activity != null) {
                savingDialog.dismiss();
                if (activity instanceof AddSignature) {
                    if (success)
                    {
                        try {
                            // The path and the update go to the activity's own object rather than
                            // to the task's reference. The stored path is the pictures directory
                            // plus the id or uuid plus ".png", the same name written in
                            // doInBackground.
                            if (eldanex != null) {
                                ((AddSignature) activity).eldanex.setSignaturePath(StorageUtil.getPicturesDir(activity) + eldanex.getEldanexId() + ".png");
                                ((AddSignature) activity).eldanex.update(activity);
                                ((AddSignature) activity).finish();
                                ToastUtil.showShortToast(activity.getApplicationContext(), activity.getResources().getString(R.string.report_signed));
                            } else if (behaviour != null) {
                                ((AddSignature) activity).behaviour.setFirstPhotoPath(StorageUtil.getPicturesDir(activity) + behaviour.getUuid() + ".png");
                                ((AddSignature) activity).behaviour.isSaved(activity);
                                ((AddSignature) activity).finish();
                            }
                        }
                        catch (Exception x) {

                        }
                    }
                    else {
                        // On failure nothing is recorded on the object, and the screen still
                        // closes.
                        ToastUtil.showShortToast(activity, activity.getResources().getString(R.string.report_not_signed));
                        activity.finish();    // AddSignature
                    }
                }
            }
            else {
                Log.d("SaveSignatureTask", "AsyncTask finished while no Activity was attached.");
            }
        }

        /**
         * The dialog can be cancelled, and cancelling it also cancels the task, passing true so a
         * running background save may be interrupted.
         */
        public final void showSavingDialog() {
            savingDialog = new ProgressDialog(activity);
            savingDialog.setTitle(activity.getResources().getString(R.string.please_wait));
            savingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            savingDialog.setMessage(activity.getResources().getString(R.string.Saving_signature));
            savingDialog.setIndeterminate(true);
            savingDialog.setCancelable(true);
            savingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SaveSignatureTask.this.cancel(true);
                }
            });
            savingDialog.show();
        }
    }
}
