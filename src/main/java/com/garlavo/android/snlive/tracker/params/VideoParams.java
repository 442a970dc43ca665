/*
 * Holds the details of one video for a tracking event: id, name, description, live flag, event
 * type, duration and provider. Each setter returns the same instance so calls can be chained while
 * building the params. The TYPE_ constants name playback events a caller can pass to setType.
 */
package com.garlavo.android.snlive.tracker.params;

public class VideoParams {
    /**
     * Event codes for setType, each a distinct int; 9 to 11 are not assigned here.
     */
    public static final int TYPE_BEGIN = 1;

    public static final int TYPE_END = 2;

    public static final int TYPE_EARLY_END = 3;

    public static final int TYPE_25 = 4;

    public static final int TYPE_50 = 5;

    public static final int TYPE_75 = 6;

    public static final int TYPE_UPDATE_1 = 7;

    public static final int TYPE_UPDATE_5 = 8;

    public static final int TYPE_PLAYVIDEO_FROM_PAUSE = 12;

    public static final int TYPE_PLAYVIDEO_FROM_SILDER_RELEASE = 13;

    public static final int TYPE_STOPVIDEO_CAUSING_PAUSE = 14;

    public static final int TYPE_STOPVIDEO_CAUSING_SILDER_MOVED = 15;

    private String id;

    private String name;

    private String desc;

    private boolean isLive;

    /**
     * Holds whatever int setType was given and is 0 until it is called; nothing limits it to the
     * TYPE_ constants.
     */
    private int type;

    private int duration;

    private String provider;

    public String getId() {
        return id;
    }

    /**
     * Each setter stores its value and returns this, so a caller can write new
     * VideoParams().setId(a).setName(b).setLive(true).
     */
    public VideoParams setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public VideoParams setName(String name) {
        this.name = name;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public VideoParams setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public boolean isLive() {
        return isLive;
    }

    public VideoParams setLive(boolean live) {
        isLive = live;
        return this;
    }

    public int getType() {
        return type;
    }

    public VideoParams setType(int type) {
        this.type = type;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public VideoParams setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public String getProvider() {
        return provider;
    }

    public VideoParams setProvider(String provider) {
        this.provider = provider;
        return this;
    }
}
