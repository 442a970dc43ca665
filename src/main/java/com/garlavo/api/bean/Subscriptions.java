/*
 * Parsed reply to the subscriptions request: a status code and a nested holder for the channel
 * list, which the parser fills from the channels element.
 */
package com.garlavo.api.bean;

import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.reflect.AutoFill;

import java.io.Serializable;

public class Subscriptions implements CommonParser.IXMLObject, Serializable {
    private static final long serialVersionUID = -4194916697177168593L;
    private String code;
    private MVPDSubs mvpdSubs;

    public String getCode() {
        return code;
    }

    /**
     * Anything other than noaccess or failedgeo counts as success, including a null or unknown
     * code. For example, code "ok" gives true and "FailedGeo" gives false.
     */
    public boolean isSuccess() {
        return !(isNoAccess() || isFailedGeo());
    }

    public boolean isNoAccess() {
        return "noaccess".equalsIgnoreCase(code);
    }

    public boolean isFailedGeo() {
        return "failedgeo".equalsIgnoreCase(code);
    }

    public MVPDSubs getMvpdSubs() {
        return mvpdSubs;
    }

    public void setMvpdSubs(MVPDSubs mvpdSubs) {
        this.mvpdSubs = mvpdSubs;
    }

    public static class MVPDSubs implements CommonParser.IXMLObject, Serializable {
        private static final long serialVersionUID = 4631742367400919415L;

        @AutoFill(path = "channels")
        private String[] channel;

        public MVPDSubs() {
        }

        public String[] getChannel() {
            return channel;
        }

        public void setChannel(String[] channel) {
            this.channel = channel;
        }
    }
}
