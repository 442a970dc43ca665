package com.garlavo.api.bean;

import com.garlavo.android.common.parser.CommonParser;

/**
 * Provider info answer: the first page the login web view loads.
 */
public class ProviderInfo implements CommonParser.IXMLObject {
    private String redirectUrl;

    public ProviderInfo() {
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
