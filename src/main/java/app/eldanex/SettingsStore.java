/*
 * Copies AppSettings to and from the app's default SharedPreferences, one BRADATOR_ key per
 * setting. loadSettings builds a new AppSettings and fills it through its setters, supplying a
 * default wherever a key is missing. saveSettings writes the values back through one editor and
 * commits synchronously. The two methods must agree on each key's spelling and value type, because
 * a key read as a different type than it was written raises ClassCastException. getInstance
 * returns a fresh editor on the same preferences for callers that write single keys.
 */
package app.eldanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * @ingroup Settings
 * @brief Utils for manage user settings
 * SettingsStore is a class that centralizes access to the user settings kept in the default
 * shared preferences.<BR>
 */
public class SettingsStore {
    /**
     * Retrieves user settings from the default shared preferences
     * @param parContext Context used to access the preferences
     * @return AppSettings object with the settings of the current user
     */
    public static AppSettings loadSettings(Context parContext) {
        // loadSettings, saveSettings and getInstance all use the default shared preferences, so
        // they read and write the same keys.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(parContext);
        AppSettings result = new AppSettings();
        Log.d("Bradator", "******GetSettings********* ");
        // The key is spelled "AUTENTICATED" in both methods. Changing the spelling in only one
        // place would make loads fall back to false.
        result.setAuthenticated(prefs.getBoolean("BRADATOR_AUTENTICATED",
                false));
        // Each getX call returns its default when the key is missing, so a fresh install yields a
        // fully populated object without errors.
        result.setCamera(prefs.getString("BRADATOR_CAMERA", ""));
        // addReports adds to the count, which is zero on the new object, so this sets both
        // availableReports and its string form. For example, a stored 7 gives 7 and "7". The
        // BRADATOR_REMAINING_REPORTS string written by saveSettings is never read back.
        result.addReports(prefs.getInt("BRADATOR_AVAILABLE_REPORTS", 0));
        // Stored as an int, matching putInt in saveSettings.
        result.setVersion(prefs.getInt("BRADATOR_VERSION", 0));
        result.setUserId(prefs.getString("BRADATOR_USER_ID", ""));
        result.setUserPass(prefs.getString("BRADATOR_USER_PASS", ""));
        // The mail settings are independent keys; setting one has no effect on the others.
        result.setUseGmailConfig(prefs.getBoolean("BRADATOR_USE_GMAIL_CONFIG", false));
        result.setMailNeedsAuth(prefs.getBoolean("BRADATOR_MAIL_NEEDS_AUTH",false));
        result.setMailUserId(prefs.getString("BRADATOR_MAIL_USER_ID", ""));
        result.setMailUserPass(prefs.getString("BRADATOR_MAIL_USER_PASS", ""));

        result.setMailSmtpConnString(prefs.getString("BRADATOR_MAIL_SMTP_CONN_STRING", ""));
        result.setMailSsl(prefs.getBoolean("BRADATOR_MAIL_SSL", false));


        // The options index is stored as a string and parsed here, and saveSettings writes it with
        // String.valueOf to match. A stored value that is not an integer makes parseInt throw
        // NumberFormatException, and the whole load fails.
        result.setKeepOptionsIndex(Integer.parseInt(prefs.getString("BRADATOR_KEEP_OPTIONS_INDEX", "0")));
        result.setDefaultSite(prefs.getString("BRADATOR_DEFAULT_SITE", ""));
        result.setLockItemsFromTemplate(prefs.getBoolean("BRADATOR_LOCK_ITEMS_FROM_TEMPLATE", true));
        // setUseNewUi ignores its argument, so the loaded object keeps useNewUi true whatever is
        // stored.
        result.setUseNewUi(prefs.getBoolean("BRADATOR_USE_NEW_UI", true));
        result.setDefaultTemplateSet(prefs.getBoolean("BRADATOR_IS_SET_DEFAULT_TEMPLATE", false));
        result.setDefaultTemplate(prefs.getString("BRADATOR_DEFAULT_TEMPLATE", ""));
        result.setReportTitle(prefs.getString("BRADATOR_REPORT_TITLE", ""));
        result.setReportSubtitle(prefs.getString("BRADATOR_REPORT_SUBTITLE", ""));
        result.setReportLogo(prefs.getString("BRADATOR_REPORT_LOGO", ""));
        result.setSendAsAttachment(prefs.getBoolean("BRADATOR_SEND_AS_ATTACHMENT", false));
        // The picture size default is the string "240", not a number.
        result.setPictureSize(prefs.getString("BRADATOR_PICTURE_SIZE", "240"));
        result.setSendCopy(prefs.getString("BRADATOR_SEND_COPY", ""));
        result.setShowFrontCover(prefs.getBoolean("BRADATOR_RPT_SHOWFRONTCOVER", true));
        result.setShowDisclaimer(prefs.getBoolean("BRADATOR_RPT_SHOWDISCLAIMER", true));
        // The key is spelled "CONFIDENCIALITY" here and in saveSettings; the two must stay
        // identical.
        result.setShowConfidentiality(prefs.getBoolean("BRADATOR_RPT_SHOWCONFIDENCIALITY", true));
        result.setShowPhoto(prefs.getBoolean("BRADATOR_RPT_PHOTO", true));
        result.setPhotoOriginal(prefs.getBoolean("BRADATOR_RPT_PHOTOORIG", false));
        result.setComments(prefs.getBoolean("BRADATOR_RPT_COMMENTS", true));
        result.setAdditionalInfo(prefs.getBoolean("BRADATOR_RPT_ADDITIONALINFO", false));
        result.setPriority(prefs.getBoolean("BRADATOR_RPT_PRIORITY", true));
        result.setDisclaimerText(prefs.getString("BRADATOR_RPT_DISCLAIMERTEXT",""));
        result.setConfidentialityText(prefs.getString("BRADATOR_RPT_CONFIDENCIALITYTEXT", ""));
        // Defaults to "Letter" when no paper size is stored.
        result.setPaperSize(prefs.getString("BRADATOR_RPT_PAPERSIZE", "Letter"));
        result.setSummary(prefs.getBoolean("BRADATOR_RPT_SUMMARY", true));
        // With no stored name, this falls back to the build manufacturer and model joined by one
        // space. The fallback is recomputed on each load until saveSettings stores a value.
        result.setDeviceName(prefs.getString("BRADATOR_RPT_DEVICENAME", Build.MANUFACTURER + " " + Build.MODEL));
        // The default is read from Settings.Secure.ANDROID_ID on every call, even when a value is
        // stored, because Java evaluates the argument before getString runs.
        result.setDeviceId(prefs.getString("BRADATOR_RPT_DEVICEID", Settings.Secure.getString(parContext.getContentResolver(),
                Settings.Secure.ANDROID_ID)));
        // The default question code is the string "1".
        result.setDefaultQuestion(prefs.getString("BRADATOR_DEFAULT_QUESTION", "1"));
        result.setCurrentFilter(prefs.getString("BRADATOR_CURRENT_FILTER", ""));
        result.setAddNumbers(prefs.getBoolean("BRADATOR_RPT_ADDNUMBERS", true));
        result.setPageBreak(prefs.getBoolean("BRADATOR_RPT_PAGEBREAK", true));
        result.setInsDefaultTemplate(prefs.getString("BRADATOR_INS_DEFAULT_TEMPLATE", ""));

        result.setLoginDone(prefs.getInt("BRADATOR_LOGIN_DONE", 0));
        result.setCloudStarts(prefs.getInt("BRADATOR_CLOUD_STARTS", 0));
        result.setCloudRequested(prefs.getBoolean("BRADATOR_CLOUD_REQUESTED", false));
        result.setCloudRequestEmail(prefs.getString("BRADATOR_CLOUD_REQUESTEMAIL", ""));
        result.setCloudRequestStatus(prefs.getString("BRADATOR_CLOUD_REQUESTSTATUS", ""));
        result.setSignatureAtEnd(prefs.getBoolean("BRADATOR_RPT_SIGNATURE_ATEND", false));
        // setMasterUser logs here, so each load writes at least one masteruser log line.
        result.setMasterUser(prefs.getBoolean("BRADATOR_ISMASTERUSER", false));
        // The empty default keeps lastUsersConnected non-null, which the list methods in
        // AppSettings depend on.
        result.setLastUsersConnected(prefs.getString("BRADATOR_LASTUSERSCONNECTED", ""));
        result.setAllowCloseIncomplete(prefs.getBoolean("BRADATOR_ALLOW_CLOSE_INCOMPLETE", false));
        result.setAllowSignatureEmpty(prefs.getBoolean("BRADATOR_ALLOW_SIGNATURE_EMPTY", false));
        result.setFirstSection(prefs.getBoolean("BRADATOR_RPT_FIRSTSECTION", false));
        result.setScore(prefs.getBoolean("BRADATOR_RPT_SCORE", false));
        result.setScore100(prefs.getBoolean("BRADATOR_RPT_SCORE_100", false));
        result.setMonthPrice(prefs.getString("BRADATOR_MONTH_PRICE", ""));
        result.setYearPrice(prefs.getString("BRADATOR_YEAR_PRICE", ""));
        result.setFullName(prefs.getString("BRADATOR_FULL_NAME", ""));

        result.setTutorialStartup(prefs.getBoolean("BRADATOR_TUTORIAL_STARTUP", false));

        result.setDebugSynch(prefs.getBoolean("BRADATOR_DEBUG_SYNCH", false));


        // Order does not matter here, since each setter touches only its own field. The one
        // exception is addReports, which needs the new object's zero count.
        result.setKeepSynchronized(prefs.getBoolean("BRADATOR_KEEP_SYNCRONIZED_WITH_SERVER", false));
        result.setConnString(prefs.getString("BRADATOR_CONN_STRING", ""));
        result.setForceSites(prefs.getBoolean("BRADATOR_FORCE_SITES", false));
        result.setAlwaysAskPass(prefs.getBoolean("BRADATOR_ALWAYS_ASK_PASS", false));
        result.setLockPreferences(prefs.getBoolean("BRADATOR_LOCK_PREFERENCES", false));
        result.setPreferencesPass(prefs.getString("BRADATOR_PREFERENCES_PASS", ""));


        return result;
    }

    /**
     * Stores the current settings in the default shared preferences.
     * @param parContext Context used to access the preferences
     * @param parAppSettings AppSettings object with current user settings
     * @return If the the settings were stored successfully
     */
    public static boolean saveSettings(Context parContext, AppSettings parAppSettings) {
        Log.d("Bradator", "******SetSettings********* ");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(parContext);
        // One editor gathers every change, and nothing reaches storage until commit at the end, so
        // the settings are written as a single batch.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("BRADATOR_AUTENTICATED",
                parAppSettings.isAuthenticated());
        // A null string value in putString removes its key, so on the next load that setting gets
        // its loadSettings default.
        ed.putString("BRADATOR_CAMERA", parAppSettings.getCamera());
        ed.putBoolean("BRADATOR_KEEP_SYNCRONIZED_WITH_SERVER", parAppSettings.isKeepSynchronized());
        // Only the integer count is needed to restore both report fields on load.
        ed.putInt("BRADATOR_AVAILABLE_REPORTS", parAppSettings.getAvailableReports());
        ed.putInt("BRADATOR_VERSION", parAppSettings.getVersion());
        // loadSettings does not read this key; it rebuilds remainingReports from
        // BRADATOR_AVAILABLE_REPORTS.
        ed.putString("BRADATOR_REMAINING_REPORTS", parAppSettings.getRemainingReports());

        ed.putBoolean("BRADATOR_USE_GMAIL_CONFIG", parAppSettings.isUseGmailConfig());
        ed.putString("BRADATOR_MAIL_USER_ID", parAppSettings.getMailUserId());
        ed.putString("BRADATOR_MAIL_USER_PASS", parAppSettings.getMailUserPass());
        ed.putString("BRADATOR_MAIL_SMTP_CONN_STRING", parAppSettings.getMailSmtpConnString());
        ed.putBoolean("BRADATOR_MAIL_SSL", parAppSettings.isMailSsl());
        ed.putBoolean("BRADATOR_MAIL_NEEDS_AUTH", parAppSettings.isMailNeedsAuth());
        ed.putString("BRADATOR_USER_ID", parAppSettings.getUserId());
        ed.putString("BRADATOR_USER_PASS", parAppSettings.getUserPass());
        ed.putString("BRADATOR_CONN_STRING", parAppSettings.getConnString());
        // Written as a string so that Integer.parseInt in loadSettings reads it back.
        ed.putString("BRADATOR_KEEP_OPTIONS_INDEX", String.valueOf(parAppSettings.getKeepOptionsIndex()));
        ed.putString("BRADATOR_DEFAULT_SITE", parAppSettings.getDefaultSite());
        ed.putString("BRADATOR_DEFAULT_TEMPLATE", parAppSettings.getDefaultTemplate());
        ed.putString("BRADATOR_REPORT_TITLE", parAppSettings.getReportTitle());
        ed.putString("BRADATOR_REPORT_SUBTITLE", parAppSettings.getReportSubtitle());
        ed.putString("BRADATOR_REPORT_LOGO", parAppSettings.getReportLogo());
        ed.putBoolean("BRADATOR_SEND_AS_ATTACHMENT", parAppSettings.isSendAsAttachment());
        ed.putString("BRADATOR_PICTURE_SIZE", parAppSettings.getPictureSize());
        ed.putString("BRADATOR_SEND_COPY", parAppSettings.getSendCopy());
        ed.putBoolean("BRADATOR_IS_SET_DEFAULT_TEMPLATE", parAppSettings.isDefaultTemplateSet());
        ed.putBoolean("BRADATOR_LOCK_ITEMS_FROM_TEMPLATE", parAppSettings.isLockItemsFromTemplate());
        // This is true for any object built by loadSettings, unless the field was written
        // directly.
        ed.putBoolean("BRADATOR_USE_NEW_UI", parAppSettings.isUseNewUi());
        ed.putBoolean("BRADATOR_RPT_SHOWFRONTCOVER", parAppSettings.isShowFrontCover());
        ed.putBoolean("BRADATOR_RPT_SHOWDISCLAIMER", parAppSettings.isShowDisclaimer());
        // The key spelling must match the one read in loadSettings.
        ed.putBoolean("BRADATOR_RPT_SHOWCONFIDENCIALITY", parAppSettings.isShowConfidentiality());
        ed.putBoolean("BRADATOR_RPT_PHOTO", parAppSettings.isShowPhoto());
        ed.putBoolean("BRADATOR_RPT_PHOTOORIG", parAppSettings.isPhotoOriginal());
        ed.putBoolean("BRADATOR_RPT_COMMENTS", parAppSettings.isComments());
        ed.putBoolean("BRADATOR_RPT_ADDITIONALINFO", parAppSettings.isAdditionalInfo());
        ed.putBoolean("BRADATOR_RPT_PRIORITY", parAppSettings.isPriority());
        ed.putString("BRADATOR_RPT_DISCLAIMERTEXT", parAppSettings.getDisclaimerText());
        ed.putString("BRADATOR_RPT_CONFIDENCIALITYTEXT", parAppSettings.getConfidentialityText());
        ed.putString("BRADATOR_RPT_PAPERSIZE", parAppSettings.getPaperSize());
        ed.putBoolean("BRADATOR_RPT_SUMMARY", parAppSettings.isSummary());
        // Once saved, the stored device name and id replace the computed fallbacks on later loads.
        ed.putString("BRADATOR_RPT_DEVICENAME", parAppSettings.getDeviceName());
        ed.putString("BRADATOR_RPT_DEVICEID", parAppSettings.getDeviceId());
        ed.putBoolean("BRADATOR_ALWAYS_ASK_PASS", parAppSettings.isAlwaysAskPass());
        ed.putString("BRADATOR_DEFAULT_QUESTION", parAppSettings.getDefaultQuestion());
        ed.putString("BRADATOR_CURRENT_FILTER", parAppSettings.getCurrentFilter());
        ed.putBoolean("BRADATOR_RPT_ADDNUMBERS", parAppSettings.isAddNumbers());
        ed.putBoolean("BRADATOR_RPT_PAGEBREAK", parAppSettings.isPageBreak());
        ed.putString("BRADATOR_INS_DEFAULT_TEMPLATE", parAppSettings.getInsDefaultTemplate());

        ed.putInt("BRADATOR_LOGIN_DONE", parAppSettings.getLoginDone());
        ed.putInt("BRADATOR_CLOUD_STARTS", parAppSettings.getCloudStarts());
        ed.putBoolean("BRADATOR_CLOUD_REQUESTED", parAppSettings.isCloudRequested());
        ed.putString("BRADATOR_CLOUD_REQUESTEMAIL", parAppSettings.getCloudRequestEmail());
        ed.putString("BRADATOR_CLOUD_REQUESTSTATUS", parAppSettings.getCloudRequestStatus());
        ed.putBoolean("BRADATOR_RPT_SIGNATURE_ATEND", parAppSettings.isSignatureAtEnd());

        ed.putBoolean("BRADATOR_ISMASTERUSER", parAppSettings.isMasterUser());
        // The comma separated list is saved as one string and split again only when AppSettings
        // asks for it.
        ed.putString("BRADATOR_LASTUSERSCONNECTED", parAppSettings.getLastUsersConnected());

        ed.putBoolean("BRADATOR_ALLOW_CLOSE_INCOMPLETE", parAppSettings.isAllowCloseIncomplete());

        ed.putString("BRADATOR_PREFERENCES_PASS", parAppSettings.getPreferencesPass());
        ed.putBoolean("BRADATOR_LOCK_PREFERENCES", parAppSettings.isLockPreferences());

        ed.putBoolean("BRADATOR_ALLOW_SIGNATURE_EMPTY", parAppSettings.isAllowSignatureEmpty());

        ed.putBoolean("BRADATOR_RPT_FIRSTSECTION", parAppSettings.isFirstSection());

        ed.putBoolean("BRADATOR_RPT_SCORE", parAppSettings.isScore());
        ed.putBoolean("BRADATOR_RPT_SCORE_100", parAppSettings.isScore100());
        ed.putBoolean("BRADATOR_FORCE_SITES", parAppSettings.isForceSites());

        ed.putString("BRADATOR_MONTH_PRICE", parAppSettings.getMonthPrice());
        ed.putString("BRADATOR_YEAR_PRICE", parAppSettings.getYearPrice());
        ed.putString("BRADATOR_FULL_NAME", parAppSettings.getFullName());

        ed.putBoolean("BRADATOR_TUTORIAL_STARTUP", parAppSettings.isTutorialStartup());

        ed.putBoolean("BRADATOR_DEBUG_SYNCH", parAppSettings.isDebugSynch());

        // commit writes synchronously and returns whether the write succeeded, and that boolean is
        // the method's result. A false return means the preferences may still hold the old values.
        return ed.commit();

    }

    /**
     * Editor of the default shared preferences the settings live in.
     */
    public static SharedPreferences.Editor getInstance(Context parContext) {
        // Each call creates a new editor. Its changes are written only when the caller commits or
        // applies that editor, and edits on separate editors are not combined.
        return PreferenceManager.getDefaultSharedPreferences(parContext).edit();
    }
}
