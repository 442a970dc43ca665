package com.garlavo.android.snlive.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Holds the application's lifecycle callbacks for SNLiveBaseActivityLifeCycle to dispatch. They
 * are not registered with the platform, which would also hand them activities (the splash) that
 * are no SNLiveBaseActivityLifeCycle.
 */
public class ApplicationCompat
{
    private static ActivityLifecycleCallbacksCompat sDispatcher;

    public static void registerActivityLifecycleCallbacks(Application application, ActivityLifecycleCallbacksCompat callbacks)
    {
        sDispatcher = callbacks;
    }

    /**
     * Null until callbacks are registered.
     */
    public static ActivityLifecycleCallbacksCompat getSupportedLifecycleDispatcher()
    {
        return sDispatcher;
    }

    public interface ActivityLifecycleCallbacksCompat
    {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityStopped(Activity activity);

        void onActivityDestroyed(Activity activity);
    }
}
