/*
 * Sends JSON POST requests and multipart file uploads to a web service, retrying with exponential
 * backoff. Endpoint methods build a JSONObject and pass it to postWithRetry, which calls postJson,
 * and most of them hand the reply text to EldanexJson parsers. State is kept in static fields.
 * postJson installs one cookie manager that all later requests share, and the log strings and
 * ioError flag are overwritten by each call. Failures are reported as reply strings starting with
 * "ERROR", which the retry loops look for instead of catching exceptions.
 */
package app.core;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceClient {

    /**
     * Created on the first postJson call and set as the process-wide CookieHandler. Cookies from
     * one request, such as a login, are then sent on the following ones.
     */
    public static CookieManager cookieManager = null;
    /**
     * errorLog and debugLog are text for display. Several methods reset them at the start, and
     * others append to or replace them.
     */
    public static String errorLog = "";
    public static String debugLog = "";
    public static boolean ioError = false;

    /**
     * The endPoint argument goes into the request as the "email" field, and the service URL is
     * fixed here. A JSONException leaves response null, which is still passed to the parser.
     */
    public static boolean checkRequestStatus(String endPoint, boolean makeSubmit) {

        String response = null;

        try {
            JSONObject request = new JSONObject();
            request.put("email", endPoint);
            request.put("sendEmail", makeSubmit);
            response = WebServiceClient.postWithRetry("http://www.cloudservice.example/CloudService.asmx/getRequestStatus", request);

        } catch (JSONException e) {

        }
        boolean res = EldanexJson.parseReplyStatus(response);
        errorLog = EldanexJson.getLastError();
        return(res);
    }

    public static boolean registerDevice(String endPoint, String deviceId, String deviceName) {

        String response = null;

        try {
            JSONObject request = new JSONObject();
            request.put("deviceid", deviceId);
            request.put("devicename", deviceName);
            response = WebServiceClient.postWithRetry(endPoint + "/RemoteClient.asmx/RegisterDevice", request);
        } catch (JSONException e) {

        }
        boolean res = EldanexJson.parseDefaultResponse(response);
        // errorLog is cleared on success, so it keeps no stale text from an earlier failed call.
        errorLog = (!res) ? EldanexJson.getLastError() : "";
        return(res);
    }

    static public boolean canCloseEldanex(String eldanexId, String endPoint) {
        String response;
        JSONObject request = new JSONObject();

        try {
            errorLog = "";
            debugLog = "";
            request.put("walkaboutid", eldanexId);
            // Records the URL and request before sending, so debugLog shows what was attempted
            // even when no reply comes back.
            debugLog = debugLog + "canCloseEldanex \n" +endPoint + "/RemoteClient.asmx/CanCloseEldanex\n" + request.toString() + "\n";
            response = WebServiceClient.postWithRetry(endPoint + "/RemoteClient.asmx/CanCloseEldanex", request);
            if(response == null) {
                debugLog = debugLog + "Null response\n";
                errorLog = errorLog + "Null response\n";
                errorLog = errorLog + request.toString() + "\n";
                return(false);
            } else {
                debugLog = debugLog + response + "\n";
            }
        } catch (JSONException e) {
            debugLog = debugLog + e.getMessage() + "\n";
            errorLog = errorLog + request.toString() + "\n";
            errorLog = e.getMessage() + "\n";
            return (false);
        }
        boolean res = EldanexJson.parseDefaultResponse(response);

        if(!res) {
            errorLog = errorLog + request.toString() + "\n";
            errorLog = errorLog + response + "\n";
        }

        return (res);

    }

    static public String getFacilities(String endPoint) {

        String response = null;

        JSONObject request = new JSONObject();

        response = WebServiceClient.postWithRetry(endPoint + "/RemoteClient.asmx/GetFacilities", request);

        return(response);
    }

    static public boolean login(String username, String password, String endPoint) {

        JSONObject request = new JSONObject();
        String response = null;

        try {
            errorLog = "";
            debugLog = "";
            // A copy of the request with the password masked is written to debugLog first. The
            // request is then rebuilt with the real password, so the real password never enters
            // the log.
            request.put("username", username);
            request.put("password", "******");
            debugLog = debugLog + endPoint + "/RemoteClient.asmx/Login\n";
            debugLog = debugLog + request.toString() + "\n";
            request = new JSONObject();
            request.put("username", username);
            request.put("password", password);

            response = WebServiceClient.postWithRetry(endPoint + "/RemoteClient.asmx/Login", request);
            if(response == null) {
                errorLog = errorLog + "Null response\n";
                return (false);
            } else {
                debugLog = debugLog + response;
            }
        } catch (JSONException e) {
            errorLog = e.getMessage() + "\n";
        }
        return (EldanexJson.parseBooleanResult(response));
    }

    static public boolean logout(String endPoint) {
        String response = null;
        JSONObject request = new JSONObject();

        response = WebServiceClient.postWithRetry(endPoint + "/RemoteClient.asmx/Logout", request);
        return (EldanexJson.parseBooleanResult(response));

    }

    public static String getRiskSources(String endPoint) {

        String response = null;

        JSONObject request = new JSONObject();

        response = WebServiceClient.postWithRetry(endPoint + "/RemoteClient.asmx/GetRiskSources", request);

        return(response);
    }

    /**
     * Makes up to 8 upload attempts, stopping at the first reply not starting with "ERROR". A
     * failed attempt waits backoffDelay(i), 100 ms doubling up to 12.8 s. debugLog labels the
     * reply as "after retry" when no attempt succeeded.
     */
    static public String uploadFileWithRetry(String behaviourId, String layerId, String path, String endPoint) {
        String response = "";
        debugLog = "";
        debugLog = debugLog + "postFile call\n************\n" + behaviourId + "-" + layerId + "-" + path + "\n";
        String debug1 = "postFile response after retry";
        for(int i = 0; i < 8; i++) {
            response = WebServiceClient.uploadFileOnce(behaviourId, layerId, path, endPoint);
            if(!response.startsWith("ERROR")) {
                debug1 = "postFile response";
                break;
            }

            backoffDelay(i);

        }
        debugLog = debugLog + debug1 + "\n************\n" + response + "\n";
        return(response);
    }

    /**
     * Sends behaviourID, fileField and the file as one multipart request and joins the reply lines
     * without separators. An IOException becomes "ERROR:" plus its message, which is what the
     * retry loop tests.
     */
    public static String uploadFileOnce(String behaviourId, String layerId, String path, String endPoint) {

        URL url = null;
        try {
            url = new URL(endPoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        File datafile = new File(path);

        String resp = "";

        try {
            MultipartUploader mpu = new MultipartUploader(url);
            mpu.addFormField("behaviourID", behaviourId);
            mpu.addFormField("fileField", layerId);
            mpu.addFilePart("datafile", datafile);

            for(String line: mpu.finish()) {
                Log.i("RESPONSE", line);
                resp = resp + line;
            }
        } catch (IOException e) {
            resp = "ERROR:" + e.getLocalizedMessage();
        }
        return(resp);
    }

    /**
     * Each line is followed by '\r' in place of its original line break, so the returned text
     * keeps line boundaries in one form.
     */
    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer response = new StringBuffer();
        String inputLine;
        while ((inputLine = reader.readLine()) != null) {
            response.append(inputLine);
            response.append('\r');
        }
        reader.close();
        return response.toString();
    }

    /**
     * Retries only replies starting with "ERROR IO". Malformed-URL and protocol errors, and any
     * real reply, return at once. Eight failures sleep about 25.5 s in total, including a wait
     * after the last attempt.
     */
    public static String postWithRetry(String url, JSONObject req) {
        String resp = "";
        for(int i = 0; i < 8; i++) {
            resp = postJson(url, req);
            if(resp.startsWith("ERROR IO")) {
                backoffDelay(i);
            } else {
                break;
            }
        }
        return(resp);
    }

    public static String postJson(String serverURL, JSONObject request) {

        if(cookieManager == null) {
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }

        String resp = "";
        // step records how far the request got, and its value is put into the IO error text to
        // show which stage failed.
        String step = "2 ";
        InputStream is = null;
        ioError = false;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(serverURL);
            String postDataLength = request.toString();
            step = "3 ";
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The declared length is the byte count of the same getBytes() call used for the body,
            // so the two match.
            conn.setFixedLengthStreamingMode(postDataLength.getBytes().length);
            step = "4 ";
            conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.setRequestProperty("connection", "close");

            step = "5 ";
            conn.connect();

            step = "6 ";
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(postDataLength.getBytes());
            os.flush();
            os.close();

            step = "7 ";
            is = conn.getInputStream();

            step = "8 ";
            resp = readStream(is);
        } catch (MalformedURLException e) {
            resp = "ERROR Malformed:" + e.getLocalizedMessage();
        } catch (ProtocolException e) {
            resp = "ERROR Protocol:" + e.getLocalizedMessage();
        } catch (IOException e) {
            // The IO error reply holds the step, the message, the root cause's message and the
            // full stack trace. ioError is set only here and is reset at the start of each call.
            resp = "ERROR IO:" + step  + e.getMessage() + "-";
            resp = resp + getRootCause(e).getMessage() + "-";
            resp = resp + stackTraceToString(e);
            ioError = true;
        }
        finally {
            // Closing happens in finally, so the stream and connection are released on every path.
            // A close failure is appended to whatever reply is already there.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    resp = resp + "ERROR IO3:" + e.getLocalizedMessage();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resp;
    }

    public static Throwable getRootCause(Throwable throwable) {
        Throwable cause;
        // The throwable != cause test stops a loop on an exception that names itself as its cause.
        while((cause = throwable.getCause())  !=  null && throwable != cause) {
            throwable = cause;
        }
        return throwable;
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Waits 100 × 2^attempt ms: 100 ms for attempt 0, 800 ms for attempt 3. An interrupt ends the
     * wait and restores the interrupt flag so callers can still see it.
     */
    public static long backoffDelay(int backoffAttempt){
        long delay = (long) Math.pow(2, backoffAttempt) * 100;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return delay;
    }
}
