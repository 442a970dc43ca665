package com.garlavo.android.common.connection.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The work a pool thread does for one task. Both processors hold the task's lock, so tasks of one
 * uri run one at a time and later ones find what the first stored; results go to the main thread
 * through the task's handler.
 */
abstract class ImageTaskProcessor {

    private static final int REASON_READ_FAILED = 2;
    private static final int REASON_DECODE_FAILED = 3;
    private static final int TIMEOUT = 20000;
    private static final String LOG_FETCH_FAILED = "Fetch image failed - [%s].";
    private static final String LOG_DECODE_FAILED = "Decode image failed - [%s].";

    protected final ImageFetcherConfiguration mConfiguration;

    ImageTaskProcessor(ImageFetcherConfiguration configuration) {
        mConfiguration = configuration;
    }

    final void process(ImageTask task) {
        // Kept aside: once its result is posted, the task may be recycled on the main thread.
        final ReentrantLock lock = task.lock;
        lock.lock();
        try {
            if (task.context != null && task.context.isDestroyed()) {
                task.recycle();
                return;
            }
            // A newer task took the view while this one waited.
            if (!ImageFetcher.registered(task)) {
                task.handler.postCanceled(task);
                return;
            }
            // An earlier task of the same uri may have stored the image meanwhile.
            if (task.memoryCacheMode == ImageTask.Mode.ENABLED) {
                final Bitmap bitmap = ImageFetcher.getMemoryCache(task, mConfiguration);
                if (bitmap != null && !bitmap.isRecycled()) {
                    task.handler.postCompleted(task, bitmap);
                    return;
                }
            }
            fetch(task);
        } finally {
            lock.unlock();
        }
    }

    abstract void fetch(ImageTask task);

    final Bitmap decode(ImageTask task, byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, task.decoder);
    }

    final void store(ImageTask task, Bitmap bitmap) {
        if (task.memoryCacheMode == ImageTask.Mode.ENABLED) {
            ImageFetcher.putMemoryCache(task, bitmap, mConfiguration);
        }
    }

    /**
     * Downloads the image, keeps it on disc and in memory as the task's modes allow.
     */
    static final class RemoteImageTaskProcessor extends ImageTaskProcessor {

        RemoteImageTaskProcessor(ImageFetcherConfiguration configuration) {
            super(configuration);
        }

        @Override
        void fetch(ImageTask task) {
            final byte[] data;
            try {
                data = read(task.uri);
            } catch (IOException e) {
                if (ImageFetcher.isLoggingEnabled(mConfiguration))
                    ImageFetcher.error(LOG_FETCH_FAILED, task, e);
                task.handler.postFailed(task, REASON_READ_FAILED);
                return;
            }

            final Bitmap bitmap = decode(task, data);
            if (bitmap == null) {
                if (ImageFetcher.isLoggingEnabled(mConfiguration))
                    ImageFetcher.error(LOG_DECODE_FAILED, task, null);
                task.handler.postFailed(task, REASON_DECODE_FAILED);
                return;
            }

            if (task.discCacheMode == ImageTask.Mode.ENABLED) {
                mConfiguration.discCache.put(task.key, data);
            }
            store(task, bitmap);
            task.handler.postCompleted(task, bitmap);
        }

        private static byte[] read(String uri) throws IOException {
            final URLConnection connection = new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                if (connection instanceof HttpURLConnection) {
                    final int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                }
                try (InputStream in = connection.getInputStream()) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                }
            } finally {
                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Reads the image from the disc cache; a task whose disc mode is off, or whose entry cannot
     * be read, goes on to the remote pool.
     */
    static final class CachedImageTaskProcessor extends ImageTaskProcessor {

        private final ImageTaskPoolExecutor mRemote;

        CachedImageTaskProcessor(ImageFetcherConfiguration configuration, ImageTaskPoolExecutor remote) {
            super(configuration);
            mRemote = remote;
        }

        @Override
        void fetch(ImageTask task) {
            final byte[] data = task.discCacheMode == ImageTask.Mode.ENABLED
                    ? mConfiguration.discCache.get(task.key) : null;
            final Bitmap bitmap = data != null ? decode(task, data) : null;
            if (bitmap == null) {
                mRemote.execute(task);
                return;
            }

            store(task, bitmap);
            task.handler.postCompleted(task, bitmap);
        }
    }
}
