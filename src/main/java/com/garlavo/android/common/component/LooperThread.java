package com.garlavo.android.common.component;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own looper, started on construction; messages sent to its handler reach the
 * callback on that thread.
 */
public class LooperThread extends HandlerThread {

    private final Handler.Callback mCallback;
    private Handler mHandler;

    public LooperThread(Handler.Callback callback) {
        super("LooperThread");
        mCallback = callback;
        start();
    }

    /**
     * Blocks until the looper is ready.
     */
    public synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getLooper(), mCallback);
        }
        return mHandler;
    }
}
