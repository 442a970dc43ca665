package com.garlavo.android.common.connection.cache.memory.impl;

import android.graphics.Bitmap;

import com.garlavo.android.common.connection.cache.memory.BaseReferenceMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Bitmaps held only as long as something else holds them.
 */
public class WeakMemoryCache extends BaseReferenceMemoryCache<String, Bitmap> {

    @Override
    protected Reference<Bitmap> generateReference(Bitmap value) {
        return new WeakReference<>(value);
    }
}
