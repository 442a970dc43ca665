/*
 * Authorization callback; onSuccess receives the resource id and MVPD id, and failures come
 * through AdobeFailedSupporter.
 */
package com.garlavo.android.adobepass.interfaces.listener.thin;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

public interface AdobeThinListenerAuthorization extends AdobeFailedSupporter {

    void onSuccess(String resourceId, String mvpdId);

}
