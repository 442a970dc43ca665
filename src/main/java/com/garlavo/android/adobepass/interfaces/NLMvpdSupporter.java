package com.garlavo.android.adobepass.interfaces;

/**
 * A provider that has logos.
 */
public interface NLMvpdSupporter {

    enum NLMvpdLogoType {
        LIGHT_BG
    }

    String getLogoUrl(NLMvpdLogoType type);
}
