package com.garlavo.android.adobepass.interfaces.listener;

/**
 * A reset cannot fail, so only success is reported.
 */
public interface AdobeListenerReset {

    void onSuccess();
}
