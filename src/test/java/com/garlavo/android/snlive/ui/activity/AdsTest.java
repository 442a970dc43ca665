/*
 * Exercises the app's ads against a local BackendServer under Robolectric: the phone splash ad and
 * the page it opens, the tablet's ad overlay and rotating background ad, and the player's ad shown
 * while paused. Each test drives activities through ActivityController lifecycles and waits on the
 * main looper with AppHost.idleUntil. Launched intents are read back with
 * AppHost.nextStartedActivity and replayed through AppHost.start. The tablet tests find the
 * overlay as a fragment by its tag, and before destroying the home they wait with
 * AppHost.awaitSchedule for its schedule.
 */
package com.garlavo.android.snlive.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.SignInFlow;
import com.garlavo.android.snlive.tracker.impl.OmnitureTracker;
import com.garlavo.android.snlive.ui.fragment.AdvertisementFragment;
import com.garlavo.media.core.widget.VideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/**
 * The ads: the phone splash ad and its page, the tablet's ad overlay and background ad, the player's ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * A new backend is started before each test and stopped after it, so settings such as the
     * splash image set in one test are made on that test's own server.
     */
    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of the backend and of any activity being built.
        AppHost.useTestDevice();
        mBackend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void tappedSplashAdOpensItsPageAndHomeFollowsTheReturn() throws Exception {
        // A new process: no tracker yet, as before any splash.
        Field tracker = OmnitureTracker.class.getDeclaredField("sOmnitureTracker");
        // The static field is not accessible from here, so reflection has to open it before it can
        // be cleared.
        tracker.setAccessible(true);
        // A null target addresses the static field; clearing it means the splash below runs with
        // no tracker instance in place.
        tracker.set(null, null);
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's switcher shows child 0 at first; the wait ends once it has flipped to child
        // 1, the ad.
        AppHost.idleUntil("the splash ad", () -> ((ViewSwitcher) splash.get().findViewById(R.id.switcher)).getDisplayedChild() == 1);
        ImageView ad = (ImageView) splash.get().findViewById(R.id.advertisement);
        // Checks that the view holds the backend's image at its served height, not just any
        // drawable.
        assertEquals(480, ad.getDrawable().getIntrinsicHeight());

        ad.performClick();
        Intent page = AppHost.nextStartedActivity();
        assertEquals(ADWebActivity.class.getName(), page.getComponent().getClassName());
        // Only the prefix up to the ts parameter is compared; the parameter's value is left
        // unchecked.
        assertTrue(page.getDataString().startsWith("http://localhost:18765/pages/ad.html?ts="));
        // The splash is paused and stopped but kept alive, as an activity behind another, so that
        // it can later be restarted and handed the page's result.
        splash.pause().stop();
        ActivityController<Activity> web = AppHost.start(page);
        WebView view = (WebView) web.get().findViewById(R.id.help_webview);
        // The web view must have been asked to load exactly the URL carried in the intent's data.
        assertEquals(page.getDataString(), shadowOf(view).getLastLoadedUrl());

        // The ad's time runs out while its page is open: home waits for the user to come back.
        idleClock(3500);
        // peekNextStartedActivity leaves the queue untouched; null means home has not been
        // launched although the time has passed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        web.get().onBackPressed();
        assertTrue(web.get().isFinishing());
        web.pause().stop().destroy();
        // Restart, then the result, then resume follows the framework's order for an activity
        // returning to the front: the result arrives before onResume.
        splash.restart();
        shadowOf(splash.get()).receiveResult(page, Activity.RESULT_CANCELED, null);
        splash.resume();

        // Home is launched only now, after the splash has received the page's result and resumed.
        Intent home = AppHost.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        splash.pause().stop().destroy();
    }

    @Test
    public void oneByOneSplashAdIsNoAd() throws Exception {
        // This test's name has this image as one pixel by one pixel.
        mBackend.setSplashAd("blank.png");
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        Intent home = AppHost.nextStartedActivity();
        // The switcher never leaves its first child, so the ad view was not shown.
        assertEquals(0, ((ViewSwitcher) splash.get().findViewById(R.id.switcher)).getDisplayedChild());
        // The intent that opens home carries no ad URL extra either.
        assertNull(home.getStringExtra(Extras.key(K.AD.AD_URL)));
        splash.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletAdOverlayLinkOpensItsPageAndTheOverlayLeavesOnReturnAfterItsTime() throws Exception {
        // With the sw720dp qualifier the launch opens the tablet home class, which the next line
        // confirms.
        ActivityController<MainActivity_Tablet> home = AppHost.launch();
        assertEquals(MainActivity_Tablet.class, home.get().getClass());
        ImageView ad = awaitOverlayAd(home);
        assertEquals(400, ad.getDrawable().getIntrinsicHeight());

        ad.performClick();
        Intent page = AppHost.nextStartedActivity();
        assertEquals(ADWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getDataString().startsWith("http://localhost:18765/pages/ad.html?ts="));
        // saveInstanceState with an empty Bundle follows what the framework does when an activity
        // is stopped behind another.
        home.pause().stop().saveInstanceState(new Bundle());
        ActivityController<Activity> web = AppHost.start(page);
        // Its time runs out while the page is open: it stays until the user comes back.
        idleClock(3500);
        // After 3500 ms of looper time with the page in front, the overlay fragment is still
        // attached.
        assertNotNull(overlay(home));
        web.get().onBackPressed();
        web.pause().stop().destroy();
        home.restart();
        shadowOf(home.get()).receiveResult(page, Activity.RESULT_CANCELED, null);
        home.resume();
        // Within 300 ms of the home resuming, the overlay fragment has been removed.
        AppHost.idleFor(300);
        assertNull(overlay(home));
        // Its schedule in, then closed, so the next test's splash has no home of this one reloading it.
        AppHost.awaitSchedule(home.get());
        home.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletAdOverlayLeavesAfterItsDurationOrByCloseAndBackgroundAdRotatesOnEachStart() throws Exception {
        final ActivityController<MainActivity_Tablet> home = AppHost.launch();
        awaitOverlayAd(home);
        // Two seconds in, the overlay is still present; the next wait then lets it leave on its
        // own, with no close tap.
        idleClock(2000);
        assertNotNull(overlay(home));
        AppHost.idleUntil("the overlay to leave", () -> overlay(home) == null);

        // Each start shows the next background of adSuffix 1,2,3, then the first again.
        final ImageView background = (ImageView) home.get().findViewById(R.id.main_ad);
        // Each start's top-left pixel serves as a fingerprint of the background image shown; for
        // example a run yielding [a, b, c, a] passes both checks below.
        final List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The first pass uses the launch's own start; each later pass cycles the lifecycle to
            // bring home back to the front.
            if (i > 0) home.pause().stop().restart().resume();
            // The wait needs a pixel different from the previous one, so it ends only after the
            // image has actually changed; on the first pass the pixel only has to differ from 0.
            final int before = i == 0 ? 0 : seen.get(i - 1);
            AppHost.idleUntil("the next background", () -> background.getDrawable() != null && pixel(background) != before);
            seen.add(pixel(background));
        }
        // The first three backgrounds must all differ, and the fourth must repeat the first.
        assertEquals(3, new HashSet<>(seen.subList(0, 3)).size());
        assertEquals(seen.get(0), seen.get(3));

        home.pause().stop().destroy();
        ActivityController<MainActivity_Tablet> again = AppHost.launch();
        awaitOverlayAd(again);
        // Tapping close removes the overlay within 100 ms, well before its time would run out.
        overlay(again).getView().findViewById(R.id.close).performClick();
        AppHost.idleFor(100);
        assertNull(overlay(again));
        AppHost.awaitSchedule(again.get());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletBackgroundAdStartsAgainFromAnIndexPastTheSuffixes() throws Exception {
        // Stored while adSuffix listed more than its three suffixes.
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // commit writes before it returns, so the stored index is in place when the home starts.
        prefs.edit().putInt("backgroundIndex", 5).commit();
        ActivityController<MainActivity_Tablet> home = AppHost.launch();
        final ImageView background = (ImageView) home.get().findViewById(R.id.main_ad);
        AppHost.idleUntil("the background", () -> background.getDrawable() != null);
        // Once a background shows, the stale index 5 has been replaced by 1 rather than left out
        // of range.
        assertEquals(1, prefs.getInt("backgroundIndex", -1));
        AppHost.awaitSchedule(home.get());
        home.pause().stop().destroy();
    }

    @Test
    public void playerAdShowsWithTheChannelInfoWhilePausedAndHidesOnResume() throws Exception {
        // Tapping channel "1" records the player's intent, which the next line starts.
        SignInFlow.tapChannel(AppHost.launch().get(), "1");
        final Activity player = AppHost.start(AppHost.nextStartedActivity()).get();
        final VideoView video = (VideoView) player.findViewById(R.id.video_view);
        AppHost.idleUntil("the stream to play", () -> video.getState() == VideoView.STATE_PLAYING);

        // The first tap pauses the stream, the ad shows after idling, and the second tap hides it
        // at once with no idling in between.
        player.findViewById(R.id.pause_resume).performClick();
        final ImageView ad = (ImageView) player.findViewById(R.id.ad);
        AppHost.idleUntil("the player's ad", ad::isShown);
        player.findViewById(R.id.pause_resume).performClick();
        assertFalse(ad.isShown());
    }

    /**
     * Runs the main looper until its own clock has moved on by millis.
     */
    private static void idleClock(long millis) throws Exception {
        // end is fixed before waiting, so the condition holds once idling has moved the looper's
        // uptime on by at least millis.
        final long end = SystemClock.uptimeMillis() + millis;
        AppHost.idleUntil("the clock to move on", () -> SystemClock.uptimeMillis() >= end);
    }

    private static int pixel(ImageView view) {
        // The drawable must be a BitmapDrawable, or the cast fails; only the pixel at (0, 0) is
        // read.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static AdvertisementFragment overlay(ActivityController<MainActivity_Tablet> home) {
        // Returns null once the overlay fragment has been removed.
        return (AdvertisementFragment) home.get().getSupportFragmentManager().findFragmentByTag(AdvertisementFragment.TAG);
    }

    private static ImageView awaitOverlayAd(final ActivityController<MainActivity_Tablet> home) throws Exception {
        // The overlay must already exist when this is called, or getView fails on null; the ad
        // view is looked up once and then polled.
        final ImageView ad = (ImageView) overlay(home).getView().findViewById(R.id.ad);
        // Waits until the image has loaded and the view is enabled before it is returned for
        // clicking.
        AppHost.idleUntil("the ad overlay's image", () -> ad.getDrawable() != null && ad.isEnabled());
        return ad;
    }
}
