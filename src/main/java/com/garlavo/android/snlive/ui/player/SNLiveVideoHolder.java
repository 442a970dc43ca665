/*
 * Reports video playback to an analytics tracker on top of the shared video holder. State
 * callbacks from the base class drive it: opening a video clears the progress flags, and
 * preparation stamps the start time, reads whether the stream is live and sends a begin event.
 * Completion and early release send end events. Progress updates take one of two paths: on-demand
 * video sends one event as playback crosses each quarter mark, and live video sends periodic
 * events timed against the uptime clock. Every event is built from the current request, so
 * setVideoRequest has to run before playback starts.
 */
package com.garlavo.android.snlive.ui.player;

import android.os.SystemClock;

import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.tracker.AnalyticsTracker;
import com.garlavo.android.snlive.tracker.params.VideoParams;
import com.garlavo.android.snlive.ui.widget.SNLiveVideoController;
import com.garlavo.android.snlive.util.ChannelsUtil;
import com.garlavo.api.bean.MVPD;
import com.garlavo.api.manager.impl.NLAPIManager;
import com.garlavo.media.controller.bean.BaseVideoRequest;
import com.garlavo.media.controller.widget.neu.AbstractBaseVideoController;
import com.garlavo.media.controller.widget.neu.AbstractVideoHolder;

public class SNLiveVideoHolder extends AbstractVideoHolder {

    public interface EventsListener {

        public void onCompletion();

    }

    /**
     * Five minutes in milliseconds (300 × 1000), the step by which the live threshold advances.
     */
    private static final long INTERVAL_FIVE_MIN = 300000L;

    private final AnalyticsTracker mAnalyticsTracker;

    private boolean mHasTrack25 = false;

    private boolean mHasTrack50 = false;

    private boolean mHasTrack75 = false;

    private boolean mIsLiveStream;

    private long mVideoStartStamp;

    /**
     * Elapsed-time threshold for the next live check; it starts at 0 and grows by
     * INTERVAL_FIVE_MIN each time the elapsed time passes it.
     */
    private long mLiveVideoStamp;

    private SNLiveVideoRequest mVideoRequest;

    private EventsListener mListener;

    public SNLiveVideoHolder(final AnalyticsTracker tracker) {
        mAnalyticsTracker = tracker;
    }

    public SNLiveVideoController getController() {
        return (SNLiveVideoController) mController;
    }

    @Override
    public void setVideoRequest(BaseVideoRequest request) {
        super.setVideoRequest(request);
        mVideoRequest = (SNLiveVideoRequest) request;
    }

    public void setEventsListener(final EventsListener l) {
        mListener = l;
    }

    @Override
    public void onVideoUpdated(int percent, int position, int duration) {
        super.onVideoUpdated(percent, position, duration);

        if (mIsLiveStream) {
            long uptimeMillis = SystemClock.uptimeMillis();
            long elapsed = uptimeMillis - mVideoStartStamp;
            // Example: the first update after preparation has an elapsed time above 0, so the
            // threshold becomes 300000 without an event. The event fires on the first update past
            // 300000 ms, which moves the threshold to 600000.
            if (elapsed > mLiveVideoStamp) {
                mLiveVideoStamp += trackLiveVideo(elapsed);
            }
        } else {
            trackVideo(percent);
        }
    }

    @Override
    public void onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE state, int... args) {
        super.onVideoStateChanged(state, args);
        switch (state) {
            case VIDEO_OPEN:
                // Milestone flags and the live threshold are cleared for each opened video, so
                // each percentage is reported once per video and live events count from its start.
                mVideoStartStamp = 0;
                mLiveVideoStamp = 0;
                mHasTrack75 = false;
                mHasTrack50 = false;
                mHasTrack25 = false;
                break;
            case VIDEO_PREPARED:
                mVideoStartStamp = SystemClock.uptimeMillis();
                mIsLiveStream = mController.isLive();
                trackOmnitureEvent(VideoParams.TYPE_BEGIN);
                break;
            case VIDEO_COMPLETION:
                trackOmnitureEvent(VideoParams.TYPE_END);
                if (mListener != null) {
                    mListener.onCompletion();
                }
                break;
            case VIDEO_RELEASE_EARLY:
                trackOmnitureEvent(VideoParams.TYPE_EARLY_END);
                break;
            case VIDEO_CLOSED_CAPTION:
                mController.setClosedCaptionVisibile(true);
                break;
        }
    }

    @Override
    protected String getUserID() {
        CustomData.Account account = CustomData.getCurrentInstance().getAccount();
        // The signed-in account name is preferred; without an account the base class's ID is used.
        return account != null ? account.getName() : super.getUserID();
    }

    /**
     * Needs a request with a non-null EPG, since its computedDetails are read without a check.
     * Live streams report a duration of -1, and the provider is null when none is selected.
     */
    private void trackOmnitureEvent(final int type) {
        final SNLiveVideoRequest request = mVideoRequest;
        final String name = request.getChannelSeoName();
        Schedule.EPG epg =  request.getEpg();
        String description = ChannelsUtil.CHANNELS_PREIX + epg.computedDetails;

        final MVPD mvpd = NLAPIManager.getInstance().getSelectedProvider();

        VideoParams params = new VideoParams();
        params.setId(request.getProgramID());
        params.setType(type);
        params.setName(name);
        params.setDesc(description);
        params.setLive(mIsLiveStream);
        params.setDuration(mIsLiveStream ? -1 : mVideoView.getDuration());
        params.setProvider(mvpd != null ? mvpd.getName() : null);

        mAnalyticsTracker.trackVideo(params);
    }

    private void trackVideo(int percent) {
        // The else-if chain sends at most one milestone per update, so a jump from 10 to 80
        // percent sends the 25 event now and the 50 and 75 events on the next two updates.
        if (percent >= 25 && !mHasTrack25) {
            mHasTrack25 = true;
            trackOmnitureEvent(VideoParams.TYPE_25);
        } else if (percent >= 50 && !mHasTrack50) {
            mHasTrack50 = true;
            trackOmnitureEvent(VideoParams.TYPE_50);
        } else if (percent >= 75 && !mHasTrack75) {
            mHasTrack75 = true;
            trackOmnitureEvent(VideoParams.TYPE_75);
        }
    }

    private long trackLiveVideo(long time) {
        // Always returns the full interval, whether or not an event was sent, so the caller's
        // threshold advances by five minutes per call.
        long result = INTERVAL_FIVE_MIN;
        if (time >= INTERVAL_FIVE_MIN) {
            trackOmnitureEvent(VideoParams.TYPE_UPDATE_5);
        }
        return result;
    }
}
