/*
 * Abstract base for MVPD login fragments; subclasses supply the login WebView, while the web view
 * client defaults to null.
 */
package com.garlavo.android.adobepass.impl;

import android.support.v4.app.Fragment;

import com.garlavo.android.adobepass.componet.AdobePassWebViewClient;
import com.garlavo.android.adobepass.interfaces.AdobePassViewsGotter;

public abstract class MvpdLoginFragment extends Fragment implements AdobePassViewsGotter.MvpdLoginViewer {

    @Override
    public AdobePassWebViewClient getLoginWebViewClient() {
        return null;
    }
}
