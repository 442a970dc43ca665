/*
 * Collects the fields of a publish point request through plain setters and turns them into form
 * parameters for a POST. Every field starts null, and getPublishPointPost reads each one through
 * its getter and emits only those that are set. Callers fill just the fields a given request needs
 * and call it once they are all set.
 */
package com.garlavo.api.bean;

import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PPTRequest {
    private String type = null;
    private String id = null;
    private String token = null;
    private String nt = null;
    private String st = null;
    private String dur = null;
    private String bitrate = null;
    private String gt = null;

    private String event = null;

    private String aprid = null;
    private String aptoken = null;

    public String getAprid() {
        return aprid;
    }

    public void setAprid(String aprid) {
        this.aprid = aprid;
    }

    public String getAptoken() {
        return aptoken;
    }

    public void setAptoken(String aptoken) {
        this.aptoken = aptoken;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNt() {
        return nt;
    }

    public void setNt(String nt) {
        this.nt = nt;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getDur() {
        return dur;
    }

    public void setDur(String dur) {
        this.dur = dur;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getGt() {
        return gt;
    }

    public void setGt(String gt) {
        this.gt = gt;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * Builds a fresh list on each call, in this fixed order: type, id, token, nt, st, dur,
     * bitrate, gt, event, aprid, aptoken. TextUtils.isEmpty drops both null and empty strings.
     * With only type "video" and id "42" set, the result is [type=video, id=42]; with nothing set,
     * it is an empty list.
     */
    public ArrayList<NameValuePair> getPublishPointPost() {
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

        // Reading through the getters rather than the fields means a subclass that overrides a
        // getter changes what is posted.
        String type = getType();
        String id = getId();
        String token = getToken();
        String nt = getNt();
        String st = getSt();
        String dur = getDur();
        String bitrate = getBitrate();
        String gt = getGt();
        String event = getEvent();
        String aprid = getAprid();
        String aptoken = getAptoken();

        // Each parameter name matches its field name exactly, and renaming one here changes the
        // key that goes into the request.
        if (!TextUtils.isEmpty(type))
            parameters.add(new BasicNameValuePair("type", type));

        if (!TextUtils.isEmpty(id))
            parameters.add(new BasicNameValuePair("id", id));

        if (!TextUtils.isEmpty(token))
            parameters.add(new BasicNameValuePair("token", token));

        if (!TextUtils.isEmpty(nt))
            parameters.add(new BasicNameValuePair("nt", nt));

        if (!TextUtils.isEmpty(st))
            parameters.add(new BasicNameValuePair("st", st));

        if (!TextUtils.isEmpty(dur))
            parameters.add(new BasicNameValuePair("dur", dur));

        if (!TextUtils.isEmpty(bitrate))
            parameters.add(new BasicNameValuePair("bitrate", bitrate));

        if (!TextUtils.isEmpty(gt))
            parameters.add(new BasicNameValuePair("gt", gt));

        if (!TextUtils.isEmpty(event))
            parameters.add(new BasicNameValuePair("event", event));

        if (!TextUtils.isEmpty(aprid))
            parameters.add(new BasicNameValuePair("aprid", aprid));

        if (!TextUtils.isEmpty(aptoken))
            parameters.add(new BasicNameValuePair("aptoken", aptoken));

        return parameters;
    }
}
