/*
 * Reuses task objects through one static list that every thread shares under its own monitor.
 * obtain takes the last pooled task, or builds one when the list is empty, and always sets its
 * context; the longer overloads chain onto it and fill uri, view, progress and stub image. recycle
 * puts every field back to the value a new object has, so a reused task carries nothing from its
 * last use.
 */
package com.garlavo.android.common.connection.image;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One image to fetch, taken from a small pool with obtain and given back with recycle. Fields left
 * at null or -1 take the fetcher's configuration when executed.
 */
public final class ImageTask {

    public enum Mode {
        ENABLED, DISABLED
    }

    private static final int MAX_POOL_SIZE = 16;
    private static final ArrayList<ImageTask> POOL = new ArrayList<>();

    public String uri;
    public View view;
    public ProgressBar progress;
    public ImageFetchingCallback callback;
    public Mode memoryCacheMode;
    public Mode discCacheMode;
    public int version = -1;
    public int stubImage = -1;
    public int errorImage = -1;
    public BitmapFactory.Options decoder;
    public String desc;
    public String key;
    /**
     * What the task is shown on; a newer task on the same indicator cancels this one. Defaults to
     * view.
     */
    public Object indicator;
    public long when;
    public ReentrantLock lock;
    public ImageTaskHandler handler;

    ImageTaskContext context;

    private ImageTask() {
    }

    public static ImageTask obtain(ImageTaskContext context) {
        ImageTask task;
        synchronized (POOL) {
            // Removing from the end moves no other elements.
            task = POOL.isEmpty() ? new ImageTask() : POOL.remove(POOL.size() - 1);
        }
        // Set outside the lock: once removed from the pool, no other thread can reach the task.
        task.context = context;
        return task;
    }

    public static ImageTask obtain(ImageTaskContext context, String uri, View view) {
        final ImageTask task = obtain(context);
        task.uri = uri;
        task.view = view;
        return task;
    }

    public static ImageTask obtain(ImageTaskContext context, String uri, View view, ProgressBar progress,
            int stubImage) {
        final ImageTask task = obtain(context, uri, view);
        task.progress = progress;
        task.stubImage = stubImage;
        return task;
    }

    /**
     * After this call the caller must drop the task, since the next obtain may hand out the same
     * object.
     */
    public void recycle() {
        uri = null;
        view = null;
        progress = null;
        callback = null;
        memoryCacheMode = null;
        discCacheMode = null;
        version = -1;
        stubImage = -1;
        errorImage = -1;
        decoder = null;
        desc = null;
        key = null;
        indicator = null;
        when = 0;
        lock = null;
        handler = null;
        context = null;

        synchronized (POOL) {
            // The contains check stops a task recycled twice from being pooled twice, where two
            // obtain calls would share one object; past 16 tasks, it is left to the garbage
            // collector.
            if (POOL.size() < MAX_POOL_SIZE && !POOL.contains(this)) POOL.add(this);
        }
    }
}
