/*
 * Parsed channel list plus a response code. After parsing, initialize must run to fill each
 * channel's derived abbreviation and formatted SEO name through ChannelsUtil. The schedule view
 * then uses each Channel as a row, with an index and a permission level set from outside.
 */
package com.garlavo.android.snlive.bean;

import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.reflect.AutoFill;
import com.garlavo.android.snlive.ui.widget.ScheduleView;
import com.garlavo.android.snlive.util.ChannelsUtil;

import java.io.Serializable;

public class Channels implements CommonParser.IXMLObject, Serializable {

    // ------------------------------------------- [Core Fields] --------------------------------------------

    @AutoFill(path = "channels")
    private Channel[] channel;

    public Channel[] getChannels() {
        return channel;
    }

    /**
     * Compared case-insensitively against failedgeo; a null code counts as not failed.
     */
    private String code;

    public boolean isFailedGeo() {
        return "failedgeo".equalsIgnoreCase(code);
    }

    // Fills in the derived columns of every channel.
    public void initialize() {
        // Until this runs, getAttrName and getFormatSeoName return null. A null channel array is
        // left alone, but a null element inside it would throw.
        if (channel != null) {
            for (Channel ch : channel) {
                ch.setAttrName(ChannelsUtil.getChannelAbbr(ch));
                ch.setFormatSeoName(ChannelsUtil.getFormatSeoName(ch));
            }
        }
    }

    // ------------------------------------------- [Generate Classes] --------------------------------------------

    private static final long serialVersionUID = 3184969564306799543L;

    /**
     * One channel as parsed, plus fields that AutoFill skips and that are set afterwards.
     */
    public static class Channel implements ScheduleView.Row, Serializable{

        private static final long serialVersionUID = -6779850078440974629L;

        /**
         * Permission levels stored by setPermission; a new channel starts as unauthorized.
         */
        public static final int PERMISSION_VALID = 0;

        public static final int PERMISSION_UNAUTHERIZED = 1;

        public static final int PERMISSION_NO_ACCESS = 2;

        // ------------------------- [Core Fields] ----------------------------

        private String id;
        public String getId() {
            return id;
        }

        private String seoName;
        public String getSeoName() {
            return seoName;
        }

        private String extId;
        public String getExtId() {
            return extId;
        }

        private String name;
        public String getName() {
            return name;
        }

        private String description;
        public String getDescription() {
            return description;
        }

        private String noAccess;
        /**
         * Boolean.valueOf is true only for "true" in any letter case; a missing or any other value
         * gives false.
         */
        public boolean isNoAccess() {
            return Boolean.valueOf(noAccess);
        }

        private boolean epg;
        public boolean isEpg() {
            return epg;
        }

        /**
         * Depends only on whether the attribute exists: a channel whose value is "false" is
         * neither free nor no-access.
         */
        public boolean isFree() {
            return null == noAccess;
        }

        // ------------------------- [Generate Columns] ----------------------------

        // 在相关的Owner进行赋值
        @AutoFill(ignore = true)
        private String attrName;
        public void setAttrName(String attrName) {
            this.attrName = attrName;
        }
        public String getAttrName() {
            return attrName;
        }

        @AutoFill(ignore = true)
        private String formatSeoName;
        public void setFormatSeoName(String formatSeoName) {
            this.formatSeoName = formatSeoName;
        }
        public String getFormatSeoName() {
            return formatSeoName;
        }

        // ------------------------- [ScheduleView.Row Impl] ----------------------------

        @AutoFill(ignore = true)
        private transient int mIndex;
        /**
         * Position set by the owner of the row list. The field is transient, so it is not
         * serialized and reads 0 on a deserialized copy.
         */
        public void setIndex(int index) {
            mIndex = index;
        }
        public int getIndex() {
            return mIndex;
        }

        @AutoFill(ignore = true)
        private transient int mPermission = PERMISSION_UNAUTHERIZED;
        /**
         * Transient like the index, so the permission is not carried through serialization.
         */
        public void setPermission(int permission) {
            mPermission = permission;
        }
        public int getPermission() {
            return mPermission;
        }

    }
}
