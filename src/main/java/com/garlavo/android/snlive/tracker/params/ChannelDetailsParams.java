package com.garlavo.android.snlive.tracker.params;

/**
 * Holder for one channel or programme details tracking event. Every setter returns this, as in
 * VideoParams.
 */
public class ChannelDetailsParams {
    private String name;

    private String epgDescription;

    public String getName() {
        return name;
    }

    public ChannelDetailsParams setName(String name) {
        this.name = name;
        return this;
    }

    public String getEpgDescription() {
        return epgDescription;
    }

    public ChannelDetailsParams setEpgDescription(String epgDescription) {
        this.epgDescription = epgDescription;
        return this;
    }
}
