/*
 * Request parameters for playback: a content type and ID, an optional AdobePass resource ID and
 * token, and a start time and duration for the DVR form. The subclasses choose the type from a
 * blackout flag.
 */
package com.garlavo.android.snlive.bean;

public class PPTParams {

    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_CHANNEL = "channel";

    public final String type; // channel or video

    public final String id;

    public final String aprid; // Adobepass Resource ID
    public final String aptoken; // Adobepass Token

    /**
     * Without AdobePass data, both aprid and aptoken stay null.
     */
    public PPTParams(String type, String id) {
        this.type = type;
        this.id = id;
        this.aprid = null;
        this.aptoken = null;
    }

    public PPTParams(String type, String id, String aprid, String aptoken) {
        this.type = type;
        this.id = id;
        this.aprid = aprid;
        this.aptoken = aptoken;
    }

    /**
     * Live playback: a blacked-out channel is requested as type video, and any other channel as
     * type channel.
     */
    public static class LiveParams extends PPTParams {

        public LiveParams(String id, boolean isBlackout) {
            super(isBlackout ? TYPE_VIDEO : TYPE_CHANNEL, id);
        }

        public LiveParams(String id, boolean isBlackout, String aprid, String aptoken) {
            super(isBlackout ? TYPE_VIDEO : TYPE_CHANNEL, id, aprid, aptoken);
        }

    }

    /**
     * Recorded playback from start st over the given duration; the type is chosen from the
     * blackout flag as in LiveParams.
     */
    public static class DvrParams extends PPTParams {

        public final String st;

        public final String duration;

        /**
         * st and duration are stored as given, with no parsing or checks.
         */
        public DvrParams(String id, boolean isBlackout, String st, String duration) {
            super(isBlackout ? TYPE_VIDEO : TYPE_CHANNEL, id);
            this.st = st;
            this.duration = duration;
        }

        public DvrParams(String id, boolean isBlackout, String st, String duration, String aprid, String aptoken) {
            super(isBlackout ? TYPE_VIDEO : TYPE_CHANNEL, id, aprid, aptoken);
            this.st = st;
            this.duration = duration;
        }

    }

}
