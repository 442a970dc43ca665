package com.garlavo.android.common.connection.image;

import android.os.Message;

import java.util.ArrayList;

/**
 * Follows the lifecycle of the screen whose images it fetches. Its tasks are processed and
 * delivered only while it is started, resumed and shown; otherwise they wait. Destroying it
 * cancels the tasks still queued and drops those still to be delivered. Every call may be
 * repeated; lifecycle calls are made on the main thread.
 */
public class ImageTaskContext {

    /**
     * Deliveries that arrived while paused, sent again on resume.
     */
    private final ArrayList<Message> mHeld = new ArrayList<>();

    private volatile boolean mStarted;
    private volatile boolean mResumed;
    private volatile boolean mHidden;
    private volatile boolean mDestroyed;

    public void create() {
        mDestroyed = false;
    }

    public void start() {
        mStarted = true;
        onStateChanged();
    }

    public void resume() {
        mResumed = true;
        onStateChanged();
    }

    public void show() {
        mHidden = false;
        onStateChanged();
    }

    public void hide() {
        mHidden = true;
    }

    public void pause() {
        mResumed = false;
    }

    public void stop() {
        mStarted = false;
    }

    public void destroy() {
        if (mDestroyed) return;
        mDestroyed = true;
        mResumed = false;
        mStarted = false;

        for (Message msg : mHeld) {
            msg.recycle();
        }
        mHeld.clear();
        ImageFetcher.cancelAll(this);
    }

    boolean isPaused() {
        return !mStarted || !mResumed || mHidden;
    }

    boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Main thread: keeps a delivery until this context runs again.
     */
    void hold(Message msg) {
        mHeld.add(msg);
    }

    private void onStateChanged() {
        if (isPaused() || mDestroyed) return;

        final ArrayList<Message> held = new ArrayList<>(mHeld);
        mHeld.clear();
        for (Message msg : held) {
            msg.sendToTarget();
        }
        // Wakes the workers waiting for tasks of a paused context.
        ImageFetcher.pokeAll();
    }
}
