/*
 * Reads the device type from a resource integer, and the device id and app version name, once when
 * createInstance runs; getInstance throws until then. The same data drives the phone or tablet
 * checks and the locked screen orientation.
 */
package com.garlavo.android.snlive.application.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;

import com.garlavo.android.common.util.DeviceUtil;
import com.garlavo.android.snlive.R;

public class DeviceManager {
    public static final int DT_PHONE = 0;
    public static final int DT_TABLET_7_INCH = 1;
    public static final int DT_TABLET_10_INCH = 2;
    private static DeviceManager sInstance;
    private final int mDeviceType;
    private final String mDeviceId;
    private final String mAppVersionName;

    private DeviceManager(Context context) {
        context = context.getApplicationContext();
        Resources resources = context.getResources();
        // The resource qualifiers select the value. A value other than 0, 1 or 2 makes both
        // isPhone and isTablet false.
        mDeviceType = resources.getInteger(R.integer.current_device_type);
        mDeviceId = DeviceUtil.getDeviceId(context);
        mAppVersionName = DeviceUtil.getAppVersionName(context);
    }


    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceManager(context);
        }
    }

    public static DeviceManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public boolean isPhone() {

        return mDeviceType == DT_PHONE;
    }

    public boolean isTablet() {
        int deviceType = mDeviceType;
        return deviceType == DT_TABLET_7_INCH || deviceType == DT_TABLET_10_INCH;
    }

    public void setScreenOrientation(Activity activity) {
        // Phones are locked to portrait. Every other type, including an unknown value, is locked
        // to landscape.
        int orientation = isPhone() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        activity.setRequestedOrientation(orientation);
    }

}
