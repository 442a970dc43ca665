/*
 * Keeps the reminders in a single SQLite table whose primary key is channel plus start_time.
 * createInstance must run once before getInstance, which throws otherwise. Reads build Alert
 * objects into a HashSet, and Alert equality uses the same two key columns, so a set and the table
 * agree on what counts as a duplicate. Writes either insert while ignoring a key clash, or delete
 * by exact key or by a start time before a given moment.
 */
package com.garlavo.android.snlive.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Singleton store of the programme reminders, one row per channel and start time.
 */
public class AlertDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "alerts.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "alert";
    private static final String COLUMN_CHANNEL = "channel";
    private static final String COLUMN_START_TIME = "start_time";
    private static final String COLUMN_END_TIME = "end_time";
    private static final String COLUMN_DAY = "day";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_ALERT_MESSAGE = "alert_message";

    /**
     * The bind arguments must come in this order, channel and then start time; queryExactly and
     * deleteExactly both pass them so.
     */
    private static final String WHERE_EXACTLY = COLUMN_CHANNEL + " = ? AND " + COLUMN_START_TIME + " = ?";

    private static AlertDatabase sInstance;

    private AlertDatabase(Context context) {
        // The application context is used, so the long-lived singleton does not hold on to the
        // activity that created it.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void createInstance(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (sInstance == null) {
            sInstance = new AlertDatabase(context);
        }
    }

    public static AlertDatabase getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key keeps at most one row per channel and start time; insert's
        // CONFLICT_IGNORE relies on this to report duplicates.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_CHANNEL + " TEXT NOT NULL, "
                + COLUMN_START_TIME + " INTEGER NOT NULL, "
                + COLUMN_END_TIME + " INTEGER, "
                + COLUMN_DAY + " INTEGER, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT, "
                + COLUMN_ALERT_MESSAGE + " TEXT, "
                + "PRIMARY KEY (" + COLUMN_CHANNEL + ", " + COLUMN_START_TIME + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public HashSet<Alert> query() {
        // A null selection and null arguments select every row.
        return query(null, null);
    }

    /**
     * @param day yyyymmdd, as in Alert.day.
     */
    public HashSet<Alert> query(int day) {
        // The day is passed as its decimal string, because selection arguments are strings.
        return query(COLUMN_DAY + " = ?", new String[] {String.valueOf(day)});
    }

    public Alert queryExactly(String channel, long startTime) {
        HashSet<Alert> alerts = query(WHERE_EXACTLY, new String[] {channel, String.valueOf(startTime)});
        // The primary key allows at most one match, so the set holds zero or one alert; an empty
        // set gives null.
        return alerts.isEmpty() ? null : alerts.iterator().next();
    }

    /**
     * @return false when an alert for the same channel and start time is already stored.
     */
    public boolean insert(Alert alert) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHANNEL, alert.channel);
        values.put(COLUMN_START_TIME, alert.startTime);
        values.put(COLUMN_END_TIME, alert.endTime);
        values.put(COLUMN_DAY, alert.day);
        values.put(COLUMN_TITLE, alert.title);
        values.put(COLUMN_DESCRIPTION, alert.description);
        values.put(COLUMN_ALERT_MESSAGE, alert.alertMessage);
        // insertWithOnConflict returns -1 both when CONFLICT_IGNORE skips a clashing row and when
        // the insert fails, so either case returns false.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public int deleteExactly(String channel, long startTime) {
        // Returns the number of rows deleted, which the primary key limits to 0 or 1.
        return getWritableDatabase().delete(TABLE, WHERE_EXACTLY, new String[] {channel, String.valueOf(startTime)});
    }

    /**
     * Deletes the alerts whose programme has started before now.
     */
    public int deleteExpired(long now) {
        // The comparison is strict, so with now = 1000 a start time of 999 is deleted and 1000 is
        // kept.
        return getWritableDatabase().delete(TABLE, COLUMN_START_TIME + " < ?", new String[] {String.valueOf(now)});
    }

    private HashSet<Alert> query(String selection, String[] selectionArgs) {
        HashSet<Alert> alerts = new HashSet<>();
        // Null columns select every column of the table.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Alert alert = new Alert();
                alert.channel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CHANNEL));
                alert.startTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_START_TIME));
                alert.endTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_END_TIME));
                alert.day = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DAY));
                alert.title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
                alert.description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));
                alert.alertMessage = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ALERT_MESSAGE));
                alerts.add(alert);
            }
        }
        finally {
            // Closed in finally, so the cursor is released even when a column lookup throws.
            cursor.close();
        }
        return alerts;
    }

    /**
     * A reminder. It is identified by channel and start time only, so a row read back from the
     * database equals the alert built again from the same EPG.
     */
    public static class Alert implements Serializable {
        private static final long serialVersionUID = 1L;

        public String channel;
        public long startTime;
        public long endTime;
        /** yyyymmdd */
        public int day;
        public String title;
        public String description;
        public String alertMessage;

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Alert)) {
                return false;
            }
            Alert a = (Alert) o;
            // Only channel and start time are compared, so two alerts that differ just in title or
            // message are equal.
            return startTime == a.startTime && (channel == null ? a.channel == null : channel.equals(a.channel));
        }

        @Override
        public int hashCode() {
            // Consistent with equals: it uses only channel and startTime, and folds the long by
            // xor of its two halves, so startTime 5 with a null channel hashes to 5.
            return 31 * (channel == null ? 0 : channel.hashCode()) + (int) (startTime ^ (startTime >>> 32));
        }

        /**
         * Reused for many alerts: each build returns a new Alert with the values set so far.
         */
        public static class Builder {
            /**
             * These fields persist between builds, and any field never set stays 0 or null in each
             * Alert built.
             */
            private String mChannel;
            private long mStartTime;
            private long mEndTime;
            private int mDay;
            private String mTitle;
            private String mDescription;
            private String mAlertMessage;

            public Builder setChannel(String channel) {
                mChannel = channel;
                return this;
            }

            public Builder setStartTime(long startTime) {
                mStartTime = startTime;
                return this;
            }

            public Builder setEndTime(long endTime) {
                mEndTime = endTime;
                return this;
            }

            public Builder setDay(int day) {
                mDay = day;
                return this;
            }

            public Builder setTitle(String title) {
                mTitle = title;
                return this;
            }

            public Builder setDescription(String description) {
                mDescription = description;
                return this;
            }

            public Builder setAlertMessage(String alertMessage) {
                mAlertMessage = alertMessage;
                return this;
            }

            public Alert build() {
                // A fresh Alert is made on every call, so later setter calls do not change alerts
                // that were already built.
                Alert alert = new Alert();
                alert.channel = mChannel;
                alert.startTime = mStartTime;
                alert.endTime = mEndTime;
                alert.day = mDay;
                alert.title = mTitle;
                alert.description = mDescription;
                alert.alertMessage = mAlertMessage;
                return alert;
            }
        }
    }
}
