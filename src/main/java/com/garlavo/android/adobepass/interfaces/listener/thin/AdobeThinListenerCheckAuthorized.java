/*
 * A pre-authorization listener whose onSuccess takes the authorized resource ids; failures arrive
 * through onFailed.
 */
package com.garlavo.android.adobepass.interfaces.listener.thin;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

import java.util.ArrayList;

public interface AdobeThinListenerCheckAuthorized extends AdobeFailedSupporter {

    void onSuccess(ArrayList<String> authorizedRes);
}
