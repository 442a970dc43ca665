package com.garlavo.android.common.connection.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garlavo.android.common.connection.cache.disc.DiscCache;
import com.garlavo.android.common.connection.cache.memory.MemoryCache;
import com.garlavo.android.common.connection.image.impl.CommonImageFetchingCallback;

/**
 * Settings of one {@link ImageFetcher}: its pools, its caches and the defaults its tasks take.
 */
public class ImageFetcherConfiguration {

    public int remoteThreadPoolSize = 3;
    public int cachedThreadPoolSize = 1;
    public boolean logging;
    public int version;
    /**
     * Drawable resources shown while fetching and on failure; -1 for none.
     */
    public int stubImage = -1;
    public int errorImage = -1;
    public BitmapFactory.Options decoder;
    public ImageFetchingCallback callback = new CommonImageFetchingCallback();
    public ImageTask.Mode discCacheMode = ImageTask.Mode.ENABLED;
    public ImageTask.Mode memoryCacheMode = ImageTask.Mode.ENABLED;
    public final MemoryCache<String, Bitmap> memoryCache;
    public final DiscCache discCache;

    public ImageFetcherConfiguration(MemoryCache<String, Bitmap> memoryCache, DiscCache discCache) {
        this.memoryCache = memoryCache;
        this.discCache = discCache;
    }
}
