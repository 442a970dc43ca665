package com.garlavo.android.adobepass.interfaces.listener.thin;

import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerReset;

/**
 * Extends the base reset listener so the thin account can pass it to the base reset.
 */
public interface AdobeThinListenerReset extends AdobeListenerReset {
}
