/*
 * Stand-in for the player library's video request (com.garlavo.media), a library that can't be had
 * here: what the player is asked to play. Serializable, as the app's request rides in an Intent.
 */
package com.garlavo.media.controller.bean;

import java.io.Serializable;

public class BaseVideoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mVideoUrl;

    private boolean mVideoIsLive;

    private String mProgramID;

    private String mVideoDescription;

    private boolean mFullscreen;

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public boolean isVideoLive() {
        return mVideoIsLive;
    }

    public void setVideoIsLive(boolean live) {
        mVideoIsLive = live;
    }

    public String getProgramID() {
        return mProgramID;
    }

    public void setProgramID(String programID) {
        mProgramID = programID;
    }

    public void setVideoDescription(String description) {
        mVideoDescription = description;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }
}
