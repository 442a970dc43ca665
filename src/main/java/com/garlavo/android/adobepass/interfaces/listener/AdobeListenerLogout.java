/*
 * Receives the outcome of logout: onSuccess after the service logout, onFailed with the error
 * otherwise.
 */
package com.garlavo.android.adobepass.interfaces.listener;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

public interface AdobeListenerLogout extends AdobeFailedSupporter {

    void onSuccess();
}
