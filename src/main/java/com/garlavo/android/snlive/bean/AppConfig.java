/*
 * Parses the app configuration and flattens its sections into a string parameter map. merge first
 * runs mergeSpecial. It then replaces each missing section with an empty object and copies that
 * section's fields into params, converting poll intervals from seconds to milliseconds on the way.
 * It also pushes the channel-to-resource list into the AdobePassManager singleton, so merge has an
 * effect outside this object.
 */
package com.garlavo.android.snlive.bean;

import android.text.TextUtils;

import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.dao.parser.AdvanceConfigParser;

import java.util.HashMap;

public final class AppConfig extends AdvanceConfigParser.AdvanceConfig {
    public AppConfig_App app;
    public AppConfig_Qos qos;
    public AppConfig_ExternalURL externalURL;
    public AppConfig_PollInterval pollInterval;
    public Appconfig_Geo geo;
    public ChannelResInfo channelResourceMap;
    public Omniture omniture;
    public ComScore comScore;

    @Override
    protected String[] getSpecialElements() {
        // Element names that the base parser treats as special; the map it collects for them
        // reaches merge as the special argument.
        return new String[] { "appURL", "geo", "messages" };
    }

    @Override
    protected void merge(HashMap<String, String> params, HashMap<String, HashMap<String, String>> special) {
        mergeSpecial(params, special);
        if (geo == null) {
            geo = new Appconfig_Geo();
        }
        params.put("validCountries", geo.validCountries);
        params.put("validCountryMsg", geo.validCountryMsg);

        if (pollInterval == null) {
            pollInterval = new AppConfig_PollInterval();
        }

        // Conversion rewrites the fields in place, so after merge the pollInterval object holds
        // milliseconds, not seconds.
        pollInterval.session = convertInterval(pollInterval.session);
        pollInterval.schedule = convertInterval(pollInterval.schedule);
        pollInterval.geo = convertInterval(pollInterval.geo);
        // Only intervals that survived conversion are put. A missing, zero, negative or
        // non-numeric interval therefore leaves any key already in params unchanged.
        if (pollInterval.session != null) {
            params.put("sessionPollInterval", pollInterval.session);
        }
        if (pollInterval.schedule != null) {
            params.put("schedulePollInterval", pollInterval.schedule);
        }
        if (pollInterval.geo != null) {
            params.put("geoPollInterval", pollInterval.geo);
        }

        if (app == null) {
            app = new AppConfig_App();
        }

        if(qos == null){
        	qos = new AppConfig_Qos();
        }
        params.put("qosEnable", qos.enable);
        params.put("qosServer", qos.server);
        params.put("qosSiteID", qos.siteID);
        // Unlike the other qos fields, product ID and period time are added only when they are
        // non-empty.
        if(!TextUtils.isEmpty(qos.productID)){
        	params.put("qosProductID", qos.productID);
        }
        if(!TextUtils.isEmpty(qos.periodTime)){
        	params.put("qosPeriodTime", qos.periodTime);
        }

        if (externalURL == null) {
            externalURL = new AppConfig_ExternalURL();
        }
        params.put("tosURL", externalURL.tos);
        params.put("privacyURL", externalURL.privacy);
        params.put("faqURL", externalURL.faq);
        params.put("aboutURL", externalURL.about);

        if (comScore == null) {
            comScore = new ComScore();
        }
        params.put("c2", comScore.c2);
        params.put("publisherSecret", comScore.publisherSecret);

        if (omniture == null) {
            omniture = new Omniture();
        }
        params.put("omniAccount", omniture.omniAccount);
        params.put("omniVisitorNamespace", omniture.omniVisitorNamespace);
        params.put("omniDC", omniture.omniDC);
        params.put("omniTrackingServer", omniture.omniTrackingServer);
        params.put("omniTrackingServerSecure", omniture.omniTrackingServerSecure);
        // Skipped when the config has no channel resource map, so no call reaches the manager in
        // that case.
        if (channelResourceMap != null) {
            AdobePassManager.getInstance().setChannelResInfo(channelResourceMap.getChannel());
        }
    }

    // Converts a positive interval in seconds to milliseconds; anything else becomes null.
    private static final String convertInterval(String interval) {
        // Example: "90" becomes "90000". "0", "-5" and "abc" become null, because a failed parse
        // leaves the -1 sentinel in place. A null input is returned unchanged.
        if (interval != null) {
            int intervl = -1;
            try {
                intervl = Integer.parseInt(interval);
            } catch (NumberFormatException e) {

            }

            if (intervl > 0) {
                interval = String.valueOf(intervl * 1000);
            } else {
                interval = null;
            }
        }

        return interval;
    }

    public static final class AppConfig_App {
        public String enable;
        public String invalidLink;
        public String invalidTitle;
        public String invalidMsg;
        public String supportEmail;
    }

    /**
     * Fields arrive as strings of whole seconds; merge overwrites them with milliseconds or null.
     */
    public static final class AppConfig_PollInterval {
        public String session;
        public String schedule;
        public String geo;
    }

    public static final class Appconfig_Geo {
        public String validCountries;
        public String validCountryMsg;
    }
    
    public static final class AppConfig_Qos {
        public String server;
        public String siteID;
        public String productID;
        public String enable;
        public String periodTime;
    }

    public static final class AppConfig_ExternalURL {
        public String tos;
        public String privacy;
        public String faq;
        public String about;
    }

    /**
     * merge copies these fields into params under the keys c2 and publisherSecret.
     */
    public static final class ComScore {
        public String c2;
        public String publisherSecret;
    }

    public static final class Omniture {
        public String omniAccount;
        public String omniVisitorNamespace;
        public String omniDC;
        public String omniTrackingServer;
        public String omniTrackingServerSecure;
    }

    /**
     * Pairs of channel ID and resource ID, which merge forwards to the AdobePassManager.
     */
    public static final class ChannelResInfo {
        private ChannelRes[] channel;

        public static final class ChannelRes {
            private String id;
            private String resourceId;

            public String getID() {
                return id;
            }

            public String getResourceId() {
                return resourceId;
            }
        }

        public ChannelRes[] getChannel() {
            return channel;
        }
    }

}
