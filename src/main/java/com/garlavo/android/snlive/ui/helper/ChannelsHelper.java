/*
 * Binds one channel row into a shared view holder and caches, per list position, the schedule,
 * time and current EPG entry used for that row. `setViewHolder` must be called before `reset`.
 * `reset` looks up the EPG again only when the row's schedule object or time differs from the
 * cached ones, and `getItem` lets callers read the cached entry back.
 */
package com.garlavo.android.snlive.ui.helper;

import android.util.SparseArray;
import android.view.View;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.ui.fragment.ChannelsFragment_Base;
import com.garlavo.android.snlive.util.ChannelsUtil;

public class ChannelsHelper {

    /**
     * Keyed by list position; sized to the channel count from `CustomData`.
     */
    private final SparseArray<Info> mInfoList;

    private ChannelsFragment_Base.Holder mHolder;

    /**
     * Drawable shown for unlocked channels; stays -1 until `setUnlockDrawableRes` is called.
     */
    private int mUnlockResId = -1;

    public ChannelsHelper() {
        final int count = CustomData.getCurrentInstance().getChannels().length;
        mInfoList = new SparseArray<Info>(count);
    }

    public void setViewHolder(ChannelsFragment_Base.Holder holder) {
        // Rejects null here, because `reset` dereferences the holder without checking.
        if (holder == null) {
            throw new RuntimeException("Holder can not be null.");
        }
        mHolder = holder;
    }

    public void setUnlockDrawableRes(int resId) {
        mUnlockResId = resId;
    }

    public void reset(Channels.Channel channel, Schedule schedule, int position, long time) {
        // Any nonzero permission counts as locked and shows the locker drawable.
        final boolean locked = channel.getPermission() != 0;

        mHolder.title.setText(channel.getAttrName());
        mHolder.lock.setImageResource(locked ? R.drawable.channels_item_locker : mUnlockResId);

        Info info = mInfoList.get(position);
        // First bind of this position creates the cache entry and computes its EPG.
        if (info == null) {
            info = new Info();
            info.schedule = schedule;
            info.time = time;
            info.epg = ChannelsUtil.getCurrentEpg(schedule, time);
            mInfoList.put(position, info);
        } else {
            // `isChanged` also copies the new schedule and time into the cached entry, so a later
            // call with the same values skips the lookup.
            if (isChanged(info, schedule, position, time)) {
                info.epg = ChannelsUtil.getCurrentEpg(schedule, time);
            }
        }

        final Schedule.EPG epg = info.epg;
        // A null schedule means the row's data has not loaded yet, so the spinner is shown and the
        // text fields are cleared.
        final boolean loading = schedule == null;
        String description = null;
        String scheduleTime = null;
        if (epg != null) {
            description = epg.computedText;
            scheduleTime = epg.computedSchedulTime;
        }
        mHolder.detailsTitle.setText(description);
        mHolder.detailsDate.setText(scheduleTime);

        mHolder.loading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public Info getItem(int position) {
        return mInfoList.get(position);
    }

    /**
     * Compares the schedule by reference, not by content; a new object with equal data still
     * counts as a change.
     */
    private boolean isChanged(Info info, Schedule schedule, int position, long time) {
        boolean changed = false;
        if (info.schedule != schedule) {
            info.schedule = schedule;
            changed = true;
        }
        if (info.time != time) {
            info.time = time;
            changed = true;
        }
        return changed;
    }

    /**
     * Cached row state, readable but set only by `ChannelsHelper`.
     */
    public static final class Info {

        private Schedule schedule;

        private long time;

        private Schedule.EPG epg;

        public Schedule getSchedule() {
            return schedule;
        }

        public Schedule.EPG getEPG() {
            return epg;
        }
    }
}
