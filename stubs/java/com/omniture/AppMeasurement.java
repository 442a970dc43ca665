/*
 * Stand-in for the Omniture (Adobe) AppMeasurement analytics SDK, whose old API no registry serves.
 * It sends nothing: each track() and trackLink(..) is kept, with a copy of the variables set at that
 * moment, in a list a run can read through getHits() (and empty with clearHits()).
 */
package com.omniture;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each track or trackLink call reads every public instance field by reflection in copyVars and
 * adds the result, as a Hit, to the one static list shared by all instances, under the class lock.
 * Null strings are left out, but the two boolean fields can't be null, so they always appear, as
 * "true" or "false". The Adobe class sends these values to its tracking server instead.
 */
public class AppMeasurement {

    /**
     * One tracked call: "track" or "trackLink" with its arguments, and the variables that were set
     * (not null), by field name.
     */
    public static class Hit {
        public final String method;
        public final String url;
        public final String linkType;
        public final String linkName;
        public final Map<String, String> vars;

        Hit(String method, String url, String linkType, String linkName, Map<String, String> vars) {
            this.method = method;
            this.url = url;
            this.linkType = linkType;
            this.linkName = linkName;
            this.vars = vars;
        }
    }

    private static final List<Hit> sHits = new ArrayList<Hit>();

    public String userAgent;
    public String charSet;
    public String account;
    public String trackingServer;
    public String trackingServerSecure;
    public String dc;
    public String visitorNamespace;
    public boolean trackClickMap;
    public boolean debugTracking;

    public String channel;
    public String events;
    public String linkTrackEvents;
    public String linkTrackVars;
    public String products;

    public String prop1;
    public String prop2;
    public String prop4;
    public String prop5;
    public String prop6;
    public String prop7;
    public String prop8;
    public String prop10;
    public String prop31;
    public String prop32;
    public String prop33;
    public String prop34;
    public String prop35;
    public String prop36;
    public String prop39;
    public String prop41;
    public String prop42;
    public String prop43;

    public String eVar1;
    public String eVar2;
    public String eVar4;
    public String eVar5;
    public String eVar6;
    public String eVar7;
    public String eVar8;
    public String eVar10;
    public String eVar20;
    public String eVar21;
    public String eVar22;
    public String eVar31;
    public String eVar32;
    public String eVar33;
    public String eVar34;
    public String eVar35;
    public String eVar36;
    public String eVar39;
    public String eVar41;
    public String eVar42;
    public String eVar43;
    public String eVar44;
    public String eVar45;
    public String eVar46;
    public String eVar47;
    public String eVar48;
    public String eVar49;
    public String eVar50;
    public String eVar51;

    public AppMeasurement(Application application) {
    }

    public void track() {
        keep(new Hit("track", null, null, null, copyVars()));
    }

    public void trackLink(String url, String linkType, String linkName) {
        keep(new Hit("trackLink", url, linkType, linkName, copyVars()));
    }

    public static synchronized List<Hit> getHits() {
        return Collections.unmodifiableList(new ArrayList<Hit>(sHits));
    }

    public static synchronized void clearHits() {
        sHits.clear();
    }

    private static synchronized void keep(Hit hit) {
        sHits.add(hit);
    }

    private Map<String, String> copyVars() {
        Map<String, String> vars = new LinkedHashMap<String, String>();
        for (Field field : AppMeasurement.class.getDeclaredFields()) {
            if (!Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value != null) {
                    vars.put(field.getName(), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return Collections.unmodifiableMap(vars);
    }
}
