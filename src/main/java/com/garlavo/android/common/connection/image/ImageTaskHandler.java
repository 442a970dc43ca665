package com.garlavo.android.common.connection.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the results of the workers to the main thread and calls the task's callback there,
 * unless its context is paused (the delivery waits) or destroyed (it is dropped).
 */
public class ImageTaskHandler extends Handler {

    private static final int MSG_COMPLETED = 1;
    private static final int MSG_FAILED = 2;
    private static final int MSG_CANCELED = 3;

    public ImageTaskHandler() {
        super(Looper.getMainLooper());
    }

    void postCompleted(ImageTask task, Bitmap bitmap) {
        obtainMessage(MSG_COMPLETED, new Object[] {task, bitmap}).sendToTarget();
    }

    void postFailed(ImageTask task, int reason) {
        obtainMessage(MSG_FAILED, reason, 0, new Object[] {task, null}).sendToTarget();
    }

    void postCanceled(ImageTask task) {
        obtainMessage(MSG_CANCELED, new Object[] {task, null}).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        final Object[] objects = (Object[]) msg.obj;
        final ImageTask task = (ImageTask) objects[0];
        final ImageTaskContext context = task.context;

        if (context != null && context.isDestroyed()) {
            task.recycle();
            return;
        }
        if (context != null && context.isPaused()) {
            context.hold(Message.obtain(msg));
            return;
        }

        // The view may have been given to a newer task since the worker checked.
        if (msg.what == MSG_COMPLETED && !ImageFetcher.registered(task)) {
            task.callback.onFetchingCanceled(task);
        } else {
            switch (msg.what) {
                case MSG_COMPLETED:
                    task.callback.onFetchingCompleted(task, (Bitmap) objects[1]);
                    break;
                case MSG_FAILED:
                    task.callback.onFetchingFailed(task, msg.arg1);
                    break;
                case MSG_CANCELED:
                    task.callback.onFetchingCanceled(task);
                    break;
            }
        }
        task.recycle();
    }
}
