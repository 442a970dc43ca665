/*
 * Result of a logout call, filled by the shared XML parser: a status code plus a logout URL read
 * from the data element.
 */
package com.garlavo.api.bean;

import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.reflect.AutoFill;

public class LogoutResponse implements CommonParser.IXMLObject {
    private String code;
    @AutoFill(path = "data")
    private String mvpdLogoutUrl;

    public String getCode() {
        return code;
    }

    public String getMvpdLogoutUrl() {
        return mvpdLogoutUrl;
    }

    /**
     * The check ignores case, so "LOGOUT" also counts, and a null code gives false.
     */
    public boolean isSuccess() {
        return "logout".equalsIgnoreCase(code);
    }
}
