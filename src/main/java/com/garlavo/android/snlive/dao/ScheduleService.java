/*
 * Turns a program-guide feed into Schedule objects made of timed, positioned EPG entries.
 * loadSchedules reads an XML feed holding many channels, and loadSchedule reads a JSON feed for
 * one channel. Callers set the public fields first: prepare reads day and timeZone when it builds
 * the shared alert builder and date formats, and fill reads startTime and width. Both loaders
 * fetch the feed, call prepare, set the current channel, and hand each accepted entry to fill,
 * which derives its end time, offsets, display text, alert and time label from that shared state.
 * convert then wraps one channel's entries in a Schedule.
 */
package com.garlavo.android.snlive.dao;

import android.text.format.DateUtils;

import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.DOMParser;
import com.garlavo.android.common.parser.JSONParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.snlive.application.database.AlertDatabase;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.util.CommonUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScheduleService {

    /**
     * URL fetched by both loaders, read as XML by loadSchedules and as JSON by loadSchedule.
     */
    public String feed;
    /**
     * Zone used for local "sl" times and the displayed time range; prepare captures it, so a
     * change takes effect on the next load.
     */
    public TimeZone timeZone;
    /**
     * Millisecond instant that maps to horizontal position 0; entries starting earlier clamp to 0.
     */
    public long startTime;
    public int day;
    /**
     * Number of position units that stand for 24 hours.
     */
    public int width;

    /**
     * An item is kept only when sl and su both parse and d gives a positive duration; an EPG
     * element without a channelId yields no Schedule. The returned array comes from toArray and
     * may be null, as the null check below shows.
     */
    public Schedule[] loadSchedules() throws ConnectionException, NotFoundException, ParserException {
        Document document = DOMParser.parseFromUrl(feed);
        prepare();

        ArrayList<Schedule> schedules = new ArrayList<>();

        // getElementsByTagName finds EPG elements at any depth, in document order.
        NodeList nodeList = document.getElementsByTagName("EPG");
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            Schedule schedule = null;

            Element element = getElement(nodeList, i);
            if (element != null) {
                String channelId = getAttribute(element, "channelId");
                if (channelId != null) {
                    // Must run before fill, so that the entries and the alerts built for them
                    // carry this channel.
                    setChannel(channelId);
                    ArrayList<Schedule.EPG> epgs = new ArrayList<>();
                    NodeList nodes = element.getElementsByTagName("item");
                    int len = nodes.getLength();
                    for (int j = 0; j < len; j++) {
                        Element item = getElement(nodes, j);
                        if (item != null) {
                            long time = parseTime(getAttribute(item, "sl"));
                            if (time >= 0) {
                                long timeGMT = parseGMTTime(getAttribute(item, "su"));
                                if (timeGMT >= 0) {
                                    long duration = parseDuration(getAttribute(item, "d"));
                                    if (duration > 0) {
                                        Schedule.EPG epg = new Schedule.EPG();
                                        epg.startTime = time;
                                        epg.startTimeGMT = timeGMT;
                                        epg.duration = duration;
                                        epg.textT = getAttribute(item, "t");
                                        epg.textE = getAttribute(item, "e");
                                        epg.textED = getAttribute(item, "ed");
                                        epg.programId = getAttribute(item, "progId");
                                        fill(epg);
                                        epgs.add(epg);
                                    }
                                }
                            }
                        }
                    }
                    // convert reads mChannelId, so it has to run before the next EPG element
                    // resets the channel.
                    schedule = convert(epgs);
                }
            }

            if (schedule != null) {
                schedules.add(schedule);
            }
        }

        Schedule[] results = CommonUtil.toArray(schedules, Schedule.class);

        // add relation.
        if (results != null) {
            for (Schedule schedule : results) {
                // Every schedule shares the one results array as related, so each can reach the
                // other channels from the same load.
                schedule.related = results;
            }
        }


        return results;
    }

    /**
     * Returns null for non-element nodes so callers can skip them with a null check.
     */
    private static Element getElement(NodeList list, int index) {
        Node node = list.item(index);
        if (node instanceof Element) {
            return (Element)node;
        }
        else {
            return null;
        }
    }

    /**
     * DOM gives an empty string for an absent attribute; that and blank values become null, so
     * callers test only for null. For example, sl="  " becomes null and parseTime returns -1.
     */
    private static String getAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        if (value != null) {
            value = value.trim();
            if (value.length() > 0) {
                return value;
            }
        }

        return null;
    }

    /**
     * Only sl and d are validated. The t, e, ed and d keys must exist or JSONException is thrown;
     * it is caught outside the loop, so items after the bad one are dropped and those before it
     * are still returned. startTimeGMT is not set on this path.
     */
    public Schedule loadSchedule(String channelId) throws ConnectionException, NotFoundException, ParserException {
        JSONObject jsonObject = JSONParser.parseObjectFromUrl(feed);
        prepare();

        setChannel(channelId);

        ArrayList<Schedule.EPG> epgs = new ArrayList<>();

        try {
            // A missing programs key throws at once and leads to convert with an empty list.
            JSONArray array = jsonObject.getJSONArray("programs");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                long time = parseTime(item.getString("sl"));
                if (time >= 0) {
                    long duration = parseDuration(item.getLong("d"));
                    if (duration > 0) {
                        Schedule.EPG epg = new Schedule.EPG();
                        epg.startTime = time;
                        epg.duration = duration;
                        epg.textT = item.getString("t");
                        epg.textE = item.getString("e");
                        epg.textED = item.getString("ed");
                        if (item.has("progId")) {
                            epg.programId = item.getString("progId");
                        }
                        fill(epg);
                        epgs.add(epg);
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return convert(epgs);
    }

    /**
     * Reused for every entry: prepare sets the day, setChannel sets the channel, and fill sets the
     * per-entry fields before each build.
     */
    private AlertDatabase.Alert.Builder mBuilder;
    private DateFormat mDateParser;
    private DateFormat mDateGTMParser;
    private DateFormat mTimeFormat;

    private String mChannelId;

    /**
     * Rebuilds the builder and formats on every load so that a new day or timeZone is used;
     * SimpleDateFormat holds state, so one instance should not run two loads at once.
     */
    private void prepare() {
        mBuilder = new AlertDatabase.Alert.Builder().setDay(day);

        mDateParser = generateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        mTimeFormat = generateFormat("h:mma");

        // Same pattern as mDateParser, but fixed to GMT, for the su attribute.
        mDateGTMParser = generateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone("GMT"));
    }

    private long parseTime(String timeString) {
        long time = -1;
        try {
            // A missing attribute comes as null, which parse would throw on: the item is skipped.
            if (timeString != null) {
                time = mDateParser.parse(timeString).getTime();
            }
        }
        catch (ParseException ignore) {

        }

        return time;
    }

    private long parseGMTTime(String timeString) {
        long time = -1;
        try {
            // A missing attribute comes as null, which parse would throw on: the item is skipped.
            if (timeString != null) {
                time = mDateGTMParser.parse(timeString).getTime();
            }
        }
        catch (ParseException ignore) {

        }

        return time;
    }

    /**
     * d counts minutes, so "30" becomes 30 × 60,000 = 1,800,000 ms; a non-number falls to the -1
     * default passed to ParseUtil, giving -60,000, which the duration > 0 checks reject.
     */
    private long parseDuration(String d) {
        return parseDuration(ParseUtil.parseLong(d, -1));
    }

    /**
     * Used directly by the JSON path, where d is already numeric.
     */
    private long parseDuration(long duration) {
        return DateUtils.MINUTE_IN_MILLIS * duration;
    }

    private void setChannel(String channelId) {
        mBuilder.setChannel(channelId);
        mChannelId = channelId;
    }

    /**
     * Derives every computed field. For example, with t "News", e "Weather" and ed "Live" from 9pm
     * to 10pm, the title is "News: ", the text is "News: Weather" and the details are "News : Live
     * : 9pm - 10pm".
     */
    private void fill(Schedule.EPG epg) {
        epg.endTime = epg.startTime + epg.duration;

        epg.computedLeft = generatePosition(epg.startTime);
        epg.computedRight = generatePosition(epg.endTime);
        epg.computedChannelId = mChannelId;

        // title and episode are the same (or no title): show the episode text only
        boolean mergeDescription = epg.textT == null || epg.textT.equalsIgnoreCase(epg.textE);

        if (mergeDescription) {
            epg.computedTitle = epg.textE;
            epg.computedDescription = null;
            epg.computedText = epg.computedTitle;

        }
        else if ((epg.computedDescription = epg.textE) != null) {
            epg.computedTitle = epg.textT + ": ";
            epg.computedText = epg.computedTitle + epg.computedDescription;
        }
        else {
            epg.computedTitle = epg.textT;
            epg.computedText = epg.computedTitle;
        }

        // These builder fields are overwritten for each entry, so build must follow them before
        // the next fill; the title gets the raw t, while description and alert message get
        // computedText.
        mBuilder.setStartTime(epg.startTime);
        mBuilder.setEndTime(epg.endTime);
        mBuilder.setTitle(epg.textT);
        mBuilder.setDescription(epg.computedText);
        mBuilder.setAlertMessage(epg.computedText);

        epg.computedAlert = mBuilder.build();

        epg.computedSchedulTime = generatTime(epg.startTime, epg.endTime);

        StringBuilder sb = new StringBuilder();
        if (!mergeDescription) {
            sb.append(epg.textT).append(" : ");
        }


        // No ed, no ed part (rather than the word null).
        if (epg.textED != null) {
            sb.append(epg.textED).append(" : ");
        }
        sb.append(epg.computedSchedulTime);

        epg.computedDetails = sb.toString();
    }

    /**
     * A null result from toArray leaves schedule null, and loadSchedules then drops the channel.
     */
    private Schedule convert(ArrayList<Schedule.EPG> list) {
        Schedule.EPG[] epgs = CommonUtil.toArray(list, Schedule.EPG.class);
        Schedule schedule = null;

        if (epgs != null) {
            schedule = new Schedule();
            schedule.channleId = mChannelId;
            schedule.epgs = epgs;
        }

        return schedule;
    }

    private DateFormat generateFormat(String format) {
        return generateFormat(format, timeZone);
    }

    private DateFormat generateFormat(String format, TimeZone timeZone) {
        // Locale.US keeps the "a" marker as AM or PM whatever the device locale, and generatTime
        // then lowercases it.
        DateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(timeZone);

        return df;
    }

    private int generatePosition(long time) {
        return generatePosition(time, startTime, width);
    }

    /**
     * Position is the fraction of a day since startTime times width: with width 1440, an entry 6
     * hours after startTime gives 0.25 × 1440 = 360, and one an hour before gives a negative
     * value, clamped to 0. Times more than 24 hours out exceed width and are not clamped; the int
     * cast truncates toward zero.
     */
    private int generatePosition(long time, long startTime, int width) {
        int left = (int) (((time - startTime) / (24.0 * 60 * 60 * 1000)) * width);

        if (left <= 0) {
            left = 0;
        }

        return left;
    }

    /**
     * Both ends use "h:mma", and whole hours lose ":00", so 9:00PM to 10:30PM gives "9pm -
     * 10:30pm".
     */
    private String generatTime(long startTime, long endTime) {
        String s = mTimeFormat.format(new Date(startTime));
        String e = mTimeFormat.format(new Date(endTime));

        String time = (s + " - " + e).replace(":00", "");

        return time.toLowerCase(Locale.US);
    }
}
