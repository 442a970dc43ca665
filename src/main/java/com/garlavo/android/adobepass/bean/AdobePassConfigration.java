/*
 * Holds the Adobe Pass settings: the requestor id with its signing keystore and password, a
 * staging keystore and password with a switch for it, and flags for HTTPS and logging. It also
 * carries the provider image server URL, the token validation server URL and the provider
 * whitelist, all read by the account in init, login and getCurrentMvpd.
 */
package com.garlavo.android.adobepass.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Settings of the Adobe Pass account; kept with the app's saved data, hence Serializable.
 */
public class AdobePassConfigration implements Serializable {
    /**
     * Fixed so that saved instances still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = -7830311416823962151L;
    private String mRequestorId;
    /** keystore (a raw resource) and its password, to sign the requestor id */
    private String mPassword;
    /**
     * A raw resource id, not a file path.
     */
    private int mKeystoreRawRes;
    private String mStagePassword;
    private int mStageKeystoreRawRes;
    private boolean mUsingStaging;
    private boolean mUseHttps;
    private boolean mUseLog;
    /**
     * The prefix for each provider's logo file; init copies it into every whitelisted provider.
     */
    private String mLocMVPDImgServer;
    /**
     * Passed to the AccessEnabler constructor in init; a malformed URL makes init fail.
     */
    private String mLocValidateTokenServer;
    private ArrayList<NLMvpd> mMvpdWhiteList;

    public AdobePassConfigration(String requestorId, String password, int keystoreRawRes) {
        mRequestorId = requestorId;
        mPassword = password;
        mKeystoreRawRes = keystoreRawRes;
    }

    /**
     * Only stores the staging pair, which is kept apart from the constructor's keystore and
     * password.
     */
    public void setStaging(int keystoreRawRes, String stagePassword) {
        mStageKeystoreRawRes = keystoreRawRes;
        mStagePassword = stagePassword;
    }

    public void setUsingStaging(boolean usingStaging) {
        mUsingStaging = usingStaging;
    }

    public void setUseHttps(boolean useHttps) {
        mUseHttps = useHttps;
    }

    public boolean isUseLog() {
        return mUseLog;
    }

    public void setUseLog(boolean useLog) {
        mUseLog = useLog;
    }

    public String getLocMVPDImgServer() {
        return mLocMVPDImgServer;
    }

    public void setLocMVPDImgServer(String locMVPDImgServer) {
        mLocMVPDImgServer = locMVPDImgServer;
    }

    public String getLocValidateTokenServer() {
        return mLocValidateTokenServer;
    }

    public void setLocValidateTokenServer(String locValidateTokenServer) {
        mLocValidateTokenServer = locValidateTokenServer;
    }

    /**
     * @return the providers offered, or null.
     */
    public ArrayList<NLMvpd> getMvpdWhiteList() {
        return mMvpdWhiteList;
    }

    public void setMvpdWhiteList(ArrayList<NLMvpd> mvpdWhiteList) {
        // The list is stored, not copied, and init later sets the image server on each of its
        // providers.
        mMvpdWhiteList = mvpdWhiteList;
    }
}
