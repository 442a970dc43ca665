package com.garlavo.android.snlive.tracker.impl;

import android.app.Application;
import android.os.Build;

import com.garlavo.android.common.util.DateUtil;
import com.garlavo.android.common.util.DeviceUtil;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.tracker.AnalyticsTracker;
import com.garlavo.android.snlive.tracker.params.ChannelDetailsParams;
import com.garlavo.android.snlive.tracker.params.VideoParams;
import com.garlavo.android.snlive.util.CalendarUtil;
import com.omniture.AppMeasurement;

import java.util.Calendar;
import java.util.Locale;

/**
 * Singleton around one shared AppMeasurement. Each track call sets variables on it, sends, then
 * clears them, so values must not outlive the call that set them.
 */
public class OmnitureTracker implements AnalyticsTracker {

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void trackApplicationLaunch() {
        trackAppLaunch();
    }

    @Override
    public void trackLiveNowPage() {
        trackPage(PAGE_LIVE_NOW);
    }

    @Override
    public void trackSchedulePage() {
        trackPage(PAGE_SCHEDULE);
    }

    @Override
    public void trackSettings() {
        trackPage(PAGE_SETTINGS);
    }

    @Override
    public void trackShare() {
        trackShare(PAGE_SHARE);

        clearPageMeasurement();
    }

    @Override
    public void trackChannels(final ChannelDetailsParams params) {
        trackDetails(params);
    }

    @Override
    public void trackScheduleEpg(final ChannelDetailsParams params) {
        trackDetails(params);
    }

    @Override
    public void trackVideo(final VideoParams params) {
        trackVideoDetails(params);
    }

    private static final String OMNITURE_CHARSET = "UTF-8";

    private static final String OMNITURE_TRACKING_USER_AGAENT = "Android";

    private static final String MEDIA_VOD_VIDEO_START = "video start";

    private static final String MEDIA_LIVE_VIDEO_START = "live start";

    private static final String MEDIA_VIDEO_LIVE_UPDATE_1_MIN = "video 1 min segment";

    private static final String MEDIA_VIDEO_LIVE_UPDATE_5_MIN = "video 5 min segment";

    private static final String MEDIA_VIDEO_25_COMPLETE = "video 25%";

    private static final String MEDIA_VIDEO_50_COMPLETE = "video 50%";

    private static final String MEDIA_VIDEO_75_COMPLETE = "video 75%";

    private static final String PAGE_LIVE_NOW = "sn now:live now";

    private static final String PAGE_SCHEDULE = "sn now:schedule";

    private static final String PAGE_SETTINGS = "sn now:settings";

    private static final String PAGE_SHARE = "sn now:share";

    /**
     * Names the variables trackLink sends. The props string starts with a comma, so joining the
     * two strings gives one comma-separated list.
     */
    private static final String OMNITURE_TRACKING_VIDEO_EVARS = "events,eVar1,eVar2,eVar4,eVar6,eVar20,eVar21,eVar22,eVar31,eVar32,eVar33,eVar34,eVar35,eVar36,eVar39,eVar41,eVar42,eVar43,eVar44,eVar45,eVar46,eVar47,eVar48,eVar49,eVar50,eVar51";

    private static final String OMNITURE_TRACKING_VIDEO_PROPS = ",channel,prop1,prop2,prop4,prop6,prop31,prop32,prop33,prop34,prop35,prop36,prop39,prop41,prop42,prop43";

    private static final int POS_SUNDAY = 0;

    private static final int POS_SATURDAY = 6;

    private AppMeasurement sMeasurement;

    private static Calendar sCalendar;

    private static OmnitureTracker sOmnitureTracker;

    public static void initialize(final Application application) {
        sOmnitureTracker = new OmnitureTracker(application);
        sCalendar = DateUtil.getCurrCalendar();
    }

    /**
     * Throws unless initialize has already run.
     */
    public static OmnitureTracker getInstance() {
        if (sOmnitureTracker == null) {
            throw new NullPointerException("sMeasurement is null,call initialize first.");
        }
        return sOmnitureTracker;
    }

    private OmnitureTracker(final Application application) {
        sMeasurement = measurement(application);
    }

    /**
     * Config values that are blank are skipped, so the library's own defaults for those fields
     * stay in place.
     */
    private AppMeasurement measurement(final Application application) {
        final AppMeasurement measurement = new AppMeasurement(application);
        measurement.userAgent = OMNITURE_TRACKING_USER_AGAENT;
        measurement.charSet = OMNITURE_CHARSET;
        measurement.trackClickMap = true;

        measurement.account = ConfigManager.getValue("omniAccount");

        String tracking = ConfigManager.getValue("omniTrackingServer");
        if (!StringUtil.isAllBlankSpace(tracking)) {
            measurement.trackingServer = tracking;
        }

        tracking = ConfigManager.getValue("omniTrackingServerSecure");
        if (!StringUtil.isAllBlankSpace(tracking)) {
            measurement.trackingServerSecure = tracking;
        }

        tracking = ConfigManager.getValue("omniDC");
        if (!StringUtil.isAllBlankSpace(tracking)) {
            measurement.dc = tracking;
        }

        tracking = ConfigManager.getValue("omniVisitorNamespace");
        if (!StringUtil.isAllBlankSpace(tracking)) {
            measurement.visitorNamespace = tracking;
        }

        measurement.debugTracking = false;

        // Each eVarN = "D=cN" copies propN's value into the eVar, so every eVar mirrors the prop
        // set just before it.
        measurement.channel = getString("channel");
        measurement.prop1 = getString("prop1");
        measurement.eVar1 = "D=c1";
        measurement.prop2 = getString("prop2");
        measurement.eVar2 = "D=c2";
        measurement.prop4 = getString("prop4");
        measurement.eVar4 = "D=c4";
        measurement.prop6 = getString("prop6");
        measurement.eVar6 = "D=c6";
        String omniType = getString("omnitureAppType");
        measurement.prop31 = omniType;
        measurement.eVar31 = "D=c31";
        // For example, an app type of "X" on OS release 14 gives "X 14".
        measurement.prop32 = omniType + " " + Build.VERSION.RELEASE;
        measurement.eVar32 = "D=c32";
        // omniType now holds the platform value, so prop33 and prop36 use the platform, not the
        // app type.
        omniType = getString("platform");
        measurement.prop33 = omniType + " " + Build.VERSION.RELEASE;
        measurement.eVar33 = "D=c33";
        measurement.prop34 = DeviceUtil.getAppVersionName(application);
        measurement.eVar34 = "D=c34";
        measurement.prop35 = Build.MANUFACTURER + " " + Build.MODEL;
        measurement.eVar35 = "D=c35";
        measurement.prop36 = omniType;
        measurement.eVar36 = "D=c36";
        measurement.prop39 = getString("deviceType");
        measurement.eVar39 = "D=c39";

        return measurement;
    }

    /**
     * Resets the per-page variables on the shared measurement so they are not resent with the next
     * track call.
     */
    private void clearPageMeasurement() {
        sMeasurement.events = null;
        sMeasurement.eVar5 = null;
        sMeasurement.prop5 = null;

        sMeasurement.eVar7 = null;
        sMeasurement.prop7 = null;
        sMeasurement.prop8 = null;
        sMeasurement.eVar8 = null;
        sMeasurement.prop10 = null;
        sMeasurement.eVar10 = null;
    }

    /**
     * Resets the video eVars and products string that trackVideoDetails set, so a later page call
     * does not carry them.
     */
    private void clearVideoMeasurement() {
        sMeasurement.products = null;
        sMeasurement.eVar41 = null;
        sMeasurement.eVar42 = null;
        sMeasurement.eVar43 = null;
        sMeasurement.eVar44 = null;
        sMeasurement.eVar45 = null;
        sMeasurement.eVar46 = null;
        sMeasurement.eVar47 = null;
        sMeasurement.eVar48 = null;
        sMeasurement.eVar49 = null;
        sMeasurement.eVar50 = null;
        sMeasurement.eVar51 = null;
    }

    /**
     * Sets the calendar captured in initialize to now and reads hour and weekday from it. prop41
     * gets the 0 to 23 hour.
     */
    private void setTime() {
        sCalendar.setTimeInMillis(System.currentTimeMillis());
        final int hod = sCalendar.get(Calendar.HOUR_OF_DAY);
        final int dow = sCalendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK is 1-based (Sunday = 1), the POS_ constants are 0-based
        final String weekdayOrWeekend = (dow - 1 == POS_SATURDAY ||
                dow - 1 == POS_SUNDAY) ? "weekend" : "weekday";

        sMeasurement.prop41 = String.valueOf(hod);
        sMeasurement.prop42 = CalendarUtil.getWeek(sCalendar).name.toLowerCase(Locale.US);
        sMeasurement.prop43 = weekdayOrWeekend;

        sMeasurement.eVar20 = "D=c41";
        sMeasurement.eVar21 = "D=c42";
        sMeasurement.eVar22 = "D=c43";
    }

    private void trackAppLaunch() {
        setTime();

        sMeasurement.events = "event1";
        sMeasurement.prop5 = getString("prop5");
        sMeasurement.eVar5 = "D=c5";

        sMeasurement.track();
        clearPageMeasurement();
    }

    private void trackPage(final String page) {
        setTime();

        sMeasurement.events = "event1";
        sMeasurement.prop7 = page;
        sMeasurement.eVar7 = "D=c7";

        sMeasurement.track();
        clearPageMeasurement();
    }

    /**
     * Does not clear afterwards; the public trackShare calls clearPageMeasurement itself.
     */
    private void trackShare(final String page) {
        setTime();

        sMeasurement.events = "event3";
        sMeasurement.prop7 = page;
        sMeasurement.eVar7 = "D=c7";

        sMeasurement.track();
    }

    private void trackDetails(final ChannelDetailsParams params) {
        setTime();

        sMeasurement.events = "event1";
        sMeasurement.prop8 = params.getName();
        sMeasurement.eVar8 = "D=c8";

        sMeasurement.prop10 = params.getEpgDescription();
        sMeasurement.eVar10 = "D=c10";

        sMeasurement.track();
        clearPageMeasurement();
    }

    /**
     * Video eVars are set before the start/play branch, because both paths send them through
     * linkTrackVars.
     */
    private void trackVideoDetails(final VideoParams params) {
        setTime();

        sMeasurement.eVar41 = "";
        sMeasurement.eVar42 = "";
        sMeasurement.eVar43 = "";
        sMeasurement.eVar44 = "";
        sMeasurement.eVar45 = "";
        sMeasurement.eVar46 = "hd";
        sMeasurement.eVar47 = params.isLive() ? "Live Stream" : "Vod Stream";
        sMeasurement.eVar48 = "";
        sMeasurement.eVar49 = "sports";
        sMeasurement.eVar50 = params.getProvider();
        sMeasurement.eVar51 = params.getDesc();

        // type 1 is the video start
        if (params.getType() == 1) {
            trackVideoStart(params);
        } else {
            trackVideoPlay(params);
        }

        clearVideoMeasurement();
    }

    /**
     * The products string reports seconds in event13. For example, a duration of 120 gives
     * ";;;;event13=120".
     */
    private void trackVideoPlay(final VideoParams params) {
        String currentEvents = ";;;;event13=" + params.getDuration();
        String event = null;

        // Types 7 and 8 replace the duration with fixed 60 and 300 second segments. Any other type
        // keeps the event name null and reports the raw duration.
        switch (params.getType()) {
            case 4:
                event = MEDIA_VIDEO_25_COMPLETE;
                break;

            case 5:
                event = MEDIA_VIDEO_50_COMPLETE;
                break;

            case 6:
                event = MEDIA_VIDEO_75_COMPLETE;
                break;

            case 7:
                event = MEDIA_VIDEO_LIVE_UPDATE_1_MIN;
                currentEvents = ";;;;event13=60";
                break;

            case 8:
                event = MEDIA_VIDEO_LIVE_UPDATE_5_MIN;
                currentEvents = ";;;;event13=300";
                break;
        }

        sMeasurement.events = "event13";
        // linkTrackEvents must match events, or trackLink does not send event13.
        sMeasurement.linkTrackEvents = sMeasurement.events;
        sMeasurement.linkTrackVars = OMNITURE_TRACKING_VIDEO_EVARS + OMNITURE_TRACKING_VIDEO_PROPS;
        sMeasurement.products = currentEvents;
        sMeasurement.trackLink(null, "o", event);
    }

    /**
     * Sends event7 with no products string; the link name tells live and on-demand starts apart.
     */
    private void trackVideoStart(final VideoParams params) {
        sMeasurement.events = "event7";
        sMeasurement.linkTrackEvents = sMeasurement.events;
        sMeasurement.linkTrackVars = OMNITURE_TRACKING_VIDEO_EVARS +
                OMNITURE_TRACKING_VIDEO_PROPS;
        final String event = params.isLive() ? MEDIA_LIVE_VIDEO_START : MEDIA_VOD_VIDEO_START;
        sMeasurement.trackLink(null, "o", event);
    }

    private static final String getString(final String name) {
        return ConfigManager.getValue(name, true);
    }

}
