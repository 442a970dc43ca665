package com.garlavo.android.adobepass.interfaces.listener;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

import java.util.ArrayList;

public interface AdobeListenerCheckAuthorized extends AdobeFailedSupporter {

    /**
     * @param authorizedRes the requested resource ids the signed-in user may play, maybe none.
     */
    void authorizedResourceIds(ArrayList<String> authorizedRes);
}
