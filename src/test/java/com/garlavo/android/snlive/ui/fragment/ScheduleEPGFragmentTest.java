package com.garlavo.android.snlive.ui.fragment;

import static com.garlavo.android.snlive.ui.fragment.ScheduleFragmentTest.assertPicked;
import static com.garlavo.android.snlive.ui.fragment.ScheduleFragmentTest.assertSlot;
import static com.garlavo.android.snlive.ui.fragment.ScheduleFragmentTest.day;
import static com.garlavo.android.snlive.ui.fragment.ScheduleFragmentTest.dayStart;
import static com.garlavo.android.snlive.ui.fragment.ScheduleFragmentTest.playRequest;
import static com.garlavo.android.snlive.ui.fragment.ScheduleFragmentTest.rows;
import static com.garlavo.android.snlive.ui.fragment.ScheduleFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.event.DayEvent;
import com.garlavo.android.snlive.event.TimeEvent;
import com.garlavo.android.snlive.ui.player.SNLiveVideoRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

import de.greenrobot.event.EventBus;

/**
 * The rules the schedule job rests on: which half-hour slot shows a programme, what a tap does by the time of the
 * programme (on now, within dvrPlaybackTime hours, older), and the day rolling over at Toronto's midnight. Times
 * are given to the page as the session poll gives them, by a TimeEvent; channel 2 airs the same every day.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEPGFragmentTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestDevice();
        mBackend = AppHost.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // The app's clock and day back to the server's.
        SessionManager.getInstance().refresh();
        AppHost.idleUntil("the server's time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ScheduleManager.getInstance().getCurrentDay() == day(0);
            }
        });
        mBackend.stop();
    }

    @Test
    public void aTapPlaysLiveRewindsOrDoesNothingByTheProgrammesTime() throws Exception {
        Activity home = AppHost.launch().get();
        home.findViewById(R.id.main_schedule_toggle).performClick();
        rows(home, day(0));
        long midnight = dayStart(SessionManager.getInstance().getCurrentTime(), 0);

        // A programme ending as a slot starts is not in that slot: 4:30p shows 12-5pm, 5:00p shows 5-8pm.
        pickSlot(home, 33);
        assertEquals("12pm - 5pm", text(channelTwo(home), R.id.time));
        pickSlot(home, 34);
        assertEquals("5pm - 8pm", text(channelTwo(home), R.id.time));
        assertEquals("Sports Wire: Evening News", text(channelTwo(home), R.id.title));

        // Upcoming at 4:59pm, on now from 5pm: the row follows the clock.
        tell(midnight + 17 * HOUR - 60000);
        assertFalse(channelTwo(home).findViewById(R.id.title).isEnabled());
        tell(midnight + 17 * HOUR);
        assertTrue(channelTwo(home).findViewById(R.id.title).isEnabled());

        // Ended, and started dvrPlaybackTime (4) hours ago: played rewound, from its start for its length.
        tell(midnight + 21 * HOUR);
        tapChannelTwo(home);
        SNLiveVideoRequest rewind = playRequest();
        assertFalse(rewind.isVideoLive());
        assertEquals("2", rewind.getChannel().getId());
        assertEquals(String.valueOf(midnight + 17 * HOUR), rewind.getSt());
        assertEquals(String.valueOf(3 * HOUR), rewind.getDuration());

        // A moment older: greyed, and a tap does nothing.
        tell(midnight + 21 * HOUR + 1);
        assertFalse(channelTwo(home).isEnabled());
        tapChannelTwo(home);
        AppHost.idleFor(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theDayRollsOverAtTorontoMidnight() throws Exception {
        Activity home = AppHost.launch().get();
        ScheduleManager manager = ScheduleManager.getInstance();
        long midnight = dayStart(SessionManager.getInstance().getCurrentTime(), 1);
        DayEvents days = new DayEvents();
        EventBus.getDefault().register(days);
        try {
            // 23:59:59.999 in Toronto is already the next day in UTC; Toronto's midnight starts it.
            tell(midnight - 1);
            assertEquals(day(0), manager.getCurrentDay());
            days.seen.clear();
            tell(midnight);
            assertEquals(day(1), manager.getCurrentDay());
            assertEquals(midnight, manager.convertTime(day(1)));
            assertEquals(1, days.seen.size());
            assertEquals(day(1), days.seen.get(0).currentDay);
        } finally {
            EventBus.getDefault().unregister(days);
        }

        // The last poll was before midnight, the app's clock is past it: the page opens on the old day's last slot.
        tell(dayStart(SessionManager.getInstance().getCurrentTime(), 0) - 1);
        home.findViewById(R.id.main_schedule_toggle).performClick();
        rows(home, day(-1));
        assertSlot(home, 47);
        assertPicked((ViewGroup) ((ViewGroup) home.findViewById(R.id.schedule_title_list)).getChildAt(0), 2);
    }

    /** Keeps the DayEvents posted. */
    public static class DayEvents {
        final List<DayEvent> seen = new ArrayList<>();

        public void onEvent(DayEvent event) {
            seen.add(event);
        }
    }

    /** The app's clock says the time, as the session poll does; the page lays out what it shows. */
    private static void tell(long time) {
        TimeEvent event = new TimeEvent();
        event.currentTime = time;
        EventBus.getDefault().post(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void pickSlot(Activity home, int slot) {
        View page = ScheduleFragmentTest.page(home);
        ((ViewGroup) ((ViewGroup) page.findViewById(R.id.schedule_epg_time)).getChildAt(0)).getChildAt(slot).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertSlot(home, slot);
    }

    private static View channelTwo(Activity home) {
        return ((ListView) ScheduleFragmentTest.page(home).findViewById(R.id.schedule_epg_list)).getChildAt(1);
    }

    private static void tapChannelTwo(Activity home) {
        ListView rows = (ListView) ScheduleFragmentTest.page(home).findViewById(R.id.schedule_epg_list);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
    }
}
