/*
 * Base list fragment that hands the user's MVPD selection to a provider listener set beforehand
 * through setProviderListener.
 */
package com.garlavo.android.adobepass.impl;

import android.support.v4.app.Fragment;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.interfaces.AdobePassViewsGotter;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogin;

public abstract class MvpdListFragment extends Fragment implements AdobePassViewsGotter.MvpdListViewer {

    private AdobeListenerLogin.ProviderDialogSupport mProviderListener;

    public void setProviderListener(AdobeListenerLogin.ProviderDialogSupport listener) {
        mProviderListener = listener;
    }

    @Override
    public void notifySelectedMvpd(NLMvpd mvpd) {
        if (mProviderListener != null) {
            mProviderListener.setProvider(mvpd);
        }
        // The listener is cleared after every selection, so a later selection is dropped until
        // setProviderListener is called again.
        mProviderListener = null;
    }

}
