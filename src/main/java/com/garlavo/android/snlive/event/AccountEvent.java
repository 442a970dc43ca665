/*
 * Holds one public boolean, isKickout, with no logic of its own.
 */
package com.garlavo.android.snlive.event;

public class AccountEvent {
    public boolean isKickout;
}
