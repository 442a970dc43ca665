/*
 * Holds one public long, currentTime, with no logic of its own.
 */
package com.garlavo.android.snlive.event;

public class TimeEvent {
    public long currentTime;
}
