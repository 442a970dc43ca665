/*
 * Stand-in for the player library's video view (com.garlavo.media), a library that can't be had
 * here. No renderer can be had either, so it decodes and shows nothing: it keeps a playback state
 * and a clock. Opening reports prepared (and playing, when started) on the main looper; a live
 * stream has no duration and never ends by itself; any other stream is given ASSIGNED_DURATION and
 * completes when its position reaches it, or at once through complete().
 */
package com.garlavo.media.core.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout, so the player's controller can be laid over it.
 */
public class VideoView extends FrameLayout {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;

    /**
     * Length in ms given to every stream that is not live: 30 minutes.
     */
    public static final int ASSIGNED_DURATION = 30 * 60 * 1000;

    public interface OnStateChangedListener {
        public void onStateChanged(VideoView view, int state);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mPath;

    private boolean mLive;

    private int mState = STATE_IDLE;

    private int mTargetState = STATE_IDLE;

    private int mDuration = -1;

    /**
     * The position when playing last started, was paused or was sought.
     */
    private int mPosition;

    private long mPlayingSince;

    /**
     * The chosen bitrate in kbps; 0 is automatic.
     */
    private int mBitrate;

    private OnStateChangedListener mListener;

    private final Runnable mPrepare = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(mPath)) {
                setState(STATE_ERROR);
                return;
            }
            mDuration = mLive ? -1 : ASSIGNED_DURATION;
            setState(STATE_PREPARED);
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            complete();
        }
    };

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Drops the current stream and opens this one; prepared is reported on the main looper.
     */
    public void setVideoPath(String path, boolean live) {
        mHandler.removeCallbacks(mPrepare);
        mHandler.removeCallbacks(mComplete);
        mPath = path;
        mLive = live;
        mPosition = 0;
        mDuration = -1;
        mTargetState = STATE_IDLE;
        setState(STATE_PREPARING);
        mHandler.post(mPrepare);
    }

    public String getVideoPath() {
        return mPath;
    }

    /**
     * Before prepared, this only asks for playing to start once prepared. A completed stream
     * starts again from the beginning.
     */
    public void start() {
        mTargetState = STATE_PLAYING;
        if (!isInPlaybackState() || mState == STATE_PLAYING) {
            return;
        }
        if (mState == STATE_COMPLETED) {
            mPosition = 0;
        }
        mPlayingSince = SystemClock.uptimeMillis();
        setState(STATE_PLAYING);
        scheduleCompletion();
    }

    public void pause() {
        mTargetState = STATE_PAUSED;
        if (mState == STATE_PLAYING) {
            mPosition = getCurrentPosition();
            mHandler.removeCallbacks(mComplete);
            setState(STATE_PAUSED);
        }
    }

    public void stopPlayback() {
        mHandler.removeCallbacks(mPrepare);
        mHandler.removeCallbacks(mComplete);
        mPath = null;
        mPosition = 0;
        mDuration = -1;
        mTargetState = STATE_IDLE;
        setState(STATE_IDLE);
    }

    /**
     * Live streams can't be sought.
     */
    public void seekTo(int msec) {
        if (!isInPlaybackState() || mDuration <= 0) {
            return;
        }
        mPosition = Math.max(0, Math.min(msec, mDuration));
        if (mState == STATE_PLAYING) {
            mPlayingSince = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    /**
     * Ends the stream now, as a real one ends at its last frame.
     */
    public void complete() {
        if (!isInPlaybackState() || mState == STATE_COMPLETED) {
            return;
        }
        mHandler.removeCallbacks(mComplete);
        if (mDuration > 0) {
            mPosition = mDuration;
        } else {
            mPosition = getCurrentPosition();
        }
        mTargetState = STATE_COMPLETED;
        setState(STATE_COMPLETED);
    }

    /**
     * In ms; -1 for a live stream or when nothing is prepared.
     */
    public int getDuration() {
        return isInPlaybackState() ? mDuration : -1;
    }

    /**
     * In ms; for a live stream, the time played since it was opened.
     */
    public int getCurrentPosition() {
        if (mState != STATE_PLAYING) {
            return mPosition;
        }
        long position = mPosition + SystemClock.uptimeMillis() - mPlayingSince;
        if (mDuration > 0 && position > mDuration) {
            position = mDuration;
        }
        return (int) position;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public boolean isInPlaybackState() {
        return mState == STATE_PREPARED || mState == STATE_PLAYING || mState == STATE_PAUSED
                || mState == STATE_COMPLETED;
    }

    public int getState() {
        return mState;
    }

    /**
     * The bitrates in kbps that the stream offers. Nothing is decoded here, so no stream offers
     * any and only the automatic choice remains.
     */
    public int[] getBitrates() {
        return new int[0];
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int kbps) {
        mBitrate = kbps;
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mComplete);
        if (mDuration > 0) {
            mHandler.postDelayed(mComplete, mDuration - mPosition);
        }
    }

    private void setState(int state) {
        mState = state;
        if (mListener != null) {
            mListener.onStateChanged(this, state);
        }
    }
}
