/*
 * Startup screen that prepares storage and settings, compares the installed version code with the
 * saved one, then runs a background task that either installs the bundled inspection templates or
 * refreshes the login and cloud-request state. After the task it shows a seven-page tutorial or
 * moves on to MainActivity. onCreate wires the tutorial buttons, resets the purchase level to
 * FREE, starts observing billing LiveData for the two power packs and their prices, and calls
 * VersionChecker.checkVersion. That calls back onVersionChecked, which starts TemplateLoadTask,
 * whose onPostExecute calls onLoadFinished. The activity fields hasSafetyPower, yearPrice and
 * monthPrice are written by observers on the main thread and read by the task when it saves
 * settings.
 */
package bradator.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;

import core.AssetPreloader;
import core.JsonHelper;
import app.core.NetworkUtil;
import app.core.PermissionUtil;
import app.core.SdLogger;
import app.core.StorageUtil;
import app.core.TemplateXmlLoader;
import app.core.ToastUtil;
import app.core.WebServiceClient;

import listeners.LaunchListener;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

import bradator.android.BradatorApplication;
import bradator.android.R;

/**
 * Implements LaunchListener so the inner VersionChecker and TemplateLoadTask can hand control back
 * through onVersionChecked and onLoadFinished.
 */
public class LaunchScreen extends  AppCompatActivity implements LaunchListener {

    public PackageInfo packageInfo = null;
    public TextView edtCompleted = null;
    public Button nextButton, skipButton;
    public Button previousButton;
    public TextView tutorialText;
    public TextView tutorialTitle;
    public TextView counterText;
    public ImageView tutorialImage;
    public RelativeLayout tutorialLayer;
    /**
     * Set by the billing observers; hasSafetyPower is kept as the OR of the month and year flags.
     */
    public boolean hasSafetyMonthPowerPack = false;
    public boolean hasSafetyYearPowerPack = false;
    public boolean pendingPurchase =false;
    public TemplateLoadTask loadTask;
    public boolean hasSafetyPower;
    /**
     * One-based tutorial page; any value above 7 closes the tutorial.
     */
    public int counter = 1;
    /**
     * Starts from the saved tutorial-startup setting and is forced to true by VersionChecker when
     * the version code changed.
     */
    public boolean showTutorial=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Guarded so a second onCreate in the same process, such as after rotation, does not
        // initialize the database again.
        if (!DbManager.isInitialized())
            DbManager.init(getApplication());

        StorageUtil.createStorageDirs(this);
        // Each drawable is written out as a file under a name taken from a string resource or
        // given literally.
        StorageUtil.writeRawResource(this,getResources().getString(R.string.ic_btn_pass),R.drawable.ic_pass);
        StorageUtil.writeRawResource(this,getResources().getString(R.string.ic_btn_fail),R.drawable.ic_fail);
        StorageUtil.writeRawResource(this,getResources().getString(R.string.ic_btn_na),R.drawable.ic_na);
        StorageUtil.writeRawResource(this,"default_logo.png",R.drawable.default_logo);
        File dataFolder =getExternalFilesDir("Donwload");
        Log.d("Bradator", "*******" + dataFolder);


        // When the folder is missing (no external storage) or not writable, null is stored as the
        // data directory instead of the folder.
        if (dataFolder == null || !dataFolder.canWrite()){
            Log.d("Bradator", "***  INVALID   *********************************   ****");
            dataFolder=null;
        }
        else
            Log.d("Bradator", "***VALID****");

        // The application may receive null here, as described above.
        BradatorApplication.setDataDir(dataFolder);
        SdLogger.cleanupLogs();
        // These must be non-null before the load task runs, because every read of them calls
        // isEmpty().
        this.monthPrice= "";
        yearPrice="";
        setContentView(R.layout.activity_launch_screen);
        // Views are looked up only after setContentView, and each click listener is attached only
        // when its view was found.
        edtCompleted = findViewById(R.id.edtCompleted);
        nextButton = findViewById(R.id.btnnext);
        skipButton =  findViewById(R.id.btnskip);
        previousButton =  findViewById(R.id.btnprevious);
        tutorialText = findViewById(R.id.texttutorial);
        tutorialTitle = findViewById(R.id.texttitle);
        counterText= findViewById(R.id.textcounter);
        tutorialImage= findViewById(R.id.imgtutorial);
        tutorialLayer= findViewById(R.id.tutoriallayer);
        if (skipButton!=null) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainActivity();
                }
            });
        }

        if (nextButton!=null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextTutorialPage();
                }
            });
        }

        if (previousButton!=null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousTutorialPage();
                }
            });
        }

        // Every start begins at the "FREE" level, and the load task raises it to "BRADATOR" only
        // for an authenticated user with network.
        BradatorApplication.getInstance().onPurchaseSuccess("FREE");
        AppSettings settings= SettingsStore.loadSettings(this);
        observeSafetyPower();
        // Must run before checkVersion, because the checker can set showTutorial to true and
        // assigning the setting afterwards would overwrite that.
        showTutorial=settings.isTutorialStartup();
        // VersionChecker is an inner class, so its writes to showTutorial change this activity's
        // field.
        VersionChecker checker = new VersionChecker(this, this);
        checker.checkVersion();

    }

    @Override
    public void onDestroy() {
        // On rotation the new screen starts its own load task; the old one must not open MainActivity.
        if (loadTask != null && isChangingConfigurations())
            loadTask.cancel(false);
        super.onDestroy();
    }

    /**
     * No upper bound here: Next on page 7 makes counter 8, which hits the default branch and
     * leaves for MainActivity.
     */
    public final void nextTutorialPage() {
        counter++;
        showTutorialPage();
    }

    /**
     * Stops at page 1, so counter never drops below 1.
     */
    public final void previousTutorialPage() {
        if (counter >1) {
            counter--;
            showTutorialPage();
        }
    }

    /**
     * Renders the page for counter, e.g. counter 3 shows "3/7". The Next label is reset on every
     * call so that going back from page 7 restores it after page 7 changed it to Close.
     */
    public final void showTutorialPage() {
        counterText.setText(String.format("%d/7",counter));
        nextButton.setText(R.string.txt_btnnext);
        switch (counter)
        {
            case 1:
                tutorialText.setText(R.string.txt_tutorialpage1);
                tutorialTitle.setText(R.string.txt_tutorialtitle1);
                tutorialImage.setImageResource(R.drawable.tutorial1);
                break;
            case 2:
                tutorialText.setText(R.string.txt_tutorialpage2);
                tutorialTitle.setText(R.string.txt_tutorialtitle2);
                tutorialImage.setImageResource(R.drawable.tutorial2);
                break;
            case 3:
                tutorialText.setText(R.string.txt_tutorialpage3);
                tutorialTitle.setText(R.string.txt_tutorialtitle3);
                tutorialImage.setImageResource(R.drawable.tutorial3);
                break;
            case 4:
                tutorialText.setText(R.string.txt_tutorialpage4);
                tutorialTitle.setText(R.string.txt_tutorialtitle4);
                tutorialImage.setImageResource(R.drawable.tutorial4);
                break;
            case 5:
                tutorialText.setText(R.string.txt_tutorialpage5);
                tutorialTitle.setText(R.string.txt_tutorialtitle5);
                tutorialImage.setImageResource(R.drawable.tutorial5);
                break;
            case 6:
                tutorialText.setText(R.string.txt_tutorialpage6);
                tutorialTitle.setText(R.string.txt_tutorialtitle6);
                tutorialImage.setImageResource(R.drawable.tutorial6);
                break;
            case 7:
                tutorialText.setText(R.string.txt_tutorialpage7);
                tutorialTitle.setText(R.string.txt_tutorialtitle7);
                tutorialImage.setImageResource(R.drawable.tutorial7);
                nextButton.setText(R.string.menu_close);
                break;
            default:
                tutorialLayer.setVisibility(View.GONE);
                openMainActivity();
                break;
        }
    }

    /**
     * packageInfo stays null if the lookup fails; the task compares its versionCode with the saved
     * version.
     */
    @Override
    public void onVersionChecked() {

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // run in background
        loadTask = new TemplateLoadTask(edtCompleted, this, this, packageInfo);
        // doInBackground runs off the main thread; onProgressUpdate and onPostExecute run on the
        // main thread.
        loadTask.execute();
    }

    /**
     * Compares the installed version code with the last one saved in settings and always calls
     * onVersionChecked when the lookup succeeds; a difference also forces the tutorial. If the
     * package lookup throws, the listener is not called and no load task starts.
     */
    public class VersionChecker {
        public Activity activity;
        public LaunchListener listener;

        public VersionChecker(Activity activity, LaunchListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public void checkVersion() {
            try {
                PackageInfo info= activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
                long currentVersionCode=  info.versionCode;

                AppSettings settings = SettingsStore.loadSettings(activity);
                // loadTemplates stores the installed version code, so after one template load the
                // next launch finds them equal and does not force the tutorial.
                long lastSavedVersionCode=  settings.getVersion();
                if (currentVersionCode!=lastSavedVersionCode) {
                    Log.i("WhatsNewScreen", "versionCode " + currentVersionCode + "is different from the last known version " + lastSavedVersionCode);
                    showTutorial=true;
                    listener.onVersionChecked();
                }
                else {
                    listener.onVersionChecked();
                    Log.i("WhatsNewScreen", "versionCode " + currentVersionCode + "is already known");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background work for the launch screen, publishing template-load progress to statusView and
     * reporting completion to the listener.
     */
    public class TemplateLoadTask extends AsyncTask<String, Integer, Integer> {
        public final TextView statusView;
        public final LaunchListener listener;
        public AppSettings settings;
        public String currentTemplate;
        public String currentFile;
        public Activity activity;
        public CharSequence[] templates;
        public CharSequence[] templateFiles;
        public String loadingText;
        public PackageInfo packageInfo;

        public TemplateLoadTask(TextView statusView, LaunchListener listener, Activity activity, PackageInfo packageInfo) {
            this.listener = listener;
            this.statusView = statusView;
            this.activity= activity;
            this.packageInfo=packageInfo;
            this.currentTemplate="";
            // Settings are loaded once here; the task changes this copy and saves it, while
            // openMainActivity later loads a fresh copy.
            this.settings= SettingsStore.loadSettings(activity);
        }

        @Override
        public Integer doInBackground(String... params) {
            // Either the first-install or upgrade path, or the per-launch refresh of login and
            // cloud state.
            if (needsTemplateLoad()) {
                loadTemplates();
            }
            else {
                // onProgressUpdate ignores 100, so on this path the status text is left as it is.
                publishProgress(100);

                // An authenticated user with network is raised to BRADATOR and the login counter
                // is incremented.
                if (NetworkUtil.isNetworkAvailable(activity) && settings.isAuthenticated()){
                    BradatorApplication.getInstance().onPurchaseSuccess("BRADATOR");
                    settings.setLoginDone(settings.getLoginDone()+1);
                    // Without keep-synchronized the authentication is cleared, so the next launch
                    // skips this branch, and the level drops to FREE unless a power pack is owned.
                    if (!settings.isKeepSynchronized()){
                        settings.setAuthenticated(false);
                        if (!hasSafetyPower)
                            BradatorApplication.getInstance().onPurchaseSuccess("FREE");
                    }
                    else
                    if (settings.getLoginDone()>10) {
                        settings.setLoginDone(1);
                        // With always-ask-password the user is logged out instead of being logged
                        // in silently.
                        if (settings.isAlwaysAskPass()){
                            settings.setAuthenticated(false);
                        }
                        else {
                            // The login result becomes the new authenticated flag; logout follows
                            // whether or not login succeeded.
                            boolean authOK = WebServiceClient.login(settings.getUserId(), settings.getUserPass(), settings.getConnString());
                            settings.setAuthenticated(authOK);
                            if (authOK) {
                                BradatorApplication.getInstance().onPurchaseSuccess("BRADATOR");
                                settings.addLastUserConnected(settings.getUserId());
                            } else
                            if (!hasSafetyPower)
                                BradatorApplication.getInstance().onPurchaseSuccess("FREE");
                            WebServiceClient.logout(settings.getConnString());
                        }
                    }
                    try {
                        // Keeps the launch screen visible on the background thread; an
                        // interruption just ends the wait.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) { }
                    // hasSafetyPower is read as it stands when this line runs, while the observers
                    // may still change it on the main thread.
                    settings.setMasterUser(hasSafetyPower);
                    // A price is stored only if an observer delivered a non-empty string, so an
                    // empty price keeps the previously saved value.
                    if (!LaunchScreen.this.yearPrice.isEmpty())
                        settings.setYearPrice(LaunchScreen.this.yearPrice);
                    if (!LaunchScreen.this.monthPrice.isEmpty()) {
                        settings.setMonthPrice(LaunchScreen.this.monthPrice);
                    }
                    SettingsStore.saveSettings(activity, settings);
                }
                else if (NetworkUtil.isNetworkAvailable(activity) && settings.isCloudRequested()){
                    if (!settings.getCloudRequestStatus().equals("ACTIVE")) {
                        if (WebServiceClient.checkRequestStatus(settings.getCloudRequestEmail(),false )) {
                            settings.setMasterUser(hasSafetyPower);
                            if (!LaunchScreen.this.yearPrice.isEmpty())
                                settings.setYearPrice(LaunchScreen.this.yearPrice);
                            if (!LaunchScreen.this.monthPrice.isEmpty()) {
                                settings.setMonthPrice(LaunchScreen.this.monthPrice);
                            }
                            settings.setCloudRequestStatus(WebServiceClient.errorLog);
                            SettingsStore.saveSettings(activity, settings);
                        }
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) { }
            }
            // onPostExecute passes this value only to super and does not otherwise use it.
            return 1234; // ? it need return value for PostExecute()

        }

        /**
         * True when no version was ever saved (0 or less) or the installed code is newer, e.g.
         * saved 12 and installed 13 gives true, installed 12 gives false.
         */
        public final boolean needsTemplateLoad(){
            boolean result = true;
            if (settings.getVersion()>0)
                if (packageInfo.versionCode<=settings.getVersion())
                    result=false;
            return result;
        }

        /**
         * templates and templateFiles are parallel arrays read by index, so the files array needs
         * at least as many entries as the names array.
         */
        public final void loadTemplates(){
            templates = getResources().getStringArray(R.array.default_inspection_templates);
            templateFiles = getResources().getStringArray(R.array.default_inspection_templates_files);
            loadingText=getResources().getString(R.string.loading_template);

            // One extra step keeps the percentage below 100, e.g. 4 templates give a total of 5
            // and progress 20, 20, 40, 60, 80, so every update is shown.
            int totalTemplateFiles=templates.length + 1;

            // Version 0 means a first install: report title, an initial reports entry, and the
            // logo path only when the asset copy returns true.
            if (settings.getVersion()==0) {
                settings.setReportTitle(getResources().getString(R.string.report_title));
                settings.addReports(0);
                if (StorageUtil.copyAssetIfMissing(activity,"default_logo.png"))
                    settings.setReportLogo(StorageUtil.getDefaultTemplateDir(activity)+"default_logo.png");
            }
            // Any saved version below 5 gets the confidentiality and disclaimer texts written.
            if (settings.getVersion()<5) {
                settings.setConfidentialityText(getResources().getString(R.string.rpt_confidencialitytext));
                settings.setDisclaimerText(getResources().getString(R.string.rpt_disclaimertext));
            }

            // The first status line is formatted with an empty template name.
            currentTemplate="";
            publishProgress((int) ((1 / (float) totalTemplateFiles) * 100));

            int currentFileIndex =0;
            // The new version is recorded before the loop, so it is saved even if some templates
            // fail to parse.
            settings.setVersion(packageInfo.versionCode);
            for (int i = 0; i < templates.length; i++) {
                CharSequence template = templates[i];
                currentTemplate = template.toString();
                currentFile =templateFiles[i].toString();
                currentFileIndex++;

                publishProgress((int) ((currentFileIndex / (float) totalTemplateFiles) * 100));

                // A template is parsed only when the asset copy returns true; a parse error skips
                // to the next template.
                if (StorageUtil.copyAssetIfMissing(activity,currentFile)) {
                    try {
                        TemplateXmlLoader xmlLoader = new TemplateXmlLoader(StorageUtil.getDefaultTemplateDir(activity) + currentFile);
                        xmlLoader.parseTemplate(activity);
                    } catch (IOException | SAXException e) {
                        continue;
                    }
                }
            }

            // Everything set above is persisted by this single save at the end.
            settings.setMasterUser(hasSafetyPower);
            if (!LaunchScreen.this.yearPrice.isEmpty())
                settings.setYearPrice(LaunchScreen.this.yearPrice);
            if (!LaunchScreen.this.monthPrice.isEmpty()) {
                settings.setMonthPrice(LaunchScreen.this.monthPrice);
            }
            SettingsStore.saveSettings(activity,settings);
        }

        /**
         * Runs on the main thread after doInBackground, and only if the task was not cancelled.
         */
        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute (result);

            if (NetworkUtil.isNetworkAvailable(activity)) {
                // The cloud-start counter cycles from 1 to 10, e.g. 10 becomes 11 and is reset to
                // 1.
                settings.setCloudStarts(settings.getCloudStarts() + 1);
                if (settings.getCloudStarts() > 10)
                    settings.setCloudStarts(1);
                settings.setMasterUser(hasSafetyPower);
                if (!LaunchScreen.this.yearPrice.isEmpty())
                    settings.setYearPrice(LaunchScreen.this.yearPrice);
                if (!LaunchScreen.this.monthPrice.isEmpty()) {
                    settings.setMonthPrice(LaunchScreen.this.monthPrice);
                }
                SettingsStore.saveSettings(activity, settings);
            }
            // Called whether or not there is network.
            listener.onLoadFinished();
        }

        /**
         * Shows the loading text with the template name and percentage. Skipping 100 also keeps
         * the refresh path, where loadingText is never set, from formatting with a null pattern.
         */
        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            String text="";

            if (progress[0] !=100) {
                text = String.format(loadingText,currentTemplate,progress[0]);
                this.statusView.setText(text);
            }
        }
    }

    /**
     * Called from the task's onPostExecute and picks the tutorial or the main screen.
     */
    @Override
    public void onLoadFinished() {

        if (showTutorial)
            restartTutorial();
        else
            openMainActivity();
    }

    /**
     * Clears the tutorial-startup flag so later launches show the tutorial only on a version
     * change. finish removes the launch screen from the back stack.
     */
    public final void openMainActivity(){
        AppSettings settings = SettingsStore.loadSettings(this);
        settings.setTutorialStartup(false);
        SettingsStore.saveSettings(this, settings);
        Intent mainIntent = new Intent(LaunchScreen.this,MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Page texts are set only by showTutorialPage, which is not called here, so the first Next
     * moves to page 2.
     */
    public final void restartTutorial(){
        counter=1;
        tutorialLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Registers lifecycle-bound observers for both power-pack purchases and their prices; each
     * purchase change recomputes hasSafetyPower from both flags.
     */
    public final void observeSafetyPower(){
        AssetPreloader.preload();
        final Observer<Boolean> yearPowerObserver =new Observer<Boolean>(){
            @Override
            public void onChanged(Boolean purchase) {
                hasSafetyYearPowerPack=purchase;
                hasSafetyPower=hasSafetyMonthPowerPack||hasSafetyYearPowerPack;
            }
        };
        final Observer<Boolean> monthPowerObserver =new Observer<Boolean>(){
            @Override
            public void onChanged(Boolean purchase) {
                hasSafetyMonthPowerPack=purchase;
                hasSafetyPower=hasSafetyMonthPowerPack||hasSafetyYearPowerPack;
            }
        };

        JsonHelper.getKey();
        ToastUtil.getPayload();
        PermissionUtil.getKey();

        // Product ids for the monthly and yearly power packs; the same ids are used for the price
        // lookups below.
        LiveData<Boolean> monthPwr= BradatorApplication.getInstance().billingHolder.repository.isPurchased("safety.power.month");
        LiveData<Boolean> yearPwr= BradatorApplication.getInstance().billingHolder.repository.isPurchased("safety.power.year");
        // LiveData delivers to these observers only once this activity is at least STARTED, so no
        // value arrives during onCreate itself.
        monthPwr.observe(this, monthPowerObserver);
        yearPwr.observe(this, yearPowerObserver);

        final Observer<String> yearObserver =new Observer<String>(){
            @Override
            public void onChanged(String text) {
                yearPrice =text;
            }
        };
        final Observer<String> monthObserver =new Observer<String>(){
            @Override
            public void onChanged(String text) {
                monthPrice =text;
            }
        };

        LiveData<String> monthLiveData= BradatorApplication.getInstance().billingHolder.repository.getPrice("safety.power.month");
        LiveData<String> yearLiveData= BradatorApplication.getInstance().billingHolder.repository.getPrice("safety.power.year");
        monthLiveData.observe(this, monthObserver);
        yearLiveData.observe(this, yearObserver);

        // Computed from the flags as they stand now; later purchase updates recompute it in the
        // observers.
        hasSafetyPower =hasSafetyMonthPowerPack||hasSafetyYearPowerPack;
    }

    /**
     * Start empty and are replaced by the price observers; the load task reads them from the
     * background thread.
     */
    public String yearPrice ="";
    public String monthPrice ="";

}
