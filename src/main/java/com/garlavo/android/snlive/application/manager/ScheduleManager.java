/*
 * Loads, caches and serves per-channel program schedules, keyed by a day number of the form
 * year*10000+month*100+day. getData looks up a soft-referenced cache entry and, on a miss, execute
 * queues a DataTask on an eight-thread pool. The task loads the whole day through ScheduleService
 * and sends the result to mHandler, which stores each schedule, posts the event on EventBus and,
 * for the current day, arms a delayed reload. TimeEvents from EventBus move the current day, which
 * rebuilds mCurrentData from the cache, cancels pending reloads and posts a DayEvent. Pool threads
 * reach mCaches, mCurrentData and mExecutingKeys only through messages to mHandler.
 */
package com.garlavo.android.snlive.application.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.application.config.ScheduleConfiguration;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.dao.ScheduleService;
import com.garlavo.android.snlive.event.DayEvent;
import com.garlavo.android.snlive.event.ScheduleEvent;
import com.garlavo.android.snlive.event.TimeEvent;
import com.garlavo.android.snlive.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Schedule Manager is a manager for scheduling the data of every channel.
 */

public class ScheduleManager {

    private static final boolean USE_MERGED_FEED = true;

    ///////////////////////////////////////////////////////////////////////////
    // Singleton
    ///////////////////////////////////////////////////////////////////////////

    private static final int THREADS = 8;

    private static ScheduleManager sInstance;

    /**
     * Creates the singleton once and ignores later calls. mHandler is built while the manager is
     * constructed, and a Handler without an explicit Looper binds to the constructing thread's
     * Looper, so that thread needs one.
     */
    public static void createInstance(final Context context) {

        if (sInstance == null) {
            sInstance = new ScheduleManager(context);
        }
    }

    /**
     * Throws IllegalStateException until createInstance has run.
     */
    public static ScheduleManager getInstance() {

        if (sInstance == null)
            throw new IllegalStateException("Please create an instance first.");

        return sInstance;
    }

    private final ScheduleConfiguration mConfig;
    private final Calendar mCalendar;

    /**
     * Day keys of loads in flight. execute skips a key that is already here, and the handler
     * removes it when the result arrives, so each key has at most one load running.
     */
    private final HashSet<String> mExecutingKeys = new HashSet<String>();
    private final ExecutorService mExecutor;

    /**
     * Receives the CacheItems whose schedules the garbage collector cleared, so that
     * expungeStaleCaches can drop their map entries.
     */
    private final ReferenceQueue<Schedule> mQueue = new ReferenceQueue<Schedule>();

    /**
     * Strong references to the current day's schedules, which keep them reachable while mCaches
     * holds only soft ones.
     */
    private final HashMap<String, Schedule> mCurrentData = new HashMap<String, Schedule>();
    /**
     * Soft-referenced schedules for any day, keyed as channelId_day.
     */
    private final HashMap<String, CacheItem> mCaches = new HashMap<String, CacheItem>();

    /**
     * Stays -1 until the first TimeEvent arrives. setCurrentDay rejects negative days, so -1
     * cannot come back later.
     */
    private int mCurrentDay = -1;
    private final long mRefreshFrequency;

    private ScheduleManager(final Context context) {

        context.getApplicationContext();

        EventBus.getDefault().register(this);

        mConfig = ScheduleConfiguration.getInstance();
        mRefreshFrequency = CommonUtil.getInterval("schedulePollInterval");

        mCalendar = Calendar.getInstance(CommonUtil.getTimeZone());
        // Each pool thread is named "EPG data task #n", with n counting up from 1 as threads are
        // created.
        mExecutor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {

            private int mCounter;

            public Thread newThread(Runnable r) {

                final Thread t = new Thread(r);

                t.setName("EPG data task #" + (++mCounter));
                t.setPriority(Thread.NORM_PRIORITY);

                return t;
            }

        });

    }

    /**
     * Maps the posted time to its day number. setCurrentDay returns at once when the day is
     * unchanged, so most ticks do nothing.
     */
    public void onEvent(final TimeEvent time) {

        final long timeNow = time.currentTime;
        setCurrentDay(convertDay(timeNow));
    }

    private static final int MESSAGE_DATA_LOADED = 1;
    private static final int MESSAGE_REFRESH = 2;
    private static final int MESSAGE_DATA_MISSING = 3;

    /**
     * Scratch array that parseDay fills with year, month and day. convertTime and generateDate
     * share it.
     */
    private static final int[] TEMP_DAY = new int[3];

    /**
     * Feed URL template containing a %DATE% token, read once while the manager is constructed.
     */
    private final String mFeedFormat = generateFeedFormat();

    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {

            boolean missingData = false;

            switch (msg.what) {

                // Sets the flag and then continues into the loaded case, so both messages share
                // the save-and-post path.
                case MESSAGE_DATA_MISSING:
                    missingData = true;

                case MESSAGE_DATA_LOADED: {

                    final ScheduleEvent event = (ScheduleEvent) msg.obj;
                    final int day = event.day;

                    // Frees the key so that a later cache miss can start a new load.
                    mExecutingKeys.remove(event.key);

                    boolean hasContent = false;
                    Channels.Channel ch = null;

                    if (event instanceof ScheduleEvent.MergedEvent) {

                        final ScheduleEvent.MergedEvent mergedEvent = (ScheduleEvent.MergedEvent) event;
                        final Schedule[] schedules = mergedEvent.schedules;

                        if (schedules != null) {

                            hasContent = true;

                            for (final Schedule schedule : schedules) {

                                saveSchedule(schedule, day);
                            }
                        }

                        // A channel absent from the loaded set gets an empty Schedule, so getData
                        // finds an entry for it and stops starting loads.
                        if (missingData && mergedEvent.channel != null) {

                            saveMissingSchedule(mergedEvent.channel.getId(), day);
                        }

                    } else if (event instanceof ScheduleEvent.ItemEvent) {

                        final ScheduleEvent.ItemEvent itemEvent = (ScheduleEvent.ItemEvent) event;
                        ch = itemEvent.channel;

                        final Schedule schedule = itemEvent.schedule;

                        if (schedule != null) {

                            hasContent = true;

                            saveSchedule(schedule, day);
                        }
                    }

                    // Listeners hear only events that carried schedules.
                    if (hasContent) {
                        EventBus.getDefault().post(event);
                    }

                    // Only the current day is polled: each result re-arms a reload after
                    // mRefreshFrequency. For merged events ch stays null, so the reload carries no
                    // channel.
                    if (day == mCurrentDay) {

                        final Message m = mHandler.obtainMessage();
                        m.what = MESSAGE_REFRESH;
                        m.obj = ch;
                        m.arg1 = day;

                        mHandler.sendMessageDelayed(m, mRefreshFrequency);
                    }

                    break;
                }

                // Reloads the day held in arg1. execute skips it while a load under the same key
                // is still running.
                case MESSAGE_REFRESH: {

                    final int day = msg.arg1;
                    final Channels.Channel ch = (Channels.Channel) msg.obj;
                    final String channelId = (ch == null) ? null : ch.getId();

                    execute(ch, channelId, day);

                    break;
                }

            }

            return true;
        }

        // Caches the schedule under channleId_day and pins it in mCurrentData when it belongs to
        // the current day. A later result for the same key replaces the old CacheItem.
        private void saveSchedule(final Schedule schedule, final int day) {

            final String channelId = schedule.channleId;
            final String key = generateCacheKey(channelId, day);

            if (day == mCurrentDay) {

                mCurrentData.put(key, schedule);
            }

            mCaches.put(key, new CacheItem(schedule, key, mQueue));
        }

        // Follows the same pinning and caching rules as saveSchedule, but stores an empty
        // Schedule.
        private void saveMissingSchedule(final String channelId, final int day) {

            final Schedule schedule = new Schedule();

            final String key = generateCacheKey(channelId, day);

            if (day == mCurrentDay) {
                mCurrentData.put(key, schedule);
            }

            mCaches.put(key, new CacheItem(schedule, key, mQueue));

        }

    });

    /**
     * Reads the date in the manager's time zone and packs it into a day number. MONTH is 0-based,
     * hence the +1; month 3 and day 5 add 305 to year*10000.
     */
    public int convertDay(final long time) {

        final Calendar c = mCalendar;
        c.setTimeInMillis(time);

        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH) + 1;
        final int day = c.get(Calendar.DAY_OF_MONTH);

        return generateDay(year, month, day);
    }

    /**
     * Reverses convertDay. clear() drops every time-of-day field, so the result is the start of
     * that day in the manager's time zone.
     */
    public long convertTime(final int day) {

        parseDay(day, TEMP_DAY);

        final Calendar c = mCalendar;

        c.clear();
        c.set(Calendar.YEAR, TEMP_DAY[0]);
        c.set(Calendar.MONTH, TEMP_DAY[1] - 1);
        c.set(Calendar.DAY_OF_MONTH, TEMP_DAY[2]);

        return c.getTimeInMillis();
    }

    /**
     * Returns false when the day is unchanged and true after switching. Negative days throw.
     */
    public boolean setCurrentDay(final int day) throws IllegalArgumentException {

        if (day < 0) {

            throw new IllegalArgumentException("Day must be positive.");

        } else if (mCurrentDay == day) {

            return false;

        } else {

            mCurrentDay = day;

            final HashMap<String, Schedule> currentData = new HashMap<String, Schedule>();
            final HashMap<String, CacheItem> caches = mCaches;
            // Cache keys end with the day number, so its string form is tested as a key suffix.
            final String d = String.valueOf(day);

            for (final Map.Entry<String, CacheItem> en : caches.entrySet()) {

                final String key = en.getKey();

                if (matchCacheKey(key, d)) {

                    final CacheItem item = caches.get(key);
                    final Schedule schedule = (item == null) ? null : item.get();

                    if (schedule != null) {

                        currentData.put(key, schedule);
                    }
                }

            }

            // mCurrentData is replaced only after the scan, so it ends up holding just the
            // still-live entries of the new day.
            mCurrentData.clear();
            mCurrentData.putAll(currentData);

            // Reloads armed for the old day are dropped. The next load result for the new day arms
            // a fresh one.
            mHandler.removeMessages(MESSAGE_REFRESH);

            expungeStaleCaches();

            final DayEvent event = new DayEvent();
            event.currentDay = day;

            EventBus.getDefault().post(event);

            return true;

        }

    }

    public int getCurrentDay() {
        return mCurrentDay;
    }

    /**
     * Uses mCurrentDay, which is -1 before the first TimeEvent.
     */
    public Schedule getData(final Channels.Channel channel) {

        final int day = mCurrentDay;
        return getData(channel, day);
    }

    /**
     * Returns the cached schedule, or null after starting a load. The loaded data reaches callers
     * later through the ScheduleEvent on EventBus, after which a repeat call finds it. channel
     * must be non-null because its id forms the key.
     */
    public Schedule getData(final Channels.Channel channel, final int day) {

        // Drains collected entries first, so mCaches does not keep growing with cleared
        // references.
        expungeStaleCaches();

        final Schedule schedule;
        final String channelId = channel.getId();

        final String key = generateCacheKey(channelId, day);
        final CacheItem item = mCaches.get(key);

        schedule = (item != null) ? item.get() : null;

        if (schedule == null)

            execute(channel, channelId, day);

        return schedule;
    }

    /**
     * Drains the reference queue both before and after the clear, so no item from the dropped maps
     * is left queued for expungeStaleCaches.
     */
    public void clearData() {

        final ReferenceQueue<Schedule> queue = mQueue;

        while (queue.poll() != null) {

        }

        mCurrentData.clear();
        mCaches.clear();

        while (queue.poll() != null) {

        }

    }

    /**
     * Removes the map entries whose schedules the collector cleared, as reported through mQueue.
     */
    private void expungeStaleCaches() {

        final ReferenceQueue<Schedule> queue = mQueue;
        final HashMap<String, CacheItem> caches = mCaches;
        CacheItem c;

        while ((c = (CacheItem) queue.poll()) != null) {

            // Only the collected entry: a fresh one may stand under its key by now.
            if (caches.get(c.key) == c) {
                caches.remove(c.key);
            }
        }

    }

    /**
     * The executing key holds only the day, so at most one load per day runs at a time, whatever
     * the channel. The task receives the feed URL, start time, bar width and time zone, and it
     * reports back through mHandler.
     */
    private void execute(final Channels.Channel channel, final String channelId, final int day) {

        final String executingKey = generateExecutingKey(channelId, day);
        final HashSet<String> executingKeys = mExecutingKeys;

        if (!executingKeys.contains(executingKey)) {

            executingKeys.add(executingKey);

            final DataTask task = new DataTask();

            task.day = day;
            task.executingKey = executingKey;
            task.handler = mHandler;
            task.channel = channel;

            task.service.day = day;
            task.service.width = mConfig.dimen.schedule_time_bar_width;
            task.service.startTime = convertTime(day);
            task.service.feed = generateFeed(channel, day);
            task.service.timeZone = mCalendar.getTimeZone();

            mExecutor.execute(task.initialize());

        }

    }

    /**
     * Puts the formatted day into the feed template. The channel does not enter the URL.
     */
    private String generateFeed(final Channels.Channel channel, final int day) {

        final String date = generateDate(day);

        return mFeedFormat.replace("%DATE%", date);
    }

    /**
     * Reads scheduleFeedUrl, passing a pair that maps "date" to the %DATE% token that generateFeed
     * later replaces.
     */
    private static String generateFeedFormat() {

        return ConfigManager.getValue("scheduleFeedUrl", null, new String[][] { new String[] { "date", "%DATE%" } });
    }

    private static String generateChannel(final Channels.Channel channel) {

        return channel.getSeoName();
    }

    /**
     * Formats the day as year/MM/dd with zero-padded month and day; month 3 and day 5 become
     * "/03/05". It shares the static BUILDER, which appendTwoDigits writes to directly.
     */
    private static String generateDate(final int day) {

        parseDay(day, TEMP_DAY);

        final StringBuilder builder = BUILDER;
        builder.setLength(0);

        builder.append(TEMP_DAY[0]);
        builder.append("/");
        appendTwoDigits(TEMP_DAY[1]);
        builder.append("/");
        appendTwoDigits(TEMP_DAY[2]);

        return builder.toString();
    }

    /**
     * Packs the date so that plain integer comparison orders days chronologically.
     */
    private static int generateDay(final int year, final int month, final int day) {

        return year * 10000 + month * 100 + day;
    }

    /**
     * Splits the day number back into year, month and day using division and remainder.
     */
    private static void parseDay(final int day, final int[] result) {

        result[0] = day / 10000;
        result[1] = (day % 10000) / 100;
        result[2] = day % 100;
    }

    private static final String generateExecutingKey(final String channelId, final int day) {

        return String.valueOf(day);
    }

    /**
     * Builds the channelId_day shape that matchCacheKey's suffix test relies on.
     */
    private static final String generateCacheKey(final String channelId, final int day) {

        final StringBuilder builder = BUILDER;
        builder.setLength(0);

        builder.append(channelId);
        builder.append("_");
        builder.append(day);

        return builder.toString();
    }

    private static final boolean matchCacheKey(final String key, final String d) {

        return key.endsWith(d);
    }

    private static final void appendTwoDigits(final int value) {

        if (value < 10)

            BUILDER.append("0");

        BUILDER.append(value);
    }

    private static final StringBuilder BUILDER = new StringBuilder();

    /**
     * Runs on a pool thread. It reads only its own fields and hands its result to handler, never
     * touching the manager's maps.
     */
    private static class DataTask implements Runnable {

        final ScheduleService service = new ScheduleService();

        Handler handler;
        Channels.Channel channel;

        String executingKey;
        int day;

        DataTask initialize() {

            return this;
        }

        @Override public void run() {

            final ScheduleEvent.MergedEvent mergedEvent = new ScheduleEvent.MergedEvent();
            Schedule[] schedules = null;

            // Stays true unless the loaded set contains the task's channel. An exception also
            // leaves it true, with schedules possibly still null.
            boolean missingData = true;

            try {

                schedules = mergedEvent.schedules = service.loadSchedules();

                for (final Schedule s : schedules) {

                    // Channel ids are compared without regard to case.
                    if (s.channleId.equalsIgnoreCase(this.channel.getId())) {

                        missingData = false;
                        break;

                    }
                }

                // The channel is attached only when it is missing, so the handler knows which id
                // should get an empty schedule.
                if (missingData) {

                    mergedEvent.channel = this.channel;
                }

            } catch (final Exception e) {
            }

            final ScheduleEvent event = mergedEvent;

            event.reference = schedules;
            event.day = day;
            event.key = executingKey;

            final Handler handler = this.handler;

            final Message message = handler.obtainMessage();
            message.what = missingData ? MESSAGE_DATA_MISSING : MESSAGE_DATA_LOADED;

            message.obj = event;

            handler.sendMessage(message);
        }
    }

    /**
     * A soft reference that remembers its map key, so an item polled from the queue can be matched
     * and removed from mCaches.
     */
    private static class CacheItem extends SoftReference<Schedule> {
        final String key;

        public CacheItem(final Schedule e, final String k, final ReferenceQueue<Schedule> q) {

            super(e, q);
            key = k;
        }

    }

}
