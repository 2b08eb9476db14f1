/*
 * Holds the user's settings as public fields with getter and setter pairs, filled by
 * SettingsStore.loadSettings from the default shared preferences and written back by
 * SettingsStore.saveSettings. Most accessors only read or assign one field. The few with logic
 * keep related fields in step: addReports and subtractReports update the integer report count and
 * its string copy together, and addLastUserConnected grows a comma separated list of user names.
 * The alias methods at the end return the same values as existing getters under other names.
 * Because every field is public, callers can also write values directly and skip the setters.
 */
package app.eldanex;

import android.util.Log;

import java.util.Arrays;

/**
 * @ingroup Settings
 * @brief Data user settings for the application
 * AppSettings is a mirror representation of the user settings, that fits the application's needs
 * for easy access and manipulation.
 */
public class AppSettings {
    public String userId;
    /**
     * Server connection string, also returned by getServerUrl.
     */
    public String connString;
    public String userPass;
    /**
     * Also returned by hasPowerReports, so the two always agree.
     */
    public boolean authenticated;
    /**
     * Also returned by isServerEnabled.
     */
    public boolean keepSynchronized;
    public String camera;
    /**
     * String copy of availableReports. It has no setter and is null on a new object until
     * addReports or subtractReports runs.
     */
    public String remainingReports;
    public String defaultSite;
    /**
     * Starts true, and loadSettings uses true as the default when no value is stored, so both
     * paths agree.
     */
    public boolean lockItemsFromTemplate = true;
    public boolean defaultTemplateSet;
    public String defaultTemplate;
    /**
     * Kept as a string; loadSettings supplies "240" when nothing is stored.
     */
    public String pictureSize;
    public String sendCopy;
    public String reportTitle;
    public String reportSubtitle;
    public String disclaimerText;
    public String confidentialityText;
    /**
     * Kept as a string; loadSettings supplies "Letter" when nothing is stored.
     */
    public String paperSize;
    public boolean summary;
    public boolean addNumbers;
    public String deviceName;
    public String deviceId;
    /**
     * Also returned by askForCredentials.
     */
    public boolean alwaysAskPass;
    public String currentFilter;
    public boolean pageBreak;


    /**
     * Builds an empty object
     */
    public AppSettings() {
    }

    /**
     * Returns the string copy, not the integer; use getAvailableReports for arithmetic.
     */
    public String getRemainingReports() {
        return remainingReports;
    }

    public String getCamera() {
        return camera;
    }

    public void setCamera(String camera) {
        this.camera = camera;
    }


    public boolean isKeepSynchronized() {
        return keepSynchronized;
    }

    public void setKeepSynchronized(boolean syncronized) {
        this.keepSynchronized = syncronized;
    }


    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }


    /**
     * Held as an int here but stored as a string in the preferences; SettingsStore converts in
     * both directions.
     */
    public int keepOptionsIndex;


    /**
     * Integer count that addReports and subtractReports maintain.
     */
    public int getAvailableReports() {
        return availableReports;
    }

    public boolean useGmailConfig;

    public boolean isUseGmailConfig() {
        return useGmailConfig;
    }

    public void setUseGmailConfig(boolean useGmailConfig) {
        this.useGmailConfig = useGmailConfig;
    }

    public int getKeepOptionsIndex() {
        return keepOptionsIndex;
    }

    public void setKeepOptionsIndex(int keepOptionsIndex) {
        this.keepOptionsIndex = keepOptionsIndex;
    }

    /**
     * No setter exists; the count changes only through addReports, subtractReports or a direct
     * field write, and a direct write leaves remainingReports stale.
     */
    public int availableReports;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getConnString() {
        return connString;
    }

    public void setConnString(String connString) {
        this.connString = connString;
    }

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }


    public String getDefaultSite() {
        return defaultSite;
    }

    public void setDefaultSite(String defaultSite) {
        this.defaultSite = defaultSite;
    }

    public boolean isLockItemsFromTemplate() {
        return lockItemsFromTemplate;
    }

    public void setLockItemsFromTemplate(boolean lockItemsFromTemplate) {
        this.lockItemsFromTemplate = lockItemsFromTemplate;
    }

    public boolean isDefaultTemplateSet() {
        return defaultTemplateSet;
    }

    public void setDefaultTemplateSet(boolean defaultTemplateSet) {
        this.defaultTemplateSet = defaultTemplateSet;
    }

    public String getDefaultTemplate() {
        return defaultTemplate;
    }

    public void setDefaultTemplate(String defaultTemplate) {
        this.defaultTemplate = defaultTemplate;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getReportSubtitle() {
        return reportSubtitle;
    }

    public void setReportSubtitle(String reportSubtitle) {
        this.reportSubtitle = reportSubtitle;
    }

    public String getReportLogo() {
        return reportLogo;
    }

    public void setReportLogo(String reportLogo) {
        this.reportLogo = reportLogo;
    }

    public boolean isSendAsAttachment() {
        return sendAsAttachment;
    }

    public void setSendAsAttachment(boolean sendAsAttachment) {
        this.sendAsAttachment = sendAsAttachment;
    }

    public String getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(String pictureSize) {
        this.pictureSize = pictureSize;
    }

    public String getSendCopy() {
        return sendCopy;
    }

    public void setSendCopy(String sendCopy) {
        this.sendCopy = sendCopy;
    }

    public String reportLogo;
    public boolean sendAsAttachment;

    public boolean showFrontCover;
    public boolean showDisclaimer;
    public boolean showConfidentiality;

    public boolean isShowFrontCover() {
        return showFrontCover;
    }

    public void setShowFrontCover(boolean showFrontCover) {
        this.showFrontCover = showFrontCover;
    }

    public boolean isShowDisclaimer() {
        return showDisclaimer;
    }

    public void setShowDisclaimer(boolean showDisclaimer) {
        this.showDisclaimer = showDisclaimer;
    }

    public boolean isShowConfidentiality() {
        return showConfidentiality;
    }

    public void setShowConfidentiality(boolean showConfidentiality) {
        this.showConfidentiality = showConfidentiality;
    }


    /**
     * loadSettings defaults this to true when nothing is stored.
     */
    public boolean showPhoto;


    public boolean isShowPhoto() {
        return showPhoto;
    }

    public void setShowPhoto(boolean showPhoto) {
        this.showPhoto = showPhoto;
    }

    public boolean isPhotoOriginal() {
        return photoOriginal;
    }

    public void setPhotoOriginal(boolean photoOriginal) {
        this.photoOriginal = photoOriginal;
    }

    /**
     * loadSettings defaults this to false.
     */
    public boolean photoOriginal;
    public boolean comments;

    public boolean isComments() {
        return comments;
    }

    public void setComments(boolean comments) {
        this.comments = comments;
    }

    public boolean isAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(boolean additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public boolean additionalInfo;
    public boolean priority;

    public boolean isPriority() {
        return priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    /**
     * loadSettings passes the stored value through setUseNewUi, so a stored false still leaves
     * this true. Only a direct write to the field can change it.
     */
    public boolean useNewUi = true;

    public boolean isUseNewUi() {
        return useNewUi;
    }

    // The stored value is ignored; the new UI stays enabled
    public void setUseNewUi(boolean useNewUi) {
    }

    public boolean tutorialStartup = false;

    public boolean isTutorialStartup() {
        return tutorialStartup;
    }

    public void setTutorialStartup(boolean value) {
        this.tutorialStartup = value;
    }

    public String getDisclaimerText() {
        return disclaimerText;
    }

    public void setDisclaimerText(String disclaimerText) {
        this.disclaimerText = disclaimerText;
    }

    public String getConfidentialityText() {
        return confidentialityText;
    }

    public void setConfidentialityText(String confidentialityText) {
        this.confidentialityText = confidentialityText;
    }

    public String getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(String paperSize) {
        this.paperSize = paperSize;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isAddNumbers() {
        return addNumbers;
    }

    public void setAddNumbers(boolean addNumbers) {
        this.addNumbers = addNumbers;
    }

    public boolean isPageBreak() {
        return pageBreak;
    }

    public void setPageBreak(boolean pageBreak) {
        this.pageBreak = pageBreak;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCurrentFilter() {
        return currentFilter;
    }

    public void setCurrentFilter(String currentFilter) {
        this.currentFilter = currentFilter;
    }

    public String getMailUserId() {
        return mailUserId;
    }

    public void setMailUserId(String mailUserId) {
        this.mailUserId = mailUserId;
    }

    public String getMailUserPass() {
        return mailUserPass;
    }

    public void setMailUserPass(String mailUserPass) {
        this.mailUserPass = mailUserPass;
    }

    public String getMailSmtpConnString() {
        return mailSmtpConnString;
    }

    public void setMailSmtpConnString(String mailSmtpConnString) {
        this.mailSmtpConnString = mailSmtpConnString;
    }

    public boolean isMailSsl() {
        return mailSsl;
    }

    public void setMailSsl(boolean mailSsl) {
        this.mailSsl = mailSsl;
    }


    public String mailUserId;
    public String mailUserPass;

    public boolean isMailNeedsAuth() {
        return mailNeedsAuth;
    }

    public void setMailNeedsAuth(boolean mailNeedsAuth) {
        this.mailNeedsAuth = mailNeedsAuth;
    }

    public boolean mailNeedsAuth;
    public String mailSmtpConnString;
    public boolean mailSsl;

    public String getDefaultQuestion() {
        return defaultQuestion;
    }

    public void setDefaultQuestion(String defaultQuestion) {
        this.defaultQuestion = defaultQuestion;
    }

    public String defaultQuestion;

    /**
     * Adds the argument to availableReports, then rebuilds remainingReports from the new total.
     * Example: 4 available plus 3 gives 7 and "7". loadSettings relies on the count starting at
     * zero to use this as a setter. A negative argument lowers the count with no floor at zero,
     * unlike subtractReports.
     */
    public void addReports(int remainingReports) {
        this.availableReports = availableReports + remainingReports;
        this.remainingReports = String.valueOf(availableReports);
    }

    /**
     * Removes used reports but never goes below zero. With 5 available, using 2 gives 3 and "3";
     * with 2 available, using 5 gives 0 and "0". Both branches refresh the string copy so the two
     * fields stay in step.
     */
    public void subtractReports(int consumedReports) {
        if (availableReports >= consumedReports) {
            availableReports = availableReports - consumedReports;
            remainingReports = String.valueOf(availableReports);
        } else {
            availableReports = 0;
            remainingReports = String.valueOf(availableReports);
        }

    }

    public boolean isAlwaysAskPass() {
        return alwaysAskPass;
    }

    public void setAlwaysAskPass(boolean alwaysAskPass) {
        this.alwaysAskPass = alwaysAskPass;
    }

    public String getInsDefaultTemplate() {
        return insDefaultTemplate;
    }

    public void setInsDefaultTemplate(String insDefaultTemplate) {
        this.insDefaultTemplate = insDefaultTemplate;
    }

    public String insDefaultTemplate;
    /**
     * Stored as an int; loadSettings defaults it to 0.
     */
    public int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Stored as an int; loadSettings defaults it to 0.
     */
    public int loginDone;
    /**
     * Stored as an int; loadSettings defaults it to 0.
     */
    public int cloudStarts;
    public boolean cloudRequested;
    public String cloudRequestEmail;
    public String cloudRequestStatus;

    public String getCloudRequestEmail() {
        return cloudRequestEmail;
    }

    public void setCloudRequestEmail(String cloudRequestEmail) {
        this.cloudRequestEmail = cloudRequestEmail;
    }

    public String getCloudRequestStatus() {
        return cloudRequestStatus;
    }

    public void setCloudRequestStatus(String cloudRequestStatus) {
        this.cloudRequestStatus = cloudRequestStatus;
    }

    public boolean isCloudRequested() {
        return cloudRequested;
    }

    public void setCloudRequested(boolean cloudRequested) {
        this.cloudRequested = cloudRequested;
    }

    public int getLoginDone() {
        return loginDone;
    }

    public void setLoginDone(int loginDone) {
        this.loginDone = loginDone;
    }

    public int getCloudStarts() {
        return cloudStarts;
    }

    public void setCloudStarts(int cloudStarts) {
        this.cloudStarts = cloudStarts;
    }

    public boolean signatureAtEnd;

    public boolean isSignatureAtEnd() {
        return signatureAtEnd;
    }

    public void setSignatureAtEnd(boolean signatureAtEnd) {
        this.signatureAtEnd = signatureAtEnd;
    }


    /**
     * Also returned by isPowerUser.
     */
    public boolean masterUser = false;

    /**
     * Logs every read under the tag "Bradator", including reads made through isPowerUser.
     */
    public boolean isMasterUser() {
        Log.d("Bradator", "Get masteruser " + masterUser);
        return masterUser;
    }

    /**
     * Logs every write, plus an extra line when the value is true.
     */
    public void setMasterUser(boolean masterUser) {
        Log.d("Bradator", "Setting masteruser " + masterUser);
        this.masterUser = masterUser;
        if (masterUser)
            Log.d("Bradator", "masteruser a true!!!!");
    }

    /**
     * Starts as an empty string rather than null. The list methods below call isEmpty and split on
     * it, so it must not be set to null.
     */
    public String lastUsersConnected = "";

    public String getLastUsersConnected() {
        return lastUsersConnected;
    }

    public void setLastUsersConnected(String lastUsersConnected) {
        this.lastUsersConnected = lastUsersConnected;
    }

    /**
     * Splits on commas and drops whitespace around each comma, so "a, b ,c" gives a, b and c.
     * Returns null rather than an empty array when the string is empty, so callers must check for
     * null.
     */
    public String[] getLastUsersConnectedList() {
        if (!lastUsersConnected.isEmpty())
            return lastUsersConnected.split("\\s*,\\s*");
        else return null;
    }

    /**
     * Appends a name only when no entry equals it exactly, with case counting. For example, "a,b"
     * plus "b" stays "a,b", and "a,b" plus "c" gives "a,b,c". On an empty list, split yields a
     * single empty entry, so an empty name is never added.
     */
    public void addLastUserConnected(String parNewUser) {
        // Compare whole entries of the comma separated list, not substrings
        if (!Arrays.asList(lastUsersConnected.split("\\s*,\\s*")).contains(parNewUser)) {
            // A comma goes in only when entries already exist, so the list never starts with a
            // separator.
            if (!lastUsersConnected.isEmpty())
                lastUsersConnected = lastUsersConnected + ",";
            lastUsersConnected = lastUsersConnected + parNewUser;
        }
    }

    /**
     * Also returned by canCloseIncomplete.
     */
    public boolean allowCloseIncomplete;

    public boolean isAllowCloseIncomplete() {
        return allowCloseIncomplete;
    }

    public void setAllowCloseIncomplete(boolean allowCloseIncomplete) {
        this.allowCloseIncomplete = allowCloseIncomplete;
    }

    /**
     * Stored and loaded as a plain string; loadSettings defaults it to empty.
     */
    public String preferencesPass;
    public boolean lockPreferences;

    public String getPreferencesPass() {
        return preferencesPass;
    }

    public void setPreferencesPass(String preferencesPass) {
        this.preferencesPass = preferencesPass;
    }

    public boolean isLockPreferences() {
        return lockPreferences;
    }

    public void setLockPreferences(boolean lockPreferences) {
        this.lockPreferences = lockPreferences;
    }

    public boolean allowSignatureEmpty;

    public boolean isAllowSignatureEmpty() {
        return allowSignatureEmpty;
    }

    public void setAllowSignatureEmpty(boolean allowSignatureEmpty) {
        this.allowSignatureEmpty = allowSignatureEmpty;
    }

    public boolean firstSection;

    public boolean isFirstSection() {
        return firstSection;
    }

    public void setFirstSection(boolean firstSection) {
        this.firstSection = firstSection;
    }

    /**
     * loadSettings defaults both score flags to false.
     */
    public boolean score;
    public boolean score100;

    public boolean isScore() {
        return score;
    }

    public void setScore(boolean score) {
        this.score = score;
    }

    public boolean isScore100() {
        return score100;
    }

    public void setScore100(boolean score100) {
        this.score100 = score100;
    }

    /**
     * Also returned by useServerGroups.
     */
    public boolean forceSites;

    public boolean isForceSites() {
        return forceSites;
    }

    public void setForceSites(boolean forceSites) {
        this.forceSites = forceSites;
    }

    /**
     * Prices are kept as strings; loadSettings defaults each to empty.
     */
    public String monthPrice;
    public String yearPrice;
    public String fullName;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getMonthPrice() {
        return monthPrice;
    }

    public void setMonthPrice(String monthPrice) {
        this.monthPrice = monthPrice;
    }

    public String getYearPrice() {
        return yearPrice;
    }

    public void setYearPrice(String yearPrice) {
        this.yearPrice = yearPrice;
    }

    /**
     * loadSettings defaults this to false.
     */
    public boolean debugSynch=false;

    public boolean isDebugSynch() {
        return debugSynch;
    }

    public void setDebugSynch(boolean value) {
        this.debugSynch = value;
    }

    // Names the inspection screen uses for the settings above.
    public String getUsername() {
        // The alias methods below add no state; each delegates to one existing getter, so changing
        // either name changes both.
        return getUserId();
    }

    public String getPassword() {
        return getUserPass();
    }

    public String getServerUrl() {
        return getConnString();
    }

    /**
     * Reads alwaysAskPass.
     */
    public boolean askForCredentials() {
        return isAlwaysAskPass();
    }

    public boolean canCloseIncomplete() {
        return isAllowCloseIncomplete();
    }

    /**
     * Reads the keepSynchronized flag, not a separate server setting.
     */
    public boolean isServerEnabled() {
        return isKeepSynchronized();
    }

    /**
     * Goes through isMasterUser, so each call also writes a log line.
     */
    public boolean isPowerUser() {
        return isMasterUser();
    }

    /**
     * Reads the authenticated flag, not a separate report setting.
     */
    public boolean hasPowerReports() {
        return isAuthenticated();
    }

    /**
     * Reads forceSites.
     */
    public boolean useServerGroups() {
        return isForceSites();
    }
}
