package com.garlavo.api.manager;

import android.webkit.WebView;

import com.garlavo.api.bean.MVPD;
import com.garlavo.api.bean.OauthResponse;
import com.garlavo.api.bean.ProviderInfo;
import com.garlavo.api.helper.OauthWebViewCallback;
import com.garlavo.api.helper.WebViewListener;
import com.garlavo.api.manager.impl.AdobePassAdapter;

import java.util.ArrayList;

/**
 * This class show all of mvpd related functions.
 */
/* package */ interface IMvpdAPIManager {

    public ArrayList<MVPD> getAvailableMVPDs();

    public MVPD getSelectedProvider();

    public ProviderInfo getProviderInfo(MVPD mvpd);

    public void mvpdLogin(ProviderInfo providerInfo, WebView webView, OauthWebViewCallback callback, WebViewListener listener);

    /**
     * this method will get the info which from oauth plugin get, it will let you save to your activity to restore any of lose data.
     * @return an OauthResponse contains your oauth info.
     */
    @Deprecated
    public OauthResponse getMVPDOauthResponse();

    /**
     * this method use to logout with oauth2 plugin
     *
     * @return true if logout with server successful
     */
    public boolean mvpdLogout();

    /**
     * set your AdobePass login
     *
     * @param adapter it use for get which provider user select and if user already logged in
     */
    public void setAdobePassAdapter(AdobePassAdapter adapter);

}
