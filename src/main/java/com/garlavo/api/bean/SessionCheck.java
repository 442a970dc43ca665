/*
 * State from a session poll, filled by the shared XML parser from the data element: the server
 * date, a login flag and a user id.
 */
package com.garlavo.api.bean;

import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.reflect.AutoFill;

public class SessionCheck implements CommonParser.IXMLObject {
    @AutoFill(path = "data")
    private String currentDate;
    @AutoFill(path = "data")
    private boolean isLoggedIn;
    @AutoFill(path = "data")
    private String uid;
    /**
     * This field is excluded from parsing, so it stays false unless setKickout sets it.
     */
    @AutoFill(ignore = true)
    private boolean isKickout = false;

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isKickout() {
        return isKickout;
    }

    public void setKickout(boolean isKickout) {
        this.isKickout = isKickout;
    }
}
