/*
 * Stand-in for the player library's controller resources (com.garlavo.media), a library that can't
 * be had here: the app's resource ids that fill the base controller's roles, in groups. Field names
 * are spelled as the app writes them.
 */
package com.garlavo.media.controller.widget.res;

public class ControllerResources {

    public final Id id = new Id();

    public final Str string = new Str();

    public final Drawable drawable = new Drawable();

    public final Resource resource = new Resource();

    public final Layout layout = new Layout();

    public static class Id {
        public int error;
        public int toLive;
        public int overlay;
        public int bitrate;
        public int loading;
        public int buffering;
        public int seekBar;
        public int extraBtn;
        public int fullScreen;
        public int controlBar;
        public int closedCaption;
        public int pauseResume;
        public int currentTime;
        public int durationTime;
        public int extraMessage;
        public int bitrateText;
        public int popupWindowsBitrate;
        public int popupWindowsBitrateCkeckBox;
        public int popupWindowsBitrateSeperator;
    }

    public static class Str {
        public int noneTime;
        public int liveTime;
        public int autoBitrate;
        public int videoLoading;
        public int videoQuality;
        public int bitrateSuffix;
        public int errorMessage;
    }

    public static class Drawable {
        public int pause;
        public int resume;
        /**
         * A colour state list for the popup's bitrate texts.
         */
        public int popupWindowsBitrateTextDrawable;
        public int popupWindowsBackground;
    }

    /**
     * Dimensions.
     */
    public static class Resource {
        public int popupWindowsWidth;
        public int popupWindowsHeight;
        public int popupWindowsOffsetX;
        public int popupWindowsOffsetY;
    }

    public static class Layout {
        public int popupWindowsLayout;
    }
}
