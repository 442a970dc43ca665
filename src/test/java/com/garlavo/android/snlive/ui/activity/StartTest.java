/*
 * Covers starting the app: the splash shows a server message before home, home lists the channels,
 * home polls them on return, and the splash stops at the offline, geo-blocked or disabled-app
 * dialog. Unlike the other tests, setUp here does not start the backend; each test starts it when
 * it needs one and the offline test runs with none. Dialogs are found through ShadowAlertDialog's
 * latest dialog, and assertExits checks the common shape of a blocking one-button dialog that ends
 * the app.
 */
package com.garlavo.android.snlive.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.event.AccountEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

import de.greenrobot.event.EventBus;

/**
 * Starting the app: the splash loads the configs and the channel list and opens the home screen, or stops at the
 * offline, geo or disabled-app dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestDevice();
    }

    @After
    public void tearDown() {
        // The offline test never starts a backend, so there may be nothing to stop.
        if (mBackend != null) mBackend.stop();
    }

    @Test
    public void splashShowsSystemMessageThenOpensHomeWithChannels() throws Exception {
        mBackend = AppHost.startBackend();
        mBackend.setAppConfig("sysAlertMsg", "Maintenance tonight at 2am.");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        AlertDialog message = awaitDialog();
        assertEquals("Maintenance tonight at 2am.", shadowOf(message).getMessage().toString());
        AppHost.idleFor(500);
        // Even after 500 ms the message holds back home; peek leaves the started-activity queue as
        // it is.
        assertNull("home waits for the message", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent intent = AppHost.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Launching home also finishes the splash.
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        final Activity home = AppHost.start(intent).get();
        // The channels page lists the backend's channels, the first with the times of the programme on now.
        AppHost.idleUntil("the channels and their programmes", () -> {
            List<String> texts = texts(home.getWindow().getDecorView());
            int first = texts.indexOf("ARENA ONE");
            // Two texts after the channel name must be a time range such as "7pm - 8:30pm" or
            // "9:05am - 10am"; a 24-hour "19:00 - 20:00" would not match.
            return first >= 0 && first + 2 < texts.size() && texts.get(first + 2).matches("\\d+(:\\d\\d)?[ap]m - \\d+(:\\d\\d)?[ap]m");
        });

        // The server withdraws the message: the next start, in the same process, opens home without it.
        mBackend.setAppConfig("sysAlertMsg", "");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        // The latest dialog is still the first message, so the second start showed none.
        assertEquals(message, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeBackInFrontBeforeItsFirstPollPollsTheChannelsOncePerInterval() throws Exception {
        mBackend = AppHost.startBackend();
        // Uses no schedule: the test before it in this class may leave today's load out (see AppHost.awaitSchedule).
        ActivityController<Activity> home = AppHost.launch();
        // Polls is registered with the default EventBus and removed in finally, so it does not
        // keep counting after this test.
        Polls polls = new Polls();
        EventBus.getDefault().register(polls);
        try {
            // Back in front, the home polls at once; one interval on, past the first poll it set at its start too.
            home.pause().stop().restart().resume();
            AppHost.idleUntil("the poll", () -> polls.count == 1);
            // The interval comes from the config as a string of milliseconds; idleFor moves the
            // main looper's clock on by exactly that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(ConfigManager.getValue("channelPollInterval"))));
            AppHost.idleUntil("the next poll", () -> polls.count >= 2);
            // A further second without another event confirms the count stops at 2.
            AppHost.idleFor(1000);
            assertEquals(2, polls.count);
        } finally {
            EventBus.getDefault().unregister(polls);
        }
    }

    /** Counts the home's channel polls, each of which posts an AccountEvent. */
    public static class Polls {
        /**
         * Increased by onEvent each time an AccountEvent is posted.
         */
        int count;

        /**
         * EventBus of this kind finds subscriber methods by the name onEvent, so the method and
         * its class are public.
         */
        public void onEvent(AccountEvent event) {
            count++;
        }
    }

    @Test
    public void offlineSplashShowsErrorWhoseButtonExits() throws Exception {
        // With no backend started, the splash cannot load its configs.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        AlertDialog dialog = awaitDialog();
        assertEquals(splash.get().getString(R.string.APP_OFF_LINE_ERROR),
                shadowOf(dialog).getMessage().toString());
        assertExits(splash, dialog, "Exit");
    }

    @Test
    public void failedGeoChannelListShowsGeoDialogWhoseButtonExits() throws Exception {
        mBackend = AppHost.startBackend();
        // The channel list answers with the failedgeo code.
        mBackend.setChannelListCode("failedgeo");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        AlertDialog dialog = awaitDialog();
        assertEquals("This app is not available in your location.", shadowOf(dialog).getMessage().toString());
        assertExits(splash, dialog, "Exit");
    }

    @Test
    public void disabledAppShowsItsMessageOrALinkToGetTheNewApp() throws Exception {
        mBackend = AppHost.startBackend();
        mBackend.setAppConfig("enable", "false");
        mBackend.setAppConfig("invalidTitle", "Closed");
        mBackend.setAppConfig("invalidMsg", "This version is retired.");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        AlertDialog dialog = awaitDialog();
        assertEquals("Closed", shadowOf(dialog).getTitle().toString());
        assertEquals("This version is retired.", shadowOf(dialog).getMessage().toString());
        // Without a link, the dialog has only an OK button, which ends the app.
        assertExits(splash, dialog, "OK");

        // With a link the dialog offers the new app: "get it now" opens the link and leaves.
        mBackend.setAppConfig("invalidLink", "http://localhost:18765/pages/about.html");
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        dialog = awaitDialog();
        assertEquals("This version is retired.", shadowOf(dialog).getMessage().toString());
        assertEquals("No Thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Get It Now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(300);
        // getNextStartedActivity removes the intent from the queue as it reads it.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:18765/pages/about.html", view.getDataString());
        assertTrue(splash.get().isFinishing());
    }

    /**
     * The dialog, which no back key closes, has the one button given; it ends the app with no home screen opened.
     */
    private static void assertExits(ActivityController<SplashActivity> splash, AlertDialog dialog, String button) throws Exception {
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A gone negative button leaves the positive one as the dialog's only button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Not cancelable, so the back key cannot dismiss the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(300);
        assertTrue(splash.get().isFinishing());
        // Nothing is started after the click, so no home screen opens.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        splash.pause().stop().destroy();
    }

    private static AlertDialog awaitDialog() throws Exception {
        // The latest dialog must exist and be showing; one that was created but not yet shown
        // keeps the wait going.
        AppHost.idleUntil("a dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing();
        });
        // Read again after the wait, which yields the dialog that was found showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView) {
            // Texts are trimmed here, so padding spaces do not affect indexOf.
            texts.add(((TextView) view).getText().toString().trim());
        }
        // A hidden group adds neither its own text nor any of its children's.
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
