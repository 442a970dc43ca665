package com.garlavo.android.framework.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.garlavo.android.common.util.DeviceUtil;
import com.garlavo.android.framework.application.BaseApplication;
import com.garlavo.android.framework.application.BaseCustomData;

import java.util.HashMap;

/**
 * Base of the launcher activity that loads what the app needs before its home screen. It loads
 * the default config, then gives the subclass a main-thread handler and a worker thread to pass
 * messages between, and forwards each step of the start-up to the application's hooks.
 */
public abstract class BaseSplashActivity extends FragmentActivity {

    private Handler mMainHandler;
    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getBaseApplication().loadDefaultConfig();

        mMainHandler = new Handler(Looper.getMainLooper(), new MessageCallback(true));
        mWorkerThread = new HandlerThread(getClass().getSimpleName());
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper(), new MessageCallback(false));

        onCreate();
    }

    @Override
    protected void onDestroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        mWorkerThread.quit();

        super.onDestroy();
    }

    /**
     * The subclass's start, once the config is loaded and the handlers exist.
     */
    protected abstract void onCreate();

    /**
     * @param main true on the main thread, false on the worker thread
     */
    protected abstract void handleMessage(Message msg, boolean main);

    protected abstract void openHomeActivity();

    protected void sendEmptyMessage(int what, boolean main) {
        (main ? mMainHandler : mWorkerHandler).sendEmptyMessage(what);
    }

    protected void sendMessage(int what, Object obj, boolean main) {
        final Handler handler = main ? mMainHandler : mWorkerHandler;
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /**
     * Main thread: the server's params are merged over the defaults, then the application's
     * onServerConfigLoaded runs.
     */
    protected void notifyServerConfigLoaded(HashMap<String, String> params) {
        getBaseApplication().dispatchServerConfigLoaded(params);
    }

    /**
     * Main thread: data becomes the current instance, then the application's onCustomDataCreated
     * runs.
     */
    protected void notifyCustomDataCreated(BaseCustomData data) {
        getBaseApplication().dispatchCustomDataCreated(data);
    }

    /**
     * Main thread: the application's onInitialized, then the home screen. Finishing here is what
     * keeps later calls of the subclass from opening the home screen again.
     */
    protected void notifyInitialized() {
        getBaseApplication().dispatchInitialized();
        openHomeActivity();
        finish();
    }

    /**
     * The device id the server configs are matched against; callable from any thread.
     */
    protected String getConfigDeviceId() {
        return DeviceUtil.getDeviceId(this);
    }

    private BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    private final class MessageCallback implements Handler.Callback {

        private final boolean mMain;

        MessageCallback(boolean main) {
            mMain = main;
        }

        @Override
        public boolean handleMessage(Message msg) {
            BaseSplashActivity.this.handleMessage(msg, mMain);
            return true;
        }
    }
}
