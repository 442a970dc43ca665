package com.garlavo.android.common.assist;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks resources up by name in the application's package.
 */
public final class ResourcesManager {

    private static ResourcesManager sInstance;

    private final Resources mResources;
    private final String mPackageName;

    private ResourcesManager(Context context) {
        mResources = context.getResources();
        mPackageName = context.getPackageName();
    }

    public static synchronized ResourcesManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourcesManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return the id of the drawable called name, or def when there is none
     */
    public int getDrawableResource(String name, int def) {
        int id = mResources.getIdentifier(name, "drawable", mPackageName);
        return id != 0 ? id : def;
    }
}
