/*
 * Shows a program guide for one day: a horizontal strip of 48 half-hour time slots above a list
 * with one row per channel, where each row shows the program that overlaps the selected slot. The
 * selected slot, mCurrentTime, is the shared state. Tapping a slot or flinging the channel list
 * goes through selectTime, which updates it and refreshes both lists. Each channel row calls
 * getCurrentEPG, which turns the slot's offsets into absolute times using mStartTime and picks the
 * first overlapping program. Time, channel, schedule and alert change callbacks from the base
 * class just redraw the channel rows.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.application.manager.TypefaceManager;
import com.garlavo.android.snlive.assist.AdapterLayout;
import com.garlavo.android.snlive.assist.HorizFlingAssit;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.ui.widget.AdapterHorizScrollView;
import com.garlavo.android.snlive.util.ViewUtil;

import java.util.ArrayList;

public class ScheduleEPGFragment extends ScheduleEPGFragment_Base {

    private static final String HOUR_12 = "12";

    private static final String ZERO_PAD = "0";

    /**
     * 30 minutes in milliseconds, 1,800,000; a day holds exactly 48 such slots.
     */
    public static final int TIME_MILLIS_ITEM = 30 * 60 * 1000;

    /**
     * Built for each instance, so every fragment has its own 48 slots, indexed 0 to 47.
     */
    private final ArrayList<TimeItem> mTimeItems = TimeItem.createList();

    private LayoutInflater mInflater;

    private AdapterHorizScrollView mTimeList;

    private TimeItem mCurrentTime;

    private ListView mScheduleList;

    /**
     * Base time of the shown day; slot offsets are added to it to get the window compared with
     * program times.
     */
    private long mStartTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_epg, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before any row calls getCurrentEPG, which adds slot offsets to it.
        mStartTime = ScheduleManager.getInstance().convertTime(getDay());
        mCurrentTime = getDefaultTime();
        mInflater = LayoutInflater.from(getActivity());
        // Runs last because setting the adapters and the selection reads mCurrentTime, and the
        // adapters inflate with mInflater.
        initComponent(view);
    }

    private TimeItem getDefaultTime() {
        final int currentDay = ScheduleManager.getInstance().getCurrentDay();

        final Bundle arguments = getArguments();
        // A missing key reads as 0, so slot 0, 12:00a, is chosen unless the caller stores a
        // position; a negative or too large value falls back to the current time.
        final int position = arguments.getInt(Extras.key(K.SCHEDULE.POSITION));

        TimeItem time;
        if (position >= 0 && position < mTimeItems.size()) {
            time = mTimeItems.get(position);
        } else {
            final long currentTime = SessionManager.getInstance().getCurrentTime();
            final long millis = currentTime - ScheduleManager.getInstance().convertTime(currentDay);
            // An out-of-range position falls back to the slot holding the current time. For
            // example, 13:45 into the day is 49,500,000 / 1,800,000 = 27, the 1:30p slot. Just
            // after midnight the current day moves only with the next TimeEvent, so the slot is
            // kept to the last one of that day.
            time = mTimeItems.get(Math.min((int) (millis / TIME_MILLIS_ITEM), mTimeItems.size() - 1));
        }
        return time;
    }

    private void initComponent(View view) {
        mTimeList = (AdapterHorizScrollView) view.findViewById(R.id.schedule_epg_time);
        mTimeList.setOnItemClickListener(mOnItemClickListener_Time);
        mTimeList.setAdapter(new TimeAdapter());

        mTimeList.setOffsetX(getResources().getDimensionPixelSize(R.dimen.schedule_ch_width));
        mTimeList.setSelection(mCurrentTime.index);

        mScheduleList = (ListView) view.findViewById(R.id.schedule_epg_list);
        mScheduleList.setOnItemClickListener(mOnItemClickListener_Schedule);
        mScheduleList.setAdapter(new ScheduleAdapter());

        // Horizontal flings on the channel list report an offset that mOnFlingListener adds to the
        // current slot index.
        HorizFlingAssit flingAssit = new HorizFlingAssit(getActivity());
        flingAssit.setOnFlingListener(mOnFlingListener);
        flingAssit.bindView(mScheduleList);
    }

    @Override
    protected void onTimeChanged() {
        refreshSchedule();
    }

    @Override
    protected void onChannelsChanged() {
        refreshSchedule();
    }

    @Override
    protected void onScheduleChanged() {
        refreshSchedule();
    }

    @Override
    protected void onAlertChanged() {
        refreshSchedule();
    }

    private void selectTime(int index) {
        final TimeAdapter adapter = (TimeAdapter) mTimeList.getAdapter();
        // Indexes outside 0 to 47 are ignored, so a fling past the first or last slot does
        // nothing.
        if (index >= 0 && index < adapter.getCount()) {
            notifyTimePositionChanged(index);
            // mCurrentTime must change before notifyDataSetChanged and refreshSchedule, because
            // the time adapter colors by its index and each row's program lookup uses its window.
            mCurrentTime = adapter.getItem(index);
            mTimeList.setSelection(index);
            adapter.notifyDataSetChanged();
            refreshSchedule();
        }
    }

    private void refreshSchedule() {
        // mScheduleList is null until initComponent runs, so a change callback that comes before
        // the view is built refreshes nothing.
        if (mScheduleList != null) {
            ((BaseAdapter) mScheduleList.getAdapter()).notifyDataSetChanged();
        }
    }

    private AdapterLayout.OnItemClickListener mOnItemClickListener_Time = new AdapterLayout.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterLayout parent, View view, int index) {
            selectTime(index);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener_Schedule = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ScheduleAdapter adapter = (ScheduleAdapter) parent.getAdapter();
            final Schedule.EPG epg = getCurrentEPG(adapter.getItem(position));
            // Clicking a row with no program in the selected slot does nothing.
            if (epg != null) {
                selectEPG(epg);
            }
        }
    };

    private HorizFlingAssit.OnFlingListener mOnFlingListener = new HorizFlingAssit.OnFlingListener() {
        @Override
        public void onFling(int offset) {
            // For example, with 1:30p selected (index 27), an offset of 1 moves to 2:00p and -1
            // moves to 1:00p.
            selectTime(mCurrentTime.index + offset);
        }
    };

    /**
     * A half-hour slot of the day: its position, its label, and its start and end in milliseconds
     * from the day's base time.
     */
    private static class TimeItem {

        final int index;

        final String name;

        final int startTime;

        final int endTime;

        static ArrayList<TimeItem> createList() {
            ArrayList<TimeItem> result = new ArrayList<TimeItem>();

            final int endMillis = 24 * 60 * 60 * 1000;

            int index = 0;
            int startTime = 0;
            int endTime = TIME_MILLIS_ITEM;
            // Slots are added until the day is covered. Since 24 hours divides evenly by 30
            // minutes, the Math.min clamp never shortens the last slot, which runs from 84,600,000
            // to 86,400,000.
            while (startTime < endMillis) {
                result.add(new TimeItem(index, startTime, endTime));
                startTime = endTime;
                endTime = Math.min(endTime + TIME_MILLIS_ITEM, endMillis);

                index++;
            }

            return result;
        }

        private TimeItem(int index, int startTime, int endTime) {
            this.index = index;
            this.startTime = startTime;
            this.endTime = endTime;
            this.name = generateName(startTime);
        }

        private static String generateName(int startTime) {
            // Worked example: startTime 48,600,000 gives 810 minutes, hour 13, so not am; 13 % 12
            // is 1 and the minute is 30, giving 1:30p.
            final int minutes = startTime / (1000 * 60);
            final boolean am = (minutes / 60) < 12;

            String shortHour;
            // Hours 0 and 12 both display as 12, giving 12:00a for slot 0 and 12:00p for slot 24;
            // other hours show modulo 12 with no padding.
            shortHour = (minutes / 60 == 0 || minutes / 60 == 12) ?
                    HOUR_12 : formatTime(minutes / 60 % 12);

            String shortMinute = formatTime(minutes % 60, ZERO_PAD);
            return shortHour + ":" + shortMinute + (am ? "a" : "p");
        }

        private static String formatTime(int time) {
            return formatTime(time, "");
        }

        private static String formatTime(int time, String prefix) {
            // Values under 10 get the prefix, so minutes print as 00 or 30 while hours stay
            // unpadded.
            return time >= 10 ? String.valueOf(time) : prefix + time;
        }
    }

    private class TimeAdapter extends BaseAdapter {

        private final ColorStateList mNormalColor;

        private final ColorStateList mSelectedColor;

        public TimeAdapter() {
            final Resources resources = getResources();
            mNormalColor = resources.getColorStateList(R.color.schedule_epg_time_text_normal_state);
            mSelectedColor = resources.getColorStateList(R.color.schedule_epg_time_text_selected_state);
        }

        @Override
        public int getCount() {
            return mTimeItems.size();
        }

        @Override
        public TimeItem getItem(int position) {
            return mTimeItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.schedule_epg_time_item, parent, false);
            }
            // The cast requires the item layout's root to be a TextView.
            TextView time = (TextView) convertView;
            time.setText(getItem(position).name);
            // Only the slot matching mCurrentTime gets the selected color; every other view is
            // reset, which matters because recycled views keep their old color.
            if (position == mCurrentTime.index) {
                time.setTextColor(mSelectedColor);
            } else {
                time.setTextColor(mNormalColor);
            }
            return convertView;
        }
    }

    private class ScheduleAdapter extends BaseAdapter {

        private final int mNormalColor;

        private final int mDisabledColor;

        ScheduleAdapter() {
            final Resources resources = getResources();
            mNormalColor = resources.getColor(R.color.schedule_channel_text);
            mDisabledColor = resources.getColor(R.color.schedule_channel_text_disabled);
        }

        @Override
        public int getCount() {
            // Rows and channels come from the base class, one channel per row.
            return getChannelsCount();
        }

        @Override
        public Channels.Channel getItem(int position) {
            return getChannel(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.schedule_epg_item, parent, false);
                // The holder caches the child lookups once per inflated row and is stored in the
                // view's tag.
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Channels.Channel channel = getItem(position);
            // A disabled channel shows the lock and the dimmed name color, but its program text is
            // still filled in.
            final boolean channelEnabled = ScheduleEPGFragment.this.isEnabled(channel);
            if (channelEnabled) {
                holder.channle.setTextColor(mNormalColor);
                holder.lock.setVisibility(View.GONE);
            } else {
                holder.channle.setTextColor(mDisabledColor);
                holder.lock.setVisibility(View.VISIBLE);
            }
            holder.channle.setText(channel.getAttrName());
            // Passes position % 2, giving level 0 for even rows and 1 for odd rows.
            ViewUtil.setImageLevel(convertView, position % 2);

            boolean epgEnabled = false;
            int type = 0;

            final Schedule.EPG epg = getCurrentEPG(channel);
            String title = null;
            String description = null;
            String date = null;
            if (epg != null) {
                // selectable decides whether the whole row is enabled, while enabled, combined
                // with the channel's own state, only dims the program texts.
                final EPGState state = getEPGState(epg);
                epgEnabled = state.selectable;
                type = state.type;

                title = epg.computedTitle;
                description = epg.computedDescription;
                date = epg.computedSchedulTime;

                final boolean enabled = state.enabled && channelEnabled;
                holder.title.setEnabled(enabled);
                holder.description.setEnabled(enabled);
                holder.date.setEnabled(enabled);
            }
            // Title and description are shown together in the title view; with no description,
            // only the title is shown.
            String detail = description == null ? title : title + description;

            // Rows with no program in the slot stay disabled, since epgEnabled keeps its false
            // default.
            convertView.setEnabled(epgEnabled);
            // type 4 marks an EPG with an alert set
            holder.alerted.setVisibility(type == EPGState.TYPE_ALERTED ? View.VISIBLE : View.GONE);
            holder.title.setText(detail);
            holder.date.setText(date);
            return convertView;
        }

        private class ViewHolder {

            final View lock;

            final View alerted;

            final TextView channle;

            final TextView title;

            final TextView date;

            final TextView description;

            public ViewHolder(View v) {
                lock = v.findViewById(R.id.lock);
                alerted = v.findViewById(R.id.alerted);
                date = (TextView) v.findViewById(R.id.time);
                title = (TextView) v.findViewById(R.id.title);
                channle = (TextView) v.findViewById(R.id.channle);
                description = (TextView) v.findViewById(R.id.description);

                final TypefaceManager typefaceManager = TypefaceManager.getInstance();
                channle.setTypeface(typefaceManager.getUniversBold());
            }
        }
    }

    /**
     * Returns the first program, in array order, that overlaps the slot window from start up to
     * end. A program starting before the window counts only if it ends after the window starts;
     * one starting inside the window counts whatever its end. For the 1:30p slot, a 1:00p to 2:00p
     * program matches, while one ending exactly at 1:30p or starting at 2:00p does not.
     */
    private Schedule.EPG getCurrentEPG(Channels.Channel channel) {
        Schedule.EPG[] epgs = getEPGs(channel);
        // A null array gives null, which leaves the row without a program.
        if (epgs != null) {
            final TimeItem time = mCurrentTime;
            final long startTime = mStartTime + time.startTime;
            final long endTime = mStartTime + time.endTime;
            for (Schedule.EPG epg : epgs) {
                if (epg.startTime < startTime) {
                    if (epg.endTime > startTime) {
                        return epg;
                    }
                } else if (epg.startTime < endTime) {
                    return epg;
                }
            }
        }
        return null;
    }
}
