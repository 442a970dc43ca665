/*
 * Drives the programme reminder flow under Robolectric, with a backend server started before each
 * test and stopped after it. A reminder set on tomorrow's first programme arms an RTC alarm two
 * minutes before the start. Firing that alarm posts a notification under the reminder's hashCode,
 * removes the stored reminder and, while the app is open, shows a "starts soon" dialog. Tapping
 * the notification reopens the app through the splash screen. Other tests remove a reminder, fire
 * two reminders at once, and re-create the application with reminders already stored. The helpers
 * find the alarm for a reminder by matching the channel and start-time extras of its saved intent,
 * using the alarm service of the context AlertManager keeps.
 */
package com.garlavo.android.snlive.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.database.AlertDatabase;
import com.garlavo.android.snlive.application.manager.AlertManager;
import com.garlavo.android.snlive.ui.activity.SplashActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.BackendServer;

/**
 * Programme reminders, phone: set from the schedule, the alarm, the notification and the "starting soon" dialog;
 * alarms armed again at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    /**
     * Started in setUp and stopped in tearDown, so no test's server outlives that test.
     */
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
    public void reminderArmsAnAlarmThatNotifiesAndSaysStartingSoon() throws Exception {
        ActivityController<Activity> home = AppHost.launch();
        ListView rows = openTomorrowsSchedule(home.get());
        AlertDatabase.Alert alert = setReminder(rows);
        // Tomorrow's programme still lies ahead, so its alarm is armed rather than purged as
        // already started, which is what the last test checks for past reminders.
        assertTrue(alert.startTime > System.currentTimeMillis());
        // The first row's alerted marker becomes visible once its reminder is stored.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.alerted).getVisibility());

        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(alert);
        assertNotNull("alarm armed", alarm);
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time is the start minus 2 × 60000 ms; a start at 7,200,000 ms would arm at
        // 7,080,000 ms.
        assertEquals(alert.startTime - 2 * 60000, alarm.triggerAtTime);

        // The alarm goes off: the system delivers its broadcast.
        alarms().fireAlarm(alarm);
        // Gives the delivered broadcast time to be handled before the notification is looked up.
        AppHost.idleFor(200);
        // The notification is looked up by the reminder's hashCode, the id the test expects it to
        // be posted under.
        Notification notification = notifications().getNotification(alert.hashCode());
        assertNotNull("notification posted", notification);
        assertEquals(alert.title, shadowOf(notification).getContentTitle());
        assertEquals(alert.description, shadowOf(notification).getContentText());
        // Firing consumes the reminder: AlertManager no longer returns it, and the row's marker is
        // hidden again.
        assertNull(AlertManager.getInstance().get(alert.channel, alert.startTime));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.alerted).getVisibility());
        // The app is open: it says so at once.
        assertStartingSoon(alert);
        // Home is torn down, so tapping the notification has to start the app anew.
        home.pause().stop().destroy();

        // Tapping the notification opens the app, which says so again.
        notification.contentIntent.send();
        // The content intent starts SplashActivity. The splash's own next intent is captured
        // rather than run, the splash is destroyed, and only then is the captured activity started
        // and awaited.
        Intent splash = AppHost.nextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        ActivityController<Activity> splashActivity = AppHost.start(splash);
        Intent reopened = AppHost.nextStartedActivity();
        splashActivity.pause().stop().destroy();
        AppHost.awaitSchedule(AppHost.start(reopened).get());
        assertStartingSoon(alert);
    }

    @Test
    public void reminderAlreadySetCanBeRemovedAndItsAlarmThenPostsNothing() throws Exception {
        ActivityController<Activity> home = AppHost.launch();
        ListView rows = openTomorrowsSchedule(home.get());
        AlertDatabase.Alert alert = setReminder(rows);
        // Keeps the intent the alarm would deliver, so it can be broadcast by hand once the alarm
        // itself is gone.
        Intent fired = shadowOf(alarmOf(alert).operation).getSavedIntent();

        // Tapping a row that already has a reminder offers to remove it rather than set another.
        tapRow(rows);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reminder Set", shadowOf(dialog).getTitle());
        assertEquals("You already have a reminder for this program.", shadowOf(dialog).getMessage());
        assertEquals("Remove", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(200);
        assertNull(AlertManager.getInstance().get(alert.channel, alert.startTime));
        // Removing the reminder also cancels its alarm, so no scheduled alarm matches its channel
        // and start time.
        assertNull("alarm disarmed", alarmOf(alert));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.alerted).getVisibility());
        home.pause().stop().destroy();

        // Should the broadcast still come, the receiver finds no reminder and posts nothing.
        int posted = notifications().size();
        // Sent through the application rather than with fireAlarm, since no scheduled alarm is
        // left to fire.
        RuntimeEnvironment.getApplication().sendBroadcast(fired);
        AppHost.idleFor(200);
        assertEquals(posted, notifications().size());
        assertNull(notifications().getNotification(alert.hashCode()));
    }

    @Test
    public void twoNotificationsEachOpenTheAppOnTheirOwnProgramme() throws Exception {
        // Both reminders come from one builder, so the second differs from the first only in its
        // start time (30 minutes later) and its message.
        AlertDatabase.Alert.Builder builder = new AlertDatabase.Alert.Builder().setChannel("2").setDay(20300101);
        long start = System.currentTimeMillis() + 60000;
        AlertDatabase.Alert first = builder.setStartTime(start).setAlertMessage("First Match").build();
        AlertDatabase.Alert second = builder.setStartTime(start + 30 * 60000).setAlertMessage("Second Match").build();
        // Adding through AlertManager arms each reminder's alarm, which alarmOf then finds.
        AlertManager.getInstance().add(first);
        AlertManager.getInstance().add(second);
        alarms().fireAlarm(alarmOf(first));
        alarms().fireAlarm(alarmOf(second));
        AppHost.idleFor(200);

        // Each notification's intent carries its own reminder's message, so the app opens on that
        // programme and not the other one.
        for (AlertDatabase.Alert alert : new AlertDatabase.Alert[] {first, second}) {
            notifications().getNotification(alert.hashCode()).contentIntent.send();
            assertEquals(alert.alertMessage, AppHost.nextStartedActivity().getStringExtra(Extras.key(K.ALERT.ALERT_MESSAGE)));
        }
    }

    @Test
    public void appStartArmsStoredRemindersAgainAndPurgesThoseAlreadyStarted() throws Exception {
        // One shared builder gives a reminder an hour ahead and one whose start was a minute ago.
        AlertDatabase.Alert.Builder builder = new AlertDatabase.Alert.Builder().setChannel("3").setDay(20300101);
        long now = System.currentTimeMillis();
        AlertDatabase.Alert coming = builder.setStartTime(now + 3600000).setTitle("Coming").build();
        AlertDatabase.Alert started = builder.setStartTime(now - 60000).setTitle("Started").build();
        // Stored before the device restarted, which dropped their alarms.
        AlertDatabase.getInstance().insert(coming);
        AlertDatabase.getInstance().insert(started);

        // Running onCreate again stands for the app starting: stored reminders still ahead get an
        // alarm, and those already started are removed without one.
        RuntimeEnvironment.getApplication().onCreate();
        // 3600000 − 120000 gives a trigger 3,480,000 ms from the moment of building, 58 minutes
        // ahead.
        assertEquals(coming.startTime - 2 * 60000, alarmOf(coming).triggerAtTime);
        assertNull(alarmOf(started));
        assertNull(AlertManager.getInstance().get(started.channel, started.startTime));
    }

    /**
     * From the home screen: the schedule toggle, then tomorrow in the days strip; returns the programme rows once
     * they show.
     */
    private static ListView openTomorrowsSchedule(final Activity home) throws Exception {
        home.findViewById(R.id.main_schedule_toggle).performClick();
        AppHost.idleFor(200);
        // Tomorrow is taken in the Toronto zone and formatted as month abbreviation and day in US
        // English, the form this match expects in the strip's description text.
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("America/Toronto"));
        tomorrow.add(Calendar.DATE, 1);
        SimpleDateFormat label = new SimpleDateFormat("MMM d", Locale.US);
        label.setTimeZone(tomorrow.getTimeZone());
        ViewGroup days = (ViewGroup) ((ViewGroup) home.findViewById(R.id.schedule_title_list)).getChildAt(0);
        View day = null;
        // Every day cell is scanned; if none matches, day stays null and the click below fails the
        // test with a NullPointerException.
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView date = (TextView) days.getChildAt(i).findViewById(R.id.description);
            if (label.format(tomorrow.getTime()).equals(date.getText().toString())) {
                day = days.getChildAt(i);
            }
        }
        // The list shown before the click is remembered, so the wait can tell the new day's list
        // from it.
        final View today = home.findViewById(R.id.schedule_epg_list);
        day.performClick();
        // A one-element array lets the anonymous Callable hand the found list back.
        final ListView[] rows = new ListView[1];
        AppHost.idleUntil("tomorrow's programmes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup container = (ViewGroup) home.findViewById(R.id.fragment_container);
                rows[0] = (ListView) container.getChildAt(0).findViewById(R.id.schedule_epg_list);
                // Done once the container holds a single fragment whose list is not the old one
                // and whose first row has a non-empty title, meaning its programmes have loaded.
                return container.getChildCount() == 1 && rows[0] != today && rows[0].getChildCount() > 0
                        && ((TextView) rows[0].getChildAt(0).findViewById(R.id.title)).getText().length() > 0;
            }
        });
        return rows[0];
    }

    /**
     * Taps the first programme, answers OK to "Remind Me"; returns the reminder that was stored.
     */
    private static AlertDatabase.Alert setReminder(ListView rows) throws Exception {
        // The snapshot taken before the tap lets the set difference afterwards isolate the newly
        // stored reminder; exactly one must appear.
        HashSet<AlertDatabase.Alert> before = AlertManager.getInstance().get();
        tapRow(rows);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remind Me", shadowOf(dialog).getTitle());
        assertEquals("You will be reminded 2 minutes before this program starts.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(200);
        HashSet<AlertDatabase.Alert> added = AlertManager.getInstance().get();
        added.removeAll(before);
        assertEquals(1, added.size());
        AlertDatabase.Alert alert = added.iterator().next();
        // The stored description must equal the tapped row's title.
        assertEquals(((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString(), alert.description);
        return alert;
    }

    private static void tapRow(ListView rows) throws Exception {
        // Acts as a user tap on the first row, passing its view, position 0 and its adapter id;
        // the short idle lets the dialog appear.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        AppHost.idleFor(100);
    }

    private static void assertStartingSoon(AlertDatabase.Alert alert) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The expected message is the reminder's alertMessage followed by " starts soon."; the OK
        // click below dismisses that dialog.
        assertEquals(alert.alertMessage + " starts soon.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The alarm service of the context AlertManager arms alarms through: the one it was created with, which outlives
     * a test as the application of the process it stands for would.
     */
    @SuppressWarnings("unchecked")
    private static ShadowAlarmManager alarms() throws Exception {
        // Reads AlertManager's private WeakReference by reflection. If that context had been
        // collected, get() would return null and getSystemService would throw.
        Field field = AlertManager.class.getDeclaredField("mContextReference");
        field.setAccessible(true);
        Context context = ((WeakReference<Context>) field.get(AlertManager.getInstance())).get();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The alarm armed for this reminder, or null.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(AlertDatabase.Alert alert) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // An alarm matches only if both extras match. A missing start time reads as 0, which
            // matches none of the start times used here.
            if (alert.channel.equals(intent.getStringExtra(Extras.key(K.ALERT.CHANNEL)))
                    && alert.startTime == intent.getLongExtra(Extras.key(K.ALERT.START_TIME), 0)) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Notifications are read from the shadow of the application's notification manager.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
