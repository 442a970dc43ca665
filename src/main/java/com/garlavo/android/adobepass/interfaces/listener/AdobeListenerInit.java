/*
 * Receives the outcome of init: onSuccess when the AccessEnabler was built, onFailed otherwise.
 */
package com.garlavo.android.adobepass.interfaces.listener;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

public interface AdobeListenerInit extends AdobeFailedSupporter {

    void onSuccess();
}
