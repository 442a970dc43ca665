/*
 * Plain holder pairing a global flag with a day number, both public fields.
 */
package com.garlavo.android.snlive.event;

public class AlertDataEvent {
    public boolean global;
    public int day;
}
