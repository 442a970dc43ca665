/*
 * Signs in through a paid channel's dialog on a tall phone layout. It checks how ChannelManager
 * orders the channels and sets their permission values, both right after sign-in and after a
 * channel poll. The backend grants alice channel 6, and the expected list puts 6 among the
 * permission 0 channels and leaves 5 at the end with permission 2. A channel added on the backend
 * appears only once the main looper has idled for the configured poll interval. The finally block
 * logs the API session out and clears the stored account.
 */
package com.garlavo.android.snlive.application.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.SignInFlow;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.ui.activity.AccountActivity;
import com.garlavo.api.manager.impl.NLAPIManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The order and locks ChannelManager gives the channels once signed in (signed out, see ChannelsFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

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

    // A tall phone, so that every row is laid out.
    @Test
    @Config(qualifiers = "h1000dp")
    public void signedInGrantedChannelsRankWithTheFreeOnesAndTheRestHaveNoAccess() throws Exception {
        mBackend.grantChannel("alice", "6");
        ListView list = (ListView) AppHost.launch().get().findViewById(R.id.list_view);
        // Waits for six rows and for the fifth row's loading indicator to be hidden, so the tap
        // lands on a row whose details have loaded.
        AppHost.idleUntil("the channels", () -> list.getChildCount() == 6
                && list.getChildAt(4).findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        // Tapping the fifth row opens a dialog whose sign_in button starts AccountActivity. The
        // short idle lets the dialog show first.
        list.performItemClick(list.getChildAt(4), 4, 4);
        AppHost.idleFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in).performClick();
        ActivityController<AccountActivity> account = AppHost.start(AppHost.nextStartedActivity());
        try {
            assertEquals("success", SignInFlow.submit(SignInFlow.chooseProvider(account.get(), 0), "alice", "alice123")[1]);
            // The string lists id:permission pairs. The permission 0 channels come first, with
            // granted 6 among them, and 5 alone has 2.
            AppHost.idleUntil("the granted channel to rank", () -> "1:0 2:0 3:0 4:0 6:0 5:2".equals(channels()));
            // The account screen is taken through its lifecycle to destroyed before the poll is
            // run.
            account.pause().stop().destroy();

            // A paid channel the permission feed doesn't name yet comes with the next poll: no access.
            mBackend.addChannel("7", "arena-seven", "Arena Seven", true);
            // channelPollInterval is read as a millisecond count. Advancing the main looper's
            // clock by it lets the scheduled poll fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(ConfigManager.getValue("channelPollInterval"))));
            // A length of seven shows that the poll's answer has been applied to the manager.
            AppHost.idleUntil("the polled list", () -> ChannelManager.getInstance().getChannels().length == 7);
            assertEquals("1:0 2:0 3:0 4:0 6:0 5:2 7:2", channels());
            // The channels handed out by id are those listed, with their permission.
            assertSame(ChannelManager.getInstance().getChannels()[4], ChannelManager.getInstance().getChannel("6"));
        } finally {
            // This runs even when an assertion fails, so the API session and the app's stored
            // account are always cleared.
            NLAPIManager.getInstance().logout();
            CustomData.getCurrentInstance().setAccount(null);
        }
    }

    // "id:permission" of each channel, in the order given.
    private static String channels() {
        // For example "1:0 2:0": a space goes only before the second and later entries.
        StringBuilder sb = new StringBuilder();
        for (Channels.Channel channel : ChannelManager.getInstance().getChannels()) {
            sb.append(sb.length() > 0 ? " " : "").append(channel.getId()).append(':').append(channel.getPermission());
        }
        return sb.toString();
    }
}
