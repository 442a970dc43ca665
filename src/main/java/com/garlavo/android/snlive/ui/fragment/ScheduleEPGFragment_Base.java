/*
 * Turns a channel schedule for one day into per-program states and reacts when the user picks a
 * program, for subclasses that draw the grid. onViewCreated takes snapshots of the current time,
 * the channel list, the rewind window, the day and the alert set, and bus events later replace
 * each snapshot before calling the matching abstract hook. getEPGState classifies a program
 * against the current time and the rewind window, and selectEPG acts on that class by playing,
 * rewinding or opening an alert dialog. Alert changes go through AlertManager, and the local alert
 * set is reread only on view creation and on AlertDataEvent.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.database.AlertDatabase;
import com.garlavo.android.snlive.application.manager.AlertManager;
import com.garlavo.android.snlive.application.manager.ChannelManager;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.event.AlertDataEvent;
import com.garlavo.android.snlive.event.ChannelsEvent;
import com.garlavo.android.snlive.event.ScheduleEvent;
import com.garlavo.android.snlive.event.TimeEvent;
import com.garlavo.android.snlive.tracker.params.ChannelDetailsParams;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;

import java.util.HashMap;
import java.util.HashSet;

public abstract class ScheduleEPGFragment_Base extends BasePlayableFragment {

    /**
     * Twelve hours in milliseconds (43,200,000), used when the dvrPlaybackTime config value is
     * missing or empty.
     */
    private static final int DEFAULT_REWIND_GAME_DURATION = 60 * 60 * 12 * 1000;

    /**
     * A single static instance returned by every getEPGState call, shared by all instances of all
     * subclasses, so callers must read its fields before the next call overwrites them.
     */
    private static final EPGState TEMP_STATE = new EPGState();

    private Channels.Channel[] mChannels;

    private long mCurrentTime;

    private int mDay;

    private long mRewindGameDuration;

    private OnTimePositionChanged mTimePositionChanged;

    /**
     * Local copy of the alerts from AlertManager, refilled by resetAlerts and queried by
     * isAlerted.
     */
    private final HashSet<AlertDatabase.Alert> mAlerts = new HashSet<>();

    private final HashMap<String, Object> mReferences = new HashMap<>();

    /**
     * The super call comes first, then the snapshots, so the subclass hooks and getters see filled
     * fields only after this returns.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCurrentTime = SessionManager.getInstance().getCurrentTime();
        mChannels = ChannelManager.getInstance().getChannels();
        mRewindGameDuration = formatGameRewindTime();
        readArguments();
        resetAlerts();
    }

    /**
     * The day defaults to ScheduleManager's current day, and a day in the arguments replaces it
     * only if the key is present.
     */
    private void readArguments() {
        Bundle args = getArguments();
        mDay = ScheduleManager.getInstance().getCurrentDay();
        if (args != null) {
            mDay = args.getInt(Extras.key(K.SCHEDULE.DAY), mDay);
        }
    }

    /**
     * Clears the local caches before the superclass tears down the view.
     */
    @Override
    public void onDestroyView() {
        mAlerts.clear();
        mReferences.clear();
        super.onDestroyView();
    }

    @Override
    protected final int getEventBusType() {
        return 1;
    }

    /**
     *
     * Handle {@link com.garlavo.android.snlive.event.TimeEvent}.
     *
     * @param event The time happened.
     */
    public final void onEvent(TimeEvent event) {
        // The new time is stored before the hook runs, so getEPGState in onTimeChanged already
        // classifies against it.
        mCurrentTime = event.currentTime;
        onTimeChanged();
    }

    /**
     *
     * Handle the {@link com.garlavo.android.snlive.event.ChannelsEvent}.
     *
     * @param event The event changed.
     */
    public final void onEvent(ChannelsEvent event) {
        mChannels = event.channels;
        onChannelsChanged();
    }

    /**
     *
     * Handle the {@link ScheduleEvent}.
     *
     * @param event The event changed.
     */
    public final void onEvent(ScheduleEvent event) {
        // The reference is stored only for events about this fragment's day, but the hook runs for
        // every schedule event.
        if (event.day == mDay) {
            mReferences.put(event.key, event.reference);
        }
        onScheduleChanged();
    }

    /**
     *
     * Handle the{@link com.garlavo.android.snlive.event.AlertDataEvent AlertDataEvent}.
     *
     * @param event The event changed.
     */
    public final void onEvent(AlertDataEvent event) {
        // The alert set is reread before the hook so isAlerted in onAlertChanged sees the new
        // alerts.
        resetAlerts();
        onAlertChanged();
    }

    protected abstract void onTimeChanged();

    protected abstract void onChannelsChanged();

    protected abstract void onScheduleChanged();

    protected abstract void onAlertChanged();

    protected final int getDay() {
        return mDay;
    }

    protected final long getCurrentTime() {
        return mCurrentTime;
    }

    /**
     * The index must lie in 0 to getChannelsCount() - 1 and is not checked.
     */
    protected final Channels.Channel getChannel(int index) {
        return mChannels[index];
    }

    protected final int getChannelsCount() {
        return mChannels.length;
    }

    /**
     * Returns null when ScheduleManager has no schedule for this channel on this fragment's day.
     */
    protected final Schedule.EPG[] getEPGs(Channels.Channel channel) {
        ScheduleManager manager = ScheduleManager.getInstance();
        Schedule schedule = manager.getData(channel, mDay);
        return schedule != null ? schedule.epgs : null;
    }

    /**
     * True only when getPermission returns 0.
     */
    protected final boolean isEnabled(Channels.Channel channel) {
        return channel.getPermission() == 0;
    }

    /**
     * Both ends are inclusive: a program running 20:00 to 22:00 is current at 20:00 and at 22:00.
     * Past programs are measured from their start, not their end, so with a 12 hour window a
     * program that started 10 hours ago is rewind and one that started 13 hours ago is expired.
     * Future programs are alerted or upcoming, not enabled but still selectable.
     */
    protected final EPGState getEPGState(Schedule.EPG epg) {
        EPGState state = TEMP_STATE;
        if (mCurrentTime >= epg.startTime && mCurrentTime <= epg.endTime) {
            state.type = EPGState.TYPE_CURRENT;
            state.enabled = true;
            state.selectable = true;
        } else if (mCurrentTime >= epg.startTime) {
            if (mCurrentTime - epg.startTime <= mRewindGameDuration) {
                state.type = EPGState.TYPE_REWIND;
                state.enabled = true;
                state.selectable = true;
            } else {
                state.type = EPGState.TYPE_EXPIRED;
                state.enabled = false;
                state.selectable = false;
            }
        } else {
            if (isAlerted(epg)) {
                state.type = EPGState.TYPE_ALERTED;
            } else {
                state.type = EPGState.TYPE_UPCOMING;
            }
            state.enabled = false;
            state.selectable = true;
        }
        return state;
    }

    /**
     * Tracking runs first for every selection, whatever the state. Expired programs fall to the
     * default branch and return false, and every other state returns true after acting.
     */
    protected final boolean selectEPG(final Schedule.EPG epg) {

        trackEPGSelected(epg);

        // The state is computed from the current time right now, so it can differ from the state
        // the grid last drew.
        switch (getEPGState(epg).type) {
            case EPGState.TYPE_UPCOMING:
                String message = getString(R.string.ALERT_NOTIFY_PROGRAM_START,
                        AlertManager.getInstance().getAlarmLeadingMinutes());
                SNLiveDialogUtil.showAlertDialog(this,
                        getString(R.string.ALERT_NOTIFY_ME), message,
                        new String[]{
                                getString(R.string.COMMON_DIALOG_BUTTON_OK),
                                getString(R.string.COMMON_DIALOG_BUTTON_CANCEL)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button adds the alert, and the local set
                                // changes only when an AlertDataEvent arrives.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    addAlert(epg);
                                }
                            }
                        });
                return true;
            case EPGState.TYPE_CURRENT: {
                // The channel is looked up by the program's channel id rather than taken from the
                // grid row.
                Channels.Channel channel = ChannelManager.getInstance()
                        .getChannel(epg.computedChannelId);
                playLive(channel);
                return true;
            }
            case EPGState.TYPE_REWIND: {
                Channels.Channel channel = ChannelManager.getInstance()
                        .getChannel(epg.computedChannelId);
                playRewind(channel, epg);
                return true;
            }
            case EPGState.TYPE_ALERTED:
                SNLiveDialogUtil.showAlertDialog(this,
                        getString(R.string.ALERT_ALREADY_SET), getString(R.string.ALERT_NOTIFY_PREVIOUS),
                        new String[]{
                                getString(R.string.ALERT_REMOVE),
                                getString(R.string.COMMON_DIALOG_BUTTON_OK)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed for every button, and only the positive
                                // one removes the alert.
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    removeAlert(epg);
                                }
                            }
                        });
                return true;
            default:
                return false;
        }
    }

    /**
     * Answers from the local snapshot, so an alert added through AlertManager shows here only
     * after the next AlertDataEvent.
     */
    protected boolean isAlerted(Schedule.EPG epg) {
        return mAlerts.contains(epg.computedAlert);
    }

    protected void addAlert(Schedule.EPG epg) {
        AlertManager.getInstance().add(epg.computedAlert);
    }

    protected void removeAlert(Schedule.EPG epg) {
        AlertManager.getInstance().remove(epg.computedAlert);
    }

    private void trackEPGSelected(Schedule.EPG epg) {
        Channels.Channel channel = ChannelManager.getInstance().getChannel(epg.computedChannelId);
        // Nothing is tracked when the program's channel id has no channel in ChannelManager.
        if (channel != null) {
            ChannelDetailsParams params = new ChannelDetailsParams();
            params.setName(channel.getFormatSeoName());
            params.setEpgDescription(epg.computedDetails);
            /** track epg selected event. */
            getAnalyticsTracker().trackScheduleEpg(params);
        }
    }

    /**
     * Holds one listener, and a later call replaces it; passing null turns notifications off.
     */
    public void setOnTimePositionListener(OnTimePositionChanged listener) {
        mTimePositionChanged = listener;
    }

    /**
     * Does nothing while no listener is set.
     */
    protected void notifyTimePositionChanged(int position) {
        if (mTimePositionChanged != null) {
            mTimePositionChanged.onTimePositionChanged(position);
        }
    }

    private void resetAlerts() {
        mAlerts.clear();
        HashSet<AlertDatabase.Alert> alerts = AlertManager.getInstance().get();
        // A null result from AlertManager leaves the set empty rather than failing.
        if (alerts != null) {
            mAlerts.addAll(alerts);
        }
    }

    /**
     * The config value is hours and may be fractional: "1.5" gives 1.5 × 3,600,000 = 5,400,000 ms.
     * Float.valueOf throws NumberFormatException for text that is not a number, and that exception
     * leaves onViewCreated.
     */
    private long formatGameRewindTime() {
        long rewindTime;

        /** config dvrPlaybackTime is given in hours. */
        String hours = ConfigManager.getValue("dvrPlaybackTime");
        if (hours != null && hours.length() > 0) {
            rewindTime = (long)(Float.valueOf(hours) * 60L *60L * 1000L);
        } else {
            rewindTime = DEFAULT_REWIND_GAME_DURATION;
        }

        return rewindTime;
    }

    /**
     * Filled by getEPGState; enabled marks a program that can play now, while selectable also
     * covers future programs that open the alert dialog.
     */
    protected static final class EPGState {

        public static final int TYPE_EXPIRED = 0;

        public static final int TYPE_REWIND = 1;

        public static final int TYPE_CURRENT = 2;

        public static final int TYPE_UPCOMING = 3;

        public static final int TYPE_ALERTED = 4;

        public int type;

        public boolean enabled;

        public boolean selectable;

    }

    /**
     * Receives positions passed to notifyTimePositionChanged by subclasses.
     */
    public interface OnTimePositionChanged {

        void onTimePositionChanged(int position);

    }

}
