/*
 * Holds a play request while the channel's permission is checked, then forwards it to the host
 * activity's listener. playLive or playRewind stores the request in mTempPlayable and branches on
 * the channel's permission: 0 opens a ChannelDetailsFragment as a child dialog, 1 opens sign-in,
 * and 2 shows a no-access alert. The child dialog reports back through onSuccess or onCancel.
 * onSuccess hands the stored request to the listener as a live or rewind play, and onCancel drops
 * it.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.MessageManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.util.FragmentUtil;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;

public class BasePlayableFragment extends SNLiveBaseFragment implements ChannelDetailsFragment.EventsListener {
    /**
     * Set from the activity in onAttach and cleared in onDetach, so the callbacks check it for
     * null.
     */
    private EventsListener mEventsListener;

    /**
     * Either a LivePlayable or a RewindPlayable, or null when nothing is pending; it is also
     * cleared when the view or the fragment is destroyed.
     */
    private Object mTempPlayable;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mEventsListener = (EventsListener) FragmentUtil.convertListener(activity);
    }

    @Override
    public void onDetach() {
        mEventsListener = null;

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        mTempPlayable = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mTempPlayable = null;
        super.onDestroy();
    }

    @Override
    public void onSuccess(ChannelDetailsFragment from) {
        // The pending request is read and cleared first, so one success plays it at most once; a
        // second call finds null and does nothing.
        final Object playable = mTempPlayable;
        mTempPlayable = null;
        if (playable instanceof LivePlayable) {
            if (mEventsListener != null) {
                final LivePlayable live = (LivePlayable) playable;
                mEventsListener.onRequestPlayLive(live.channel);
            }
        }
        else if (playable instanceof RewindPlayable) {
            if (mEventsListener != null) {
                final RewindPlayable rewind = (RewindPlayable) playable;
                mEventsListener.onRequestPlayRewind(rewind.channel, rewind.epg);
            }
        }
    }

    @Override
    public void onCancel(ChannelDetailsFragment from) {
        mTempPlayable = null;
    }

    public final void playLive(Channels.Channel channel) {
        mTempPlayable = new LivePlayable(channel);

        checkChannel(channel);
    }

    public final void playRewind(Channels.Channel channel, Schedule.EPG epg) {
        mTempPlayable = new RewindPlayable(channel, epg);

        checkChannel(channel);
    }

    private void checkChannel(final Channels.Channel ch) {
        final FragmentManager fm = getChildFragmentManager();

        // Values other than 0, 1 and 2 show nothing. Only the 0 branch can lead to onSuccess, so
        // after sign-in or the alert the stored request stays until the next play call, a cancel,
        // or destruction of the view.
        switch (ch.getPermission()) {
            case 0:
                ChannelDetailsFragment.newInstance(ch).show(fm);
                break;

            case 1:
                new SignInDialogFragment().show(fm);
                break;

            case 2:
                SNLiveDialogUtil.showAlertDialog(this,
                        getString(R.string.COMMON_DIALOG_TITLE_ALERT),
                        MessageManager.getInstance().getNoAccessMessage(),
                        new String[]{getString(R.string.COMMON_DIALOG_BUTTON_OK)});
                break;
        }
    }

    /**
     * Immutable holder for a pending live play; the rewind holder below also carries the
     * programme's EPG entry.
     */
    private static class LivePlayable {
        final Channels.Channel channel;

        LivePlayable(final Channels.Channel channel) {
            this.channel = channel;
        }
    }

    private static class RewindPlayable {
        final Channels.Channel channel;
        final Schedule.EPG epg;

        public RewindPlayable(final Channels.Channel channel, final Schedule.EPG epg) {
            this.channel = channel;
            this.epg = epg;
        }
    }

    public interface EventsListener {
        void onRequestPlayLive(Channels.Channel channel);

        void onRequestPlayRewind(Channels.Channel channel, Schedule.EPG epg);
    }
}
