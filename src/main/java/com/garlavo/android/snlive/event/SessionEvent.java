/*
 * Empty type marked @Deprecated, with no fields or methods.
 */
package com.garlavo.android.snlive.event;

@Deprecated
public class SessionEvent {
}
