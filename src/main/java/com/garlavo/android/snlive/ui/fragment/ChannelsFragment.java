/*
 * Phone channel list: a ListView backed by ChannelAdapter, where a shared ChannelsHelper fills
 * each row from the channel, its schedule and the current time kept by ChannelsFragment_Base. A
 * tap on a row whose helper info has a schedule is tracked, then goes through playLive, which runs
 * the permission check in BasePlayableFragment.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.ui.helper.ChannelsHelper;
import com.garlavo.android.snlive.util.ViewUtil;

public class ChannelsFragment extends ChannelsFragment_Base {
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final BaseChannelAdapter adapter = (BaseChannelAdapter) parent.getAdapter();
            final ChannelsHelper.Info info = adapter.getChannelInfo(position);
            // Rows with no helper info or no schedule ignore the tap.
            if (info != null && info.getSchedule() != null) {
                final Channels.Channel ch = adapter.getItem(position);
                final Schedule.EPG epg = info.getEPG();

                trackChannelDetails(ch, epg);

                playLive(ch);
            }
        }
    };

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        initComponent(view);
    }

    private void initComponent(final View view) {
        final ListView list = (ListView) view.findViewById(R.id.list_view);

        // mAdapter is assigned here so the base class's event handlers can swap channels and
        // refresh the list.
        list.setAdapter(mAdapter = new ChannelAdapter());
        list.setOnItemClickListener(mOnItemClickListener);
    }

    private final class ChannelAdapter extends BaseChannelAdapter {
        private final ScheduleManager mScheduleManager = ScheduleManager.getInstance();
        private final ChannelsHelper mChannelsHelper = new ChannelsHelper();

        public ChannelAdapter() {
            mChannelsHelper.setUnlockDrawableRes(R.drawable.channels_item_arrow_state);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Holder holder;
            final View view;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.channels_item, parent, false);
                holder = new Holder(view);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            // Passes 0 for even positions and 1 for odd ones, so neighbouring rows alternate.
            ViewUtil.setImageLevel(view, position % 2);

            final Channels.Channel channel = getItem(position);
            final Schedule schedule = mScheduleManager.getData(channel);

            // One helper serves every row. It is pointed at this row's holder before being reset
            // with the row's channel, schedule, position and time.
            mChannelsHelper.setViewHolder(holder);
            mChannelsHelper.reset(channel, schedule, position, mCurrentTime);

            return view;
        }

        @Override
        public ChannelsHelper.Info getChannelInfo(int position) {
            // Looks up the info the helper keeps for this position; the click listener uses it to
            // decide whether a tap plays.
            return mChannelsHelper.getItem(position);
        }
    }
}
