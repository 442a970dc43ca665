/*
 * Turns an alarm broadcast into a status-bar notification. onReceive reads a channel and a start
 * time from the intent extras and asks AlertManager for the matching alert. showNotification then
 * removes that alert from the manager and builds a notification whose tap opens SplashActivity,
 * carrying the alert message as an extra.
 */
package com.garlavo.android.snlive.ui.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.database.AlertDatabase;
import com.garlavo.android.snlive.application.manager.AlertManager;
import com.garlavo.android.snlive.ui.activity.SplashActivity;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle arg = intent.getExtras();
        String channel = arg.getString(Extras.key(K.ALERT.CHANNEL));
        // A missing start time reads as 0 through getLong, so the lookup then asks for an alert at
        // time 0.
        long startTime = arg.getLong(Extras.key(K.ALERT.START_TIME));
        AlertDatabase.Alert alert = AlertManager.getInstance().get(channel, startTime);
        // When the manager holds no alert for that channel and time, the broadcast ends without
        // any notification.
        if (alert != null) {
            showNotification(context, alert);
        }
    }

    private static void showNotification(Context context, AlertDatabase.Alert alert) {
        // remove the alert after use;
        AlertManager.getInstance().remove(alert);

        // Set notification property
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Auto-cancel clears the notification from the bar once the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(alert.title);
        mBuilder.setContentText(alert.description);

        // add intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds any parent activities declared for SplashActivity, so Back from the opened screen
        // follows that hierarchy.
        stackBuilder.addParentStack(SplashActivity.class);
        Intent resultIntent = new Intent(context, SplashActivity.class);
        // REORDER_TO_FRONT brings an existing SplashActivity in the task forward instead of
        // stacking a new one, and NEW_TASK is added because the start comes from outside an
        // activity.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra(Extras.key(K.ALERT.ALERT_MESSAGE), alert.alertMessage);
        stackBuilder.addNextIntent(resultIntent);
        // Each alert has a request code of its own, its hash code as for the notification id and
        // the alarm, so FLAG_UPDATE_CURRENT keeps the extras of other notifications still showing.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(alert.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT));

        // show notification
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // The same hash code serves as the id, so a later alert with an equal hash replaces this
        // notification instead of showing beside it.
        manager.notify(alert.hashCode(), notification);
    }
}
