/*
 * Adapts the base login callbacks to a LoginViewHolder. The provider list and the web view are
 * shown through the holder's fragments, and the web-view client comes from its login fragment.
 * Success or failure first removes the fragments and then reaches the app's thin listener.
 */
package com.garlavo.android.adobepass;

import android.webkit.WebView;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.componet.AdobePassWebViewClient;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogin;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

import java.util.ArrayList;

class LocalLoginListener implements AdobeListenerLogin {
    private LoginViewHolder viewHolder;

    public LocalLoginListener(LoginViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void displayProviderDialog(ArrayList<NLMvpd> mvpds, AdobeListenerLogin.ProviderDialogSupport listener) {
        viewHolder.showMvpdList(mvpds, listener);
    }

    @Override
    public WebView displayWebView() {
        return viewHolder.showMvpdWebViewLogin();
    }

    @Override
    public void onLoginSuccess() {
        viewHolder.onSuccess();
    }

    @Override
    public void onLoginFailed(AdobeFailedSupporter.AdobeError adobeError) {
        viewHolder.onFailed(adobeError);
    }
    @Override
    public AdobePassWebViewClient getWebViewClient() {
        return viewHolder.getAdobePassWebViewClient();
    }
}
