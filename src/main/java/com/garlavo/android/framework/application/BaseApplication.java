package com.garlavo.android.framework.application;

import android.app.Application;

import com.garlavo.android.common.connection.cache.disc.DiscCache;
import com.garlavo.android.common.connection.cache.memory.impl.WeakMemoryCache;
import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageFetcherConfiguration;
import com.garlavo.android.framework.application.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the app's Application. onCreate sets up only what needs no subclass state (the subclass
 * creates its managers after super.onCreate()); the default config and the start-up hooks are
 * driven by the splash, on the main thread, in this order: default config, onServerConfigLoaded,
 * onCustomDataCreated, onInitialized.
 */
public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        initHttpDataService();

        if (isSupportThemedImage()) {
            ImageFetcher.setThemedConfiguration(newImageFetcherConfiguration(new File(getFilesDir(), "images_themed")));
        }
        if (isSupportTemporaryImage()) {
            ImageFetcher.setTemporaryConfiguration(newImageFetcherConfiguration(new File(getCacheDir(), "images")));
        }
        if (isSupportPersistentImage()) {
            ImageFetcher.setPersistentConfiguration(newImageFetcherConfiguration(new File(getFilesDir(), "images")));
        }
    }

    /**
     * Loads the default config asset named by {@link #getDefaultConfig()}, once per process.
     */
    public final void loadDefaultConfig() {
        if (!ConfigManager.isLoaded()) {
            try {
                ConfigManager.load(this, getDefaultConfig());
            } catch (IOException e) {
                // The asset ships with the app, so this is a broken build.
                throw new IllegalStateException("Default config " + getDefaultConfig() + " unreadable", e);
            }
        }
    }

    /**
     * Main thread: merges the server's parameters over the defaults, then calls
     * {@link #onServerConfigLoaded()}.
     */
    public final void dispatchServerConfigLoaded(HashMap<String, String> params) {
        ConfigManager.putParams(params);
        onServerConfigLoaded();
    }

    /**
     * Main thread: makes data the current instance, then calls {@link #onCustomDataCreated}.
     */
    public final void dispatchCustomDataCreated(BaseCustomData data) {
        BaseCustomData.setCurrentInstance(data);
        onCustomDataCreated(data);
    }

    /**
     * Main thread, before the home screen opens.
     */
    public final void dispatchInitialized() {
        onInitialized();
    }

    protected void initHttpDataService() {
    }

    protected boolean isSupportThemedImage() {
        return false;
    }

    protected boolean isSupportTemporaryImage() {
        return false;
    }

    protected boolean isSupportPersistentImage() {
        return false;
    }

    /**
     * The app's name, as its user agent gives it.
     */
    protected abstract String getAppName();

    /**
     * The name of the asset holding the default config.
     */
    protected abstract String getDefaultConfig();

    protected void onServerConfigLoaded() {
    }

    protected void onCustomDataCreated(BaseCustomData customData) {
    }

    protected void onInitialized() {
    }

    /**
     * Would follow a restore of saved state after the process was killed; nothing is saved, so
     * it is not called.
     */
    protected void onRestoreFinished() {
    }

    private ImageFetcherConfiguration newImageFetcherConfiguration(File discDir) {
        return new ImageFetcherConfiguration(new WeakMemoryCache(), new DiscCache(discDir));
    }
}
