/*
 * Device kinds, each paired with a fixed user-agent string.
 */
package com.garlavo.api.helper;

public enum APIDevices {
    PHONE("Android Mobile"),
    TABLET("Android");

    private String userAgent;

    APIDevices(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
