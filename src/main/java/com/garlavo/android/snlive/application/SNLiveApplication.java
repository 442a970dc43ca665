/*
 * Sets up the app's singletons and reports when the app as a whole leaves for the background or
 * returns. onCreate creates the local managers, re-arms stored alerts, sets up comScore and the
 * Adobe Pass objects, and registers the lifecycle callbacks. onServerConfigLoaded builds the API
 * manager from the server config, then the schedule and session managers and the tracker that
 * onInitialized uses to log the launch. The callbacks count started activities and treat only
 * stops that are not configuration changes as leaving.
 */
package com.garlavo.android.snlive.application;

import android.app.Activity;
import android.os.Bundle;

import com.comscore.analytics.comScore;
import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.connection.HttpDataTask;
import com.garlavo.android.common.util.DeviceUtil;
import com.garlavo.android.framework.application.BaseApplication;
import com.garlavo.android.framework.application.BaseCustomData;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.config.ScheduleConfiguration;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.application.manager.AlertManager;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.application.manager.MessageManager;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.application.manager.TypefaceManager;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.tracker.impl.OmnitureTracker;
import com.garlavo.android.snlive.ui.activity.SNLiveBaseActivityLifeCycle;
import com.garlavo.api.helper.APIDevices;
import com.garlavo.api.manager.impl.NLAPIManager;
import com.garlavo.media.qos.common.NLQosFactoryHelper;

public class SNLiveApplication extends BaseApplication
{
    private static final String DEFAULT_CONFIG_NAME_TABLET = "config_tablet.xml";
    private static final String DEFAULT_CONFIG_NAME_PHONE = "config_phone.xml";
    /**
     * Activities started and not yet stopped; a start that makes it 1 or a stop that makes it 0
     * marks a foreground or background crossing.
     */
    private int mRunningActivityCount;
    /**
     * True after a stop that was not a configuration change, until the next start or a
     * non-configuration destroy.
     */
    private boolean mActivityStopped;

    @Override
    public void onCreate() {
        super.onCreate();

        mRunningActivityCount = 0;
        ScheduleConfiguration.createInstance(this);
        // DeviceManager, created here, is what onServerConfigLoaded and getDefaultConfig ask
        // whether the device is a phone.
        DeviceManager.createInstance(this);
        TypefaceManager.createInstance(this);
        AlertManager.createInstance(this);
        // Alarms do not outlive a restart of the device; arm those of the stored alerts again.
        AlertManager.getInstance().restore();
        MessageManager.createInstance(this);

        comScore.setAppName("Sportsnet Now");
        comScore.setAppContext(getApplicationContext());

        SNLiveAdobepassAccount.createInstance();
        AdobePassManager.createInstance();

        ApplicationCompat.registerActivityLifecycleCallbacks(this, mActivityLifecycleCallbacksCompat);
    }

    @Override
    protected void onServerConfigLoaded()
    {
        super.onServerConfigLoaded();

        // The API manager gets its feed URL from the loaded server config and its device type from
        // DeviceManager.
        NLAPIManager.createInstance(this, ConfigManager.getValue("libConfigFeedUrl"), DeviceManager.getInstance().isPhone() ? APIDevices.PHONE : APIDevices.TABLET);
        // In Adobe Pass mode the API manager learns the sign-in and the provider from the Adobe Pass account.
        if (AdobePassManager.getInstance().usingAdobePass())
        {
            NLAPIManager.getInstance().setAdobePassAdapter(SNLiveAdobepassAccount.getInstance());
        }
        ScheduleManager.createInstance(this);
        SessionManager.createInstance(this);

        // Schedule data is cleared and the session refreshed only after the API manager above
        // exists.
        ScheduleManager.getInstance().clearData();
        SessionManager.getInstance().refresh();
        // Here rather than in onInitialized: the splash ad's page, an SNLiveBaseActivity, needs the
        // tracker before the home screen opens.
        OmnitureTracker.initialize(this);
    }

    @Override
    protected void onCustomDataCreated(BaseCustomData customData)
    {
        super.onCustomDataCreated(customData);

        // Seeds the channel resource ids from AdobePassManager, which onCreate created, whenever
        // the base class reports a new CustomData.
        CustomData.getCurrentInstance().setChannelResId(AdobePassManager.getInstance().getAdobepassResID());
    }

    // Tracks started activities to notify when the app moves to foreground or background.
    private ApplicationCompat.ActivityLifecycleCallbacksCompat mActivityLifecycleCallbacksCompat = new ApplicationCompat.ActivityLifecycleCallbacksCompat()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {

        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // Example: one activity is open and Home is pressed; the stop sets the flag and the
            // count drops from 1 to 0, so onBackground runs. On return the start makes the count 1
            // with the flag set, so onForeground runs, then the flag clears. At first launch the
            // flag is false, so no foreground is reported.
            mRunningActivityCount ++;
            // The activity reaching either callback must implement SNLiveBaseActivityLifeCycle, or
            // the cast throws ClassCastException.
            if(mActivityStopped && mRunningActivityCount == 1)
            {
                ((SNLiveBaseActivityLifeCycle) activity).onForeground();
            }
            mActivityStopped = false;
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {

        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // A stop for a configuration change is no trip to the background: the new instance
            // starts right after it.
            mActivityStopped = !activity.isChangingConfigurations();
            // Rotation example: the stop leaves the flag false and drops the count to 0, so no
            // background; the new instance's start brings it back to 1 with the flag false, so no
            // foreground either.
            mRunningActivityCount --;
            if(mActivityStopped && mRunningActivityCount == 0)
            {
                ((SNLiveBaseActivityLifeCycle) activity).onBackground();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            // Clears the stop flag, so an activity created after a destroy and started from a
            // count of 0 is not reported as foreground. A destroy for a configuration change keeps
            // it: the new instance comes back from where the old one was.
            if(!activity.isChangingConfigurations())
            {
                mActivityStopped = false;
            }
        }
    };

    @Override
    protected void onInitialized()
    {
        super.onInitialized();

        // The QoS factory is given a user agent built from the app name.
        NLQosFactoryHelper.initialize(this, DeviceUtil.getNLUserAgent(this, getAppName()), false);
        OmnitureTracker.getInstance().trackApplicationLaunch();
    }

    @Override
    protected boolean isSupportTemporaryImage()
    {
        return true;
    }

    @Override
    protected void initHttpDataService()
    {
        // Defaults for HttpDataService requests: read the cache when needed, automatic request
        // mode, and a disk cache for this app.
        HttpDataService.setDefaultCacheMode(HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED);
        HttpDataService.setDefaultRequestMode(HttpDataTask.RequestMode.AUTO);
        HttpDataService.setDiscCache(HttpDataService.newDiscCache(this));
    }

    @Override
    protected String getAppName()
    {
        return getString(R.string.APP_NAME);
    }

    @Override
    protected String getDefaultConfig()
    {
        // Picks the phone or tablet config file name by the device type DeviceManager reports.
        return DeviceManager.getInstance().isPhone() ? DEFAULT_CONFIG_NAME_PHONE : DEFAULT_CONFIG_NAME_TABLET;
    }
    
    @Override
    protected void onRestoreFinished()
    {
        super.onRestoreFinished();
        // After a restore the Adobe Pass account is set up again from the stored config and
        // authorized resource ids; with no stored data or config nothing happens.
        final CustomData customData = CustomData.getCurrentInstance();
        if (customData != null)
        {
            final AdobePassConfigration config = customData.getAdobePassConfig();
            if (config != null)
            {
                SNLiveAdobepassAccount.getInstance().initialize(this, config, customData
                        .getChannelAuthorizedResId());
            }
        }
    }
}
