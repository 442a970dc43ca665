package com.garlavo.android.adobepass.interfaces.listener;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

public interface ValidateMVPDTokenListener {

    /**
     * @param uid the user the token was issued to.
     */
    void onValidateTokenSuccess(String uid);

    void onValidateTokenFailed(AdobeFailedSupporter.AdobeError error, String responseDetail);
}
