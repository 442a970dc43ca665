package com.garlavo.android.adobepass.interfaces.listener;

import android.webkit.WebView;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.componet.AdobePassWebViewClient;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

import java.util.ArrayList;

public interface AdobeListenerLogin {

    /**
     * Show the providers; the user's choice goes back through providerListener.
     */
    void displayProviderDialog(ArrayList<NLMvpd> mvpds, ProviderDialogSupport providerListener);

    /**
     * Show and return the web view the provider's login page loads in.
     */
    WebView displayWebView();

    void onLoginSuccess();

    void onLoginFailed(AdobeFailedSupporter.AdobeError error);

    /**
     * @return the client for the login web view, or null for a plain one.
     */
    AdobePassWebViewClient getWebViewClient();

    interface ProviderDialogSupport {
        void setProvider(NLMvpd mvpd);
    }
}
