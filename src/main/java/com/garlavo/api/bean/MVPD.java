package com.garlavo.api.bean;

import java.io.Serializable;

/**
 * A TV provider of the locMVPDList feed, filled from an &lt;mvpd&gt; element.
 */
public class MVPD implements Serializable {
    private static final long serialVersionUID = -2071534566170893357L;
    private String id;
    private String name;
    /** logo file for a light background, relative to locMVPDImages */
    private String lightBgLogo;
    private boolean hide;
    private boolean enable;
    private boolean largeDialog;
    private String locMVPDImages;

    public MVPD() {
    }

    public MVPD(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setLocMVPDImages(String locMVPDImages) {
        this.locMVPDImages = locMVPDImages;
    }

    public String getLightBgLogoUrl() {
        return locMVPDImages + lightBgLogo;
    }

    public boolean isHide() {
        return hide;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isLargeDialog() {
        return largeDialog;
    }

    /**
     * URL of the provider info (the first page of its login) on the secure server.
     */
    public String getMVPDOauthUrl(String locServerSecure) {
        return locServerSecure + "/service/mvpdoauth?mvpd=" + id;
    }
}
