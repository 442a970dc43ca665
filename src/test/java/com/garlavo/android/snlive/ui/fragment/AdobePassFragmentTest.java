/*
 * Drives TV-provider sign-in against the local backend, with provider sign-in switched on in the
 * app config before each test. The tests reach the account screen from a locked channel or the
 * drawer's sign-in tab, pick a provider in its grid, and finish the login through signIn, which
 * posts the login form straight to the backend and hands the redirect to the web view's client.
 * After sign-in they check which paid channels play, that signing out locks a channel again, and
 * that a later start re-checks the account once the backend has no grant. The helpers wait for the
 * channel list, the channel's schedule and the provider grid before tapping, as each of those
 * arrives only after idling.
 */
package com.garlavo.android.snlive.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.ui.activity.AdobePassAccountActivity;
import com.garlavo.android.snlive.ui.activity.SplashActivity;
import com.garlavo.android.snlive.ui.player.VideoPlayerActivity;
import com.garlavo.media.core.widget.VideoView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Signing in with a TV provider through Adobe Pass (the app config's enableMVPD on): the provider grid, the provider's
 * login page, the channel authorisation, playing a paid channel with its token, signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class AdobePassFragmentTest {
    /**
     * Replaced partway through startRechecksSignedInAccount, so tearDown stops whichever backend
     * is current.
     */
    private BackendServer mBackend;
    /**
     * The current test's home; tapChannel, findTab and clickTab all read it, so each test sets it
     * before calling them, and startRechecksSignedInAccount points it at the relaunched home.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestDevice();
        mBackend = AppHost.startBackend();
        // Set before any launch so the home started in the test reads the provider mode from this
        // backend's app config.
        mBackend.setAppConfig("enableMVPD", "true");
    }

    @After
    public void tearDown() {
        mBackend.stop();
        // Later tests in this process that open screens without the splash read the default mode.
        ConfigManager.putParam("enableMVPD", "false");
    }

    @Test
    public void grantedSignInPlaysPaidChannelWithTokenThenSignsOut() throws Exception {
        // This grant is what later lets channel 5 play while channel 6, also paid, stays refused.
        mBackend.grantResource("alice", "ARENAPLUS");
        mHome = AppHost.launch().get();
        tapChannel("5");
        // Channel 5 is locked while signed out, so the tap opens the sign-in prompt rather than
        // the player.
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in).performClick();
        Intent intent = AppHost.nextStartedActivity();
        assertEquals(AdobePassAccountActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<Activity> account = AppHost.start(intent);

        GridView grid = providerGrid(account.get());
        // Four providers are expected; each item view is then built and its logo awaited, so every
        // image has loaded before a provider is picked.
        assertEquals(4, grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            // getView with a null convertView builds a fresh item view for that position; its
            // image view is where the logo lands.
            final ImageView logo = (ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_provider);
            AppHost.idleUntil("logo " + i, () -> logo.getDrawable() != null);
        }
        // A provider's login page shows with its progress bar; back returns to the grid.
        WebView page = chooseProvider(account.get(), "maple");
        // The chosen provider's id goes into the login page URL as its mvpd query parameter.
        assertEquals("http://localhost:18765/adobe/login?mvpd=maple", shadowOf(page).getLastLoadedUrl());
        assertTrue(account.get().findViewById(R.id.adobepass_webview_progress).isShown());
        // Back here closes the login page, not the screen; the short idle lets the switch back to
        // the grid run.
        account.get().onBackPressed();
        AppHost.idleFor(100);
        assertTrue(grid.isShown());
        assertFalse(page.isShown());

        // This sign-in uses a different provider from the one just browsed, so the grid must be
        // back in view for signIn to pick from it.
        signIn(account.get(), "nwc", "alice", "alice123");
        AppHost.idleUntil("the sign-in to finish", () -> account.get().isFinishing());
        // The account screen is driven through to destroyed so its lifecycle has ended before the
        // home is used again.
        account.pause().stop().destroy();

        // The granted channel plays: the publish point took the token; the other paid one stays refused.
        tapChannel("6");
        // The refusal names the provider the user signed in with, filled into the string
        // resource's placeholder.
        assertEquals(mHome.getString(R.string.CHANNEL_NO_ACCESS_PROVIDER, "Northwind Cable"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tapChannel("5");
        // Starting the intent the tap produced confirms the granted channel went to the player
        // rather than to a dialog.
        final VideoPlayerActivity player = AppHost.<VideoPlayerActivity>start(AppHost.nextStartedActivity()).get();
        final VideoView video = (VideoView) player.findViewById(R.id.video_view);
        AppHost.idleUntil("the stream to play", () -> video.getState() == VideoView.STATE_PLAYING);
        // Read only after the view reports playing, so the path is the one the player actually
        // opened.
        assertEquals("http://localhost:18765/streams/5.m3u8", video.getVideoPath());
        player.finish();

        clickTab(mHome.getString(R.string.MAIN_TAB_ACCOUNT_SIGN_OUT));
        // Sign-out completes asynchronously; its end is seen as the drawer tab's label switching
        // back to sign-in.
        AppHost.idleUntil("the sign-out", () -> findTab(mHome.getString(R.string.MAIN_TAB_ACCOUNT_SIGN_IN)) != null);
        tapChannel("5");
        // The prompt's sign-in button being there shows the channel is locked again.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.sign_in));
    }

    /**
     * A provider user with no grant: the login page and redirect go through, yet the sign-in fails
     * and the account screen returns to its grid.
     */
    @Test
    public void unpaidSignInEndsSignedOutWithSignInFailed() throws Exception {
        mHome = AppHost.launch().get();
        clickTab(mHome.getString(R.string.MAIN_TAB_ACCOUNT_SIGN_IN));
        final ActivityController<Activity> account = AppHost.start(AppHost.nextStartedActivity());
        signIn(account.get(), "maple", "bob", "bob123");

        AppHost.idleUntil("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mHome.getString(R.string.SIGN_IN_FAILED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Waits, through providerGrid's own check, until the grid is shown again after the
        // failure.
        providerGrid(account.get());
        // Closing the account screen leaves the user signed out, which the locked prompt on
        // channel 5 then confirms.
        account.get().findViewById(R.id.sign_in_close).performClick();
        assertTrue(account.get().isFinishing());
        tapChannel("5");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.sign_in));
    }

    @Test
    public void startRechecksSignedInAccount() throws Exception {
        // Granted here too, so the re-check at the relaunch still finds the account valid.
        mBackend.grantResource("alice", "ARENAPLUS");
        mHome = AppHost.launch().get();
        clickTab(mHome.getString(R.string.MAIN_TAB_ACCOUNT_SIGN_IN));
        final ActivityController<Activity> account = AppHost.start(AppHost.nextStartedActivity());
        signIn(account.get(), "nwc", "alice", "alice123");
        AppHost.idleUntil("the sign-in to finish", () -> account.get().isFinishing());

        // Re-checked at the next start: still signed in, and the session poll (own-backend sign-in only) ends nothing.
        mHome = AppHost.launch().get();
        // A full second of idling gives any start-up check or poll time to act; no dialog after it
        // means nothing ended the session.
        AppHost.idleFor(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(findTab(mHome.getString(R.string.MAIN_TAB_ACCOUNT_SIGN_OUT)));

        // The grant ends (a new backend has none): the player's token request is refused...
        mBackend.stop();
        // The new backend needs the provider switch set again, as its config starts without it.
        mBackend = AppHost.startBackend();
        mBackend.setAppConfig("enableMVPD", "true");
        tapChannel("5");
        final VideoPlayerActivity player = AppHost.<VideoPlayerActivity>start(AppHost.nextStartedActivity()).get();
        final TextView error = (TextView) player.findViewById(R.id.error);
        // The player requests its token itself and shows the refusal in its error view instead of
        // playing.
        AppHost.idleUntil("the refusal", () -> error.isShown());
        assertEquals(mHome.getString(R.string.CHANNEL_NO_ACCESS_PROVIDER, "Northwind Cable"), error.getText().toString());
        player.finish();

        // ...and the next start's re-check signs out, says so and closes.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits on the splash finishing rather than for a fixed time, since the re-check completes
        // only after idling.
        AppHost.idleUntil("the splash to close", () -> splash.isFinishing());
        assertEquals(splash.getString(R.string.ADOBEPASS_INIT_ERROR), ShadowToast.getTextOfLatestToast());
        // The account singleton's state is read directly to confirm the sign-out took effect.
        assertFalse(SNLiveAdobepassAccount.getInstance().isLogin());
    }

    /** Taps the channel's row once its schedule is in, as the row ignores taps before that. */
    private void tapChannel(String id) throws Exception {
        final ListView list = (ListView) mHome.findViewById(R.id.list_view);
        AppHost.idleUntil("the channel rows", () -> list.getCount() > 0);
        // The loop has no bound, so the id must be among the channel rows.
        int position = 0;
        while (!id.equals(((Channels.Channel) list.getItemAtPosition(position)).getId())) position++;
        final Channels.Channel channel = (Channels.Channel) list.getItemAtPosition(position);
        AppHost.idleUntil("the schedule of channel " + id, () -> ScheduleManager.getInstance().getData(channel) != null);
        // Passing a freshly built adapter view means the row need not be laid out on screen; the
        // position is passed as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs what the click posted to the main looper, so a dialog or started activity is in
        // place when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the drawer tab whose label equals text, or null when none does; callers use the null
     * to wait for a label to change.
     */
    private View findTab(String text) {
        ViewGroup tabs = (ViewGroup) mHome.findViewById(R.id.main_tabs_list);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView label = (TextView) tabs.getChildAt(i).findViewById(R.id.main_tabs_item_text);
            if (text.equals(label.getText().toString())) return tabs.getChildAt(i);
        }
        return null;
    }

    private void clickTab(String text) throws Exception {
        // The drawer is opened first so the tab is clicked from the open menu; the tab must exist,
        // as a null from findTab fails the click.
        mHome.findViewById(R.id.main_drawer_toggle).performClick();
        findTab(text).performClick();
        AppHost.idleFor(100);
    }

    /**
     * Waits until the grid has its adapter and is visible, which covers both the first load and a
     * return to the grid after a closed page or a failed sign-in.
     */
    private static GridView providerGrid(Activity account) throws Exception {
        final GridView grid = (GridView) account.findViewById(R.id.adobepass_provider);
        AppHost.idleUntil("the providers", () -> grid.getAdapter() != null && grid.isShown());
        return grid;
    }

    private static WebView chooseProvider(Activity account, String mvpd) throws Exception {
        GridView grid = providerGrid(account);
        int position = 0;
        while (!mvpd.equals(((NLMvpd) grid.getItemAtPosition(position)).getId())) position++;
        // Choosing a provider shows its login page in the same screen in place of the grid.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        WebView page = (WebView) account.findViewById(R.id.adobepass_web_view);
        assertTrue(page.isShown());
        return page;
    }

    /**
     * Picks the provider and signs in on its page as the web view would: the form goes to the backend, and the page
     * it redirects to, which ends the login, is handed to the web view's client.
     */
    private static void signIn(Activity account, String mvpd, String user, String password) throws Exception {
        WebView page = chooseProvider(account, mvpd);
        // The URL is the login page the web view was told to load; the test posts to it directly,
        // as the shadow web view fetches nothing.
        HttpURLConnection post = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed
        // on.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The fields are joined into a form body without URL-encoding, so the test values must
            // hold no characters that need it.
            out.write(("mvpd=" + mvpd + "&username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String finish = post.getHeaderField("Location");
        post.disconnect();
        // True means the client recognised the finishing page and took it over, which completes
        // the login in the app.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, finish));
    }
}
