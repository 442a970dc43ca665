/*
 * Tablet channel carousel: the same channel data as the phone list, shown in a looping cover flow
 * whose item sizes come from dimension resources. initComponent creates the adapter and the cover
 * flow together once the activity exists, and starts the selection at the channel count. Taps are
 * reduced to an adapter position, checked for schedule info, tracked and sent through playLive,
 * while selection changes are ignored. When a ChannelsEvent brings a different array, the adapter
 * is set again and the selection is reset.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.assist.AdapterLayout;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.event.ChannelsEvent;
import com.garlavo.android.snlive.ui.helper.ChannelsHelper;
import com.garlavo.android.snlive.ui.widget.SimpleCoverFlow;
import com.garlavo.android.snlive.ui.widget.SimpleLoopCoverFlow;

public class ChannelsFragment_Tablet extends ChannelsFragment_Base {
    private SimpleLoopCoverFlow mCoverFlow;

    private final SimpleLoopCoverFlow.OnItemSelectedListener mOnItemSelectedListener = new SimpleLoopCoverFlow.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final SimpleCoverFlow parent, final View view, final int position) {
            // Do nothing
        }
    };

    private final AdapterLayout.OnItemClickListener mOnItemClickListener = new AdapterLayout.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterLayout parent, View view, int position) {
            final SimpleLoopCoverFlow coverFlow = (SimpleLoopCoverFlow) parent;
            final BaseChannelAdapter adapter = (BaseChannelAdapter) coverFlow.getAdapter();
            // The cover flow's position may run past the channel count; with 8 channels, a tap at
            // 13 maps to position 5 before the helper and the adapter are asked.
            final int adapterPosition = position % adapter.getCount();

            final ChannelsHelper.Info info = adapter.getChannelInfo(adapterPosition);
            if (info != null && info.getSchedule() != null) {
                final Channels.Channel ch = adapter.getItem(adapterPosition);
                final Schedule.EPG epg = info.getEPG();

                trackChannelDetails(ch, epg);

                playLive(ch);
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels_tablet, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onViewCreated, so mAdapter and mCoverFlow stay null until the
        // activity is created.
        initComponent(getView());
    }

    @Override
    public void onEvent(final ChannelsEvent event) {
        // Compares array references before the base class replaces them. A non-null mAdapter also
        // means initComponent has run, so mCoverFlow is set.
        final boolean resized = mAdapter != null && mAdapter.mChannels != event.channels;
        super.onEvent(event);
        // Another length sets the adapter again, which puts channel 0 back in the middle lap.
        if (resized) {
            mCoverFlow.setAdapter(mAdapter);
            mCoverFlow.setSelection(mAdapter.getCount());
        }
    }

    private void initComponent(final View view) {
        final Resources res = getResources();
        final SimpleCoverFlow.SCFConfiguration.Builder builder = new SimpleCoverFlow.SCFConfiguration.Builder();

        // The minimum and maximum item sizes both come from dimension resources and go into the
        // cover flow configuration.
        builder.setMinItemWidth(res.getDimensionPixelSize(R.dimen.channels_item_width));
        builder.setMinItemHeight(res.getDimensionPixelSize(R.dimen.channels_item_height));

        builder.setMaxItemWidth(res.getDimensionPixelSize(R.dimen.channels_item_width_max));
        builder.setMaxItemHeight(res.getDimensionPixelSize(R.dimen.channels_item_height_max));

        mAdapter = new ChannelAdapter();

        mCoverFlow = (SimpleLoopCoverFlow) view.findViewById(R.id.cover_flow);
        mCoverFlow.setConfiguration(builder.build());
        mCoverFlow.setAdapter(mAdapter);
        // Selecting the count lands on channel 0: with 8 channels, position 8 modulo 8 is 0.
        mCoverFlow.setSelection(mAdapter.getCount());
        mCoverFlow.setOnItemClickListener(mOnItemClickListener);
        mCoverFlow.setOnItemSelectedListener(mOnItemSelectedListener);
    }

    private class ChannelAdapter extends BaseChannelAdapter {
        private final ScheduleManager mScheduleManager = ScheduleManager.getInstance();
        private final ChannelsHelper mChannelsHelper = new ChannelsHelper();

        public ChannelAdapter() {
            // Uses the play-state drawable where the phone adapter uses the arrow-state one.
            mChannelsHelper.setUnlockDrawableRes(R.drawable.channels_item_play_state);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Holder holder;
            final View view;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.channels_item_tablet, parent, false);
                holder = new Holder(view);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            final Channels.Channel channel = getItem(position);
            final Schedule schedule = mScheduleManager.getData(channel);

            mChannelsHelper.setViewHolder(holder);
            // The position the cover flow passes goes to the helper as given, while getItem wraps
            // it; rows here set no alternating image level.
            mChannelsHelper.reset(channel, schedule, position, mCurrentTime);

            return view;
        }

        @Override
        public ChannelsHelper.Info getChannelInfo(int position) {
            // Called by the click listener with the already wrapped position.
            return mChannelsHelper.getItem(position);
        }
    }
}
