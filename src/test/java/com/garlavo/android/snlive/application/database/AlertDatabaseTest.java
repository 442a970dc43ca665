/*
 * Checks the alert store with one scenario in which three alerts are stored from one reused
 * builder and a repeat of an existing channel and start time is refused. Queries by day, and by
 * channel plus start time, return what was stored, and deletes by exact key or by expiry time
 * remove only the matching rows. The store is created on the Robolectric application before its
 * instance is fetched.
 */
package com.garlavo.android.snlive.application.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertDatabaseTest {

    @Test
    public void storeKeepsOneAlertPerProgrammeAndPurgesOnlyStartedOnes() {
        AlertDatabase.createInstance(RuntimeEnvironment.getApplication());
        AlertDatabase db = AlertDatabase.getInstance();
        // The builder is reused, so each build takes whatever was set last: future keeps day
        // 20240301 and channel sn1, and nextDay keeps the title Late.
        AlertDatabase.Alert.Builder builder = new AlertDatabase.Alert.Builder().setDay(20240301).setChannel("sn1");
        AlertDatabase.Alert past = builder.setStartTime(1000).setTitle("Early").build();
        AlertDatabase.Alert future = builder.setStartTime(5000).setTitle("Late").build();
        AlertDatabase.Alert nextDay = builder.setDay(20240302).setChannel("sn2").setStartTime(9000).build();
        // Each build returns a new alert, not one shared object that later setter calls would
        // change.
        assertNotSame(past, future);

        assertTrue(db.insert(past));
        assertTrue(db.insert(future));
        assertTrue(db.insert(nextDay));
        // The same channel and start time again, even with another title, changes nothing.
        assertFalse(db.insert(builder.setChannel("sn1").setStartTime(5000).setTitle("Other").build()));
        assertEquals("Late", db.queryExactly("sn1", 5000).title);

        // The result is compared to a set by element equality. Day 20240301 holds past and future,
        // hence a size of 2.
        assertEquals(Collections.singleton(nextDay), db.query(20240302));
        assertEquals(2, db.query(20240301).size());

        // Deleting needs both channel and start time to match.
        assertEquals(0, db.deleteExactly("sn2", 5000));
        assertEquals(1, db.deleteExactly("sn2", 9000));
        assertNull(db.queryExactly("sn2", 9000));

        // At 3000 only the alert that started at 1000 has expired.
        assertEquals(1, db.deleteExpired(3000));
        // With no day given, query returns every alert left: only future, since nextDay was
        // deleted and past expired.
        assertEquals(Collections.singleton(future), db.query());
    }
}
