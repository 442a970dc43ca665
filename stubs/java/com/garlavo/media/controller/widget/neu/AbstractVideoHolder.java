/*
 * Stand-in for the player library's video holder (com.garlavo.media), a library that can't be had
 * here, written from the app's holder and player activity: it ties a video view to its controller,
 * opens the request's URL, follows the activity's lifecycle and reports the video's state and
 * progress to onVideoStateChanged and onVideoUpdated, which the app's holder overrides.
 */
package com.garlavo.media.controller.widget.neu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.garlavo.media.controller.bean.BaseVideoRequest;
import com.garlavo.media.core.widget.VideoView;

public abstract class AbstractVideoHolder {

    /**
     * How often onVideoUpdated is called while the video plays, in ms.
     */
    private static final long PROGRESS_INTERVAL = 1000L;

    protected AbstractBaseVideoController mController;

    protected VideoView mVideoView;

    private BaseVideoRequest mRequest;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mResumeOnActivityResume;

    private boolean mReceiverRegistered;

    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            int duration = mVideoView.getDuration();
            int position = mVideoView.getCurrentPosition();
            int percent = duration > 0 ? (int) (position * 100L / duration) : 0;
            onVideoUpdated(percent, position, duration);
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private final VideoView.OnStateChangedListener mStateListener = new VideoView.OnStateChangedListener() {
        @Override
        public void onStateChanged(VideoView view, int state) {
            mHandler.removeCallbacks(mProgress);
            switch (state) {
                case VideoView.STATE_PREPARING:
                    mController.setBuffering(true);
                    break;
                case VideoView.STATE_PREPARED:
                    onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE.VIDEO_PREPARED);
                    break;
                case VideoView.STATE_PLAYING:
                    mHandler.postDelayed(mProgress, PROGRESS_INTERVAL);
                    onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE.VIDEO_PLAYING);
                    break;
                case VideoView.STATE_PAUSED:
                    onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE.VIDEO_PAUSED);
                    break;
                case VideoView.STATE_COMPLETED:
                    onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE.VIDEO_COMPLETION);
                    break;
                case VideoView.STATE_ERROR:
                    onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE.VIDEO_ERROR);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Headphones unplugged: pause rather than go on playing out loud.
     */
    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mVideoView != null && mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    };

    /**
     * Lays the controller over the video view, unless it already has a parent.
     */
    public void initialize(VideoView videoView, AbstractBaseVideoController controller) {
        mVideoView = videoView;
        mController = controller;
        if (controller.getParent() == null) {
            videoView.addView(controller);
        }
        controller.setVideoView(videoView);
        videoView.setOnStateChangedListener(mStateListener);
    }

    public void setVideoRequest(BaseVideoRequest request) {
        mRequest = request;
        mController.setVideoRequest(request);
    }

    /**
     * Opens the request's URL and starts it; prepared and playing follow on the main looper.
     */
    public void openVideo() {
        onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE.VIDEO_OPEN);
        mResumeOnActivityResume = false;
        mVideoView.setVideoPath(mRequest.getVideoUrl(), mRequest.isVideoLive());
        mVideoView.start();
    }

    /**
     * Stops the video; a non-null message is shown as the error text. Stopping a prepared video
     * before its end is reported as VIDEO_RELEASE_EARLY.
     */
    public void releaseVideo(String message) {
        if (mVideoView.isInPlaybackState() && mVideoView.getState() != VideoView.STATE_COMPLETED) {
            onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE.VIDEO_RELEASE_EARLY);
        }
        mResumeOnActivityResume = false;
        mVideoView.stopPlayback();
        mController.onRelease();
        mController.showError(message);
    }

    public boolean isInPlaybackState() {
        return mVideoView.isInPlaybackState();
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        mReceiverRegistered = true;
    }

    public void unRegisterReceiver(Context context) {
        if (mReceiverRegistered) {
            context.unregisterReceiver(mNoisyReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Plays on if the video was playing, or about to, when the activity paused.
     */
    public void onActivityResume() {
        if (mResumeOnActivityResume) {
            mResumeOnActivityResume = false;
            mVideoView.start();
        }
    }

    public void onActivityPause() {
        int state = mVideoView.getState();
        if (state == VideoView.STATE_PLAYING || state == VideoView.STATE_PREPARING) {
            mResumeOnActivityResume = true;
            mVideoView.pause();
        }
    }

    public void onActivityDestroy(Context context) {
        releaseVideo(null);
        unRegisterReceiver(context);
    }

    /**
     * Called every PROGRESS_INTERVAL ms while the video plays; a live video has a duration of -1,
     * a percent of 0 and the time played as its position.
     */
    public void onVideoUpdated(int percent, int position, int duration) {
        mController.updateProgress(position, duration);
    }

    public void onVideoStateChanged(AbstractBaseVideoController.VIDEO_STATE state, int... args) {
        switch (state) {
            case VIDEO_OPEN:
                mController.showError(null);
                mController.toggleLoading(true);
                break;
            case VIDEO_PREPARED:
                mController.toggleLoading(false);
                mController.onCompletePrepared();
                break;
            case VIDEO_PLAYING:
            case VIDEO_PAUSED:
            case VIDEO_COMPLETION:
                mController.updatePauseResume();
                break;
            case VIDEO_ERROR:
                mController.onError();
                break;
            default:
                break;
        }
    }

    /**
     * The user the library's reports would name. The stand-in sends no reports, so it names
     * nobody.
     */
    protected String getUserID() {
        return null;
    }
}
