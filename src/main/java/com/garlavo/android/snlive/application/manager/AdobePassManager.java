package com.garlavo.android.snlive.application.manager;

import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.bean.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton holding the channel-to-resource-id table. createInstance must run before getInstance,
 * or getInstance throws.
 */
public class AdobePassManager {
    private static AdobePassManager sAdobePassManager;
    private ArrayList<String> mResID;
    private HashMap<String, String> mResourceMap;
    private Boolean mUsingAdobePass;

    private AdobePassManager() {
    }

    public static void createInstance() {
        // Each call replaces the instance, so any resource info set earlier is dropped.
        sAdobePassManager = new AdobePassManager();
    }

    public static AdobePassManager getInstance() {
        if (sAdobePassManager != null) {
            return sAdobePassManager;
        } else {
            throw new NullPointerException("call createInstance() first!");
        }
    }

    // determine whether adobepass is enabled in the config
    public boolean usingAdobePass() {
        if (mUsingAdobePass == null) {
            // Read from config on the first call only and cached for the life of the instance.
            mUsingAdobePass = Boolean.valueOf(ConfigManager.getValue("enableMVPD"));
        }
        return mUsingAdobePass;
    }

    // a channel is free when it has no resource id
    // result is false while no resource info has been set
    public boolean isFree(String channelID) {
        return mResourceMap != null && mResourceMap.get(channelID) == null;
    }

    // set channel resource id info
    public void setChannelResInfo(AppConfig.ChannelResInfo.ChannelRes[] channelRes) {
        //clear old data
        if (mResID != null) {
            mResID.clear();
        }
        if (mResourceMap != null) {
            mResourceMap.clear();
        }
        //add new values
        if (channelRes != null) {
            // A null array leaves the old collections in place but emptied; otherwise fresh ones
            // are sized to the array.
            mResID = new ArrayList<String>(channelRes.length);
            mResourceMap = new HashMap<String, String>(channelRes.length);
            for (AppConfig.ChannelResInfo.ChannelRes channelRe : channelRes) {
                mResID.add(channelRe.getResourceId());
                // A duplicate channel id keeps the last resource id in the map, while mResID keeps
                // every entry, duplicates included.
                mResourceMap.put(channelRe.getID(), channelRe.getResourceId());
            }
        }
    }

    // resource id of the given channel
    public String getResoucesID(String channelID) {
        return mResourceMap != null ? mResourceMap.get(channelID) : null;
    }

    //get Adobepass resource ids
    public ArrayList<String> getAdobepassResID() {
        return mResID;
    }
}
