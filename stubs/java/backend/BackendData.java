/*
 * Stand-in for the app's backend, which can't be had here: its data (accounts, channels, the
 * weekly schedule template and the channel-to-resource map, read from stubs/backend) and the
 * programmes of any date computed from that template. Used by BackendServer.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class BackendData {

    static final ZoneId ZONE = ZoneId.of("America/Toronto");

    // The pattern of sl, su and the session poll's currentDate.
    private static final DateTimeFormatter FEED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    private static final DateTimeFormatter ID_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("HHmm", Locale.US);
    // A programme id is <channel>-<yyyyMMdd>-<HHmm>: its channel, local date and start in the template.
    private static final Pattern PROGRAMME_ID = Pattern.compile("(.+)-(\\d{8})-(\\d{4})");

    static final class Provider {
        String mId;
        String mName;
        String mLogo;
        boolean mHide;
        boolean mEnable;
        boolean mLargeDialog;
    }

    static final class User {
        String mLogin;
        String mPassword;
        String mName;
        String mProvider;
    }

    static final class Channel {
        String mId;
        String mSeoName;
        String mName;
        String mDescription;
        boolean mPaid;
        // set by the test hook while the server reads it
        volatile String mBlackout;
    }

    static final class Slot {
        LocalTime mAt;
        String mTitle;
        String mEpisode;
        String mDetail;
        String mBlackout;
    }

    static final class Programme {
        String mId;
        Channel mChannel;
        Slot mSlot;
        ZonedDateTime mStart;
        ZonedDateTime mEnd;
    }

    private static final class Day {
        EnumSet<DayOfWeek> mDays;
        List<Slot> mSlots = new ArrayList<>();
    }

    final File mDir;
    final LinkedHashMap<String, Provider> mProviders = new LinkedHashMap<>();
    final HashMap<String, User> mUsers = new HashMap<>();
    // Replaced, never changed, once the server runs (BackendServer.addChannel).
    volatile LinkedHashMap<String, Channel> mChannels = new LinkedHashMap<>();
    // Adobe Pass resource id to channel id, from the app config's channelResourceMap.
    final HashMap<String, String> mResourceChannels = new HashMap<>();
    private final HashMap<String, List<Day>> mTemplate = new HashMap<>();

    BackendData(File dir) throws IOException {
        mDir = dir;
        Element root = parse("accounts.xml");
        for (Element e : children(root, "provider")) {
            Provider p = new Provider();
            p.mId = attr(e, "id");
            p.mName = attr(e, "name");
            p.mLogo = attr(e, "logo");
            p.mHide = Boolean.parseBoolean(attr(e, "hide"));
            p.mEnable = Boolean.parseBoolean(attr(e, "enable"));
            p.mLargeDialog = Boolean.parseBoolean(attr(e, "largeDialog"));
            mProviders.put(p.mId, p);
        }
        for (Element e : children(root, "user")) {
            User u = new User();
            u.mLogin = attr(e, "login");
            u.mPassword = attr(e, "password");
            u.mName = attr(e, "name");
            u.mProvider = attr(e, "provider");
            mUsers.put(u.mLogin, u);
        }
        for (Element e : children(parse("channels.xml"), "channel")) {
            Channel c = new Channel();
            c.mId = attr(e, "id");
            c.mSeoName = attr(e, "seoName");
            c.mName = attr(e, "name");
            c.mDescription = attr(e, "description");
            c.mPaid = Boolean.parseBoolean(attr(e, "paid"));
            c.mBlackout = attr(e, "blackout");
            mChannels.put(c.mId, c);
        }
        for (Element map : children(parse("app.xml"), "channelResourceMap")) {
            for (Element e : children(map, "channel")) {
                mResourceChannels.put(text(e, "resourceId"), text(e, "id"));
            }
        }
        for (Element e : children(parse("schedule.xml"), "channel")) {
            List<Day> days = new ArrayList<>();
            for (Element d : children(e, "day")) {
                Day day = new Day();
                String names = attr(d, "days");
                if ("*".equals(names)) {
                    day.mDays = EnumSet.allOf(DayOfWeek.class);
                } else {
                    day.mDays = EnumSet.noneOf(DayOfWeek.class);
                    for (String name : names.trim().split("\\s+")) {
                        day.mDays.add(dayOfWeek(name));
                    }
                }
                for (Element p : children(d, "p")) {
                    Slot s = new Slot();
                    s.mAt = LocalTime.parse(attr(p, "at"));
                    s.mTitle = attr(p, "t");
                    s.mEpisode = attr(p, "e");
                    s.mDetail = attr(p, "ed");
                    s.mBlackout = attr(p, "blackout");
                    day.mSlots.add(s);
                }
                days.add(day);
            }
            mTemplate.put(attr(e, "id"), days);
        }
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The programmes of a channel that start on the given local date: each runs until the next
     * one of that day starts, the last until the next midnight (so DST days get their true length).
     */
    List<Programme> programmes(Channel channel, LocalDate date) {
        List<Programme> result = new ArrayList<>();
        List<Day> days = mTemplate.get(channel.mId);
        if (days == null) {
            return result;
        }
        for (Day day : days) {
            if (day.mDays.contains(date.getDayOfWeek())) {
                int n = day.mSlots.size();
                for (int i = 0; i < n; i++) {
                    Slot s = day.mSlots.get(i);
                    Programme p = new Programme();
                    p.mChannel = channel;
                    p.mSlot = s;
                    p.mStart = ZonedDateTime.of(date, s.mAt, ZONE);
                    p.mEnd = i + 1 < n ? ZonedDateTime.of(date, day.mSlots.get(i + 1).mAt, ZONE) : date.plusDays(1).atStartOfDay(ZONE);
                    p.mId = channel.mId + "-" + ID_DATE.format(date) + "-" + ID_TIME.format(s.mAt);
                    result.add(p);
                }
                break;
            }
        }
        return result;
    }

    /**
     * The programme airing on the channel at the given time, or null.
     */
    Programme programmeAt(Channel channel, long millis) {
        ZonedDateTime at = ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE);
        for (Programme p : programmes(channel, at.toLocalDate())) {
            if (!at.isBefore(p.mStart) && at.isBefore(p.mEnd)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The programme with that id, or null when the id names no programme of the template.
     */
    Programme programme(String id) {
        Matcher m = id == null ? null : PROGRAMME_ID.matcher(id);
        if (m == null || !m.matches() || !mChannels.containsKey(m.group(1))) {
            return null;
        }
        try {
            LocalDate date = LocalDate.parse(m.group(2), ID_DATE);
            for (Programme p : programmes(mChannels.get(m.group(1)), date)) {
                if (p.mId.equals(id)) {
                    return p;
                }
            }
        } catch (DateTimeParseException e) {
            // not a date: no such programme
        }
        return null;
    }

    static String localTime(ZonedDateTime time) {
        return FEED_TIME.format(time.withZoneSameInstant(ZONE));
    }

    static String gmtTime(ZonedDateTime time) {
        return FEED_TIME.format(time.withZoneSameInstant(ZoneOffset.UTC));
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static DayOfWeek dayOfWeek(String name) {
        for (DayOfWeek d : DayOfWeek.values()) {
            if (d.name().substring(0, 3).equals(name)) {
                return d;
            }
        }
        throw new IllegalArgumentException("not a weekday: " + name);
    }

    private Element parse(String name) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mDir, name)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + name, e);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String text(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    // A DOM element gives "" for a missing attribute.
    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
