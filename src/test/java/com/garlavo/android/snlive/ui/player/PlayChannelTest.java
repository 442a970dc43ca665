package com.garlavo.android.snlive.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.SignInFlow;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.ui.activity.AccountActivity;
import com.garlavo.android.snlive.ui.fragment.BasePlayableFragment;
import com.garlavo.android.snlive.util.ChannelsUtil;
import com.garlavo.api.manager.impl.NLAPIManager;
import com.garlavo.media.core.widget.VideoView;
import com.omniture.AppMeasurement;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * Playing a channel from the phone's channel list: the access gate, the blackout check, the publish point and the
 * player screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayChannelTest {

    private BackendServer mBackend;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestDevice();
        mBackend = AppHost.startBackend();
        mHome = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void freeChannelPlaysTheBackendsStream() throws Exception {
        tapChannel("1");
        // The details check runs behind the "checking" progress.
        TextView checking = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(mHome.getString(R.string.CHANNEL_CHECKING_GEO), checking.getText().toString());

        ActivityController<VideoPlayerActivity> player = startPlayer();
        VideoPlayerActivity activity = player.get();
        VideoView video = waitForPlaying(activity);
        assertEquals("http://localhost:18765/streams/1.m3u8", video.getVideoPath());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // A live stream shows no to-live button, the app's or the control bar's.
        assertEquals(View.GONE, activity.findViewById(R.id.sn_to_live).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.to_live).getVisibility());

        // Paused, the channel info shows the channel, its programme and its time.
        activity.findViewById(R.id.pause_resume).performClick();
        assertEquals(VideoView.STATE_PAUSED, video.getState());
        assertTrue(activity.findViewById(R.id.player_channel_info_container).isShown());
        assertEquals("Arena One", textOf(activity, R.id.channel_name));
        assertTrue(textOf(activity, R.id.title).length() > 0 && textOf(activity, R.id.date).length() > 0);

        activity.findViewById(R.id.pause_resume).performClick();
        video.complete();
        AppHost.idleFor(100);
        assertTrue(activity.isFinishing());
        player.pause().stop().destroy();
    }

    @Test
    public void rewoundProgrammePlaysFromItsStart() throws Exception {
        Channels.Channel channel = (Channels.Channel) ((ListView) mHome.findViewById(R.id.list_view)).getItemAtPosition(rowOf("1"));
        Schedule.EPG epg = ChannelsUtil.getCurrentEpg(ScheduleManager.getInstance().getData(channel),
                SessionManager.getInstance().getCurrentTime());
        // The programme on now, rewound to its start, as the schedule page asks for one that began earlier.
        BasePlayableFragment page = (BasePlayableFragment) ((FragmentActivity) mHome).getSupportFragmentManager()
                .findFragmentById(R.id.main_content);
        page.playRewind(channel, epg);

        VideoView video = waitForPlaying(startPlayer().get());
        assertEquals("http://localhost:18765/streams/1.m3u8?st=" + epg.startTimeGMT + "&dur=" + epg.duration, video.getVideoPath());
    }

    @Test
    public void paidChannelAsksSignedOutUserToSignInThenNamesTheProviderWithoutAccess() throws Exception {
        tapChannel("5");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing() && prompt.findViewById(R.id.look_around) != null);
        prompt.findViewById(R.id.sign_in).performClick();

        ActivityController<AccountActivity> account = AppHost.start(AppHost.nextStartedActivity());
        try {
            assertEquals("success", SignInFlow.submit(SignInFlow.chooseProvider(account.get(), 0), "alice", "alice123")[1]);
            AppHost.idleUntil("the sign-in to finish", () -> account.get().isFinishing());
            account.pause().stop().destroy();

            tapChannel("5");
            assertEquals(mHome.getString(R.string.CHANNEL_NO_ACCESS_PROVIDER, "Northwind Cable"),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // Sign out as the sign-out screen does, so later tests start signed out.
            NLAPIManager.getInstance().logout();
            CustomData.getCurrentInstance().setAccount(null);
        }
    }

    @Test
    public void blackedOutChannelShowsTheGeoAlert() throws Exception {
        tapChannel("4");
        AppHost.idleUntil("the blackout alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mHome.getString(R.string.VIDEO_GEO_BLACKOUT),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refusedPublishPointShowsNoUrl() throws Exception {
        tapChannel("1");
        Intent intent = AppHost.nextStartedActivity();
        // The blackout starts after the check passed: the publish point refuses the stream.
        mBackend.setBlackout("1", "Not in your area.");
        final VideoPlayerActivity activity = AppHost.<VideoPlayerActivity>start(intent).get();
        AppHost.idleUntil("the error", () -> activity.findViewById(R.id.error).isShown());
        assertEquals(activity.getString(R.string.VIDEO_NO_AVAILABLE_URL), textOf(activity, R.id.error));
        assertNull(((VideoView) activity.findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void geoPollStopsPlaybackOnBlackoutAndPlayRestartsItOnceLifted() throws Exception {
        // The video checks every half second, so the check comes in real time: moving the app's clock on by the
        // configured five minutes would send the schedule's own poll out too, its answer still to come at the end.
        ConfigManager.putParam("geoPollInterval", "500");
        tapChannel("1");
        VideoPlayerActivity activity = startPlayer().get();
        VideoView video = waitForPlaying(activity);
        mBackend.setBlackout("1", "Not in your area.");

        AppHost.idleUntil("the geo check", () -> video.getState() == VideoView.STATE_IDLE);
        assertEquals(activity.getString(R.string.VIDEO_GEO_BLACKOUT), textOf(activity, R.id.error));

        // Lifted, play asks the publish point again and the stream plays.
        mBackend.setBlackout("1", null);
        activity.findViewById(R.id.pause_resume).performClick();
        waitForPlaying(activity);
    }

    @Test
    public void liveStreamOpenedAgainReportsItsFiveMinutesFromItsOwnStart() throws Exception {
        ConfigManager.putParam("geoPollInterval", "500");
        tapChannel("1");
        VideoPlayerActivity activity = startPlayer().get();
        waitForPlaying(activity);
        AppMeasurement.clearHits();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        assertEquals(1, fiveMinuteSegments());

        // Stopped by a blackout, then played again: a new live stream, five minutes of it one segment.
        mBackend.setBlackout("1", "Not in your area.");
        VideoView video = (VideoView) activity.findViewById(R.id.video_view);
        AppHost.idleUntil("the geo check", () -> video.getState() == VideoView.STATE_IDLE);
        mBackend.setBlackout("1", null);
        activity.findViewById(R.id.pause_resume).performClick();
        waitForPlaying(activity);
        AppMeasurement.clearHits();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(330));
        assertEquals(1, fiveMinuteSegments());
        // The clock's jumps sent out the schedule's own refresh too: it answers before the test ends (see awaitSchedule).
        AppHost.awaitScheduleLoads();
    }

    private static int fiveMinuteSegments() {
        int count = 0;
        for (AppMeasurement.Hit hit : AppMeasurement.getHits()) {
            if ("video 5 min segment".equals(hit.linkName)) count++;
        }
        return count;
    }

    /** Taps the channel's row once its schedule is in, as the row ignores taps before that. */
    private void tapChannel(String id) throws Exception {
        ListView list = (ListView) mHome.findViewById(R.id.list_view);
        int position = rowOf(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The channel's row in the list, once the channel's schedule is in. */
    private int rowOf(String id) throws Exception {
        final ListView list = (ListView) mHome.findViewById(R.id.list_view);
        AppHost.idleUntil("the channel rows", () -> list.getCount() > 0);
        int position = 0;
        while (!id.equals(((Channels.Channel) list.getItemAtPosition(position)).getId())) position++;
        final Channels.Channel channel = (Channels.Channel) list.getItemAtPosition(position);
        AppHost.idleUntil("the schedule of channel " + id, () -> ScheduleManager.getInstance().getData(channel) != null);
        return position;
    }

    private static ActivityController<VideoPlayerActivity> startPlayer() throws Exception {
        Intent intent = AppHost.nextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return AppHost.start(intent);
    }

    private static VideoView waitForPlaying(Activity activity) throws Exception {
        final VideoView video = (VideoView) activity.findViewById(R.id.video_view);
        AppHost.idleUntil("the stream to play", () -> video.getState() == VideoView.STATE_PLAYING);
        return video;
    }

    private static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
