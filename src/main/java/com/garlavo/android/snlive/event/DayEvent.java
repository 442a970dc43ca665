/*
 * Holds a single int, currentDay, as a public field with no logic.
 */
package com.garlavo.android.snlive.event;

public class DayEvent {
    public int currentDay;
}
