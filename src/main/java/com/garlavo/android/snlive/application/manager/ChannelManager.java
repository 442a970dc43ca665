/*
 * Keeps the raw channel list, an id-to-channel map and a display array in which channels the user
 * can watch come first. The constructor, every later createInstance call and each AccountEvent run
 * buildChannels. An AccountEvent posts a ChannelsEvent only when a permission or a slot changed.
 * Access depends on AdobePass or NLAPIManager login state and on the authorization data in
 * CustomData. AdobePassManager must be created before this class.
 */
package com.garlavo.android.snlive.application.manager;

import android.content.Context;

import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.android.snlive.event.ChannelsEvent;
import com.garlavo.api.manager.impl.NLAPIManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelManager {
    private static final boolean SORT = true;
    private static ChannelManager sInstance;
    /**
     * Length of the display array; it always equals the raw list length after setChannels.
     */
    private int mLength;
    private Channels.Channel[] mChannels;
    private Channels.Channel[] mRawChannels;
    /**
     * Keys are channel ids, values are the raw channel objects; later lists replace the entries.
     */
    private final HashMap<String, Channels.Channel> mChannelsMap;

    private ChannelManager(Context context) {
        EventBus.getDefault().register(this);

        CustomData customData = CustomData.getCurrentInstance();
        Channels.Channel[] channels = customData.getChannels();
        HashMap<String, Channels.Channel> channelsMap = new HashMap<String, Channels.Channel>();
        int length = channels.length;
        Channels.Channel channel;

        for (int i = 0; i < length; i++) {
            channel = channels[i];
            // Each channel records its position in the raw list.
            channel.setIndex(i);
            channelsMap.put(channel.getId(), channel);
        }

        mLength = length;
        // Reallocated only when a polled list has another length. This same array is returned by
        // getChannels and sent in ChannelsEvent, so holders see each rebuild in place.
        mChannels = new Channels.Channel[length];
        mRawChannels = channels;
        mChannelsMap = channelsMap;

        buildChannels();
    }

    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChannelManager(context);
        } else {
            // A later splash run in the same process loaded a new list.
            sInstance.setChannels(CustomData.getCurrentInstance().getChannels());
            sInstance.buildChannels();
        }
    }

    public static ChannelManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    /**
     * Swaps the array used by the next rebuild; getChannel then hands out the new objects.
     */
    public void setChannels(Channels.Channel[] channels) {
        mRawChannels = channels;
        mChannelsMap.clear();
        for (int i = 0; i < channels.length; i++) {
            channels[i].setIndex(i);
            mChannelsMap.put(channels[i].getId(), channels[i]);
        }
        // When the lengths match, the old array is kept. The next build writes every slot, because
        // the two passes together place each raw channel once.
        if (channels.length != mLength) {
            mLength = channels.length;
            mChannels = new Channels.Channel[mLength];
        }
    }

    public Channels.Channel[] getChannels() {
        return mChannels;
    }

    public Channels.Channel getChannel(String id) {
        return mChannelsMap.get(id);
    }

    public void onEvent(AccountEvent event) {
        if (buildChannels()) {
            ChannelsEvent channelsEvent = new ChannelsEvent();
            // The event carries the same array that getChannels returns, not a copy.
            channelsEvent.channels = mChannels;
            EventBus.getDefault().post(channelsEvent);
        }
    }

    // Permission: 0 = accessible, 1 = needs log in, 2 = no access.
    // Accessible channels are placed first, the rest follow in raw order.
    private boolean buildChannels() {
        int length = mLength;
        Channels.Channel[] channels = mChannels;
        Channels.Channel[] rawChannels = mRawChannels;

        AdobePassManager adobePassManager = AdobePassManager.getInstance();
        // In AdobePass mode, login state and free channels come from AdobePass data, not from
        // NLAPIManager.
        boolean showAdobePass = adobePassManager.usingAdobePass();

        boolean isAuthenticated;
        if (showAdobePass) {
            isAuthenticated = SNLiveAdobepassAccount.getInstance().isLogin();
        } else {
            isAuthenticated = NLAPIManager.getInstance().isAuthenticated();
        }
        int permission;
        Channels.Channel rawChannel;
        int index = 0;
        boolean changed = false;
        // The authorization map is built again on each call from the current CustomData.
        HashMap<String, Boolean> mChannelAuthorization = getChannelAuthorization();
        for (int i = 0; i < length; i++) {
            rawChannel = rawChannels[i];
            // Rules are checked in this order: a free flag; in AdobePass mode, no resource id,
            // which is false until resource info is set; not logged in gives 1; explicitly
            // authorized gives 0; anything else, including ids missing from the map, gives 2.
            if (rawChannel.isFree()) {
                permission = 0;
            } else if (showAdobePass && adobePassManager.isFree(rawChannel.getId())) {
                permission = 0;
            } else if (!isAuthenticated) {
                permission = 1;
            } else if (Boolean.TRUE.equals(mChannelAuthorization.get(rawChannel.getId()))) { //is login now
                permission = 0;
            } else {
                permission = 2;
            }
            // A permission change counts as a change even when the order stays the same.
            if (rawChannel.getPermission() != permission) {
                changed = true;
                rawChannel.setPermission(permission);
            }
            if (permission == 0) {
                if (channels[index] != rawChannel) {
                    channels[index] = rawChannel;
                    changed = true;
                }
                index++;
            }
        }
        // The second pass appends every channel that is not accessible, in raw order. Example: raw
        // [A=0, B=2, C=0] becomes [A, C, B].
        if (index < length) {
            for (int i = 0; i < length; i++) {
                rawChannel = rawChannels[i];
                if (rawChannel.getPermission() != 0) {
                    if (channels[index] != rawChannel) {
                        channels[index] = rawChannel;
                        changed = true;
                    }
                    index++;
                }
            }
        }

        return changed;
    }

    private HashMap<String, Boolean> getChannelAuthorization() {
        HashMap<String, Boolean> channelAuthorization = new HashMap<String, Boolean>();
        // May be null, in which case AdobePass resource ids alone decide.
        Channels mlb = CustomData.getCurrentInstance().getChannelsAuthorization();
        ArrayList<String> mAuthorizedResId = CustomData.getCurrentInstance().getChannelAuthorizedResId();
        boolean showAdobePass = AdobePassManager.getInstance().usingAdobePass();
        AdobePassManager adobePassManager = AdobePassManager.getInstance();
        if (mlb != null && mlb.getChannels() != null) {
            for (Channels.Channel channel : mlb.getChannels()) {
                // In AdobePass mode, a channel is authorized when its resource id is in the
                // authorized list; otherwise, the channel's own no-access flag decides.
                if (showAdobePass && mAuthorizedResId != null) {
                    boolean authorized = mAuthorizedResId.contains(
                            adobePassManager.getResoucesID(channel.getId()));
                    channelAuthorization.put(channel.getId(), authorized);
                } else {
                    boolean no_access = channel.isNoAccess();
                    channelAuthorization.put(channel.getId(), !no_access);
                }
            }
        } else if (showAdobePass && mAuthorizedResId != null) {
            // Without an authorization list, every current channel is checked against the
            // authorized resource ids.
            for (Channels.Channel channel : CustomData.getCurrentInstance().getChannels()) {
                boolean authorized = mAuthorizedResId.contains(
                        adobePassManager.getResoucesID(channel.getId()));
                channelAuthorization.put(channel.getId(), authorized);
            }
        }
        return channelAuthorization;
    }

}
