/*
 * Groups extra keys as enum constants that implement ExtraKey, one enum per screen or feature.
 * Constants with the same name in different enums, such as CHANNEL in CHANNEL_DETAILS and ALERT,
 * are distinct values of distinct types.
 */
package com.garlavo.android.snlive;

import com.garlavo.android.common.application.extra.ExtraKey;

public final class K
{
    public enum MAIN implements ExtraKey
    {
        PAGE;
    }

    public enum VIDEO implements ExtraKey
    {
        REQUEST;
    }

    public enum ACCOUNT implements ExtraKey
    {
        MVPD
    }

    public enum SCHEDULE implements ExtraKey
    {
        DAY,
        POSITION;
    }

    public enum CHANNEL_DETAILS implements ExtraKey
    {
        CHANNEL;
    }

    public enum ALERT implements ExtraKey
    {
        CHANNEL,
        START_TIME,
        ALERT_MESSAGE,
        NOTIFICATION;
    }

    public enum PROGRESS_DIALOG implements ExtraKey
    {
        MESSAGE,
        CANCELABLE;
    }

    public enum HELP implements ExtraKey
    {
        URL,
        FEEDBACK;
    }

    public enum AD implements ExtraKey
    {
        AD_URL;
    }
}
