/*
 * Forwards each activity lifecycle callback to the dispatcher returned by
 * ApplicationCompat.getSupportedLifecycleDispatcher, always after the superclass has handled the
 * event, and skips the call when that dispatcher is null. The dispatcher is looked up again in
 * every callback rather than cached, so whatever the lookup returns at that moment is used.
 * onBackground and onForeground do nothing here and can be overridden.
 */
package com.garlavo.android.snlive.ui.activity;

import android.os.Bundle;

import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.snlive.application.ApplicationCompat;

public class SNLiveBaseActivityLifeCycle extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes on the same savedInstanceState the activity received, so a listener can tell a
        // fresh creation, where it is null, from a recreation.
        ApplicationCompat.ActivityLifecycleCallbacksCompat lifecycleDispatcher = ApplicationCompat.getSupportedLifecycleDispatcher();
        if (lifecycleDispatcher != null) {
            lifecycleDispatcher.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dispatched after super has written its state, so the dispatcher sees the filled outState
        // and can add to it.
        super.onSaveInstanceState(outState);
        ApplicationCompat.ActivityLifecycleCallbacksCompat lifecycleDispatcher = ApplicationCompat.getSupportedLifecycleDispatcher();
        if (lifecycleDispatcher != null) {
            lifecycleDispatcher.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationCompat.ActivityLifecycleCallbacksCompat lifecycleDispatcher = ApplicationCompat.getSupportedLifecycleDispatcher();
        if (lifecycleDispatcher != null) {
            lifecycleDispatcher.onActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationCompat.ActivityLifecycleCallbacksCompat lifecycleDispatcher = ApplicationCompat.getSupportedLifecycleDispatcher();
        if (lifecycleDispatcher != null) {
            lifecycleDispatcher.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationCompat.ActivityLifecycleCallbacksCompat lifecycleDispatcher = ApplicationCompat.getSupportedLifecycleDispatcher();
        if (lifecycleDispatcher != null) {
            lifecycleDispatcher.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationCompat.ActivityLifecycleCallbacksCompat lifecycleDispatcher = ApplicationCompat.getSupportedLifecycleDispatcher();
        if (lifecycleDispatcher != null) {
            lifecycleDispatcher.onActivityStopped(this);
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs before the dispatcher is told, the same super-first order used by
        // every other callback here.
        super.onDestroy();
        ApplicationCompat.ActivityLifecycleCallbacksCompat lifecycleDispatcher = ApplicationCompat.getSupportedLifecycleDispatcher();
        if (lifecycleDispatcher != null) {
            lifecycleDispatcher.onActivityDestroyed(this);
        }
    }

    public void onBackground() {

    }

    public void onForeground() {

    }

}
