/*
 * Checks the home screen's channel list against the local backend in three cases: a tall phone
 * list, a tablet cover flow, and a phone home remade while in the background. The tests read the
 * view holders tagged on rows or tiles to get titles, lock icons and the loading indicator, wait
 * until every shown channel's schedule has loaded, then tap locked and open channels and follow
 * the dialog or player intent that results. A channel is then added on the backend, and the main
 * looper is idled for the configured poll interval, so the test can check that the polled list
 * gains the new channel in its expected place.
 */
package com.garlavo.android.snlive.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.ui.activity.AccountActivity;
import com.garlavo.android.snlive.ui.player.SNLiveVideoRequest;
import com.garlavo.android.snlive.ui.player.VideoPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelsFragmentTest {
    /**
     * Matches a schedule time range such as "9am - 10:30pm": an hour of one or two digits,
     * optional minutes, and am or pm on each side.
     */
    private static final String TIME = "\\d{1,2}(:\\d\\d)?[ap]m - \\d{1,2}(:\\d\\d)?[ap]m";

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
    public void phoneListLocksPlaysAndPolls() throws Exception {
        final Activity home = AppHost.launch().get();
        final ListView list = (ListView) home.findViewById(R.id.list_view);
        // With loaded true, rows counts only rows whose loading indicator is gone, so six means
        // all six schedules are in.
        AppHost.idleUntil("every schedule", () -> rows(list, true).size() == 6);

        assertEquals("[ARENA ONE, ARENA TWO, ARENA LOCAL, ARENA WORLD, ARENA PLUS, ARENA EXTRA]", rows(list, false).toString());
        for (int i = 0; i < 6; i++) {
            ChannelsFragment_Base.Holder row = holder(list, i);
            // While signed out the first four rows show the open arrow and the last two the lock.
            assertEquals(i < 4 ? R.drawable.channels_item_arrow_state : R.drawable.channels_item_locker,
                    shadowOf(row.lock.getDrawable()).getCreatedFromResId());
        }
        ChannelsFragment_Base.Holder one = holder(list, 0);
        assertFalse(one.detailsTitle.getText().toString().isEmpty());
        // The text is passed as the message so a failed match shows what was displayed.
        assertTrue(one.detailsDate.getText().toString(), one.detailsDate.getText().toString().matches(TIME));

        // Locked while signed out: the sign-in prompt; "look around" closes it, "sign in" opens the account screen.
        tap(list, 4);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.look_around).performClick();
        // The idle lets the dismissal run before isShowing is checked.
        AppHost.idleFor(100);
        assertFalse(prompt.isShowing());
        tap(list, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in).performClick();
        // The next started intent confirms the sign-in button went to the account screen.
        assertEquals(AccountActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

        // Accessible: the channel check, then the player with that channel.
        tap(list, 1);
        Intent player = AppHost.nextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player intent carries the channel in a serialized request under the app's extras
        // key; the row at position 1 has id "2".
        assertEquals("2", ((SNLiveVideoRequest) player.getSerializableExtra(Extras.key(K.VIDEO.REQUEST))).getChannel().getId());

        // One poll interval later a channel added on the backend shows, ranked with the accessible ones.
        mBackend.addChannel("7", "arena-seven", "Arena Seven", false);
        // Idling by exactly the configured interval, read from the config as milliseconds, fires
        // the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(ConfigManager.getValue("channelPollInterval"))));
        // The wait also covers the new channel's schedule, so the count of loaded rows reaches
        // seven.
        AppHost.idleUntil("the polled list", () -> rows(list, true).size() == 7);
        assertEquals("[ARENA ONE, ARENA TWO, ARENA LOCAL, ARENA WORLD, ARENA SEVEN, ARENA PLUS, ARENA EXTRA]",
                rows(list, false).toString());
        // Position 4 now holds the new open channel, so the tap plays it rather than opening the
        // locked prompt.
        tap(list, 4);
        assertEquals("7", ((SNLiveVideoRequest) AppHost.nextStartedActivity().getSerializableExtra(Extras.key(K.VIDEO.REQUEST)))
                .getChannel().getId());
    }

    /**
     * On a wide landscape screen the home shows a looped cover flow; with six channels the first
     * lap is tiles 0 to 5 and the second starts at tile 6.
     */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletCoverFlowLocksPlaysAndPolls() throws Exception {
        final ViewGroup flow = (ViewGroup) AppHost.launch().get().findViewById(R.id.cover_flow);
        AppHost.idleUntil("every schedule", () -> tiles(flow, 6, true).size() == 6);
        assertEquals("[ARENA ONE, ARENA TWO, ARENA LOCAL, ARENA WORLD, ARENA PLUS, ARENA EXTRA]", tiles(flow, 6, false).toString());
        // In the cover flow an open channel shows a play icon where the phone row shows an arrow.
        assertEquals(R.drawable.channels_item_play_state, shadowOf(tile(flow, 0).lock.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.channels_item_locker, shadowOf(tile(flow, 5).lock.getDrawable()).getCreatedFromResId());

        // The loop repeats the channels: the second lap's fifth tile is the locked ARENA PLUS.
        flow.getChildAt(6 + 4).performClick();
        AppHost.idleFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.look_around).performClick();
        flow.getChildAt(6 + 1).performClick();
        assertEquals("2", ((SNLiveVideoRequest) AppHost.nextStartedActivity().getSerializableExtra(Extras.key(K.VIDEO.REQUEST)))
                .getChannel().getId());

        mBackend.addChannel("7", "arena-seven", "Arena Seven", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(ConfigManager.getValue("channelPollInterval"))));
        // 21 is three times seven, so the loop holds three laps of the new list, which shows the
        // flow was rebuilt rather than only one tile updated.
        AppHost.idleUntil("the polled list", () -> tiles(flow, 7, true).size() == 7 && flow.getChildCount() == 21);
        assertEquals("[ARENA ONE, ARENA TWO, ARENA LOCAL, ARENA WORLD, ARENA SEVEN, ARENA PLUS, ARENA EXTRA]", tiles(flow, 7, false).toString());
    }

    // A home remade by a configuration change while in the background polls the channels at once on its return.
    @Test
    @Config(qualifiers = "h1000dp")
    public void aHomeRemadeInTheBackgroundPollsOnItsReturn() throws Exception {
        // The controller is kept so the test can walk the home through the background, a saved
        // state and destruction itself.
        ActivityController<Activity> home = AppHost.launch();
        AppHost.idleUntil("every schedule", () -> rows((ListView) home.get().findViewById(R.id.list_view), true).size() == 6);
        Bundle state = new Bundle();
        // Paused and stopped first, as a backgrounded home would be, and then its state saved into
        // the bundle used to remake it.
        home.pause().stop().saveInstanceState(state);
        // Added while the home is gone, so only a poll from the remade home can find it.
        mBackend.addChannel("7", "arena-seven", "Arena Seven", false);
        // The activity field behind isChangingConfigurations is set by reflection so the destroy
        // counts as a configuration change.
        ReflectionHelpers.setField(home.get(), "mChangingConfigurations", true);
        home.destroy();

        // A new activity of the same class and intent is set up from the saved bundle; no poll
        // interval is idled here, so seven rows show only if it polls on return.
        ListView list = (ListView) Robolectric.buildActivity(home.get().getClass(), home.get().getIntent()).setup(state).get()
                .findViewById(R.id.list_view);
        AppHost.idleUntil("the polled list", () -> rows(list, true).size() == 7);
    }

    // The names on the first count tiles (only those whose schedule has loaded, when loaded is true).
    private static List<String> tiles(ViewGroup flow, int count, boolean loaded) {
        List<String> names = new ArrayList<>();
        // Stops at count or at the flow's last child, whichever comes first, so a shorter flow
        // yields fewer names.
        for (int i = 0; i < count && i < flow.getChildCount(); i++) {
            ChannelsFragment_Base.Holder tile = tile(flow, i);
            if (!loaded || tile.loading.getVisibility() != View.VISIBLE) {
                names.add(tile.title.getText().toString());
            }
        }
        return names;
    }

    // Each tile of the cover flow wraps the adapter's view twice (the loop's wrapper, then the cover flow's).
    private static ChannelsFragment_Base.Holder tile(ViewGroup flow, int index) {
        return (ChannelsFragment_Base.Holder) ((ViewGroup) ((ViewGroup) flow.getChildAt(index)).getChildAt(0)).getChildAt(0).getTag();
    }

    private static ChannelsFragment_Base.Holder holder(ListView list, int position) {
        // The child index is the position less the first visible position, as the list holds views
        // only for rows on screen; the row must be visible.
        return (ChannelsFragment_Base.Holder) list.getChildAt(position - list.getFirstVisiblePosition()).getTag();
    }

    // The names of the rows shown (only those whose schedule has loaded, when loaded is true).
    private static List<String> rows(ListView list, boolean loaded) {
        List<String> names = new ArrayList<>();
        // Walks only the laid-out children, so rows off screen are left out of the names.
        for (int i = 0; i < list.getChildCount(); i++) {
            ChannelsFragment_Base.Holder row = (ChannelsFragment_Base.Holder) list.getChildAt(i).getTag();
            if (!loaded || row.loading.getVisibility() != View.VISIBLE) {
                names.add(row.title.getText().toString());
            }
        }
        return names;
    }

    private static void tap(ListView list, int position) throws Exception {
        // The row must be on screen, as its own laid-out view is what gets clicked.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Lets the tap's work settle, so any dialog or started activity is there when the caller
        // checks.
        AppHost.idleFor(100);
    }
}
