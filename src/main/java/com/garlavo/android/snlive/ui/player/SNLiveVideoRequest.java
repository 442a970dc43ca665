/*
 * Serializable video request that carries the channel, EPG entry and two string fields alongside
 * the base request data; setChannel also fills the base description and program ID from the
 * channel.
 */
package com.garlavo.android.snlive.ui.player;

import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.media.controller.bean.BaseVideoRequest;

import java.io.Serializable;
import java.util.Locale;

public class SNLiveVideoRequest extends BaseVideoRequest implements Serializable {

    private static final long serialVersionUID = -5657585371816310516L;

    private String st;

    private String duration;

    private Channels.Channel channel;

    private Schedule.EPG epg;

    public Channels.Channel getChannel() {
        return channel;
    }

    public String getChannelSeoName() {
        return channel != null ? channel.getSeoName() : null;
    }

    /**
     * Requires a non-null channel, and returns this so calls can be chained, unlike setEpg.
     */
    public SNLiveVideoRequest setChannel(Channels.Channel c) {
        this.channel = c;
        String str = c.getSeoName();
        if (str != null) {
            // Locale.US keeps the lowercasing independent of the device locale; a null SEO name is
            // passed on as a null description.
            str = str.toLowerCase(Locale.US);
        }
        setVideoDescription(str);
        setProgramID(c.getId());
        return this;
    }

    public String getSt() {
        return st;
    }

    public SNLiveVideoRequest setSt(String st) {
        this.st = st;
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public SNLiveVideoRequest setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public Schedule.EPG getEpg() {
        return epg;
    }

    public void setEpg(Schedule.EPG epg) {
        this.epg = epg;
    }

}
