package com.garlavo.android.common.connection.image;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A queue of image tasks worked off by a fixed number of threads, started when the first task
 * comes. A worker takes the oldest task whose context is running; tasks of paused contexts wait
 * until a poke.
 */
public class ImageTaskPoolExecutor {

    private final LinkedList<ImageTask> mQueue = new LinkedList<>();
    private final Thread[] mWorkers;
    private final ImageTaskProcessor mProcessor;
    private boolean mShutdown;

    public ImageTaskPoolExecutor(int poolSize, ImageTaskProcessor processor) {
        mWorkers = new Thread[Math.max(1, poolSize)];
        mProcessor = processor;
    }

    public synchronized void execute(ImageTask task) {
        if (mShutdown) {
            task.recycle();
            return;
        }
        mQueue.add(task);
        startWorkers();
        notifyAll();
    }

    public synchronized void poke() {
        notifyAll();
    }

    /**
     * Drops the queued tasks of context; no callback is called for them.
     */
    public synchronized void cancel(ImageTaskContext context) {
        final Iterator<ImageTask> it = mQueue.iterator();
        while (it.hasNext()) {
            final ImageTask task = it.next();
            if (task.context == context) {
                it.remove();
                task.recycle();
            }
        }
    }

    public synchronized void shutdown() {
        mShutdown = true;
        for (ImageTask task : mQueue) {
            task.recycle();
        }
        mQueue.clear();
        notifyAll();
    }

    private void startWorkers() {
        for (int i = 0; i < mWorkers.length; i++) {
            if (mWorkers[i] != null) continue;
            mWorkers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageTask task;
                    while ((task = take()) != null) {
                        mProcessor.process(task);
                    }
                }
            }, "ImageTask-" + i);
            mWorkers[i].setDaemon(true);
            mWorkers[i].start();
        }
    }

    /**
     * @return the next task to process, or null once shut down
     */
    private synchronized ImageTask take() {
        while (!mShutdown) {
            final Iterator<ImageTask> it = mQueue.iterator();
            while (it.hasNext()) {
                final ImageTask task = it.next();
                if (task.context != null && task.context.isDestroyed()) {
                    it.remove();
                    task.recycle();
                } else if (task.context == null || !task.context.isPaused()) {
                    it.remove();
                    return task;
                }
            }
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }
}
