/*
 * Shows a row of day titles above a per-day program guide, and swaps the guide fragment when a
 * different day is tapped. The day range is read from config and turned into `mItems`, which
 * `TitleAdapter` renders. Tapping a title calls `showEPG`, which replaces the child fragment and
 * re-highlights the row. The guide reports its scroll time back through `mTimeChangedListener`, so
 * the next guide opens at the same time position. A `DayEvent` rebuilds the dates around the
 * session's current time.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.assist.AdapterLayout;
import com.garlavo.android.snlive.event.DayEvent;
import com.garlavo.android.snlive.ui.widget.AdapterHorizScrollView;
import com.garlavo.android.snlive.util.CalendarUtil;
import com.garlavo.android.snlive.util.CommonUtil;
import com.garlavo.android.snlive.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleFragment extends SNLiveBaseFragment {

    /**
     * Days shown before today when the config holds no usable range.
     */
    private static final int DEFAULT_REWIND_RANGE = 6;

    /**
     * Days shown after today when the config holds no usable range.
     */
    private static final int DEFAULT_FORWARD_RANGE = 7;

    /**
     * One entry per visible day, oldest first; refilled in place by `computeDates`, and read
     * directly by `TitleAdapter`.
     */
    private final ArrayList<TitleItem> mItems = new ArrayList<TitleItem>();

    private AdapterHorizScrollView mTitleList;


    /**
     * Index of today in `mItems`, equal to the number of rewind days.
     */
    private int mStartIndex;

    private int mCount;

    /**
     * Day value of the guide now on screen, compared with `TitleItem.day` to pick the highlighted
     * title.
     */
    private int mCurrentDay;

    /**
     * Last time position reported by the guide fragment; -1 until one is reported, and passed to
     * each new guide.
     */
    private int mTimePosition = -1;

    /**
     * Reused for date arithmetic in the app's time zone; `computeDates` resets it from the session
     * time on each call.
     */
    private Calendar mCalendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getAnalyticsTracker().trackSchedulePage();
        mCurrentDay = 0;
        mCalendar = Calendar.getInstance(CommonUtil.getTimeZone());
        // The range must be read before `computeDates`, which uses `mCount` and `mStartIndex`;
        // both must run before `initComponent`, whose adapter reads `mItems`.
        readScheduleRange();
        computeDates();
        initComponent(view);
    }

    private final void readScheduleRange() {
        int rewind = DEFAULT_REWIND_RANGE;
        int forward = DEFAULT_FORWARD_RANGE;
        // Config value format: "<rewind days>,<forward days>"
        final String range = ConfigManager.getValue("scheduleRange");
        if (range != null) {
            String[] strs = range.split(",");
            if (strs != null && strs.length >= 2) {
                // Each part is parsed with 0 as the fallback, so a part that does not parse counts
                // as zero days.
                rewind = ParseUtil.parseInt(strs[0], 0);
                forward = ParseUtil.parseInt(strs[1], 0);
            }
        }
        // Example with the defaults: 6 + 7 + 1 = 14 titles, with today at index 6.
        mCount = rewind + forward + 1;
        mStartIndex = rewind;
    }

    private void initComponent(View view) {
        mTitleList = (AdapterHorizScrollView) view.findViewById(R.id.schedule_title_list);
        mTitleList.setOnItemClickListener(mOnItemClickListener);
        mTitleList.setAdapter(new TitleAdapter());
        if (DeviceManager.getInstance().isPhone()) {
            // On phones the title row is offset by the `schedule_ch_width` dimension.
            mTitleList.setOffsetX(getResources().getDimensionPixelSize(R.dimen.schedule_ch_width));
        }

        // Opens the guide for ScheduleManager's current day, highlighted at today's index.
        showEPG(ScheduleManager.getInstance().getCurrentDay(), mStartIndex);
    }

    @Override
    protected int getEventBusType() {
        return 1;
    }

    public void onEvent(DayEvent event) {
        // Rebuilds the titles from the new session time; the adapter is only refreshed once the
        // view exists.
        computeDates();
        if (mTitleList != null) {
            ((TitleAdapter) mTitleList.getAdapter()).notifyDataSetChanged();
        }
    }

    private void computeDates() {
        mItems.clear();
        final long current = SessionManager.getInstance().getCurrentTime();
        mCalendar.setTimeInMillis(current);
        // Steps back to the first day, then the loop moves forward one day per item. With
        // `mStartIndex` 6 and a session date of the 10th, items run from the 4th; Calendar handles
        // month changes.
        mCalendar.add(Calendar.DATE, -mStartIndex);
        final ScheduleManager manager = ScheduleManager.getInstance();
        for (int i = 0; i < mCount; i++) {
            TitleItem item = new TitleItem();
            item.day = manager.convertDay(mCalendar.getTimeInMillis());
            item.title = CalendarUtil.getWeek(mCalendar).abbr;
            final String month = CalendarUtil.getMonth(mCalendar).abbr;
            final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            // Month abbreviation, a space, then the day of month.
            item.description = month + " " + day;
            mItems.add(item);
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void showEPG(int day, int position) {
        // Tapping the day already shown does nothing, so the guide is not rebuilt or re-animated.
        if (mCurrentDay != day) {
            mCurrentDay = day;
            final FragmentManager fragmentManager = getChildFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            final ScheduleEPGFragment_Base fragment;
            if (DeviceManager.getInstance().isPhone()) {
                fragment = new ScheduleEPGFragment();
            } else {
                fragment = new ScheduleEPGFragment_Tablet();
            }
            transaction.setCustomAnimations(R.anim.common_enter, R.anim.common_exit);
            fragment.setOnTimePositionListener(mTimeChangedListener);
            Bundle arguments = new Bundle();
            arguments.putInt(Extras.key(K.SCHEDULE.DAY), day);
            // Carries the last reported time position, so the new day opens where the previous
            // guide was scrolled.
            arguments.putInt(Extras.key(K.SCHEDULE.POSITION), mTimePosition);
            fragment.setArguments(arguments);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
            mTitleList.setSelection(position);
            ((TitleAdapter) mTitleList.getAdapter()).notifyDataSetChanged();
        }
    }

    private final AdapterLayout.OnItemClickListener mOnItemClickListener = new AdapterLayout.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterLayout parent, View view, int position) {
            // The adapter's list and the title row share positions, so the position maps straight
            // to its day.
            final TitleItem item = ((TitleAdapter) parent.getAdapter()).getItem(position);
            showEPG(item.day, position);
        }
    };

    private final ScheduleEPGFragment_Base.OnTimePositionChanged mTimeChangedListener = new ScheduleEPGFragment_Base.OnTimePositionChanged() {

        @Override
        public void onTimePositionChanged(int position) {
            // Stored only; it takes effect the next time `showEPG` builds a guide.
            mTimePosition = position;
        }
    };

    private static class TitleItem {

        int day;

        String title;

        String description;

    }

    /**
     * Renders `mItems`, reusing recycled views; the title whose day matches `mCurrentDay` is drawn
     * as selected.
     */
    private class TitleAdapter extends BaseAdapter {

        final LayoutInflater mInflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TitleItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.schedule_title_item, parent, false);
            }
            final TitleItem item = getItem(position);
            ViewUtil.setSelectionLevel(convertView, item.day == mCurrentDay);
            ((TextView) convertView.findViewById(R.id.title)).setText(item.title);
            ((TextView) convertView.findViewById(R.id.description)).setText(item.description);
            return convertView;
        }
    }
}
