package com.garlavo.android.adobepass.interfaces.listener;

/**
 * Authorization that signs in first when needed, so it also supplies the login views.
 */
public interface AdobeListenerGetAuthorization extends AdobeListenerLogin, AdobeListenerCheckAuthorization {
}
