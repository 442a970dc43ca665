package com.garlavo.android.common.util;

import java.util.Calendar;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @return a calendar set to now, in the default time zone
     */
    public static Calendar getCurrCalendar() {
        return Calendar.getInstance();
    }
}
