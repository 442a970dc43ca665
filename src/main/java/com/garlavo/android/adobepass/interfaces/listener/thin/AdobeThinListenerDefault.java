/*
 * A listener for a call whose success carries no data; failures arrive through onFailed.
 */
package com.garlavo.android.adobepass.interfaces.listener.thin;

import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;

public interface AdobeThinListenerDefault extends AdobeFailedSupporter {

    void onSuccess();
}
