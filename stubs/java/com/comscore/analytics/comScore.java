/*
 * Stand-in for the comScore analytics SDK, whose old API no registry serves. It sends nothing: it
 * takes the app name and context it is given and counts foreground entries against exits, so a run
 * can read them.
 */
package com.comscore.analytics;

import android.content.Context;

public class comScore {

    private static int sForegroundCount;

    public static void setAppName(String appName) {
    }

    public static void setAppContext(Context context) {
    }

    public static synchronized void onEnterForeground() {
        sForegroundCount++;
    }

    public static synchronized void onExitForeground() {
        sForegroundCount--;
    }

    /**
     * Entries less exits: above 0 while some activity is in the foreground.
     */
    public static synchronized int getForegroundCount() {
        return sForegroundCount;
    }
}
