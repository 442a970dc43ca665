package com.garlavo.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * A stable id of this device (Settings.Secure.ANDROID_ID), or "unknown" when the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "unknown";
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The user agent the app's requests and its player name themselves with: app name and version, then the device.
     */
    public static String getNLUserAgent(Context context, String appName) {
        return appName + "/" + getAppVersionName(context) + " (Linux; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }
}
