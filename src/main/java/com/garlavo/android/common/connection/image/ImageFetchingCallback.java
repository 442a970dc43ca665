package com.garlavo.android.common.connection.image;

import android.graphics.Bitmap;

/**
 * Progress of an image task. onFetchingStarted runs on the thread that executes the task; the
 * others on the main thread (a memory-cache hit completes at once, on the executing thread).
 */
public interface ImageFetchingCallback {

    void onFetchingStarted(ImageTask task);

    void onFetchingCompleted(ImageTask task, Bitmap bitmap);

    /**
     * @param reason 1: empty uri; 2: the image could not be read; 3: it could not be decoded
     */
    void onFetchingFailed(ImageTask task, int reason);

    /**
     * The task's view was given to a newer task before this one finished.
     */
    void onFetchingCanceled(ImageTask task);
}
