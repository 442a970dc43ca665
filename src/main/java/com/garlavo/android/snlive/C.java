/*
 * Shared constants: a time-stamp key, event-bus type flags 0, 1 and 2, and image levels for two
 * two-state pairs, each using 0 and 1.
 */
package com.garlavo.android.snlive;

public class C
{
    public static final String KEY_TIME_STAMP = "timeStamp";

    public static final int EVENT_BUS_TYPE_NONE = 0x0000;
    public static final int EVENT_BUS_TYPE_VIEW = 0x0001;
    public static final int EVENT_BUS_TYPE_LOGIC = 0x0002;

    public static final int IMAGE_LEVEL_NORMAL = 0;
    public static final int IMAGE_LEVEL_SELECTED = 1;

    public static final int IMAGE_LEVEL_ON = 0;
    public static final int IMAGE_LEVEL_OFF = 1;
}
