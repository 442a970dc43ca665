/*
 * Provides the process-wide thin account. getInstance lazily creates a single
 * ThinAdobePassAccount, and createInstance gets that instance and runs its init with the viewer
 * getter and the configuration.
 */
package com.garlavo.android.adobepass;

import android.content.Context;

import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.adobepass.interfaces.AdobePassThinSupporter;
import com.garlavo.android.adobepass.interfaces.AdobePassViewsGotter;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerInit;
import com.garlavo.android.adobepass.util.AdobeLog;

/**
 * ThinAdobePassAccount lets apps integrate simplify UI of AdobePass.
 */
public class ThinAdobePassAccount extends BaseThinAdobePassAccount {
    private static final String S_LOG_TAG = "ThinAdobePassAccount";
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static AdobePassThinSupporter sAccount;

    /**
     * Protected, so outside this package only subclasses can construct it.
     */
    protected ThinAdobePassAccount() {
    }

    /**
     * Same as the four-argument form, but with no init listener.
     */
    public static void createInstance(Context applicationContext, final AdobePassConfigration adobePassConfig, AdobePassViewsGotter adobePassViewer) {
        createInstance(applicationContext, adobePassConfig, adobePassViewer, null);
    }

    public static void createInstance(Context applicationContext, final AdobePassConfigration adobePassConfig, AdobePassViewsGotter adobePassViewer, AdobeListenerInit listener){
        // A null configuration is rejected before any instance is created; the viewer is checked
        // later, inside init.
        if(adobePassConfig == null)
            throw new NullPointerException();
        AdobePassThinSupporter adobe =  getInstance();

        adobe.init(applicationContext, adobePassViewer, adobePassConfig, listener);
    }

    public static AdobePassThinSupporter getInstance() {
        if (sAccount == null) {
            synchronized (ThinAdobePassAccount.class) {
                AdobeLog.i(S_LOG_TAG, "Create AdobePassThinSupporter instance.");
                sAccount = new ThinAdobePassAccount();
            }
        }
        // Logged on every call, including those that return the existing instance.
        AdobeLog.i(S_LOG_TAG, "getInstance:" + sAccount);
        return sAccount;
    }
}
