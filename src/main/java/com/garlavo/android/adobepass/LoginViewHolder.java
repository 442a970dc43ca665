/*
 * Owns the two login fragments, a provider list and an MVPD web-view page, which are stacked in
 * one container and switched with show and hide transactions. initViews must run before the show
 * methods, since those only show or hide fragments that are already added.
 * isShowingWebViewFragment records which page is visible for back handling. onSuccess and onFailed
 * run the reset callback before notifying the login listener.
 */
package com.garlavo.android.adobepass;

import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.componet.AdobePassWebViewClient;
import com.garlavo.android.adobepass.impl.MvpdListFragment;
import com.garlavo.android.adobepass.impl.MvpdLoginFragment;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogin;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerDefault;

import java.util.ArrayList;

class LoginViewHolder {
    /**
     * Set to true only by showMvpdWebViewLogin; onBackPressed reads it to decide whether back
     * returns to the list.
     */
    private boolean isShowingWebViewFragment;
    private AdobeThinListenerDefault loginListener;
    private Runnable resetCallback;
    private FragmentManager fragmentManager;
    private MvpdListFragment listFragment;
    private MvpdLoginFragment webViewFragment;
    private int replaceResId;

    public LoginViewHolder(AdobeThinListenerDefault loginListener, Runnable resetCallback, FragmentManager fragmentManager, MvpdListFragment listFragment, MvpdLoginFragment webViewFragment, int replaceResId) {
        this.loginListener = loginListener;
        this.resetCallback = resetCallback;
        this.fragmentManager = fragmentManager;
        this.listFragment = listFragment;
        this.webViewFragment = webViewFragment;
        this.replaceResId = replaceResId;
    }

    public boolean isShowingWebViewFragment() {return this.isShowingWebViewFragment;}

    public void initViews() {
        // Both fragments are added to the same container and stay attached; switching pages later
        // only shows one and hides the other.
        fragmentManager.beginTransaction().add(replaceResId, webViewFragment).commit();
        fragmentManager.beginTransaction().add(replaceResId, listFragment).commit();
    }

    public void showMvpdList(ArrayList<NLMvpd> mvpds, AdobeListenerLogin.ProviderDialogSupport listener) {
        isShowingWebViewFragment = false;
        showPage(true);
        listFragment.onMvpdListLoaded(mvpds);
        listFragment.setProviderListener(listener);
    }

    /**
     * true selects the provider list and false the web-view page; each show and each hide is
     * committed as its own transaction.
     */
    private void showPage(boolean isFirstpage) {
        if(isFirstpage) {
            fragmentManager.beginTransaction().show(listFragment).commit();
            fragmentManager.beginTransaction().hide(webViewFragment).commit();
        } else {
            fragmentManager.beginTransaction().show(webViewFragment).commit();
            fragmentManager.beginTransaction().hide(listFragment).commit();
        }
    }

    public WebView showMvpdWebViewLogin() {
        isShowingWebViewFragment = true;
        showPage(false);
        return webViewFragment.getLoginWebView();
    }

    public void hideMvpdWebViewLogin() {
        isShowingWebViewFragment = false;
        showPage(true);
    }

    public AdobePassWebViewClient getAdobePassWebViewClient() {
        return webViewFragment.getLoginWebViewClient();
    }

    public void resetFragments() {
        fragmentManager.beginTransaction().remove(webViewFragment).commit();
        fragmentManager.beginTransaction().remove(listFragment).commit();
    }

    /**
     * The reset callback runs first and removes the fragments, so the listener is called after the
     * login UI has been torn down.
     */
    public void onSuccess() {
        resetCallback.run();
        loginListener.onSuccess();
    }


    public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
        resetCallback.run();
        loginListener.onFailed(adobeError);
    }
}
