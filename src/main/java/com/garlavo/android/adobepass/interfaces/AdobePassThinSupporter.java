/*
 * Declares the operations for MVPD login, logout, authorization checks, token validation and
 * reset, each reporting through its own listener type. init receives the views provider, the
 * configuration and an init listener. getAuthorization and login also take a FragmentManager,
 * while the other calls take only a Context. isLogin, getCurrentMvpd and getAdobePassConfig return
 * state directly instead of through a listener.
 */
package com.garlavo.android.adobepass.interfaces;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.bean.ResourceInfo;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerInit;
import com.garlavo.android.adobepass.interfaces.listener.ValidateMVPDTokenListener;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerAuthorization;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerCheckAuthorized;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerDefault;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerReset;

import java.util.ArrayList;

public interface AdobePassThinSupporter {

    void init(Context context, AdobePassViewsGotter viewsGotter, AdobePassConfigration configration, AdobeListenerInit listener);

    void getAuthorization(Context context, FragmentManager fragmentManager, String resourceId, AdobeThinListenerAuthorization listener);

    /**
     * Takes a list of resource ids, unlike checkAuthorization, which takes one id and reports
     * through the single-resource authorization listener.
     */
    void checkAuthorized(Context context, ArrayList<String> resourceId, AdobeThinListenerCheckAuthorized listener);

    void checkAuthorization(Context context, String resourceId, AdobeThinListenerAuthorization listener);

    void login(Context context, FragmentManager fragmentManager, AdobeThinListenerDefault listener);

    void validateToken(Context context, String url, ResourceInfo resourceInfo, ValidateMVPDTokenListener listener);

    void logout(Context context, AdobeThinListenerDefault listener);

    boolean isLogin();

    void reset(Context context, AdobeThinListenerReset listener);

    void cancel();

    boolean onBackPressed();

    AdobePassConfigration getAdobePassConfig();

    NLMvpd getCurrentMvpd();
}
