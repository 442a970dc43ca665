/*
 * Carries an array of Channels.Channel values in a single public field.
 */
package com.garlavo.android.snlive.event;

import com.garlavo.android.snlive.bean.Channels;

public class ChannelsEvent {
    public Channels.Channel[] channels;
}
