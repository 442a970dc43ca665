/*
 * Sends app analytics through a single AppMeasurement object. initialize builds the one tracker
 * instance, fills the variables that stay fixed for the session from ConfigManager and device
 * build data, and captures a calendar; getInstance then hands it out. Each public track call goes
 * to a private helper that stamps hour, weekday and weekend fields via setTime, sets page or video
 * variables, and sends either a page view with track() or a custom link with trackLink(). Because
 * the same object keeps its variables between calls, the helpers null out what they set once the
 * call is sent, so it is not resent.
 */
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

public class OmnitureTracker implements AnalyticsTracker {

    /**
     * Left empty, like onResume and onDestroy: this tracker does no work on pause, resume or
     * destroy.
     */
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

        // trackShare(String) does not clear after its track() call, so this clear removes event3
        // and prop7 before the next call.
        clearPageMeasurement();
    }

    @Override
    public void trackChannels(final ChannelDetailsParams params) {
        trackDetails(params);
    }

    @Override
    public void trackScheduleEpg(final ChannelDetailsParams params) {
        // Same report as trackChannels; nothing in the data sent tells the two screens apart.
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
     * Comma list for linkTrackVars: trackLink sends only the variables named here, so a video eVar
     * left off this list is not reported with link calls.
     */
    private static final String OMNITURE_TRACKING_VIDEO_EVARS = "events,eVar1,eVar2,eVar4,eVar6,eVar20,eVar21,eVar22,eVar31,eVar32,eVar33,eVar34,eVar35,eVar36,eVar39,eVar41,eVar42,eVar43,eVar44,eVar45,eVar46,eVar47,eVar48,eVar49,eVar50,eVar51";

    /**
     * Starts with a comma so plain concatenation after the eVar list yields one comma-separated
     * list.
     */
    private static final String OMNITURE_TRACKING_VIDEO_PROPS = ",channel,prop1,prop2,prop4,prop6,prop31,prop32,prop33,prop34,prop35,prop36,prop39,prop41,prop42,prop43";

    /**
     * Zero-based weekday positions, Sunday 0 to Saturday 6, compared in setTime against
     * DAY_OF_WEEK minus one.
     */
    private static final int POS_SUNDAY = 0;

    private static final int POS_SATURDAY = 6;

    /**
     * One AppMeasurement reused by every call; values assigned to it stay until overwritten or
     * nulled, which is why the clear methods exist.
     */
    private AppMeasurement mMeasurement;

    /**
     * Static calendar set in initialize and moved to the current time on each setTime call; all
     * calls share it.
     */
    private static Calendar sCalendar;

    private static OmnitureTracker sOmnitureTracker;

    public static void initialize(final Application application) {
        // The calendar is set after the instance is built, and setTime reads it, so track calls
        // work only once initialize has returned.
        sOmnitureTracker = new OmnitureTracker(application);
        sCalendar = DateUtil.getCurrCalendar();
    }

    public static OmnitureTracker getInstance() {
        // Throws until initialize has run; this method never creates the instance itself.
        if (sOmnitureTracker == null) {
            throw new NullPointerException("sMeasurement is null,call initialize first.");
        }
        return sOmnitureTracker;
    }

    private OmnitureTracker(final Application application) {
        mMeasurement = measurement(application);
    }

    private AppMeasurement measurement(final Application application) {
        final AppMeasurement measurement = new AppMeasurement(application);
        measurement.userAgent = OMNITURE_TRACKING_USER_AGAENT;
        measurement.charSet = OMNITURE_CHARSET;
        measurement.trackClickMap = true;

        // The account is assigned unconditionally, unlike the server settings below.
        measurement.account = ConfigManager.getValue("omniAccount");

        String tracking = ConfigManager.getValue("omniTrackingServer");
        // Each server setting is assigned only when its config value is not all blank; otherwise
        // the field keeps whatever the AppMeasurement constructor set.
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

        measurement.channel = getString("channel");
        measurement.prop1 = getString("prop1");
        // D=c1 is the dynamic-variable form: the collection server copies prop1 into eVar1, so the
        // value is sent once; every eVarN below pairs with propN the same way.
        measurement.eVar1 = "D=c1";
        measurement.prop2 = getString("prop2");
        measurement.eVar2 = "D=c2";
        measurement.prop4 = getString("prop4");
        measurement.eVar4 = "D=c4";
        measurement.prop6 = getString("prop6");
        measurement.eVar6 = "D=c6";
        // omniType first holds the app type for prop31 and prop32, then is reused for the
        // platform, so prop33 and prop36 both get the platform value; a platform of android on
        // release 13 gives prop33 "android 13".
        String omniType = getString("omnitureAppType");
        measurement.prop31 = omniType;
        measurement.eVar31 = "D=c31";
        measurement.prop32 = omniType + " " + Build.VERSION.RELEASE;
        measurement.eVar32 = "D=c32";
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
     * Nulls the event and the page variables 5, 7, 8 and 10 that the page helpers set, so the next
     * call on the shared object does not resend them; the session variables set in measurement are
     * kept.
     */
    private void clearPageMeasurement() {
        mMeasurement.events = null;
        mMeasurement.eVar5 = null;
        mMeasurement.prop5 = null;

        mMeasurement.eVar7 = null;
        mMeasurement.prop7 = null;
        mMeasurement.prop8 = null;
        mMeasurement.eVar8 = null;
        mMeasurement.prop10 = null;
        mMeasurement.eVar10 = null;
    }

    /**
     * Resets the video eVars and products string that trackVideoDetails set, so a later page call
     * does not carry them.
     */
    private void clearVideoMeasurement() {
        mMeasurement.products = null;
        mMeasurement.eVar41 = null;
        mMeasurement.eVar42 = null;
        mMeasurement.eVar43 = null;
        mMeasurement.eVar44 = null;
        mMeasurement.eVar45 = null;
        mMeasurement.eVar46 = null;
        mMeasurement.eVar47 = null;
        mMeasurement.eVar48 = null;
        mMeasurement.eVar49 = null;
        mMeasurement.eVar50 = null;
        mMeasurement.eVar51 = null;
    }

    /**
     * Sets the calendar captured in initialize to now and reads hour and weekday from it. prop41
     * gets the 0 to 23 hour.
     */
    private void setTime() {
        sCalendar.setTimeInMillis(System.currentTimeMillis());
        final int hod = sCalendar.get(Calendar.HOUR_OF_DAY);
        // Example: a Saturday gives DAY_OF_WEEK 7, minus one is 6, equal to POS_SATURDAY, so
        // weekend; a Wednesday gives 4, minus one is 3, so weekday.
        final int dow = sCalendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK is 1-based (Sunday = 1), the POS_ constants are 0-based
        final String weekdayOrWeekend = (dow - 1 == POS_SATURDAY ||
                dow - 1 == POS_SUNDAY) ? "weekend" : "weekday";

        mMeasurement.prop41 = String.valueOf(hod);
        // The day name comes from the object CalendarUtil.getWeek returns, lowercased with
        // Locale.US so the result does not depend on the device locale.
        mMeasurement.prop42 = CalendarUtil.getWeek(sCalendar).name.toLowerCase(Locale.US);
        mMeasurement.prop43 = weekdayOrWeekend;

        // eVar20 to eVar22 copy prop41 to prop43 with the same D=cN form.
        mMeasurement.eVar20 = "D=c41";
        mMeasurement.eVar21 = "D=c42";
        mMeasurement.eVar22 = "D=c43";
    }

    /**
     * Launch reports event1 with the configured prop5, then clears the page variables.
     */
    private void trackAppLaunch() {
        setTime();

        mMeasurement.events = "event1";
        mMeasurement.prop5 = getString("prop5");
        mMeasurement.eVar5 = "D=c5";

        mMeasurement.track();
        clearPageMeasurement();
    }

    private void trackPage(final String page) {
        setTime();

        mMeasurement.events = "event1";
        mMeasurement.prop7 = page;
        mMeasurement.eVar7 = "D=c7";

        mMeasurement.track();
        clearPageMeasurement();
    }

    /**
     * Unlike the other page helpers, this one leaves events and prop7 set after track(); the
     * public trackShare clears them.
     */
    private void trackShare(final String page) {
        setTime();

        mMeasurement.events = "event3";
        mMeasurement.prop7 = page;
        mMeasurement.eVar7 = "D=c7";

        mMeasurement.track();
    }

    /**
     * Reports the channel name as prop8 and the EPG description as prop10; params must not be
     * null, as its getters are called directly.
     */
    private void trackDetails(final ChannelDetailsParams params) {
        setTime();

        mMeasurement.events = "event1";
        mMeasurement.prop8 = params.getName();
        mMeasurement.eVar8 = "D=c8";

        mMeasurement.prop10 = params.getEpgDescription();
        mMeasurement.eVar10 = "D=c10";

        mMeasurement.track();
        clearPageMeasurement();
    }

    private void trackVideoDetails(final VideoParams params) {
        setTime();

        // Video descriptors: eVar41 to eVar45 and eVar48 are sent empty and eVar46 and eVar49 are
        // fixed literals; only eVar47, eVar50 and eVar51 come from params.
        mMeasurement.eVar41 = "";
        mMeasurement.eVar42 = "";
        mMeasurement.eVar43 = "";
        mMeasurement.eVar44 = "";
        mMeasurement.eVar45 = "";
        mMeasurement.eVar46 = "hd";
        mMeasurement.eVar47 = params.isLive() ? "Live Stream" : "Vod Stream";
        mMeasurement.eVar48 = "";
        mMeasurement.eVar49 = "sports";
        mMeasurement.eVar50 = params.getProvider();
        mMeasurement.eVar51 = params.getDesc();

        // type 1 is the video start
        if (params.getType() == VideoParams.TYPE_BEGIN) {
            trackVideoStart(params);
        } else {
            trackVideoPlay(params);
        }

        // Placed after the branch so that both start and progress calls are cleared.
        clearVideoMeasurement();
    }

    /**
     * Reports a progress point as a custom link: the products string carries event13 with a
     * number, by default params.getDuration(), and the link name picks the milestone. Example:
     * TYPE_25 with duration 120 sends products ";;;;event13=120" under the name "video 25%".
     */
    private void trackVideoPlay(final VideoParams params) {
        // Four semicolons leave category, product, quantity and price empty, putting event13 and
        // its value in the events slot of the products string.
        String currentEvents = ";;;;event13=" + params.getDuration();
        String event = null;

        // A type that matches no case leaves event null, and that null is passed to trackLink as
        // the link name.
        switch (params.getType()) {
            case VideoParams.TYPE_25:
                event = MEDIA_VIDEO_25_COMPLETE;
                break;

            case VideoParams.TYPE_50:
                event = MEDIA_VIDEO_50_COMPLETE;
                break;

            case VideoParams.TYPE_75:
                event = MEDIA_VIDEO_75_COMPLETE;
                break;

            case VideoParams.TYPE_UPDATE_1:
                event = MEDIA_VIDEO_LIVE_UPDATE_1_MIN;
                // The update types replace the duration with a fixed 60 or 300, matching the 1 and
                // 5 minute segments in the link names.
                currentEvents = ";;;;event13=60";
                break;

            case VideoParams.TYPE_UPDATE_5:
                event = MEDIA_VIDEO_LIVE_UPDATE_5_MIN;
                currentEvents = ";;;;event13=300";
                break;
        }

        mMeasurement.events = "event13";
        // linkTrackEvents and linkTrackVars limit what trackLink sends to event13 and the listed
        // video variables.
        mMeasurement.linkTrackEvents = mMeasurement.events;
        mMeasurement.linkTrackVars = OMNITURE_TRACKING_VIDEO_EVARS + OMNITURE_TRACKING_VIDEO_PROPS;
        mMeasurement.products = currentEvents;
        // "o" marks a custom link; the link object argument is null.
        mMeasurement.trackLink(null, "o", event);
    }

    /**
     * Start reporting sends event7 with no products string, named live start or video start
     * according to params.isLive().
     */
    private void trackVideoStart(final VideoParams params) {
        mMeasurement.events = "event7";
        mMeasurement.linkTrackEvents = mMeasurement.events;
        mMeasurement.linkTrackVars = OMNITURE_TRACKING_VIDEO_EVARS +
                OMNITURE_TRACKING_VIDEO_PROPS;
        final String event = params.isLive() ? MEDIA_LIVE_VIDEO_START : MEDIA_VOD_VIDEO_START;
        mMeasurement.trackLink(null, "o", event);
    }

    /**
     * Reads a named config value; used for the fixed props in measurement and for prop5 at launch.
     */
    private static final String getString(final String name) {
        return ConfigManager.getValue(name, true);
    }

}
