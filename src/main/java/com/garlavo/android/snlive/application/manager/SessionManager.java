/*
 * Keeps an estimate of server time and polls the session on a background looper thread. Each poll
 * request carries the last known time and uptime. The looper thread calls checkSession and parses
 * the server date, or extrapolates from the request when that fails. The result goes to mHandler
 * on the creating thread, which stores the new time base, posts a TimeEvent, posts an AccountEvent
 * on a kickout, and queues the next poll, so polling continues once refresh or refreshDelayed has
 * started it. getCurrentTime adds the uptime elapsed since the last poll to the stored time.
 */
package com.garlavo.android.snlive.application.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.garlavo.android.common.component.LooperThread;
import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.android.snlive.event.TimeEvent;
import com.garlavo.android.snlive.util.CommonUtil;
import com.garlavo.api.bean.SessionCheck;
import com.garlavo.api.manager.impl.NLAPIManager;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SessionManager periodically checks the session and keeps track of the server time.
 */

public class SessionManager {

    private static final int LOOPER_MSG_REFRESH = 1;
    private static final int MAIN_MSG_DATA_LOADED = 1;

    ///////////////////////////////////////////////////////////////////////////
    // Singleton
    ///////////////////////////////////////////////////////////////////////////
    private static final String KEY_CURRENT_TIME = "_app_current_time";
    private static final String KEY_CURRENT_UP_TIME = "_app_current_up_time";
    private static SessionManager sInstance;

    private final TimeZone mTimeZone;
    private final long mRefreshFrequency;
    private final LooperThread mLooperThread;

    private long mCurrentUpTime;
    private long mCurrentTime;

    private long mGetSessionPollTime;

    private SessionManager() {

        mTimeZone = CommonUtil.getTimeZone();

        mRefreshFrequency = CommonUtil.getInterval("sessionPollInterval");

        // mLooperCallback is a field initializer, so it is already set when the constructor body
        // hands it to LooperThread.
        mLooperThread = new LooperThread(mLooperCallback);

        initializeTime();
    }

    /**
     * Starts from the time and uptime saved in config only when both parse to non-negative values.
     * Otherwise it starts from the device clocks, since -1 is the value given for a missing or
     * unparsable entry.
     */
    private void initializeTime() {

        final long savedUpTime = ParseUtil.parseLong(
                ConfigManager.getValue(KEY_CURRENT_UP_TIME), -1);
        final long savedTime = ParseUtil.parseLong(
                ConfigManager.getValue(KEY_CURRENT_TIME), -1);

        if (savedTime < 0 || savedUpTime < 0) {
            mCurrentUpTime = SystemClock.uptimeMillis();
            mCurrentTime = System.currentTimeMillis();
        } else {
            mCurrentUpTime = savedUpTime;
            mCurrentTime = savedTime;
        }

        // Until the first session check, elapsed time is measured from the initial up time.
        mGetSessionPollTime = mCurrentUpTime;
    }

    public static void createInstance(final Context context) {

        if (sInstance == null) {
            sInstance = new SessionManager();
        }
    }

    public static SessionManager getInstance() {

        if (sInstance == null)
            throw new IllegalStateException("Please create an instance first.");

        return sInstance;
    }

    /**
     * Adds the uptime elapsed since the last poll began and clamps it at zero; a time T stored
     * 5000 ms of uptime ago gives T+5000.
     */
    public long getCurrentTime() {

        final long diff = SystemClock.uptimeMillis() - mGetSessionPollTime;

        return mCurrentTime + (diff > 0 ? diff : 0);
    }

    public void refresh() {

        innerRefresh(true, false);
    }

    public void refreshDelayed() {

        innerRefresh(true, true);
    }

    /**
     * With force, any queued poll is cleared before sending. Without it, an already queued poll
     * wins and this call does nothing. The request snapshots the current time pair for the failure
     * fallback.
     */
    private void innerRefresh(final boolean force, final boolean delay) {

        final Handler h = mLooperThread.getHandler();

        if (force) {

            h.removeMessages(LOOPER_MSG_REFRESH);

        } else if (h.hasMessages(LOOPER_MSG_REFRESH)) {

            return;
        }

        final SessionRequest request = new SessionRequest();

        request.lastTime = mCurrentTime;
        request.lastUpTime = mCurrentUpTime;

        final Message msg = h.obtainMessage();

        msg.what = LOOPER_MSG_REFRESH;
        msg.obj = request;

        if (delay) {
            h.sendMessageDelayed(msg, mRefreshFrequency);
        } else {
            h.sendMessage(msg);
        }
    }

    private final Handler.Callback mLooperCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {

            switch (msg.what) {

                case LOOPER_MSG_REFRESH: {

                    final SessionResult result = new SessionResult();

                    // Uptime at the poll's start. It is both the end point of the fallback and the
                    // new base for getCurrentTime.
                    result.currentUpTime = SystemClock.uptimeMillis();

                    try {

                        // The current instance: each config load creates a new one, which the UI reads.
                        final SessionCheck check = NLAPIManager.getInstance().checkSession();
                        final String currentDate = check.getCurrentDate();
                        // Built fresh for each poll. It reads a millisecond timestamp with no zone
                        // in the string, interpreted in the app's time zone.
                        final DateFormat format = generateFormat();

                        final Date date = format.parse(currentDate);

                        result.currentTime = date.getTime();

                        // With Adobe Pass the check never kicks the user out. Read at each poll: this
                        // manager outlives a relaunch whose config may change the mode.
                        if (AdobePassManager.getInstance().usingAdobePass()) {

                            result.isKickout = false;

                        } else {

                            result.isKickout = check.isKickout();
                        }

                        // Reached only after the date has parsed and the kickout flag is set.
                        result.success = true;

                    } catch (final Exception e) {
                    }

                    if (!result.success) {

                        final SessionRequest request = (SessionRequest) msg.obj;
                        final long requestTime = request.lastTime;
                        final long requestUpTime = request.lastUpTime;

                        // Extrapolates from the request: lastTime T, lastUpTime 1000 and current
                        // uptime 4000 give T+3000.
                        result.currentTime = requestTime + result.currentUpTime - requestUpTime;
                    }

                    final Handler h = mHandler;
                    final Message m = h.obtainMessage();

                    m.what = MAIN_MSG_DATA_LOADED;
                    m.obj = result;

                    h.sendMessage(m);
                }

                break;

            }

            return true;
        }

        private DateFormat generateFormat() {

            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                    Locale.US);

            dateFormat.setTimeZone(mTimeZone);

            return dateFormat;
        }

    };

    /**
     * Bound to the Looper of the thread that constructs the manager, where the time fields are
     * written.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {

            switch (msg.what) {

                case MAIN_MSG_DATA_LOADED:
                    final SessionResult result = (SessionResult) msg.obj;
                    final long currentTime = result.currentTime;

                    mCurrentTime = currentTime;
                    mCurrentUpTime = result.currentUpTime;

                    // The time read stands at the poll's start, not at its answer.
                    mGetSessionPollTime = result.currentUpTime;

                    final TimeEvent event = new TimeEvent();
                    event.currentTime = currentTime;

                    EventBus.getDefault().post(event);

                    // A kickout is acted on only from a successful check, never from the fallback.
                    if (result.success && result.isKickout) {

                        final AccountEvent accountEvent = new AccountEvent();
                        accountEvent.isKickout = true;

                        EventBus.getDefault().post(accountEvent);
                    }

                    // Queues the next poll without force, so a poll already queued by refresh is
                    // kept rather than doubled.
                    innerRefresh(false, true);

                    break;

            }

            return true;
        }
    });

    private static class SessionResult {

        long currentTime;
        long currentUpTime;
        boolean isKickout;
        boolean success;
    }

    private static class SessionRequest {
        long lastTime;
        long lastUpTime;

    }

}
