/*
 * Drives the home screen's schedule page under Robolectric against a local backend, on a phone
 * layout and on a tablet grid, and checks the day strip, the picked half-hour slot, what airs now
 * and what a tap on a programme starts or asks. Each test launches the app and opens the schedule,
 * then waits in rows or grid until the page shown is the wanted day with its programmes in, and
 * only then reads views. Expected days, slots and positions are worked out from the session
 * manager's time with Toronto midnights, so they follow the app's clock, not the machine's. The
 * package-visible helpers also serve ScheduleEPGFragmentTest, which reads days, slots and play
 * requests through them.
 */
package com.garlavo.android.snlive.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.config.ScheduleConfiguration;
import com.garlavo.android.snlive.application.manager.ChannelManager;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.ui.player.SNLiveVideoRequest;
import com.garlavo.android.snlive.ui.player.VideoPlayerActivity;
import com.garlavo.android.snlive.ui.widget.NLScheduleView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * The schedule job as a new user meets it: the strip of days, the phone's half-hour slots and the tablet's grid, and
 * a tap on a programme on now (plays it live) or to come (asks to notify). Programmes are picked relative to the
 * app's own clock, since the backend's is real time.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

    /**
     * Every day boundary and weekday check here uses this zone, so a day starts at Toronto's
     * midnight whatever the JVM's default zone is.
     */
    static final TimeZone TORONTO = TimeZone.getTimeZone("America/Toronto");
    /**
     * Half an hour in milliseconds; a day holds 48 of them, numbered 0 to 47 on the phone's slot
     * strip and used as 1/48 of the tablet's time bar.
     */
    static final long SLOT = 30 * 60 * 1000L;

    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestDevice();
        // Each test gets its own backend, stopped again in tearDown.
        mBackend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void phonePicksADayAndASlotAndActsOnAProgramme() throws Exception {
        Activity home = AppHost.launch().get();
        home.findViewById(R.id.main_schedule_toggle).performClick();
        ListView rows = rows(home, day(0));

        // scheduleRange "3,7": three days back, today, seven forward; today is picked.
        ViewGroup days = (ViewGroup) ((ViewGroup) home.findViewById(R.id.schedule_title_list)).getChildAt(0);
        // The app's own time, not the system clock, since the page picks its day and slot from it.
        long now = SessionManager.getInstance().getCurrentTime();
        // Three days back, today and seven forward make 11 entries, with today at index 3.
        assertEquals(11, days.getChildCount());
        assertEquals(format("EEE", now), text(days.getChildAt(3), R.id.title));
        assertEquals(format("MMM d", now), text(days.getChildAt(3), R.id.description));
        assertPicked(days, 3);

        // The half hour of now is picked and the first channel shows what airs now.
        int slot = (int) ((now - dayStart(now, 0)) / SLOT);
        // The slot is whole half hours since Toronto midnight: at 14:47 that is 887 minutes, 887 /
        // 30 = 29, so slot 29.
        assertSlot(home, slot);
        Channels.Channel first = ChannelManager.getInstance().getChannels()[0];
        // Looks up, in the first channel's programmes for the manager's current day, the one whose
        // start is at or before now and whose end is after it.
        Schedule.EPG onNow = airing(first, ScheduleManager.getInstance().getCurrentDay(), now);
        assertEquals(onNow.computedSchedulTime, text(rows.getChildAt(0), R.id.time));
        // The row's title view shows the title and description run together, so the expected text
        // is their concatenation.
        assertEquals(onNow.computedTitle + onNow.computedDescription, text(rows.getChildAt(0), R.id.title));

        // On now: the gate starts and the player is asked to play the channel live.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // playRequest takes the next started activity, so this fails unless the tap started the
        // player.
        SNLiveVideoRequest live = playRequest();
        assertTrue(live.isVideoLive());
        assertEquals(first.getId(), live.getChannel().getId());

        // A fling on the rows moves the slot by one.
        int moved = slot > 0 ? slot - 1 : slot + 1;
        // A swipe to the right goes back one slot and a swipe to the left forward one; at slot 0
        // there is nothing earlier, so the test goes forward instead.
        fling(rows, moved < slot);
        assertSlot(home, moved);
        // Today's time text at the moved slot, kept to tell the other day's programme apart from
        // it.
        String todays = text(rows.getChildAt(0), R.id.time);

        // A later day with the other weekly programme (weekend or weekday) comes from the backend, at the same slot.
        int day = 1;
        while (weekend(dayStart(now, day)) == weekend(now)) day++;
        // The loop stops at the first day ahead whose weekend-ness differs from today's: Thursday
        // gives 2 (Saturday), Friday 1, Monday 5, so it stays within the seven forward days; the
        // strip index is 3 plus that day.
        days.getChildAt(3 + day).performClick();
        rows = rows(home, day(day));
        assertPicked(days, 3 + day);
        assertSlot(home, moved);
        // Same slot, other weekly programme, so the time text must differ from today's.
        assertNotEquals(todays, text(rows.getChildAt(0), R.id.time));

        // To come: "notify me" asks first.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog ask = alert();
        assertEquals(home.getString(R.string.ALERT_NOTIFY_ME), shadowOf(ask).getTitle().toString());
        assertEquals(home.getString(R.string.ALERT_NOTIFY_PROGRAM_START, 2), shadowOf(ask).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletGridOpensAtTheHalfHourAndActsOnCellsAndChannels() throws Exception {
        Activity home = AppHost.launch().get();
        // On the tablet the schedule is reached through a tab, found by its label text.
        clickText(home.findViewById(R.id.main_tabs_group), home.getString(R.string.MAIN_TAB_SCHEDULE_TABLE));
        NLScheduleView grid = grid(home, day(0));

        ScheduleConfiguration.ScheduleConfiguration_Dimen dimen = ScheduleConfiguration.getInstance().dimen;
        // Cells start right of the channel indicator column and its divider; rowMiddle is the
        // vertical middle of the first channel's row below the header.
        int cellsLeft = dimen.schedule_indicator_width + dimen.schedule_divider_width;
        int rowMiddle = dimen.schedule_header_height + dimen.schedule_divider_height + dimen.schedule_row_height / 2;
        long now = SessionManager.getInstance().getCurrentTime();
        long sinceMidnight = now - dayStart(now, 0);
        int width = dimen.schedule_time_bar_width;
        // The furthest the grid can scroll: the bar's width minus the width left for cells.
        int maxScroll = width - (grid.getWidth() - cellsLeft);
        // Whole slots since midnight times one slot's width, capped at maxScroll; with a 4800 px
        // bar at 14:47 that is 29 * 100 = 2900.
        assertEquals(Math.min(sinceMidnight / SLOT * (width / 48), maxScroll), grid.getScrollX());
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));

        // The cell under the time of now is the programme on now: it plays live; so does a channel's name.
        String first = ChannelManager.getInstance().getChannels()[0].getId();
        // Now's offset into the day as a share of the bar, moved right past the indicator and left
        // by the scroll: 887 of 1440 minutes on 4800 px is 2956, minus 2900 of scroll.
        int nowX = cellsLeft + (int) (sinceMidnight * width / (24 * 60 * 60 * 1000L)) - grid.getScrollX();
        tap(grid, nowX, rowMiddle);
        SNLiveVideoRequest cell = playRequest();
        assertTrue(cell.isVideoLive());
        assertEquals(first, cell.getChannel().getId());
        // An x in the middle of the indicator column lands on the channel's name, not on a
        // programme cell.
        tap(grid, dimen.schedule_indicator_width / 2, rowMiddle);
        assertEquals(first, playRequest().getChannel().getId());

        // Tomorrow opens at the same time position, where a tap asks to notify.
        int position = grid.getScrollX();
        ViewGroup days = (ViewGroup) ((ViewGroup) home.findViewById(R.id.schedule_title_list)).getChildAt(0);
        // Index 4 is tomorrow, one past today's 3.
        days.getChildAt(4).performClick();
        NLScheduleView tomorrow = grid(home, day(1));
        assertEquals(position, tomorrow.getScrollX());
        // The same x tomorrow falls on a programme that has not started yet, which asks to notify.
        tap(tomorrow, nowX, rowMiddle);
        AlertDialog ask = alert();
        assertEquals(home.getString(R.string.ALERT_NOTIFY_ME), shadowOf(ask).getTitle().toString());
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The view of the day's page now shown under the strip. */
    static View page(Activity home) {
        Fragment schedule = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.main_content);
        Fragment page = schedule.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Null while the day page is absent or being removed, so the waits never read a page that
        // is leaving after a day switch.
        return page == null || page.isRemoving() ? null : page.getView();
    }

    /** The phone's channel rows, once the day's programmes are shown. */
    static ListView rows(final Activity home, final int day) throws Exception {
        AppHost.idleUntil("the day's programmes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View page = page(home);
                // Ready only once the shown page is the wanted day and its first row has time
                // text; an empty time means the rows are not filled yet.
                if (page == null || dayOf(home) != day) return false;
                ListView rows = page == null ? null : (ListView) page.findViewById(R.id.schedule_epg_list);
                return rows != null && rows.getChildCount() > 0 && text(rows.getChildAt(0), R.id.time).length() > 0;
            }
        });
        return (ListView) page(home).findViewById(R.id.schedule_epg_list);
    }

    /** The tablet's grid, once the day's programmes are in. */
    static NLScheduleView grid(final Activity home, final int day) throws Exception {
        AppHost.idleUntil("the day's grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View page = page(home);
                // A width above zero means the grid is laid out; data for the first channel on
                // that day means the programmes have arrived.
                return page != null && dayOf(home) == day && page.findViewById(R.id.schedule_epg_view).getWidth() > 0
                        && ScheduleManager.getInstance().getData(ChannelManager.getInstance().getChannels()[0], day) != null;
            }
        });
        return (NLScheduleView) page(home).findViewById(R.id.schedule_epg_view);
    }

    /** The day of the page shown. */
    static int dayOf(Activity home) {
        Fragment schedule = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.main_content);
        Fragment page = schedule.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // The day is read from the page fragment's arguments, in the same form day() gives.
        return page.getArguments().getInt(Extras.key(K.SCHEDULE.DAY));
    }

    static AlertDialog alert() throws Exception {
        AppHost.idleUntil("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the dialog is showing, not just created.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void assertPicked(ViewGroup days, int picked) {
        for (int i = 0; i < days.getChildCount(); i++) {
            // Background level 1 marks the picked day and 0 every other, so exactly one day may be
            // picked.
            assertEquals("day " + i, i == picked ? 1 : 0, days.getChildAt(i).getBackground().getLevel());
        }
    }

    static void assertSlot(Activity home, int slot) {
        ViewGroup slots = (ViewGroup) ((ViewGroup) page(home).findViewById(R.id.schedule_epg_time)).getChildAt(0);
        // The picked slot is told by its text colour: exactly the given slot must have the
        // selected colour's default.
        int picked = home.getResources().getColorStateList(R.color.schedule_epg_time_text_selected_state).getDefaultColor();
        for (int i = 0; i < slots.getChildCount(); i++) {
            assertEquals("slot " + i, i == slot, ((TextView) slots.getChildAt(i)).getTextColors().getDefaultColor() == picked);
        }
    }

    static Schedule.EPG airing(Channels.Channel channel, int day, long time) {
        for (Schedule.EPG epg : ScheduleManager.getInstance().getData(channel, day).epgs) {
            // Start inclusive, end exclusive, so a programme ending at the time does not count as
            // airing; no match fails the test.
            if (epg.startTime <= time && time < epg.endTime) return epg;
        }
        throw new AssertionError("nothing airs on " + channel.getId());
    }

    /** The request the gate hands to the player. */
    static SNLiveVideoRequest playRequest() throws Exception {
        Intent intent = AppHost.nextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return (SNLiveVideoRequest) intent.getSerializableExtra(Extras.key(K.VIDEO.REQUEST));
    }

    /** The app's day (yyyymmdd), days after today. */
    static int day(int days) {
        // Toronto midnight some days after the app's time, turned into the manager's day number,
        // so day(0) matches the manager's current day.
        return ScheduleManager.getInstance().convertDay(dayStart(SessionManager.getInstance().getCurrentTime(), days));
    }

    /** Midnight in Toronto, days after the day of the time. */
    static long dayStart(long time, int days) {
        Calendar c = Calendar.getInstance(TORONTO);
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding days after truncating keeps the result at midnight even across a daylight-saving
        // change, when a day lasts 23 or 25 hours.
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    static boolean weekend(long time) {
        Calendar c = Calendar.getInstance(TORONTO);
        c.setTimeInMillis(time);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    static String format(String pattern, long time) {
        // US locale so "EEE" and "MMM d" give English names such as "Tue" and "Mar 4" whatever the
        // default locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TORONTO);
        return format.format(time);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first; the first match clicked ends the search.
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static void tap(View view, int x, int y) {
        touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
        // The up comes 50 ms after the down, short enough to read as a tap.
        touch(view, MotionEvent.ACTION_UP, 50, x, y);
    }

    /** A quick horizontal swipe across the view, to the right or to the left. */
    static void fling(View view, boolean toTheRight) {
        int from = toTheRight ? 40 : 280;
        int step = toTheRight ? 60 : -60;
        for (int i = 0; i < 5; i++) {
            // Five events 10 ms apart, moving 60 px each: a right swipe runs from x 40 to 280, a
            // left one from 280 to 40, at y 100.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, i * 10, from + i * step, 100);
        }
    }

    private static void touch(View view, int action, long after, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Each event's time is its down time plus the offset, which is what gives the swipe its
        // speed.
        MotionEvent event = MotionEvent.obtain(down, down + after, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
