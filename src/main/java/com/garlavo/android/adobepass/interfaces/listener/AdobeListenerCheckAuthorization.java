package com.garlavo.android.adobepass.interfaces.listener;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

public interface AdobeListenerCheckAuthorization {

    /**
     * @param token      the short media token the publish point takes for the resource.
     * @param resourceId the resource the token was issued for.
     */
    void onCheckAuthorizationSuccess(String token, String resourceId);

    void onCheckAuthorizationFailed(AdobeFailedSupporter.AdobeError error);
}
