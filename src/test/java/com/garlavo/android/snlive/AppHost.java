package com.garlavo.android.snlive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.ui.activity.SplashActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/**
 * Plays the host's part for the app under Robolectric: starts the backend replacement, starts the launcher, runs the
 * main looper while the app's worker threads work, and starts each activity the app asks for, as the system would.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * The backend replacement on the port the default config names; stop it after the test.
     */
    public static BackendServer startBackend() throws Exception {
        return BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    /**
     * Runs the main looper, its clock keeping pace with real time while background threads work, until done is
     * true; fails after 30 s.
     */
    public static void idleUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Runs the main looper for a while of real time, its clock keeping pace.
     */
    public static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        idleUntil("time to pass", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * The next activity the app started, once it has started one.
     */
    public static Intent nextStartedActivity() throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Starts the activity an intent names, created, started, resumed and shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible();
    }

    /**
     * Lets the app's device-bound statics (DeviceManager, the default config the splash loads) follow this test's
     * qualifiers, as a fresh process on that device would; call it before launch() when a test of this JVM may have
     * run on the other kind of device (phone or tablet).
     */
    public static void useTestDevice() throws Exception {
        Field device = DeviceManager.class.getDeclaredField("sInstance");
        device.setAccessible(true);
        device.set(null, null);
        DeviceManager.createInstance(RuntimeEnvironment.getApplication());
        Field loaded = ConfigManager.class.getDeclaredField("sLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
    }

    /**
     * Launches the app from its launcher activity and returns the home screen the splash opens.
     */
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = nextStartedActivity();
        splash.pause().stop().destroy();
        return start(home);
    }

    /**
     * Runs the main looper until the home's first channel row has its schedule, its spinner gone: the day's schedule
     * load the home started has then reported back. The app's schedule manager outlives a test and runs one load a
     * day at a time, so a load whose answer the end of a test drops would keep that day from loading again in this
     * JVM: a test that starts a home, where a later test of its class needs the schedule, waits for this before it
     * ends.
     */
    public static void awaitSchedule(final Activity home) throws Exception {
        idleUntil("the channels' schedule", () -> {
            View loading = home.findViewById(R.id.loading);
            return loading != null && loading.getVisibility() != View.VISIBLE;
        });
    }

    /**
     * Runs the main looper until the schedule manager has no load out, for a test whose clock jumps past the
     * schedule's refresh interval: that refresh shows no spinner for awaitSchedule to wait on.
     */
    public static void awaitScheduleLoads() throws Exception {
        Field executing = ScheduleManager.class.getDeclaredField("mExecutingKeys");
        executing.setAccessible(true);
        final Set<?> keys = (Set<?>) executing.get(ScheduleManager.getInstance());
        idleUntil("the schedule's loads", keys::isEmpty);
    }
}
