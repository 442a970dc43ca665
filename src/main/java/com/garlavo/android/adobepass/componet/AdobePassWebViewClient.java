package com.garlavo.android.adobepass.componet;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlavo.android.adobepass.BaseAdobePassAccount;

/**
 * Client of the provider login web view: hands the page that ends the sign-in to the account.
 */
public class AdobePassWebViewClient extends WebViewClient {
    private BaseAdobePassAccount mAccount;

    /**
     * Set by the account before the login page loads.
     */
    public void setAccount(BaseAdobePassAccount account) {
        mAccount = account;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return (mAccount != null && mAccount.finishLogin(url)) || super.shouldOverrideUrlLoading(view, url);
    }
}
