/*
 * Client for a remote web service. Each call builds a JSON parameter object, posts it through
 * post() to the configured connection string plus a fixed service path, and passes the reply text
 * to EldanexJson parsers to get a boolean, count, list or eldanex. Most calls reset the shared log
 * field and append the request and response, so getLog() describes only the latest call; the
 * template calls and logout() leave it unchanged. Template lookups choose between the configured
 * server and a fixed public template host. A static helper shows a login dialog that passes the
 * entered credentials back to the calling activity.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.DialogResultListener;
import app.eldanex.AppSettings;
import app.eldanex.Contact;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex2;
import bradator.android.R;

public class RemoteClient {
    /* constants */
    public final int connectTimeout = 100000;
    /**
     * Keys of the JSON request bodies; the eldanex id is sent under the walkaboutid key.
     */
    public final String usernameParam = "username";
    public final String passwordParam = "password";
    public final String behaviourIdParam = "behaviourID";
    public final String fileFieldParam = "fileField";
    public final String dataFileParam = "datafile";
    public final String deviceIdParam = "deviceid";
    public final String deviceNameParam = "devicename";
    public final String eldanexIdParam = "walkaboutid";
    public final String newStatusParam = "newstatus";


    /* Paths for remote actions. */
    public final String loginPath 							= "/RemoteClient.asmx/Login";
    /**
     * Service paths appended to the configured connection string, like loginPath above.
     */
    public final String logoutPath 							= "/RemoteClient.asmx/Logout";
    public final String interfaceVersionPath 				= "/RemoteClient.asmx/InterfaceVersion";
    public final String getFacilitiesPath 					= "/RemoteClient.asmx/GetFacilities";
    public final String getRiskSourcesPath 					= "/RemoteClient.asmx/GetRiskSources";
    public final String registerDevicePath 					= "/RemoteClient.asmx/RegisterDevice";
    public final String getPendingWalkaboutsPath 			= "/RemoteClient.asmx/GetPendingWalkabouts";
    public final String getEldanexPath 					= "/RemoteClient.asmx/GetEldanex";
    public final String changeEldanexStatusPath 			= "/RemoteClient.asmx/ChangeEldanexStatus";
    public final String synchronizeEldanexPath 			= "/RemoteClient.asmx/SynchronizeEldanex";
    public final String fileUploadPath 						= "/RemoteClientFile.aspx";

    /* Template paths, on the public template server or on the configured server. */
    public final String templatesAvailableUrl 				= "http://templates.example/Default.asmx/getAvailableTemplates";
    /**
     * The absolute URLs address the public template host and the paths below address the
     * configured server; search and fetch choose between them by their isRemote flag.
     */
    public final String templateByIdUrl 					= "http://templates.example/Default.asmx/getTemplateWithID";
    public final String availableTemplatesPath 			= "/RemoteClient.asmx/getAvailableTemplates";
    public final String templateByIdPath 					= "/RemoteClient.asmx/getTemplateWithID";
    /**
     * Keys of the template search request.
     */
    public final String searchFieldParam 					= "searchfield";
    public final String searchStrParam 					= "searchstr";
    public final String startParam 						= "start";
    public final String idParam 							= "id";

    /* fields */
    public AppSettings config;
    public int interfaceVersion; // Updated by getinterfaceversion
    public String log; // logging results

    /* Constructor. */
    public RemoteClient(AppSettings config) {
        this.config = config;
        // Starting with an empty log makes getLog() return an empty string until a call writes to
        // it.
        this.log = "";
    }


    /*
        This method shows a modal dialog to enter username and password.
        The entered username and password are passed to the dialog result listener.
    */
    static public void showUserPasswordDialog(final Object object)
    {
        // The object must be both an Activity, to host the dialog, and a DialogResultListener, to
        // receive the credentials; anything else shows nothing.
        if(!(object instanceof Activity)) { return; }
        if(!(object instanceof DialogResultListener)) { return; }

        final Activity activity = (Activity)object;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setTitle(R.string.dlg_user_pass);

        final View v = inflater.inflate(R.layout.dlg_user_password, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();

        final AutoCompleteTextView usrNameEdit = (AutoCompleteTextView)v.findViewById(R.id.edt_name);
        final EditText usrPasswdEdit = (EditText)v.findViewById(R.id.edt_pass);
        Button cancelButton = (Button)v.findViewById(R.id.btn_cancel);

        // Get the list of memory users and fill in the auto filling box associated with the usrNameEdit field
        AppSettings cfg = SettingsStore.loadSettings(activity);
        // Stored names of earlier users become suggestions for the name field; a null list leaves
        // the field without suggestions.
        String[] userslist = cfg.getLastUsersConnectedList();
        if(userslist != null)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.row_autocomplete, userslist);
            usrNameEdit.setAdapter(adapter);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // Hides the keyboard before closing so it does not stay open over the activity.
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(usrNameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
            }
        });

        Button loginButton = (Button)v.findViewById(R.id.btn_ok);
        loginButton.setOnClickListener(new View.OnClickListener() {

                                           public void onClick(View view)
                                           {
                                               // The emptiness check uses the untrimmed text, so a
                                               // name of only spaces passes and is handed on as an
                                               // empty string after trim().
                                               if (!usrNameEdit.getText().toString().isEmpty()) {

                                                   String name = usrNameEdit.getText().toString().trim();
                                                   String passwd = usrPasswdEdit.getText().toString().trim();

                                                   if(object instanceof DialogResultListener) {
                                                       ((DialogResultListener)object).onCredentialsEntered(name, passwd);
                                                   }

                                                   dialog.dismiss();
                                               } else {
                                                   // An empty name keeps the dialog open and shows a
                                                   // short toast instead.
                                                   ToastUtil.showShortToast(activity.getApplicationContext(), activity.getResources().getString(R.string.dlg_emptyDescription));
                                               }
                                           }
                                       });
        dialog.show();
    }

    /*
        ----------------
        Web service calls
        ----------------
    */

    /*
        Change status of server eldanex
    */
    public boolean changeStatus(String eldanexId, String newStatus)
    {
        // The log is cleared here, and the assignment below replaces it again with the request
        // text.
        this.log = "";
        String result = null;
        try
        {
            // Request body: walkaboutid set to eldanexId and newstatus set to newStatus.
            JSONObject changeStatusParams = new JSONObject();
            changeStatusParams.put(eldanexIdParam, eldanexId);
            changeStatusParams.put(newStatusParam, newStatus);
            log = "changeWalkabautStatus Call\n************\n" + changeStatusParams.toString(2) + "\n";
            result = this.post(config.getConnString() + changeEldanexStatusPath, changeStatusParams);
            log += "changeWalkabautStatus response\n************\n" + result + "\n";
        }
        catch (JSONException ex) {
            log += "changeWalkabautStatus exception\n************\n" + ex.getLocalizedMessage() + "\n" + ex.getMessage() + "\n";
        }
        // If building the JSON fails, result is still null and the parser receives that null.
        return EldanexJson.parseDefaultResponse(result);
    }

    /*
        Returns log of webservice
    */
    public String getLog()
    {
        return this.log;
    }

    /*
        Gets the version for remote clients. Returns 0 when the service does not answer
    */
    public int fetchInterfaceVersion()
    {
        this.log = "";
        String result = this.post(config.getConnString() + interfaceVersionPath, new JSONObject());
        log += "getInterfaceVersion response\n************\n" + result;
        // The stored version is reset to 0 first, so an empty reply leaves 0 both stored and
        // returned; any other reply is parsed as a count, stored, and read back through the
        // getter.
        interfaceVersion = 0;
        if(result.isEmpty()) { return interfaceVersion; }
        interfaceVersion = EldanexJson.parseCount(result);
        return getInterfaceVersion();
    }

    /*
        Retrieves ALL pending walkabouts for a given customer.
    */
    public List<NamedItem> getPendingWalkabouts()
    {
        List<NamedItem> workingList = null;
        this.log = "";
        String walkabouts = this.post(config.getConnString() + getPendingWalkaboutsPath, new JSONObject());
        log += "getPendingWalkabouts response\n************\n" + walkabouts + "\n";
        // The list is parsed only when the default response check passes; otherwise the method
        // returns null, not an empty list.
        if(EldanexJson.parseDefaultResponse(walkabouts)) { workingList = EldanexJson.parseWalkabouts(walkabouts); }

        return workingList;
    }

    public List<Contact> searchTemplates(String searchField, String searchStr, int start, boolean isRemote)
    {
        // Only errors while building the JSON are caught here, and they give null rather than an
        // empty list.
        try {
            JSONObject searchParams = new JSONObject();
            // A null or empty search string is sent as the literal NONE, so the request always
            // carries a value: null or an empty string becomes NONE, while pump stays pump.
            searchStr = (searchStr == null) ? "NONE" : searchStr.isEmpty() ? "NONE" : searchStr;
            searchParams.put(searchFieldParam, searchField);
            searchParams.put(searchStrParam, searchStr);
            searchParams.put(startParam, start);
            // isRemote true targets the template path on the configured server; false queries the
            // public template host.
            String url = isRemote == true ? this.config.getConnString() + "/RemoteClient.asmx/getAvailableTemplates" : "http://templates.example/Default.asmx/getAvailableTemplates";
            String response = this.post(url, searchParams);
            return EldanexJson.parseTemplateList(response);
        }
        catch(JSONException ex) { return null; }
    }

    public String post(String toUrl, JSONObject params)
    {
        // Every service call goes through here, so retries are whatever
        // WebServiceClient.postWithRetry applies.
        return WebServiceClient.postWithRetry(toUrl, params);
    }

    /*
        Synchronize eldanex.
        webParams: JSON string with data to send
    */
    public String synchronizeEldanex(String webParams)
    {
        String response = "";
        this.log = "";
        try
        {
            JSONObject eldanex = new JSONObject(webParams);
            log += "getSyncResponse Call\n************\n" + eldanex.toString(2) + "\n";
            response = this.post(config.getConnString() + synchronizeEldanexPath, eldanex);
            log += "getSyncResponse response\n************\n" + response + "\n";
        }
        catch(JSONException ex)
        {
            // For a malformed webParams this message becomes the return value, in place of a
            // server reply.
            response = "Exception getSyncResponse:" + ex.getLocalizedMessage();
            log += "getSyncResponse exception\n************\n" + ex.getLocalizedMessage() + "\n" + ex.getMessage() + "\n";
        }
        return response;
    }

    /*
        Retrieves eldanex template
    */
    public Eldanex2 getTemplate(String templateId, boolean isRemote)
    {
        // This call does not write to the log; JSON errors go to the Android log and give null.
        try {
            JSONObject templateParams = new JSONObject();
            templateParams.put(idParam, templateId);

            String url = isRemote == true ? this.config.getConnString() + "/RemoteClient.asmx/getTemplateWithID" : "http://templates.example/Default.asmx/getTemplateWithID";
            String response = this.post(url, templateParams);
            return EldanexJson.parseTemplate(response);
        }
        catch (JSONException ex) {
            Log.e("Bradator", ex.getLocalizedMessage());
            ex.printStackTrace();
            return null;
        }
    }

    public int getInterfaceVersion()
    {
        return interfaceVersion;
    }

    /*
        Retrieves a server eldanex
    */
    public Eldanex2 getEldanex(String walkaboutid)
    {
        Eldanex2 eldanex = null;
        this.log = "";
        try
        {
            JSONObject specificEldanex = new JSONObject();
            specificEldanex.put(eldanexIdParam, walkaboutid);
            log = "getEldaNex Call\n************\n" + specificEldanex.toString(2) + "\n";
            String webresult = this.post(config.getConnString() + getEldanexPath, specificEldanex);
            log += "getEldaNex response\n************\n" + webresult + "\n";
            // The eldanex is parsed only when the default response check passes; otherwise null is
            // returned.
            if(EldanexJson.parseDefaultResponse(webresult)) { eldanex = EldanexJson.parseEldanex(webresult, false); }
        }
        catch (JSONException ex) { /* nothing todo */ }
        return eldanex;
    }

    public boolean login(String username, String password)
    {
        this.log = "";
        String response = "";
        try
        {
            // The log receives a copy of the request with the password masked; only loginParams
            // carries the real password.
            JSONObject passwordObject = new JSONObject();
            passwordObject.put(usernameParam, username);
            passwordObject.put(passwordParam, "*******");
            this.log = "Login Call\n************\n" + passwordObject.toString() + "\n" ;
            JSONObject loginParams = new JSONObject();
            loginParams.put(usernameParam, username);
            loginParams.put(passwordParam, password);
            response = this.post(config.getConnString() + loginPath, loginParams);
            // The appended newline separates log entries and also stays in the string given to the
            // boolean parser.
            response += "\n";
            this.log += "Login response\n************\n" + response;
        }
        catch (JSONException ex)
        {
            this.log += "Login exception\n************\n" + ex.getLocalizedMessage() + "\n" + ex.getMessage() + "\n";
            return false;
        }
        return EldanexJson.parseBooleanResult(response);
    }

    public boolean logout()
    {
        // Logout sends an empty JSON body and leaves the log unchanged.
        String webResult = this.post(config.getConnString() + logoutPath, new JSONObject());
        return EldanexJson.parseBooleanResult(webResult);
    }

    public String uploadFile(String filename, String behaviourID, String authKey)
    {
        String response = WebServiceClient.uploadFileWithRetry(filename, behaviourID, authKey, config.getConnString() + fileUploadPath);
        // The log is replaced by the upload client's shared debug log rather than built here.
        this.log = WebServiceClient.debugLog;
        return response;
    }

    public boolean registerDevice()
    {
        this.log = "";
        String response = "";
        try
        {
            JSONObject deviceData = new JSONObject();
            // Device id and name come from the settings passed to the constructor.
            deviceData.put(deviceIdParam, this.config.getDeviceId());
            deviceData.put(deviceNameParam, this.config.getDeviceName());
            this.log = "Registerdevice Call\n************\n" + deviceData.toString(2) + "\n";
            response = this.post(config.getConnString() + registerDevicePath, deviceData);
            this.log += "Registerdevice response\n************\n" + response + "\n";
        }
        catch (JSONException ex)
        {
            this.log += "Registerdevice exception\n************\n" + ex.getLocalizedMessage() + "\n" + ex.getMessage() + "\n";
            return false;
        }
        return EldanexJson.parseDefaultResponse(response);
    }

}
