/*
 * Maps a Calendar's day of week and month to enums that carry fixed English full and short names.
 * Each lookup indexes the enum's values() with the calendar field, so the order of the constants
 * must match Calendar's numbering.
 */
package com.garlavo.android.snlive.util;

import java.util.Calendar;

/**
 * English day and month names, independent of the device locale.
 */
public class CalendarUtil {

    /**
     * Declared in Calendar order, Sunday first, because getWeek indexes values() by DAY_OF_WEEK
     * minus one: Wednesday is 4, which gives index 3, WEDNESDAY.
     */
    public enum Week {
        SUNDAY("Sunday", "Sun"),
        MONDAY("Monday", "Mon"),
        TUESDAY("Tuesday", "Tue"),
        WEDNESDAY("Wednesday", "Wed"),
        THURSDAY("Thursday", "Thu"),
        FRIDAY("Friday", "Fri"),
        SATURDAY("Saturday", "Sat");

        public final String name;
        public final String abbr;

        Week(String name, String abbr) {
            this.name = name;
            this.abbr = abbr;
        }
    }

    /**
     * The order must follow Calendar.MONTH, which getMonth uses directly as the index: MARCH is 2,
     * which gives index 2.
     */
    public enum Month {
        JANUARY("January", "Jan"),
        FEBRUARY("February", "Feb"),
        MARCH("March", "Mar"),
        APRIL("April", "Apr"),
        MAY("May", "May"),
        JUNE("June", "Jun"),
        JULY("July", "Jul"),
        AUGUST("August", "Aug"),
        SEPTEMBER("September", "Sep"),
        OCTOBER("October", "Oct"),
        NOVEMBER("November", "Nov"),
        DECEMBER("December", "Dec");

        public final String name;
        public final String abbr;

        Month(String name, String abbr) {
            this.name = name;
            this.abbr = abbr;
        }
    }

    public static Week getWeek(Calendar calendar) {
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7.
        return Week.values()[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    public static Month getMonth(Calendar calendar) {
        // MONTH runs from JANUARY = 0.
        return Month.values()[calendar.get(Calendar.MONTH)];
    }
}
