/*
 * Drives AlertManager's hourly purge by sending TimeEvents with chosen times. A first event at
 * later sets when the next purge is due, so alerts added after it stay until an event at least an
 * hour past later arrives. Then only alerts whose start has passed are dropped. The manager is a
 * shared instance, and the test ends by removing its remaining alert and sending an event at the
 * real current time.
 */
package com.garlavo.android.snlive.application.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.garlavo.android.snlive.application.database.AlertDatabase;
import com.garlavo.android.snlive.event.TimeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    @Test
    public void hourlyTimeEventPurgesRemindersWhoseStartHasPassed() {
        AlertManager manager = AlertManager.getInstance();
        long hour = DateUtils.HOUR_IN_MILLIS;
        long now = System.currentTimeMillis();
        long later = now + 10 * hour;
        // A purge at "later": the next one comes an hour after it.
        manager.onEvent(time(later));
        AlertDatabase.Alert.Builder builder = new AlertDatabase.Alert.Builder().setChannel("2").setDay(20300101);
        // started begins at later + 10 min and coming at later + 5 h. At later + 61 min only
        // started lies in the past.
        AlertDatabase.Alert started = builder.setStartTime(later + 10 * 60000).setTitle("Started").build();
        AlertDatabase.Alert coming = builder.setStartTime(later + 5 * hour).setTitle("Coming").build();
        manager.add(started);
        manager.add(coming);

        // later + 30 min is past started's start but within the hour after the first event, so no
        // purge runs yet.
        manager.onEvent(time(later + 30 * 60000));
        assertTrue("kept until the hour is up", manager.get().contains(started));

        manager.onEvent(time(later + hour + 60000));
        assertFalse(manager.get().contains(started));
        assertTrue(manager.get().contains(coming));

        manager.remove(coming);
        manager.onEvent(time(now));
    }

    private static TimeEvent time(long currentTime) {
        TimeEvent event = new TimeEvent();
        event.currentTime = currentTime;
        return event;
    }
}
