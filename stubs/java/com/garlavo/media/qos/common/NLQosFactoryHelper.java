/*
 * Stand-in for the player library's QoS reporting set-up (com.garlavo.media), a library that can't
 * be had here. The stand-in player reports no quality-of-service data, so there is nothing to set
 * up.
 */
package com.garlavo.media.qos.common;

import android.content.Context;

public class NLQosFactoryHelper {

    public static void initialize(Context context, String userAgent, boolean debug) {
    }
}
