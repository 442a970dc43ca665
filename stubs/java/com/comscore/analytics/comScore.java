/*
 * Stand-in for the comScore analytics SDK, whose old API no registry serves. It sends nothing: it
 * keeps the app name and context it is given and counts foreground entries against exits, so a run
 * can read them.
 */
package com.comscore.analytics;

import android.content.Context;

public class comScore {

    private static String sAppName;

    private static Context sAppContext;

    private static int sForegroundCount;

    public static synchronized void setAppName(String appName) {
        sAppName = appName;
    }

    public static synchronized void setAppContext(Context context) {
        sAppContext = context;
    }

    public static synchronized void onEnterForeground() {
        sForegroundCount++;
    }

    public static synchronized void onExitForeground() {
        sForegroundCount--;
    }

    public static synchronized String getAppName() {
        return sAppName;
    }

    public static synchronized Context getAppContext() {
        return sAppContext;
    }

    /**
     * Entries less exits: above 0 while some activity is in the foreground.
     */
    public static synchronized int getForegroundCount() {
        return sForegroundCount;
    }
}
