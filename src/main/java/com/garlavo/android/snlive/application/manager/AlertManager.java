/*
 * Stores programme reminders in AlertDatabase and arms a matching AlarmManager broadcast for each
 * one, posting an AlertDataEvent on the EventBus whenever the stored set changes. createInstance
 * must run before getInstance, and it also creates the database. TimeEvent posts on the default
 * bus drive an hourly purge of expired rows. restore arms alarms again from the stored rows, while
 * add and remove keep the database and the alarms in step.
 */
package com.garlavo.android.snlive.application.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.application.database.AlertDatabase;
import com.garlavo.android.snlive.event.AlertDataEvent;
import com.garlavo.android.snlive.event.TimeEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class AlertManager {
    private static AlertManager sInstance;
    private final WeakReference<Context> mContextReference;
    /**
     * Time of the last purge; it starts at zero, so the first TimeEvent always purges.
     */
    private long mClearTime;
    private final AlertDatabase mDatabase;

    private AlertManager(Context context) {
        // Make sure that the database exists.
        AlertDatabase.createInstance(context);

        // Only the application context is kept, and only weakly; addAlarm and removeAlarm silently
        // do nothing once it has been collected.
        context = context.getApplicationContext();
        // Subscribes onEvent(TimeEvent) to the default bus for the life of the singleton.
        EventBus.getDefault().register(this);
        mDatabase = AlertDatabase.getInstance();
        mContextReference = new WeakReference<Context>(context);
    }

    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlertManager(context);
        }
    }

    public static AlertManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    public void onEvent(TimeEvent event) {
        long time = event.currentTime;
        // The absolute difference also triggers a purge when the clock jumps back by more than an
        // hour. Example: last purge at 10:00, an event at 10:30 is skipped, an event at 11:01
        // purges.
        if (Math.abs(time - mClearTime) > DateUtils.HOUR_IN_MILLIS) {
            mClearTime = time;
            if (mDatabase.deleteExpired(time) > 0) {
                // global is true and day is 0 because expired rows may belong to several days.
                onDatabaseChanged(true, 0);
            }
        }
    }

    public int getAlarmLeadingMinutes() {
        return 2;
    }

    public int getAlarmLeadingTimeMillis() {
        // Two minutes gives 120000 ms.
        return getAlarmLeadingMinutes() * 60000;
    }

    public HashSet<AlertDatabase.Alert> get() {
        return mDatabase.query();
    }

    public HashSet<AlertDatabase.Alert> get(int day) {
        return mDatabase.query(day);
    }

    public AlertDatabase.Alert get(String channel, long startTime) {
        return mDatabase.queryExactly(channel, startTime);
    }

    public void add(AlertDatabase.Alert alert) {
        // The alarm is armed before the insert and whatever its result; only a successful insert
        // posts an event for alert.day.
        addAlarm(alert);
        if (mDatabase.insert(alert)) {
            onDatabaseChanged(false, alert.day);
        }
    }

    public void remove(AlertDatabase.Alert alert) {
        removeAlarm(alert);
        // The alarm is cancelled even when no row matches; the event is posted only if a row was
        // deleted.
        if (mDatabase.deleteExactly(alert.channel, alert.startTime) > 0) {
            onDatabaseChanged(false, alert.day);
        }
    }

    /**
     * Arms an alarm for each stored alert, as after a restart. Alerts whose programme has already
     * started are purged first, so that no alarm fires for them at once.
     */
    public void restore() {
        mDatabase.deleteExpired(System.currentTimeMillis());
        HashSet<AlertDatabase.Alert> alerts = get();
        if (alerts != null) {
            for (AlertDatabase.Alert alert : alerts) {
                addAlarm(alert);
            }
        }
    }

    private void onDatabaseChanged(boolean global, int day) {
        AlertDataEvent event = new AlertDataEvent();
        event.global = global;
        event.day = day;
        EventBus.getDefault().post(event);
    }

    private void addAlarm(AlertDatabase.Alert alert) {
        Context context = mContextReference.get();
        if (context != null) {
            Intent intent = new Intent(Extras.key(K.ALERT.NOTIFICATION));
            intent.putExtra(Extras.key(K.ALERT.CHANNEL), alert.channel);
            intent.putExtra(Extras.key(K.ALERT.START_TIME), alert.startTime);
            intent.putExtra(Extras.key(K.ALERT.ALERT_MESSAGE), alert.alertMessage);
            // removeAlarm rebuilds the same request code and action. Intent equality ignores
            // extras, so an alert with an equal hashCode shares this PendingIntent and
            // FLAG_CANCEL_CURRENT replaces it.
            int requestCode = alert.hashCode();

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);

            // RTC uses wall-clock time and does not wake the device.
            alarmManager.set(AlarmManager.RTC,
                    generateAlarmTime(alert),
                    pendingIntent);
        }
    }

    /**
     * Disarms the alarm addAlarm armed for this alert: same action and request code.
     */
    private void removeAlarm(AlertDatabase.Alert alert) {
        Context context = mContextReference.get();
        if (context != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alert.hashCode(),
                    new Intent(Extras.key(K.ALERT.NOTIFICATION)), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            }
        }
    }

    private long generateAlarmTime(AlertDatabase.Alert alert) {
        // Example: a programme starting at 20:00 fires its reminder at 19:58.
        long triggerAtMillis = alert.startTime
                - getAlarmLeadingTimeMillis();
        return triggerAtMillis;
    }

}
