package com.garlavo.android.adobepass.interfaces;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebView;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.componet.AdobePassWebViewClient;
import com.garlavo.android.adobepass.impl.MvpdListFragment;
import com.garlavo.android.adobepass.impl.MvpdLoginFragment;

import java.util.ArrayList;

/**
 * Supplies the screens, container id and progress dialogs used by the authentication flow.
 */
public interface AdobePassViewsGotter {

    interface MvpdListSelectedListener {
        /**
         * notify selected <code>NLMvpd</code>
         *
         * @param mvpd selected mvpd
         */
        void notifySelectedMvpd(NLMvpd mvpd);
    }

    /**
     * Receives the loaded provider list and reports the chosen provider back through
     * notifySelectedMvpd.
     */
    interface MvpdListViewer extends MvpdListSelectedListener {

        void onMvpdListLoaded(ArrayList<NLMvpd> listMvpds);
    }

    interface MvpdLoginViewer {

        WebView getLoginWebView();

        /**
         * May return null; MvpdLoginFragment returns null unless a subclass overrides it.
         */
        AdobePassWebViewClient getLoginWebViewClient();
    }

    MvpdListFragment getMvpdListFragment();

    /**
     * Resource id of the container that holds the list and login fragments.
     */
    int getFragmentHolderResId();

    MvpdLoginFragment getMvpdLoginFragment();

    /**
     * Get loading dialog for authorization.
     *
     * @param context calling {@link Context}
     * @return {@link ProgressDialog}
     */
    ProgressDialog getAuthorizationDialog(Context context);

    /**
     * Get loading dialog for authorized.
     *
     * @param context calling {@link Context}
     * @return {@link ProgressDialog}
     */
    ProgressDialog getAuthorizedDialog(Context context);

    /**
     * Get loading dialog for logout.
     *
     * @param context calling {@link Context}
     * @return {@link ProgressDialog}
     */
    ProgressDialog getLogoutDialog(Context context);

    /**
     * Get loading dialog for reset.
     *
     * @param context calling {@link Context}
     * @return {@link ProgressDialog}
     */
    ProgressDialog getResetDialog(Context context);

    /**
     * Get loading dialog for token validation.
     *
     * @param context calling {@link Context}
     * @return {@link ProgressDialog}
     */
    ProgressDialog getValidateTokenDialog(Context context);
}
