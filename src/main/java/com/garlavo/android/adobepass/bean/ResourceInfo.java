package com.garlavo.android.adobepass.bean;

/**
 * An Adobe Pass resource (a channel's resource id).
 */
public class ResourceInfo {
    private final String mResourceId;

    public ResourceInfo(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }
}
