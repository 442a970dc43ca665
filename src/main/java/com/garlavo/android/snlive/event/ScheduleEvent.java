/*
 * Base holder with a key, a day and an untyped reference; ItemEvent adds one channel with one
 * schedule, MergedEvent one channel with a schedule array.
 */
package com.garlavo.android.snlive.event;

import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;

public class ScheduleEvent {

    public String key;
    public int day;
    public Object reference;

    public static class ItemEvent extends ScheduleEvent {
        public Channels.Channel channel;
        public Schedule schedule;
    }

    public static class MergedEvent extends ScheduleEvent {
        public Channels.Channel channel;
        public Schedule[] schedules;
    }
}
