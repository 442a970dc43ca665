/*
 * Keeps one app-wide set of schedule dimensions and colors, read once from the app's resources.
 * The constructor builds a dimension holder and a color holder, whose base constructors fill each
 * public int field from the dimen or color resource of the same name. createInstance, called in
 * the application's onCreate, builds or replaces the instance, and getInstance throws
 * IllegalStateException until then.
 */
package com.garlavo.android.snlive.application.config;

import android.content.Context;

public class ScheduleConfiguration extends BaseConfiguration
{
    private static ScheduleConfiguration sInstance;

    /**
     * Values are pixel sizes from getDimensionPixelSize; a field whose name has no matching dimen
     * resource stays 0.
     */
    public static class ScheduleConfiguration_Dimen extends BaseConfiguration_Dimen
    {
        protected ScheduleConfiguration_Dimen(Context context)
        {
            super(context);
        }

        /**
         * Renaming a field breaks its link to the resource unless the resource is renamed too.
         */
        public int schedule_header_height;

        public int schedule_row_height;

        public int schedule_indicator_width;

        public int schedule_channel_text_size;

        public int schedule_time_text_size;

        public int schedule_epg_text_size;

        public int schedule_epg_text_margin_left;

        public int schedule_epg_text_margin_top;

        public int schedule_time_text_margin_left;

        public int schedule_epg_text_gap;

        public int schedule_divider_width;

        public int schedule_divider_height;

        public int schedule_time_bar_width;

        public int schedule_epg_alert_width;

        public int schedule_epg_alert_height;

        public int schedule_epg_alert_margin_bottom;

        public int schedule_epg_alert_margin_right;

        public int schedule_channel_margin_left;

        public int schedule_channel_lock_width;

        public int schedule_channel_lock_height;

        public int schedule_channel_lock_margin_bottom;

        public int schedule_channel_lock_margin_right;
    }

    /**
     * Colors are stored as resolved color ints, not resource ids.
     */
    public static class ScheduleConfiguration_Color extends BaseConfiguration_Color
    {
        protected ScheduleConfiguration_Color(Context context)
        {
            super(context);
        }

        public int schedule_divider;

        public int schedule_channel_text;

        public int schedule_channel_text_disabled;

        public int schedule_time_text;

        public int schedule_time_text_selected;

        public int schedule_epg_background_pressed;

        public int schedule_epg_text;

        public int schedule_epg_text_disabled;
    }

    public final ScheduleConfiguration_Dimen dimen;

    public final ScheduleConfiguration_Color color;

    public static void createInstance(Context context)
    {
        // Resources are read only at creation, so later resource changes show only if this is
        // called again.
        sInstance = new ScheduleConfiguration(context);
    }

    public static ScheduleConfiguration getInstance()
    {
        if(sInstance == null)
        {
            throw new IllegalStateException("Please create an instance first.");
        }

        return sInstance;
    }

    protected ScheduleConfiguration(Context context)
    {
        super(context);

        dimen = new ScheduleConfiguration_Dimen(context);
        color = new ScheduleConfiguration_Color(context);
    }
}
