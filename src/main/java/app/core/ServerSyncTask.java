/*
 * Runs one server synchronisation and reports it to the user. doInBackground fixes the order of
 * steps: login, saveUsername, fetchInterfaceVersion, registerDevice, then either uploadWalkabouts
 * for one eldanex or processTransactions, uploadWalkabouts and discardOldWalkabouts. Every step
 * appends to the shared log strings and sends text through publishProgress, which onProgressUpdate
 * turns into a notification. onPostExecute then shows the result notification, writes logs to SD
 * and refreshes the calling screen. uploadWalkabouts reads the interface version that was fetched
 * earlier on the same RemoteClient.
 */
package app.core;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import bradator.android.R;
import bradator.android.activities.InspectionActivity;
import bradator.android.activities.MainActivity;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

/**
 * Logs in and registers the device. Then it either uploads one eldanex, or runs a full sync: it
 * processes pending server transactions, uploads every READY eldanex, and prunes old ones. log
 * is shown to the user, errorLog is written to SD on failure, and debugLog is filled only in debug
 * mode.
 */
public class ServerSyncTask extends ProgressTask <Object, String, Boolean> {

    /**
     * This user-facing text goes into the result notification. Each step adds a line.
     */
    public String log = "";
    /**
     * This is written to SD together with log when a run without debug mode fails. Login and
     * registration failures append the client log here.
     */
    public String errorLog = "";
    /**
     * Filled only when debugMode is set, and written to SD after every debug run.
     */
    public String debugLog = "";

    /**
     * Loaded once in the constructor. It supplies the RemoteClient configuration, the stored
     * credentials and the keep option that discardOldWalkabouts reads.
     */
    public AppSettings settings;

    public boolean debugMode = false;

    /**
     * When settings.isAlwaysAskPass() is false, doInBackground replaces this and password with the
     * stored user id and password, so the values passed in are used only when asking is on.
     */
    public String username;
    public String password;
    /**
     * A non-null value selects a single-eldanex upload, and null selects a full sync.
     */
    public Eldanex2 eldanex;

    /**
     * Shows progress text while running and the final result afterwards.
     */
    public NotificationHelper progress;

    public ServerSyncTask (Activity activity, String username, String password, Eldanex2 eldanex){
        super(activity);

        progress = new NotificationHelper(app);
        settings = SettingsStore.loadSettings(app);
        debugMode = settings.isDebugSynch();

        this.username = username;
        this.password = password;
        this.eldanex = eldanex;
        // Only a single-eldanex sync sets the title, message and progress flag.
        if(eldanex != null) {
            // The single-eldanex message is formatted with the eldanex name, the same pattern
            // uploadWalkabouts uses for each upload.
            this.message = String.format(app.getResources().getString(R.string.tvw_srv_uploading), eldanex.getName());
            this.title = activity.getResources().getString(R.string.please_wait);
            this.showProgress = true;
        }
    }

    /**
     * Called right after a successful login and before device registration. The login therefore
     * stays recorded as done even if registration or upload fails later.
     */
    public void saveUsername(String username) {
        AppSettings settings = SettingsStore.loadSettings(app);
        settings.addLastUserConnected(username);
        settings.setAuthenticated(true);
        settings.setLoginDone(1);
        SettingsStore.saveSettings(app, settings);
    }

    public void discardOldWalkabouts() {
        // Sets how many SIGNED walkabouts to keep from the keep option index: 0 keeps 5, 1 keeps
        // 10, 2 keeps 15, 3 keeps 20 and 4 keeps 50. Any other index keeps the default of 5.
        int max = 5;
        switch (settings.getKeepOptionsIndex()) {
            case 0: max = 5; break;
            case 1: max = 10; break;
            case 2: max = 15; break;
            case 3: max = 20; break;
            case 4: max = 50; break;
        }
        int count = 0;
        DbManager DB = DbManager.getInstance();
        // Entries arrive in descending id_eldanex order. Because of &&, count grows only on SIGNED
        // entries, so the first max SIGNED entries in that order are kept. For example, with index
        // 1 and 12 SIGNED entries, the 11th and 12th are deleted.
        ArrayList<Eldanex2> list = DB.listWalkabouts(null, null, "id_eldanex desc");
        for(Eldanex2 item : list) {
            // waiting walkabouts are always removed, signed ones only beyond the kept amount
            if(item.getStatus() == EldanexStatus.WAITING
                    || (item.getStatus() == EldanexStatus.SIGNED && ++count > max)) {
                item.delete(null);
            }
        }
    }

    @Override
    public Boolean doInBackground(Object... objects) {
        boolean hasErrors = false;

        // Each run starts with empty logs.
        log = "";
        errorLog = "";
        debugLog = "";

        // Set at the start and cleared after the try block. Because the catch takes any Exception,
        // the flag is reset even when a step throws.
        app.setSyncing(true);

        RemoteClient proxy = new RemoteClient(settings);
        // With asking off, the stored credentials override the constructor arguments.
        if(!settings.isAlwaysAskPass()) {
            username = settings.getUserId();
            password = settings.getUserPass();
        }

        try {
            log += app.getResources().getString(R.string.dlg_srv_login_attempt) + "\n";
            publishProgress(app.getResources().getString(R.string.dlg_srv_login_attempt));
            if(debugMode) debugLog += app.getResources().getString(R.string.dlg_srv_login_attempt) + "\n";
            // A failed login skips every later step and marks the run as failed.
            if(proxy.login(username, password)) {
                if(debugMode) debugLog += proxy.getLog();

                //save username
                saveUsername(username);

                //get interface version
                proxy.fetchInterfaceVersion();
                // The interface version fetched here decides the JSON format and whether second
                // and third photos are uploaded in uploadWalkabouts.
                if(debugMode) debugLog += proxy.getLog();

                //register device
                publishProgress(app.getResources().getString(R.string.dlg_srv_device_register));
                log += app.getResources().getString(R.string.dlg_srv_device_register) + "\n";
                // If registration fails, nothing is uploaded and logout is not called.
                if(proxy.registerDevice()) {
                    if(debugMode) debugLog += proxy.getLog();

                    if(eldanex != null) {
                        //notify one eldanex
                        hasErrors = uploadWalkabouts(proxy, true);

                    } else {
                        //all walkabouts
                        //get pending transactions
                        log += app.getResources().getString(R.string.dlg_srv_get_pendingWA) + "\n";
                        publishProgress(app.getResources().getString(R.string.dlg_srv_get_pendingWA));
                        // Pending server transactions are handled before uploads, so cancellations
                        // from the server delete local copies before READY ones are sent.
                        processTransactions(proxy);

                        //notify walkabouts
                        hasErrors = uploadWalkabouts(proxy, false);

                        //delete old walkabouts
                        discardOldWalkabouts();
                    }

                    //log out
                    Log.d("ServerSyncTask", "Logout");
                    // Logout is reached only after successful registration. It is not in a finally
                    // block, so an exception skips it.
                    proxy.logout();
                } else {
                    log += app.getResources().getString(R.string.dlg_srv_error) + "\n";
                    if(debugMode) debugLog += proxy.getLog();
                    errorLog += proxy.getLog();
                    hasErrors = true;
                }
            } else {
                log += app.getResources().getString(R.string.dlg_srv_error_login) + "\n";
                errorLog += proxy.getLog();
                if(debugMode) debugLog += proxy.getLog();
                hasErrors = true;
            }
        } catch (Exception e) {
            //show error message
            log += app.getResources().getString(R.string.dlg_srv_error) + "\n";
            // The exception text is appended without a trailing newline.
            if(e.getMessage() != null) {
                log += e.getMessage();
            }

            hasErrors = true;
        }

        app.setSyncing(false);

        // true means the run had no errors. A failed transaction step does not set hasErrors.
        return !hasErrors;
    }

    /**
     * Pending item codes: RM downloads and saves the eldanex, then answers TM. KR answers KM and
     * deletes the local copy only if the server accepted that answer. Other codes are ignored, and
     * a null list does nothing.
     */
    public void processTransactions(RemoteClient proxy) {
        // A null list, as returned when nothing can be fetched, makes the loop below do nothing.
        List<NamedItem> list = proxy.getPendingWalkabouts();
        if(debugMode) debugLog += proxy.getLog();
        if(list != null) {
            for(NamedItem item : list) {
                //download new walkabouts
                if(item.actionCode.compareTo("RM") == 0) {
                    //get eldanex from server
                    Eldanex2 eldanex2 = proxy.getEldanex(item.getServerId());
                    if(debugMode) debugLog += proxy.getLog();
                    // A eldanex that cannot be fetched is skipped without any status change.
                    if(eldanex2 == null) continue;
                    //save eldanex
                    String msg = String.format(app.getResources().getString(R.string.dlg_srv_saving_WA), eldanex2.getName());
                    publishProgress(msg);
                    log += msg + "\n";
                    DbManager DB = DbManager.getInstance();
                    // TM is sent only after the local save succeeds. The result of changeStatus is
                    // not checked, so a refused TM still counts as done here.
                    if(DB.saveEldanex(eldanex2)) {
                        //notify received
                        msg = app.getResources().getString(R.string.dlg_srv_updating_status_WA);
                        publishProgress(msg);
                        log += msg + "\n";
                        proxy.changeStatus(item.getServerId(), "TM");
                        if(debugMode) debugLog += proxy.getLog();
                    }
                } else
                //delete cancelled walkabouts
                if(item.actionCode.compareTo("KR") == 0) {
                    //find Eldanex2
                    DbManager DB = DbManager.getInstance();
                    // The server name is mapped to a local id. When no local eldanex matches,
                    // nothing is sent.
                    String id = DB.getEldanexIdBySync(item.getServerId());
                    // getEldanexIdBySync maps the server id to a local id. A null result from
                    // getEldanex skips the item.
                    Eldanex2 wa = DB.getEldanex(null, id);
                    if(wa != null) {
                        //notify cancelled
                        if(proxy.changeStatus(item.getServerId(), "KM")) {
                            if(debugMode) debugLog += proxy.getLog();
                            //delete eldanex
                            wa.delete(null);
                        } else {
                            if(debugMode) debugLog += proxy.getLog();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPreExecute() {
        // The notification starts in progress mode with empty texts. onProgressUpdate fills it
        // later.
        progress.showResultNotification(true, "", "");
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        // The progress notification is cleared before the result is shown.
        progress.reset();
        // In debug mode the debug log is written after every run, successful or not.
        if(debugMode)
            SdLogger.writeLog("DEBUG LOG\n" + debugLog);

        if(aBoolean) {
            progress.showResultNotification(false, app.getResources().getString(R.string.dlg_srv_sync_finished_ok), log);
        } else {
            // On failure, a run without debug mode saves the user log followed by errorLog, while
            // a debug run saves the debug log.
            progress.showResultNotification(false, app.getResources().getString(R.string.dlg_srv_sync_errors), log);

            //write log to SD
            if(!debugMode)
                SdLogger.writeLog(log + "\n" + errorLog);
            else
                SdLogger.writeLog("DEBUG LOG\n" + debugLog);
        }

        // activity may be null when the task finishes detached, and then no screen is refreshed.
        if(activity != null) {
            if(activity instanceof MainActivity) {
                ((MainActivity)activity).showSyncProgress(false);
            }
            if(activity instanceof InspectionActivity) {
                ((InspectionActivity)activity).reloadInspection();
            }
        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        // Every publishProgress call in this class passes exactly one string, so values[0] is
        // always set.
        progress.showProgressNotification(values[0]);
        if(activity != null) {
            if(activity instanceof MainActivity) 
                ((MainActivity)activity).setSearchQuery(values[0]);
        }
    }

    // returns true when any eldanex could not be uploaded completely
    public boolean uploadWalkabouts(RemoteClient proxy, boolean single) {
        // The list is loaded once, with no filter and no ordering, and both loops below work on
        // these same objects.
        DbManager DB = DbManager.getInstance();
        ArrayList<Eldanex2> list = DB.listWalkabouts(null, null, "");
        String msg = "";
        String id = "";

        //cancel eldanex
        if(!single) {
            // Rejections are sent only in a full sync. Each CANCELLED eldanex the server accepts
            // as RR becomes WAITING, and the next discardOldWalkabouts deletes it.
            for (Eldanex2 wa : list) {
                // A CANCELLED entry whose RR status the server refuses stays CANCELLED and is
                // tried again on the next full sync. That refusal does not set hasErrors.
                if (wa.getStatus() == EldanexStatus.CANCELLED) {
                    msg = String.format(app.getResources().getString(R.string.tvw_srv_rejecting), wa.getCreator());
                    log += msg + "\n";
                    //notify rejected
                    if (proxy.changeStatus(wa.getServerId(), "RR")) {
                        wa.setStatus(EldanexStatus.WAITING);
                        wa.update(null);
                    }
                    if (debugMode) debugLog += proxy.getLog();
                }
            }
        }

        //get eldanex id
        if(single) {
            // In single mode, eldanex is never null, because doInBackground passes true only when
            // eldanex is set. If that eldanex is not READY, nothing is uploaded and false is
            // returned.
            id = eldanex.getEldanexId();
        }

        //upload walkabouts
        boolean hasErrors = false;
        for(Eldanex2 wa : list) {
            //upload eldanex
            if(wa.getStatus() == EldanexStatus.READY) {
                // A full sync uploads every READY eldanex. A single sync uploads only the one
                // whose id matches.
                if(!single || wa.getEldanexId().equals(id)) {
                    // This assigns rather than appends, so errorLog holds only the trace of the
                    // eldanex currently being uploaded.
                    errorLog = wa.getName() + "\n" + "======================";
                    errorLog += "creating JSON" + "\n";
                    //create JSON object
                    JSONObject json = EldanexJson.buildEldanexJson(null, wa, proxy.getInterfaceVersion());
                    // This compact text is what is sent, while the pretty form below goes only
                    // into errorLog.
                    String jsonText = json.toString();

                    //upload JSON object
                    msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading), wa.getName());
                    log += msg + "\n";
                    if (debugMode) debugLog += msg + "\n";
                    publishProgress(msg);

                    try {
                        // The request is indented by 3 spaces for readability. If that fails, the
                        // compact text is used.
                        errorLog += "JSON call:\n" + json.toString(3) + "\n";
                    } catch (JSONException e) {
                        errorLog += "JSON call:\n" + jsonText + "\n";
                    }
                    errorLog += "JSON call:\n" + jsonText + "\n";
                    // The raw response is kept in errorLog before parsing, so a failed parse still
                    // leaves the server reply on SD.
                    String jsonResponse = proxy.synchronizeEldanex(jsonText);

                    if (debugMode) debugLog += proxy.getLog();

                    errorLog += "Respuesta WS:\n" + jsonResponse + "\n";

                    //continue if json was received ok
                    if (EldanexJson.parseDefaultResponse(jsonResponse)) {
                        //update Eldanex2
                        errorLog += "response ok, parsing eldanex" + "\n";
                        // The parsed copy is used only for its server ids. The local wa keeps its
                        // own data.
                        Eldanex2 eldanex2 = EldanexJson.parseEldanex(jsonResponse, true);
                        errorLog += "eldanex parsed" + "\n";
                        if (eldanex2 == null) {
                            errorLog += "ERROR parsing eldanex" + "\n";
                            errorLog += EldanexJson.getLastError() + "\n";
                            // Like a rejected response: the eldanex stays READY, the sync goes on
                            // with the next one and reports failure.
                            hasErrors = true;
                            log += app.getResources().getString(R.string.dlg_srv_error) + "\n" + EldanexJson.getLastError() + "\n";
                            continue;
                        }
                        // The server id taken from the server response is the key for the status
                        // change and all file uploads of this eldanex.
                        wa.setServerId(eldanex2.getServerId());
                        // The server id is saved before any file upload, so a later failure still
                        // leaves the eldanex linked to the server record.
                        wa.update(null);
                        //update routes
                        ArrayList<EldanexFilter> routes2 = eldanex2.getRoutes();
                        // Local routes are reloaded from the database without a context. The same
                        // list is later reused for the picture uploads.
                        ArrayList<EldanexFilter> routes1 = wa.loadRoutes(null);
                        // Routes are matched by item id and findings by uuid. Matching stops at the
                        // first route with an equal item id, and unmatched entries stay unchanged.
                        // Finding server ids copied here are the keys for the picture uploads, so this
                        // must run before them.
                        for (EldanexFilter route2 : routes2) {
                            for (EldanexFilter route1 : routes1) {
                                if (route2.getItemId().compareTo(route1.getItemId()) == 0) {
                                    route1.setServerId(route2.getServerId());
                                    // Each matched route and finding is saved at once, so the
                                    // server ids persist even if uploads fail later.
                                    DB.updateInspectionItem(route1);
                                    //update findings
                                    ArrayList<Eldanex> find1 = route1.loadResults(null);
                                    ArrayList<Eldanex> find2 = route2.getResults();
                                    for (Eldanex item2 : find2) {
                                        for (Eldanex item1 : find1) {
                                            if (item2.getUuid().compareTo(item1.getUuid()) == 0) {
                                                item1.setServerId(item2.getServerId());
                                                DB.updateBehaviour(item1);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // A failed signature upload skips every picture. A failed picture or sound
                        // upload stops the route and finding loops at that finding.
                        boolean fileError = false;
                        errorLog += "processing signature" + "\n";
                        //upload signature
                        if(wa.getSignaturePath().length() > 10) {
                            msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_signature), wa.getCreator());
                            log += msg + "\n";
                            ArrayList<String> sign = new ArrayList<>(1);
                            sign.add(wa.getSignaturePath());
                            // The signature is resized first, and the resized copies are deleted
                            // after the upload.
                            ArrayList<String> list2 = StorageUtil.resizeImages(app, sign, 800);
                            // As for the pictures: if resizing yields nothing, the upload is skipped.
                            if(list2.size() > 0) {
                                // The signature is keyed by the eldanex server id, while photos
                                // and sound use each finding's server id.
                                String status = proxy.uploadFile(wa.getServerId(), "Signature", list2.get(0));
                                if (debugMode) debugLog += proxy.getLog();
                                // This is the first file step, so assigning here cannot hide an
                                // earlier file error.
                                fileError = !EldanexJson.parseSuccessStatus(status);
                                // The last parser message is logged even after a successful
                                // upload.
                                log += EldanexJson.getLastError() + "\n";
                                StorageUtil.deleteReportAssets(app, list2);
                            }
                        }
                        //upload pictures, avoiding error when file is empty
                        errorLog += "processing files" + "\n";
                        if(!fileError) {
                            for (EldanexFilter route : routes1) {
                                // Findings are reloaded here so that the server ids stored during
                                // matching are the ones used as upload keys.
                                ArrayList<Eldanex> lista = route.loadResults(null);
                                for(Eldanex item : lista) {
                                    //jpg
                                    if(item.getFirstPhotoPath().length() > 10) {
                                        msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_images), item.getQuestionText());
                                        log += msg + "\n";
                                        ArrayList<String> sign = new ArrayList<>(1);
                                        sign.add(item.getFirstPhotoPath());
                                        ArrayList<String> list2 = StorageUtil.resizeImages(app, sign, 800);
                                        if(list2.size() > 0) {
                                            // A finding that had no uuid match in the response
                                            // still has its old server id, which is used here
                                            // unchanged.
                                            String status = proxy.uploadFile(item.getServerId(), "Picture", list2.get(0));
                                            if (debugMode) debugLog += proxy.getLog();
                                            if (!EldanexJson.parseSuccessStatus(status)) {
                                                log += EldanexJson.getLastError() + "\n";
                                                fileError = true;
                                            }
                                            StorageUtil.deleteReportAssets(app, list2);
                                        }
                                    }
                                    //originals jpg
                                    if(item.getFirstOriginalPath().length() > 10) {
                                        msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_images), item.getQuestionText());
                                        log += msg + "\n";
                                        ArrayList<String> sign = new ArrayList<>(1);
                                        sign.add(item.getFirstOriginalPath());
                                        ArrayList<String> list2 = StorageUtil.resizeImages(app, sign, 800);
                                        if(list2.size() > 0) {
                                            String status = proxy.uploadFile(item.getServerId(), "OriginalPicture", list2.get(0));
                                            if (debugMode) debugLog += proxy.getLog();
                                            if (!EldanexJson.parseSuccessStatus(status)) {
                                                log += EldanexJson.getLastError() + "\n";
                                                fileError = true;
                                            }
                                            StorageUtil.deleteReportAssets(app, list2);
                                        }
                                    }
                                    // Second and third photos and their originals are sent only
                                    // when the server interface version is above 1. Older versions
                                    // receive only the first photo, its original and the sound.
                                    if (proxy.getInterfaceVersion() > 1) {
                                        //jpg 2
                                        if(item.getSecondPhotoPath().length() > 10) {
                                            msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_images), item.getQuestionText());
                                            log += msg + "\n";
                                            ArrayList<String> sign = new ArrayList<>(1);
                                            sign.add(item.getSecondPhotoPath());
                                            ArrayList<String> list2 = StorageUtil.resizeImages(app, sign, 800);
                                            if(list2.size() > 0) {
                                                String status = proxy.uploadFile(item.getServerId(), "Picture2", list2.get(0));
                                                if (debugMode) debugLog += proxy.getLog();
                                                if (!EldanexJson.parseSuccessStatus(status)) {
                                                    log += EldanexJson.getLastError() + "\n";
                                                    fileError = true;
                                                }
                                                StorageUtil.deleteReportAssets(app, list2);
                                            }
                                        }
                                        //originals jpg 2
                                        if(item.getSecondOriginalPath().length() > 10) {
                                            msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_images), item.getQuestionText());
                                            log += msg + "\n";
                                            ArrayList<String> sign = new ArrayList<>(1);
                                            sign.add(item.getSecondOriginalPath());
                                            ArrayList<String> list2 = StorageUtil.resizeImages(app, sign, 800);
                                            if(list2.size() > 0) {
                                                String status = proxy.uploadFile(item.getServerId(), "OriginalPicture2", list2.get(0));
                                                if (debugMode) debugLog += proxy.getLog();
                                                if (!EldanexJson.parseSuccessStatus(status)) {
                                                    log += EldanexJson.getLastError() + "\n";
                                                    fileError = true;
                                                }
                                                StorageUtil.deleteReportAssets(app, list2);
                                            }
                                        }
                                        //jpg 3
                                        if(item.getThirdPhotoPath().length() > 10) {
                                            msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_images), item.getQuestionText());
                                            log += msg + "\n";
                                            ArrayList<String> sign = new ArrayList<>(1);
                                            sign.add(item.getThirdPhotoPath());
                                            ArrayList<String> list2 = StorageUtil.resizeImages(app, sign, 800);
                                            if(list2.size() > 0) {
                                                String status = proxy.uploadFile(item.getServerId(), "Picture3", list2.get(0));
                                                if (debugMode) debugLog += proxy.getLog();
                                                if (!EldanexJson.parseSuccessStatus(status)) {
                                                    log += EldanexJson.getLastError() + "\n";
                                                    fileError = true;
                                                }
                                                StorageUtil.deleteReportAssets(app, list2);
                                            }
                                        }
                                        //originals jpg 3
                                        if(item.getThirdOriginalPath().length() > 10) {
                                            msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_images), item.getQuestionText());
                                            log += msg + "\n";
                                            ArrayList<String> sign = new ArrayList<>(1);
                                            sign.add(item.getThirdOriginalPath());
                                            ArrayList<String> list2 = StorageUtil.resizeImages(app, sign, 800);
                                            if(list2.size() > 0) {
                                                String status = proxy.uploadFile(item.getServerId(), "OriginalPicture3", list2.get(0));
                                                if (debugMode) debugLog += proxy.getLog();
                                                if (!EldanexJson.parseSuccessStatus(status)) {
                                                    log += EldanexJson.getLastError() + "\n";
                                                    fileError = true;
                                                }
                                                StorageUtil.deleteReportAssets(app, list2);
                                            }
                                        }
                                    }
                                    //amr
                                    if(item.getSoundPath().length() > 10) {
                                        msg = String.format(app.getResources().getString(R.string.tvw_srv_uploading_sound), item.getQuestionText());
                                        log += msg + "\n";
                                        // Sound is uploaded from its stored path with no resizing,
                                        // so no temporary copy has to be deleted.
                                        String status = proxy.uploadFile(item.getServerId(), "Sound", item.getSoundPath());
                                        if (debugMode) debugLog += proxy.getLog();
                                        if (!EldanexJson.parseSuccessStatus(status)) {
                                            fileError = true;
                                        }
                                        log += EldanexJson.getLastError() + "\n";
                                    }

                                    // Stops at the first failing finding. The outer break then
                                    // leaves the route loop too.
                                    if(fileError) break;
                                }
                                if(fileError) break;
                            }
                        }

                        // If the server refuses the RS status, the eldanex stays READY without
                        // raising an error, so the next sync uploads it again.
                        if (!fileError) {
                            //service is executed OK, notify success
                            if (proxy.changeStatus(wa.getServerId(), "RS")) {
                                if (debugMode) debugLog += proxy.getLog();
                                // A SIGNED eldanex is no longer READY, so later syncs skip it, and
                                // discardOldWalkabouts counts it against the keep limit.
                                wa.setStatus(EldanexStatus.SIGNED);
                                wa.update(null);
                                Log.d("FINSYNC", wa.getEldanexId()+ " - " + wa.getStatus());
                            } else {
                                if (debugMode) debugLog += proxy.getLog();
                            }
                        } else {
                            // After a file error the eldanex keeps its status and the sync
                            // reports failure.
                            log += app.getResources().getString(R.string.dlg_srv_error) + "\n";
                            // The eldanex stays READY, so the next sync uploads the JSON and every
                            // file again.
                            hasErrors = true;
                        }
                    } else {
                        //error object
                        errorLog += "ERROR processing JSON response" + "\n";
                        errorLog += EldanexJson.getLastError() + "\n";
                        // A rejected or unreadable response leaves the eldanex READY and marks
                        // the sync as failed.
                        hasErrors = true;
                        log += app.getResources().getString(R.string.dlg_srv_error) + "\n" + EldanexJson.getLastError() + "\n";
                    }
                }
            }
        }

        // true if any READY eldanex failed at the JSON, parse or file stage.
        return hasErrors;
    }
}
