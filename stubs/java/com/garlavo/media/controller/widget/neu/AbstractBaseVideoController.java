/*
 * Stand-in for the player library's base video controller (com.garlavo.media), a library that
 * can't be had here, written from the app's controller: the controls laid over the video view,
 * found by the ids the subclass hands over in getControllerResources(). Pause/resume, seek bar,
 * bitrate popup, to-live, full screen, closed captions, loading, buffering, error text, and a
 * control bar that hides itself after a timeout. The holder tells it what the video does.
 */
package com.garlavo.media.controller.widget.neu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlavo.media.controller.bean.BaseVideoRequest;
import com.garlavo.media.controller.widget.LoadingVideo;
import com.garlavo.media.controller.widget.res.ControllerResources;
import com.garlavo.media.core.widget.VideoView;

import java.util.Locale;

public abstract class AbstractBaseVideoController extends FrameLayout implements View.OnClickListener {

    /**
     * What the holder reports to onVideoStateChanged. The stand-in decodes no captions, so it never
     * reports VIDEO_CLOSED_CAPTION.
     */
    public enum VIDEO_STATE {
        VIDEO_OPEN,
        VIDEO_PREPARED,
        VIDEO_PLAYING,
        VIDEO_PAUSED,
        VIDEO_COMPLETION,
        VIDEO_RELEASE_EARLY,
        VIDEO_ERROR,
        VIDEO_CLOSED_CAPTION
    }

    /**
     * Asked when play is pressed while no stream is open (released or failed); true if the app
     * opens one again.
     */
    public interface OnRequestRestartListener {
        public boolean onRequestRestart();
    }

    private static final long CONTROL_BAR_TIMEOUT = 5000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ControllerResources mResources;

    private VideoView mVideoView;

    private BaseVideoRequest mRequest;

    private OnRequestRestartListener mRestartListener;

    private PopupWindow mBitratePopup;

    private boolean mLoading;

    private boolean mFullScreen;

    private boolean mTracking;

    private View mError;
    private View mToLive;
    private View mOverlay;
    private View mBitrate;
    private View mLoadingView;
    private View mBuffering;
    private SeekBar mSeekBar;
    private View mFullScreenView;
    private View mControlBar;
    private View mClosedCaption;
    private View mPauseResume;
    private TextView mCurrentTime;
    private TextView mDurationTime;
    private TextView mBitrateText;

    private final Runnable mHideControlBar = new Runnable() {
        @Override
        public void run() {
            hideControlBar();
        }
    };

    public AbstractBaseVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract ControllerResources getControllerResources();

    /**
     * The extra button and extra message are left as the layout has them: the stand-in gives them
     * no role.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mResources = getControllerResources();
        ControllerResources.Id id = mResources.id;
        mError = findViewById(id.error);
        mToLive = findViewById(id.toLive);
        mOverlay = findViewById(id.overlay);
        mBitrate = findViewById(id.bitrate);
        mLoadingView = findViewById(id.loading);
        mBuffering = findViewById(id.buffering);
        mSeekBar = (SeekBar) findViewById(id.seekBar);
        mFullScreenView = findViewById(id.fullScreen);
        mControlBar = findViewById(id.controlBar);
        mClosedCaption = findViewById(id.closedCaption);
        mPauseResume = findViewById(id.pauseResume);
        mCurrentTime = (TextView) findViewById(id.currentTime);
        mDurationTime = (TextView) findViewById(id.durationTime);
        mBitrateText = (TextView) findViewById(id.bitrateText);

        // to-live clicks are left to the subclass's onClick
        View[] clickable = {mToLive, mOverlay, mBitrate, mFullScreenView, mClosedCaption, mPauseResume};
        for (View view : clickable) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        }
        if (mLoadingView instanceof LoadingVideo) {
            ((LoadingVideo) mLoadingView).setText(getResources().getString(mResources.string.videoLoading));
        }
        if (mBitrate != null) {
            mBitrate.setContentDescription(getResources().getString(mResources.string.videoQuality));
        }
        setVisible(mError, false);
        setVisible(mBuffering, false);
        showBitrate();
        resetProgress();
        updatePauseResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mHideControlBar);
        dismissBitratePopup();
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        if (view == mPauseResume) {
            if (isInPlaybackState()) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
                updatePauseResume();
            } else if (!mLoading && mRestartListener != null && mRestartListener.onRequestRestart()) {
                toggleLoading(true);
            }
            showControlBar(CONTROL_BAR_TIMEOUT);
        } else if (view == mOverlay) {
            if (mControlBar != null && mControlBar.getVisibility() == VISIBLE) {
                hideControlBar();
            } else {
                showControlBar(CONTROL_BAR_TIMEOUT);
            }
        } else if (view == mBitrate) {
            if (mBitratePopup != null && mBitratePopup.isShowing()) {
                dismissBitratePopup();
                showControlBar(CONTROL_BAR_TIMEOUT);
            } else {
                showBitratePopup();
            }
        } else if (view == mFullScreenView) {
            setFullScreen(!mFullScreen);
            showControlBar(CONTROL_BAR_TIMEOUT);
        } else if (view == mClosedCaption) {
            // selected = captions on
            mClosedCaption.setSelected(!mClosedCaption.isSelected());
            showControlBar(CONTROL_BAR_TIMEOUT);
        }
    }

    /**
     * Called when a stream is released.
     */
    public void onRelease() {
        toggleLoading(false);
        setVisible(mBuffering, false);
        dismissBitratePopup();
        resetProgress();
        updatePauseResume();
    }

    /**
     * Called when the opened stream is prepared.
     */
    public void onCompletePrepared() {
        setVisible(mBuffering, false);
        if (mSeekBar != null) {
            mSeekBar.setEnabled(!isLive());
        }
        updateProgress(0, mVideoView.getDuration());
        updatePauseResume();
        showControlBar(CONTROL_BAR_TIMEOUT);
    }

    /**
     * Shows the control bar; it hides again after timeout ms, or stays when timeout is 0.
     */
    public void showControlBar(long timeout) {
        mHandler.removeCallbacks(mHideControlBar);
        setVisible(mControlBar, true);
        if (timeout > 0) {
            mHandler.postDelayed(mHideControlBar, timeout);
        }
    }

    public void hideControlBar() {
        mHandler.removeCallbacks(mHideControlBar);
        dismissBitratePopup();
        setVisible(mControlBar, false);
    }

    public boolean isLive() {
        return mRequest != null && mRequest.isVideoLive();
    }

    public boolean isInPlaybackState() {
        return mVideoView != null && mVideoView.isInPlaybackState();
    }

    public VideoView getVideoView() {
        return mVideoView;
    }

    public View getBitrateView() {
        return mBitrate;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        if (mFullScreenView != null) {
            mFullScreenView.setSelected(fullScreen);
        }
        if (mRequest != null) {
            mRequest.setFullscreen(fullScreen);
        }
    }

    public void toggleLoading(boolean show) {
        mLoading = show;
        setVisible(mLoadingView, show);
    }

    public void setToLiveEnabled(boolean enabled) {
        if (mToLive != null) {
            mToLive.setEnabled(enabled);
        }
    }

    /**
     * Shows "pause" while the video plays and "resume" otherwise.
     */
    public void updatePauseResume() {
        if (mPauseResume == null) {
            return;
        }
        boolean playing = mVideoView != null && mVideoView.isPlaying();
        int drawable = playing ? mResources.drawable.pause : mResources.drawable.resume;
        if (mPauseResume instanceof ImageView) {
            ((ImageView) mPauseResume).setImageResource(drawable);
        } else {
            mPauseResume.setBackgroundResource(drawable);
        }
    }

    public void setClosedCaptionVisibile(boolean visible) {
        setVisible(mClosedCaption, visible);
    }

    public void setOnRequestRestartListener(OnRequestRestartListener listener) {
        mRestartListener = listener;
    }

    void setVideoView(VideoView videoView) {
        mVideoView = videoView;
        showBitrate();
    }

    void setVideoRequest(BaseVideoRequest request) {
        mRequest = request;
        setFullScreen(request.isFullscreen());
    }

    void setBuffering(boolean buffering) {
        setVisible(mBuffering, buffering);
    }

    /**
     * A null message hides the error text.
     */
    void showError(String message) {
        if (mError instanceof TextView) {
            ((TextView) mError).setText(message);
        }
        setVisible(mError, message != null);
    }

    void onError() {
        toggleLoading(false);
        setVisible(mBuffering, false);
        showError(getResources().getString(mResources.string.errorMessage));
        updatePauseResume();
    }

    /**
     * A duration of 0 or less is a live stream: the position is the time watched.
     */
    void updateProgress(int position, int duration) {
        if (mSeekBar != null && !mTracking) {
            mSeekBar.setMax(Math.max(duration, 0));
            mSeekBar.setProgress(duration > 0 ? position : 0);
        }
        setText(mCurrentTime, formatTime(position));
        setText(mDurationTime, duration > 0 ? formatTime(duration) : getResources().getString(mResources.string.liveTime));
    }

    private void resetProgress() {
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        String none = getResources().getString(mResources.string.noneTime);
        setText(mCurrentTime, none);
        setText(mDurationTime, none);
    }

    private void showBitratePopup() {
        Resources res = getResources();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int[] bitrates = mVideoView.getBitrates();
        // 0 is the automatic choice, always first
        addBitrateItem(list, 0, bitrates.length == 0);
        for (int i = 0; i < bitrates.length; i++) {
            addBitrateItem(list, bitrates[i], i == bitrates.length - 1);
        }
        mBitratePopup = new PopupWindow(list, res.getDimensionPixelSize(mResources.resource.popupWindowsWidth),
                res.getDimensionPixelSize(mResources.resource.popupWindowsHeight), true);
        mBitratePopup.setBackgroundDrawable(res.getDrawable(mResources.drawable.popupWindowsBackground));
        mBitratePopup.setOutsideTouchable(true);
        mBitratePopup.showAsDropDown(mBitrate, res.getDimensionPixelOffset(mResources.resource.popupWindowsOffsetX),
                res.getDimensionPixelOffset(mResources.resource.popupWindowsOffsetY));
        showControlBar(0);
    }

    private void addBitrateItem(LinearLayout list, final int kbps, boolean last) {
        ControllerResources.Id id = mResources.id;
        View item = LayoutInflater.from(getContext()).inflate(mResources.layout.popupWindowsLayout, list, false);
        boolean selected = kbps == mVideoView.getBitrate();
        TextView text = (TextView) item.findViewById(id.popupWindowsBitrate);
        text.setText(bitrateLabel(kbps));
        text.setTextColor(getResources().getColorStateList(mResources.drawable.popupWindowsBitrateTextDrawable));
        text.setSelected(selected);
        View check = item.findViewById(id.popupWindowsBitrateCkeckBox);
        if (check instanceof Checkable) {
            ((Checkable) check).setChecked(selected);
        } else if (check != null) {
            check.setVisibility(selected ? VISIBLE : INVISIBLE);
        }
        setVisible(item.findViewById(id.popupWindowsBitrateSeperator), !last);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.setBitrate(kbps);
                showBitrate();
                dismissBitratePopup();
                showControlBar(CONTROL_BAR_TIMEOUT);
            }
        });
        list.addView(item);
    }

    private void dismissBitratePopup() {
        if (mBitratePopup != null) {
            mBitratePopup.dismiss();
            mBitratePopup = null;
        }
    }

    private void showBitrate() {
        setText(mBitrateText, bitrateLabel(mVideoView != null ? mVideoView.getBitrate() : 0));
    }

    private String bitrateLabel(int kbps) {
        Resources res = getResources();
        return kbps == 0 ? res.getString(mResources.string.autoBitrate) : kbps + res.getString(mResources.string.bitrateSuffix);
    }

    private final SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                setText(mCurrentTime, formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mTracking = true;
            showControlBar(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mTracking = false;
            if (!isLive() && isInPlaybackState()) {
                mVideoView.seekTo(seekBar.getProgress());
            }
            showControlBar(CONTROL_BAR_TIMEOUT);
        }
    };

    /**
     * "mm:ss", or "h:mm:ss" from an hour on.
     */
    private static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
