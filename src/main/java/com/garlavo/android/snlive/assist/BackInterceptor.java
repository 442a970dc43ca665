/*
 * Declares one callback, interceptBack, which returns a boolean to whoever asks.
 */
package com.garlavo.android.snlive.assist;

public interface BackInterceptor {

    boolean interceptBack();

}
