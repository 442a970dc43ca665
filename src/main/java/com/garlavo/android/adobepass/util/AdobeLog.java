package com.garlavo.android.adobepass.util;

import android.util.Log;

/**
 * Adobe Pass logging, off until the account's config turns it on.
 */
public class AdobeLog {
    private static boolean sEnabled;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            Log.i(tag, msg);
        }
    }
}
