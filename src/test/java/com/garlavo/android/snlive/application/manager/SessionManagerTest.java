/*
 * Covers the session poll against a local backend, where a second sign-in of the same account ends
 * this one. It also checks that the server clock drives the app clock and turns the day, and that
 * a failed poll keeps the sign-in. setUp starts the backend and tearDown stops it. Mid-test, the
 * backend's clock offset is changed or the backend is stopped to steer what the next poll sees.
 * nextPoll advances the main looper by the poll interval, and programme reads the on-now title a
 * channel row shows.
 */
package com.garlavo.android.snlive.application.manager;

import static com.garlavo.android.snlive.SignInFlow.accountEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.SignInFlow;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.ui.activity.MainActivity;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The session poll (server clock, kick-out).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Day boundaries for the server clock offset are computed in this zone.
     */
    private static final ZoneId TORONTO = ZoneId.of("America/Toronto");

    /** The backend's app config: pollInterval/session 60 s. */
    private static final Duration POLL = Duration.ofSeconds(60);

    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestDevice();
        mBackend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void aSecondSignInOfTheSameAccountEndsTheSession() throws Exception {
        final MainActivity home = AppHost.<MainActivity>launch().get();
        SignInFlow.signIn(home, "alice", "alice123");
        // What the channels page does once a free channel's details check passes.
        home.onRequestPlayLive(ChannelManager.getInstance().getChannel("1"));
        // The player is opened directly, so it is running when the session ends.
        Activity player = AppHost.start(AppHost.nextStartedActivity()).get();

        // This makes a separate session for the same account on the backend, which this device
        // learns of at its next poll.
        SignInFlow.signInElsewhere("nwc", "alice", "alice123");
        nextPoll();
        AppHost.idleUntil("the session-ended alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.SESSION_POLL_TIMEOUT), shadowOf(alert).getMessage().toString());
        // Ending the session finishes the player and turns the drawer entry back to Sign In before
        // the alert is even answered.
        assertTrue(player.isFinishing());
        assertEquals("Sign In", accountEntry(home).getText().toString());

        // Pressing the positive button starts a sign-out. progressText catches its progress
        // dialog's message before the dialog closes.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.SIGNOUT_LOADING), SignInFlow.progressText());
        AppHost.idleUntil("the sign-out to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sign In", accountEntry(home).getText().toString());
    }

    @Test
    public void theServerClockRunsTheAppClockBetweenPollsAndTurnsTheDay() throws Exception {
        // The server's clock stands a minute before midnight (Toronto) three days ahead of the device's.
        long offset = LocalDate.now(TORONTO).plusDays(3).atStartOfDay(TORONTO).minusMinutes(1).toInstant().toEpochMilli()
                - Instant.now().toEpochMilli();
        mBackend.setClockOffset(offset);
        MainActivity home = AppHost.<MainActivity>launch().get();
        SessionManager clock = SessionManager.getInstance();
        // The app's clock matches device time plus the offset to within 30 s.
        assertEquals(Instant.now().toEpochMilli() + offset, clock.getCurrentTime(), 30000);
        AppHost.idleUntil("the programme on", () -> programme(home, "2").startsWith("Overtime:"));

        long now = clock.getCurrentTime();
        // Between polls the app's clock advances with the looper's clock, so idling 10 s adds
        // exactly 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(now + 10000, clock.getCurrentTime());

        // Past midnight at the next poll: the channels page turns to the new day's programmes.
        mBackend.setClockOffset(offset + 120000);
        nextPoll();
        AppHost.idleUntil("the new day's programme", () -> programme(home, "2").startsWith("Arena Rewind"));
    }

    @Test
    public void aFailedPollRunsTheClockOnAndKeepsTheSignIn() throws Exception {
        // The clock runs two days ahead, so the expected time below is far from the device's own
        // clock.
        long offset = Duration.ofDays(2).toMillis();
        mBackend.setClockOffset(offset);
        MainActivity home = AppHost.<MainActivity>launch().get();
        SignInFlow.signIn(home, "alice", "alice123");
        SessionManager clock = SessionManager.getInstance();
        // The app's time and the uptime are sampled together. After a failed poll the clock should
        // have moved by exactly the uptime elapsed.
        long now = clock.getCurrentTime();
        long uptime = SystemClock.uptimeMillis();

        // With the backend stopped, the next poll fails.
        mBackend.stop();
        nextPoll();
        AppHost.idleFor(1000);
        // (within the first answer's latency)
        assertEquals(now + SystemClock.uptimeMillis() - uptime, clock.getCurrentTime(), 5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sign Out", accountEntry(home).getText().toString());
    }

    /**
     * Lets the poll interval pass on the app's clock, so the next poll goes out.
     */
    private static void nextPoll() throws Exception {
        // Idling POLL lets the scheduled poll fire. The further half second through AppHost gives
        // its request and answer time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(POLL);
        AppHost.idleFor(500);
    }

    /**
     * The title of the programme the channels page shows on now for a channel.
     */
    private static String programme(MainActivity home, String channel) {
        ListView list = (ListView) home.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Channels.Channel) list.getAdapter().getItem(i)).getId().equals(channel)) {
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content_title)).getText().toString();
            }
        }
        // Returns empty when the channel isn't listed, so startsWith fails and idleUntil keeps
        // waiting.
        return "";
    }
}
