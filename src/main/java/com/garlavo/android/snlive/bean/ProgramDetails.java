/*
 * Parsed program access state with the same shape as ChannelDetails: a no-access flag that can be
 * switched off, and an optional blackout block.
 */
package com.garlavo.android.snlive.bean;

import com.garlavo.android.common.parser.CommonParser;

import java.io.Serializable;

public class ProgramDetails implements CommonParser.IXMLObject, Serializable {

    private static final long serialVersionUID = -2332767105189199075L;

    // ------------------------------------------ [Core Fields] --------------------------------------------

    private boolean noAccess;
    /**
     * Reports no access only while the parsed flag is true and the switch below has not been used.
     */
    public boolean isNoAccess() {
        return noAccess && igoreNoAccess;
    }

    private Blackout blackout;
    /**
     * The presence of a blackout element alone decides this.
     */
    public boolean isBlackout() {
        return null != blackout;
    }

    // ------------- Addition Features ----------------

    private boolean igoreNoAccess = true;
    /**
     * Irreversible: afterwards isNoAccess is always false.
     */
    public void igoreNoAccess() {
        igoreNoAccess = false;
    }

    // ------------------------------------------ [Generate Classes] --------------------------------------------

    public static class Blackout {

        private String description;

        public String getDescription() {
            return description;
        }

    }

}
