/*
 * Shared base for the phone and tablet channel screens. It keeps the current time and the adapter,
 * refreshes the adapter on time, schedule, account and channel-list events, and reports channel
 * taps to analytics. Subclasses create the concrete BaseChannelAdapter and assign it to mAdapter.
 * Until then, events only update mCurrentTime and skip the refresh.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.ChannelManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.android.snlive.event.ChannelsEvent;
import com.garlavo.android.snlive.event.ScheduleEvent;
import com.garlavo.android.snlive.event.TimeEvent;
import com.garlavo.android.snlive.tracker.params.ChannelDetailsParams;
import com.garlavo.android.snlive.ui.helper.ChannelsHelper;

public abstract class ChannelsFragment_Base extends BasePlayableFragment {
    protected BaseChannelAdapter mAdapter;
    /**
     * Seeded from SessionManager when the view is created and updated by each TimeEvent; rows read
     * it when they are drawn.
     */
    protected long mCurrentTime;

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);

        getAnalyticsTracker().trackLiveNowPage();

        mCurrentTime = SessionManager.getInstance().getCurrentTime();
    }

    @Override
    protected int getEventBusType() {
        return 1;
    }

    public void onEvent(TimeEvent event) {
        // The new time is stored before the notify, so rows that rebind use it.
        mCurrentTime = event.currentTime;
        notifyDataSetChanged();
    }

    public void onEvent(ScheduleEvent event) {
        notifyDataSetChanged();
    }

    public void onEvent(AccountEvent event) {
        notifyDataSetChanged();
    }

    // A polled list of another length comes in a new array.
    public void onEvent(ChannelsEvent event) {
        if (mAdapter != null) {
            // Replacing the array reference changes getCount for the next layout pass.
            mAdapter.mChannels = event.channels;
        }
        notifyDataSetChanged();
    }

    protected void trackChannelDetails(final Channels.Channel ch, final Schedule.EPG epg) {
        final ChannelDetailsParams params = new ChannelDetailsParams();
        params.setName(ch.getFormatSeoName());
        // A channel with no EPG is tracked with a null description.
        params.setEpgDescription(epg != null ? epg.computedDetails : null);
        getAnalyticsTracker().trackChannels(params);
    }

    protected void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected abstract class BaseChannelAdapter extends BaseAdapter {
        protected Channels.Channel[] mChannels;
        protected final LayoutInflater mInflater;

        public BaseChannelAdapter() {
            // Starts with the manager's current channels; later lists arrive through
            // onEvent(ChannelsEvent).
            mChannels = ChannelManager.getInstance().getChannels();
            mInflater = getActivity().getLayoutInflater();
        }

        @Override
        public final int getCount() {
            return mChannels.length;
        }

        @Override
        public final Channels.Channel getItem(int position) {
            // Positions wrap around the channel count, so a looping view may pass positions past
            // the end: with 10 channels, position 23 gives channel 3 and id 3.
            return mChannels[position % getCount()];
        }

        @Override
        public final long getItemId(int position) {
            return position % getCount();
        }

        /**
         * Returning null by default makes taps do nothing; subclasses return their helper's info.
         */
        public ChannelsHelper.Info getChannelInfo(final int position) {
            return null;
        }
    }

    public static final class Holder {
        public final View loading;
        public final ImageView lock;
        public final TextView title;
        public final View detailsContainer;
        public final TextView detailsTitle;
        public final TextView detailsDate;

        /**
         * Looks the row views up once, so recycled rows reuse them through the view tag.
         */
        Holder(View view) {
            this.loading = view.findViewById(R.id.loading);
            this.lock = (ImageView) view.findViewById(R.id.lock);
            this.title = (TextView) view.findViewById(R.id.title);

            this.detailsContainer = view.findViewById(R.id.content);
            this.detailsTitle = (TextView) view.findViewById(R.id.content_title);
            this.detailsDate = (TextView) view.findViewById(R.id.content_date);
        }
    }
}
