/*
 * Parsed channel access state: a no-access flag that can be switched off, and an optional blackout
 * block.
 */
package com.garlavo.android.snlive.bean;

import com.garlavo.android.common.parser.CommonParser;

public class ChannelDetails implements CommonParser.IXMLObject {

    // ------------------------------------------ [Core Fields] --------------------------------------------

    private boolean noAccess;
    /**
     * True only when the parsed flag is set and igoreNoAccess has not been called.
     */
    public boolean isNoAccess() {
        return noAccess && igoreNoAccess;
    }

    private Blackout blackout;
    /**
     * Any parsed blackout element counts, whatever its description.
     */
    public boolean isBlackout() {
        return null != blackout;
    }

    // ------------- Addition Features ----------------

    private boolean igoreNoAccess = true;
    /**
     * A one-way switch: after this call isNoAccess returns false from then on.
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
