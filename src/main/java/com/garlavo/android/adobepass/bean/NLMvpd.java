package com.garlavo.android.adobepass.bean;

import com.garlavo.android.adobepass.interfaces.NLMvpdSupporter;

import java.io.Serializable;

/**
 * A provider offered by Adobe Pass, filled from an &lt;mvpd&gt; element of the provider list.
 */
public class NLMvpd implements NLMvpdSupporter, Serializable {
    private static final long serialVersionUID = 5012372718330766310L;
    private String id;
    private String name;
    /** logo file for a light background, relative to the image server */
    private String lightBgLogo;
    private String locMVPDImgServer;

    public NLMvpd() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setLocMVPDImgServer(String locMVPDImgServer) {
        this.locMVPDImgServer = locMVPDImgServer;
    }

    @Override
    public String getLogoUrl(NLMvpdLogoType type) {
        return locMVPDImgServer + lightBgLogo;
    }
}
