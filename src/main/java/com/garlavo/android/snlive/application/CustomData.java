/*
 * Holds serializable app data: the channel list, two lists of channel resource ids, an
 * authorization channel list, the signed-in account and the Adobe Pass configuration. Callers
 * reach the current object through getCurrentInstance, which casts what the base class holds. Geo
 * and channel queries go straight to the channel list given at construction or by setChannels.
 */
package com.garlavo.android.snlive.application;

import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.framework.application.BaseCustomData;
import com.garlavo.android.snlive.bean.Channels;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomData extends BaseCustomData implements Serializable
{
    private static final long serialVersionUID = -4063376061558304932L;

    private Channels mChannels;
    private ArrayList<String> mChannelResId;
    private ArrayList<String> mChannelAuthorizedResId;
    private Channels mChannelsAuthorization;
    private Account mAccount;

    /**
     * The cast throws ClassCastException if the current instance is another BaseCustomData
     * subclass; a null from the base passes through as null.
     */
    public static CustomData getCurrentInstance()
    {
        return (CustomData) BaseCustomData.getCurrentInstance();
    }

    public CustomData(Channels channels) {
        mChannels = channels;
    }

    public void setChannels(Channels mChannels)
    {
        this.mChannels = mChannels;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to it show
     * here too.
     */
    public void setChannelResId(ArrayList<String> id)
    {
        mChannelResId = id;
    }

    public ArrayList<String> getChannelsResId()
    {
        return mChannelResId;
    }

    public void setChannelAuthorizedResId(ArrayList<String> id)
    {
        mChannelAuthorizedResId = id;
    }

    public ArrayList<String> getChannelAuthorizedResId()
    {
        return mChannelAuthorizedResId;
    }

    public Channels getChannelsAuthorization()
    {
        return mChannelsAuthorization;
    }
    
    public void setChannelsAuthorization(Channels channels)
    {
        this.mChannelsAuthorization = channels;
    }

    public void setAccount(Account account)
    {
        mAccount = account;
    }

    public Account getAccount()
    {
        return mAccount;
    }

    /**
     * Both this and getChannels call into mChannels, so a non-null channel list must be set, by
     * the constructor or setChannels, before either is called.
     */
    public boolean isFailedGeo()
    {
        return mChannels.isFailedGeo();
    }

    public Channels.Channel[] getChannels()
    {
        return mChannels.getChannels();
    }

    private AdobePassConfigration mAdobePassConfig;

    public AdobePassConfigration getAdobePassConfig()
    {
        return mAdobePassConfig;
    }

    public void setAdobePassConfig(final AdobePassConfigration adobePassConfig)
    {
        mAdobePassConfig = adobePassConfig;
    }

    public static class Account implements Serializable
    {
        /**
         * A fixed serialVersionUID lets stored accounts still load after compatible changes to
         * this class.
         */
        private static final long serialVersionUID = -4338945337299980801L;

        private String mUserName;

        public void setUserName(String userName)
        {
            mUserName = userName;
        }

        public String getName()
        {
            return mUserName;
        }
    }
}
