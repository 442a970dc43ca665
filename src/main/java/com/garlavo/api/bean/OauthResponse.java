/*
 * Holds the four strings a provider login callback reported as a serializable value fixed at
 * construction; only the provider id is readable.
 */
package com.garlavo.api.bean;

import java.io.Serializable;

/**
 * What the provider login page reported through the JavaScript callback.
 */
public class OauthResponse implements Serializable {
    private static final long serialVersionUID = 3315480977000611412L;
    private String mvpdId;
    private String result;
    private String error;
    private String description;

    /**
     * Each value is stored as given, nulls included.
     */
    public OauthResponse(String mvpdId, String result, String error, String description) {
        this.mvpdId = mvpdId;
        this.result = result;
        this.error = error;
        this.description = description;
    }

    public String getMvpdId() {
        return mvpdId;
    }
}
