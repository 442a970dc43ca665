/*
 * Loads bitmaps for ImageTask objects through two thread pools per instance, one for tasks whose
 * key is already in the disc cache and one for remote fetches. execute fills unset task fields
 * from the configuration, records which key each indicator currently wants, and answers from a
 * shared static memory cache chained to the configuration's cache before queuing work. Three named
 * fetchers and a deprecated id-keyed registry hold instances, and every constructed fetcher is
 * also linked into a static weak list so pokeAll, cancelAll and shutdownAll reach it.
 */
package com.garlavo.android.common.connection.image;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garlavo.android.common.connection.cache.memory.impl.WeakMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 图片抓取器
 * ImageFetcher
 */
public final class ImageFetcher {

    private static final byte COMMAND_POKE = 1;
    private static final byte COMMAND_CANCEL = 2;
    private static final byte COMMAND_SHUTDOWN = 3;
    /**
     * Deprecated id-keyed registry used by put(int, ...) and get(int).
     */
    private static final SparseArray<ImageFetcher> FETCHERS = new SparseArray<>();
    /**
     * Shared by all fetchers; getMemoryCache and putMemoryCache chain it with each configuration's
     * own memoryCache.
     */
    private static final WeakMemoryCache MEMORY_CACHE = new WeakMemoryCache();
    /**
     * Maps each indicator to the key of its latest task; weak keys drop indicators once collected,
     * and registered() compares a task against this entry.
     */
    private static final Map<Object, String> VIEWS_ROSTER = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    /**
     * Tasks with an equal key share one ReentrantLock; an entry lasts only while the string object
     * stored as its key stays strongly reachable.
     */
    private static final Map<String, ReentrantLock> LOCKS_ROSTER = new WeakHashMap<>();
    /**
     * Receives WeakLinks whose fetcher has been collected; drained by expungeStaleLinks.
     */
    private static final ReferenceQueue<ImageFetcher> REFERENCE_QUEUE = new ReferenceQueue<>();
    private static final String TAG = "ImageFetcher";
    private static final String ERROR_NOT_INITIALIZED = "Image fetcher [%s] has not been added.";
    private static final String LOG_GET_IMAGE_FROM_MEMORY_CACHE = "Get image from memory cache - [%s].";
    private static final String LOG_TRY_FETCH_IMAGE_BY_URI = "Try fetch image by URI - [%s].";
    private static final String LOG_TRY_FETCH_IMAGE_FROM_DISC_CACHE = "Try fetch image from disc cache - [%s].";
    private static ImageFetcher sThemedFetcher;
    private static ImageFetcher sTemporaryFetcher;
    private static ImageFetcher sPersistentFetcher;
    private static boolean sLogging;
    /**
     * Head of the singly linked list of weak links to constructed fetchers; new links are
     * prepended.
     */
    private static WeakLink sWeakPool;
    private final ImageTaskPoolExecutor mRemotePoolExecutor;
    private final ImageTaskPoolExecutor mCachedPoolExecutor;
    private final ImageFetcherConfiguration mConfiguration;
    private final ImageTaskHandler mHandler;
    /**
     * Cleared by shutdown; volatile so execute on other threads sees the change and recycles tasks
     * instead of queuing them.
     */
    private volatile boolean mRunning = true;

    public ImageFetcher(ImageFetcherConfiguration configuration) {
        mConfiguration = configuration;

        ImageTaskProcessor processor;
        mHandler = new ImageTaskHandler();

        processor = new ImageTaskProcessor.RemoteImageTaskProcessor(configuration);
        mRemotePoolExecutor = new ImageTaskPoolExecutor(configuration.remoteThreadPoolSize, processor);

        // Built after the remote executor because this processor is constructed with it.
        processor = new ImageTaskProcessor.CachedImageTaskProcessor(configuration, mRemotePoolExecutor);
        mCachedPoolExecutor = new ImageTaskPoolExecutor(configuration.cachedThreadPoolSize, processor);

        // Links this instance into the static weak list so the broadcast commands reach it.
        register(this);
    }

    /**
     * 设置日志输出开关
     */
    public static void setLoggingEnabled( boolean value ) {
        sLogging = value;
    }

    /**
     * 是否显示日志
     */
    public static boolean isLoggingEnabled(ImageFetcherConfiguration configuration) {
        // Both the global switch and the configuration's own logging flag must be on.
        return sLogging && configuration.logging;
    }

    /**
     * 设置主题配置
     */
    public static void setThemedConfiguration(@Nullable ImageFetcherConfiguration configuration) {
        // The previous themed fetcher is shut down before replacement; passing null leaves none,
        // so getThemedFetcher then throws.
        if (sThemedFetcher != null) sThemedFetcher.shutdown();
        sThemedFetcher = (configuration != null) ? new ImageFetcher(configuration) : null;
    }

    /**
     * 获取主题图片抓取器
     */
    public static ImageFetcher getThemedFetcher() throws IllegalStateException {
        if (sThemedFetcher == null)
            throw new IllegalStateException(String.format(ERROR_NOT_INITIALIZED, "themed"));
        return sThemedFetcher;
    }

    /**
     * 设置临时配置
     */
    public static void setTemporaryConfiguration(@Nullable ImageFetcherConfiguration configuration) {
        // Same shut-down-and-replace rule as the themed fetcher.
        if (sTemporaryFetcher != null) sTemporaryFetcher.shutdown();
        sTemporaryFetcher = (configuration != null) ? new ImageFetcher(configuration) : null;
    }

    /**
     * 获取临时配置的图片抓取器
     */
    public static ImageFetcher getTemporaryFetcher() throws IllegalStateException {
        if (sTemporaryFetcher == null)
            throw new IllegalStateException(String.format(ERROR_NOT_INITIALIZED, "temporary"));
        return sTemporaryFetcher;
    }

    /**
     * 设置持久配置
     */
    public static void setPersistentConfiguration(@Nullable ImageFetcherConfiguration configuration) {
        // Same shut-down-and-replace rule as the themed fetcher.
        if (sPersistentFetcher != null) sPersistentFetcher.shutdown();
        sPersistentFetcher = (configuration != null) ? new ImageFetcher(configuration) : null;
    }

    /**
     * 获取持久配置的图片抓取器
     */
    public static ImageFetcher getPersistentFetcher() throws IllegalStateException {
        if (sPersistentFetcher == null)
            throw new IllegalStateException(String.format(ERROR_NOT_INITIALIZED, "persistent"));
        return sPersistentFetcher;
    }

    /**
     * 设置配置对象
     *
     * @param id ImageFetcher类型
     * @param configuration 配置对象
     */
    @Deprecated
    public static void put(int id, @NonNull ImageFetcherConfiguration configuration) {
        // A fetcher already stored under this id is shut down before the new one replaces it.
        ImageFetcher fetcher = FETCHERS.get(id);
        if (fetcher != null) fetcher.shutdown();

        FETCHERS.put(id, new ImageFetcher(configuration));
    }

    /**
     * 获取指定类型图片抓取器
     *
     * @param id ImageFetcher类型
     * @return 图片抓取器
     * @throws IllegalStateException 配置对象未设置
     */
    @Deprecated
    @NonNull
    public static ImageFetcher get(int id) throws IllegalStateException {
        ImageFetcher fetcher = FETCHERS.get(id);
        if (fetcher == null)
            throw new IllegalStateException(String.format(ERROR_NOT_INITIALIZED, String.valueOf(id)));

        return fetcher;
    }

    /**
     * 提交图片抓取任务
     *
     * @param task 图片抓取任务对象
     */
    public void execute(@NonNull ImageTask task) {
        // A task sent to a shut-down fetcher is recycled with no callback at all.
        if (!mRunning) { // 抓取器已经关闭
            task.recycle();
            return;
        }

        // 初始化任务必要值
        if (task.version == -1) task.version = mConfiguration.version;
        // -1 and null mark unset fields, each filled from the configuration. desc takes the
        // caller's key before key is reset to the URI below, and indicator defaults to view.
        if (task.stubImage == -1) task.stubImage = mConfiguration.stubImage;
        if (task.errorImage == -1) task.errorImage = mConfiguration.errorImage;
        if (task.decoder == null) task.decoder = mConfiguration.decoder;
        if (task.callback == null) task.callback = mConfiguration.callback;
        if (task.discCacheMode == null) task.discCacheMode = mConfiguration.discCacheMode;
        if (task.memoryCacheMode == null) task.memoryCacheMode = mConfiguration.memoryCacheMode;
        if (task.desc == null) task.desc = task.key;
        if (task.indicator == null) task.indicator = task.view;

        // Started is reported before the URI check, so an invalid task sees started and then
        // failed.
        task.callback.onFetchingStarted(task);

        // For a null or empty URI the indicator's roster entry is dropped, so older pending tasks
        // for it stop counting as registered, and failure code 1 is reported.
        if (TextUtils.isEmpty(task.uri)) { // 任务条目无效
            if (task.indicator != null) VIEWS_ROSTER.remove(task.indicator);
            task.callback.onFetchingFailed(task, 1);
            return;
        }

        // 登记视图对应条目

        task.key = key(task);
        // task.key was just set to the URI, so tasks for one URI share memory-cache entries and a
        // lock; binding the indicator to it supersedes any earlier task for that indicator.
        if (task.indicator != null) VIEWS_ROSTER.put(task.indicator, task.key);

        // 尝试从缓存拿到对象

        Bitmap bitmap = getMemoryCache(task, mConfiguration);
        // A recycled bitmap counts as a miss. On a hit the completed callback runs synchronously
        // on the calling thread.
        if (bitmap != null && !bitmap.isRecycled()) { // 是否存在缓存
            if (isLoggingEnabled(mConfiguration))
                info(LOG_GET_IMAGE_FROM_MEMORY_CACHE, task);

            task.callback.onFetchingCompleted(task, bitmap);
        } else {
            // Only queued tasks get a submission time, the per-key lock and this fetcher's
            // handler.
            task.when = when(task);
            task.lock = lock(task);
            task.handler = mHandler;

            // Example: a URI whose key the disc cache already holds goes to the cached pool; any
            // other URI goes to the remote pool.
            if (mConfiguration.discCache.contains(task.key)) {
                // 提交给cache线程池
                if (isLoggingEnabled(mConfiguration))
                    info(LOG_TRY_FETCH_IMAGE_FROM_DISC_CACHE, task);

                mCachedPoolExecutor.execute(task);
            } else {
                // 提交给remote线程池
                if (isLoggingEnabled(mConfiguration))
                    info(LOG_TRY_FETCH_IMAGE_BY_URI, task);

                mRemotePoolExecutor.execute(task);
            }
        }

    }

    /**
     * 唤醒线程
     */
    public void poke() {
        mRemotePoolExecutor.poke();
        mCachedPoolExecutor.poke();
    }

    /**
     * 取消任务
     */
    public void cancel(ImageTaskContext context) {
        mRemotePoolExecutor.cancel(context);
        mCachedPoolExecutor.cancel(context);
    }

    /**
     * 取消指定<code>view</code>的任务。
     *
     * @param indicator {@link ImageTask indicator}
     */
    public static void cancel(Object indicator) {
        // Dropping the entry makes registered() false for that indicator's pending tasks; nothing
        // is removed from the pools here.
        VIEWS_ROSTER.remove(indicator);
    }

    /**
     * 关闭线程池
     */
    public void shutdown() {
        // Marking not running first makes later execute calls recycle tasks. Only this
        // configuration's memory cache is cleared, not the shared static one, and the fetcher
        // stays in any static field that holds it.
        mRunning = false;
        mConfiguration.memoryCache.clear();
        mRemotePoolExecutor.shutdown();
        mCachedPoolExecutor.shutdown();
        System.gc();
    }

    /**
     * 唤醒抓取线程
     */
    public static void pokeAll() {
        execute(COMMAND_POKE, null);
    }

    /**
     * 取消所有
     */
    public static void cancelAll(ImageTaskContext context) {
        execute(COMMAND_CANCEL, context);
    }

    /**
     * 关闭所有线程池
     */
    public static void shutdownAll() {
        // Clears the registries and the shared cache, then shuts down every fetcher still live in
        // the weak list, including ones created outside the registries; the getters throw
        // afterwards.
        FETCHERS.clear();
        sThemedFetcher = null;
        sTemporaryFetcher = null;
        sPersistentFetcher = null;
        MEMORY_CACHE.clear();
        execute(COMMAND_SHUTDOWN, null);
        System.gc();
    }

    @Deprecated
    public static void clearMemoryCache() {
        MEMORY_CACHE.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts down a fetcher collected while still running; the mRunning check skips an already
        // shut-down one.
        if (mRunning) shutdown();
    }

    static void info(String message, @NonNull ImageTask task) {
        Log.i(TAG, String.format(message, task.desc));
    }

    static void error(String message, @NonNull ImageTask task, @Nullable Throwable throwable) {
        Log.e(TAG, String.format(message, task.desc), throwable);
    }

    /**
     * 判断{@link ImageTask}是否有效
     *
     * @param task {@link ImageTask}
     * @return {true:{@link ImageTask#indicator ImageTask's indicator}有效；false:无效}
     */
    static boolean registered(@NonNull ImageTask task) {
        // True when the task has no indicator or its indicator is still bound to this task's key;
        // e.g. a view reused for URI B makes a pending task for URI A return false.
        return task.indicator == null || task.key.equals(VIEWS_ROSTER.get(task.indicator));
    }

    static Bitmap getMemoryCache(@NonNull ImageTask task, @NonNull ImageFetcherConfiguration configuration) {
        // Looks up the shared static cache by key, passing the configuration's memoryCache as the
        // chain.
        return MEMORY_CACHE.get(task.key, configuration.memoryCache);
    }

    static void putMemoryCache(@NonNull ImageTask task, @NonNull Bitmap bitmap, @NonNull ImageFetcherConfiguration configuration) {
        MEMORY_CACHE.put(task.key, bitmap, configuration.memoryCache);
    }

    private static String key(@NonNull ImageTask task) {
        return task.uri;
    }

    private static long when(@NonNull ImageTask task) {
        // Ignores the task and returns the uptime in milliseconds at submission.
        return SystemClock.uptimeMillis();
    }

    private static ReentrantLock lock(@NonNull ImageTask task) {
        // Reuses the lock recorded for an equal key, or creates and records a new one.
        ReentrantLock lock = LOCKS_ROSTER.get(task.key);
        if (lock == null) {
            lock = new ReentrantLock();
            LOCKS_ROSTER.put(task.key, lock);
        }
        return lock;
    }

    private static void register(@NonNull ImageFetcher fetcher) {
        // Stale links are purged before prepending, so the list does not keep links to collected
        // fetchers.
        expungeStaleLinks();
        WeakLink link = new WeakLink(fetcher);
        link.next = sWeakPool;
        sWeakPool = link;
    }

    private static void execute(byte command, @Nullable ImageTaskContext context) {
        // Walks the whole list, applying the command to each live fetcher; an unknown command does
        // nothing.
        expungeStaleLinks();
        WeakLink prev = null;
        WeakLink current = sWeakPool;
        while (current != null) {

            ImageFetcher fetcher = current.get();
            // A link cleared but not yet polled is unlinked here; prev is left in place so the
            // next link is spliced after it.
            if (fetcher == null) { // 移除已被回收的链接
                WeakLink next = current.next;

                if (prev == null) sWeakPool = next;
                else prev.next = next;

                current.next = null;
                current = next;
                continue;
            }

            switch (command) {
                case COMMAND_POKE:
                    fetcher.poke();
                    break;
                case COMMAND_CANCEL:
                    fetcher.cancel(context);
                    break;
                case COMMAND_SHUTDOWN:
                    fetcher.shutdown();
                    break;
            }

            prev = current;
            current = current.next;
        }
    }

    private static void expungeStaleLinks() {
        Reference<?> reference;
        // Each polled link is searched for and unlinked; a link already removed by execute is
        // simply not found.
        while ((reference = REFERENCE_QUEUE.poll()) != null) {

            WeakLink prev = null;
            WeakLink current = sWeakPool;
            while (current != null) {
                if (current == reference) {
                    if (prev == null) sWeakPool = current.next;
                    else prev.next = current.next;
                    current.next = null;
                    break;
                }

                prev = current;
                current = current.next;
            }
        }
    }

    /**
     * Weak so the list never keeps a fetcher alive; registering with REFERENCE_QUEUE makes
     * collection enqueue the link.
     */
    private static final class WeakLink extends WeakReference<ImageFetcher> {

        WeakLink next;

        WeakLink(@NonNull ImageFetcher referent) {
            super(referent, REFERENCE_QUEUE);
        }

    }

}
