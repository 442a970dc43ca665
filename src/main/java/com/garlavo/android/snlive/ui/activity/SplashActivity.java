/*
 * Runs the splash screen: it loads remote app and library configuration, then the channel list,
 * then optionally initializes Adobe Pass, while a splash advertisement is fetched and shown
 * alongside. Fetching and parsing happen in the non-main branch of handleMessage (MSG_GET_CONFIG,
 * MSG_GET_CUSTOM_DATA), and each result is posted to the main branch (MSG_SET_CONFIG,
 * MSG_SET_CUSTOM_DATA), which applies it or shows a blocking dialog. Configuration must be applied
 * before the channel data is requested and before the advertisement URL is read. Progress is
 * tracked as flags in mCurrentFlags, and setFlag calls notifyInitialized once every flag from
 * FLAGS_COUNTER is present; openHomeActivity then builds the home intent.
 */
package com.garlavo.android.snlive.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.common.connection.image.ImageTaskContext;
import com.garlavo.android.common.connection.image.impl.CommonImageFetchingCallback;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.activity.BaseSplashActivity;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.application.manager.ChannelManager;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.application.manager.TypefaceManager;
import com.garlavo.android.snlive.assist.FlagsCounter;
import com.garlavo.android.snlive.bean.AppConfig;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.LibConfig;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.dao.parser.AdvanceConfigParser;
import com.garlavo.android.snlive.dao.parser.LibConfigParser;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.android.snlive.event.TimeEvent;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;
import com.garlavo.android.snlive.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SplashActivity extends BaseSplashActivity
{

    private static final int MSG_GET_CONFIG = 1;

    private static final int MSG_SET_CONFIG = 2;

    private static final int MSG_GET_CUSTOM_DATA = 3;

    private static final int MSG_SET_CUSTOM_DATA = 4;

    private static final int REQUEST_OPEN_WEB = 1;

    /**
     * Hands out the readiness flags below; its mask is what setFlag compares mCurrentFlags against
     * to decide that the splash is finished.
     */
    private final static FlagsCounter FLAGS_COUNTER = new FlagsCounter();

    /**
     * Set when a TimeEvent arrives on the EventBus.
     */
    private final static int FLAG_TIME_DONE = FLAGS_COUNTER.nextFlag();

    /**
     * Set after channel data is applied and ChannelManager is created, either directly or after
     * Adobe Pass initialization succeeds.
     */
    private final static int FLAG_DATA_DONE = FLAGS_COUNTER.nextFlag();

    /**
     * Set when the advertisement fetch fails, is cancelled or returns no usable image, right away
     * on a tablet, and after advertisementDuration milliseconds on a phone.
     */
    private final static int FLAG_ADVERTISEMENT_DONE = FLAGS_COUNTER.nextFlag();

    /**
     * Set at creation, cleared while the advertisement link page is open, and set again when that
     * page returns, so the splash cannot finish while the user is viewing the advertisement.
     */
    private final static int FLAG_ADVERTISEMENT_BACK = FLAGS_COUNTER.nextFlag();

    private TypefaceManager mTypefaceManager;

    /**
     * Owns the image fetch tasks for the advertisement; its lifecycle calls mirror the activity
     * callbacks below.
     */
    private final ImageTaskContext mImageTaskContext = new ImageTaskContext();

    /**
     * Bitwise OR of the readiness flags reached so far.
     */
    private int mCurrentFlags;

    /**
     * Advertisement image URL forwarded to the home activity; reset to null when the fetch fails,
     * is cancelled or yields only a 1x1 bitmap, so the home screen receives no URL in those cases.
     */
    private String mAdUrl;

    /**
     * Written on a config worker thread inside getConfig and read on the main thread by
     * initAdobePass, after MSG_SET_CONFIG has been handled.
     */
    private LibConfig mLibConfig;

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!isFinishing())
            {
                // The timeStamp pair is handed to ConfigManager with the value lookup, so the link
                // can carry the current time in milliseconds.
                String AD_Link_Url = ConfigManager.getValue("locSplashPhoneAD_LinkUrl", null, new String[][] {
                        {"timeStamp", String.valueOf(System.currentTimeMillis())},});

                if (!StringUtil.isBlankSpace(AD_Link_Url))
                {
                    // Cleared before launching so that setFlag cannot reach the full mask while
                    // the advertisement page is in front.
                    clearFlag(FLAG_ADVERTISEMENT_BACK);
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, ADWebActivity.class);
                    intent.setData(Uri.parse(AD_Link_Url));
                    startActivityForResult(intent,REQUEST_OPEN_WEB);
                }
            }

        }
    };

    @Override
    protected void onCreate()
    {
        DeviceManager.getInstance().setScreenOrientation(this);

        // Register EventBus to receive event
        EventBus.getDefault().register(this);

        mImageTaskContext.create();
        // Starts with no readiness flags, so a new activity instance cannot inherit completion.
        mCurrentFlags = 0;
        mTypefaceManager = TypefaceManager.getInstance();
        setContentView(R.layout.activity_splash);
        initComponent();
        // The advertisement-back flag starts set because the user has not left for the
        // advertisement page.
        setFlag(FLAG_ADVERTISEMENT_BACK);
        // Starts the chain in the non-main branch of handleMessage, where getConfig runs.
        sendEmptyMessage(MSG_GET_CONFIG, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_WEB)
        {
            // Restoring the flag may complete the mask if the other work finished while the page
            // was open, which triggers notifyInitialized from here.
            setFlag(FLAG_ADVERTISEMENT_BACK);
        }
    }

    @Override
    public View onCreateView(final String name, final Context context, final AttributeSet attrs)
    {
        // Builds views with the app's default typeface and falls back to the platform inflation
        // when ViewUtil returns null.
        View v = ViewUtil.createView(name, context, attrs, mTypefaceManager.getDefaultTypeface());
        if (v == null)
        {
            v = super.onCreateView(name, context, attrs);
        }
        return v;
    }

    private final void initComponent()
    {
    }

    @SuppressWarnings("unused")
    public void onEvent(TimeEvent event)
    {
        setFlag(FLAG_TIME_DONE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mImageTaskContext.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mImageTaskContext.resume();
    }

    @Override
    protected void onPause()
    {
        mImageTaskContext.pause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        mImageTaskContext.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        mImageTaskContext.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void handleMessage(Message msg, boolean main)
    {
        // The main branch ignores messages once the activity is finishing, so no dialog or flag
        // work happens after finish.
        if (main)
        {
            if (!isFinishing())
            {
                switch (msg.what)
                {
                    case MSG_SET_CONFIG:
                    {
                        // On success, channel data is requested in the background while the
                        // advertisement starts loading on the main thread.
                        setConfig((Object[]) msg.obj, new Runnable()
                        {
                            public void run()
                            {
                                sendMessage(MSG_GET_CUSTOM_DATA, null, false);
                                loadAdvertisement();
                            }
                        });
                        break;
                    }
                    case MSG_SET_CUSTOM_DATA:
                    {
                        setCustomData((CustomData) msg.obj, new Runnable()
                        {
                            public void run()
                            {
                                // With Adobe Pass in use, ChannelManager creation and
                                // FLAG_DATA_DONE wait for Adobe Pass initialization; on its
                                // failure the activity finishes instead.
                                if (AdobePassManager.getInstance().usingAdobePass())
                                {
                                    initAdobePass(mLibConfig, new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ChannelManager.createInstance(SplashActivity.this);
                                            setFlag(FLAG_DATA_DONE);
                                        }
                                    });
                                }
                                else
                                {
                                    ChannelManager.createInstance(SplashActivity.this);
                                    setFlag(FLAG_DATA_DONE);
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }
        else
        {
            switch (msg.what)
            {
                case MSG_GET_CONFIG:
                {
                    // getConfig blocks this thread until both configuration feeds are parsed or
                    // one fails, in which case it posts null.
                    sendMessage(MSG_SET_CONFIG, getConfig(), true);
                    break;
                }
                case MSG_GET_CUSTOM_DATA:
                {
                    sendMessage(MSG_SET_CUSTOM_DATA, getCustomData(), true);
                    break;
                }
            }
        }
    }

    @Override
    protected void openHomeActivity()
    {
        Class<?> toHomeActivityClass;

        if (DeviceManager.getInstance().isPhone())
        {
            toHomeActivityClass = MainActivity.class;
        }
        else
        {
            toHomeActivityClass = MainActivity_Tablet.class;
        }

        Bundle bundle = getIntent().getExtras();
        Intent intent = new Intent(this, toHomeActivityClass);
        // Launch extras are forwarded only when they carry an alert message; other launch extras
        // are dropped.
        if (bundle != null && bundle.containsKey(Extras.key(K.ALERT.ALERT_MESSAGE)))
        {
            intent.putExtras(bundle);
        }
        intent.putExtra(Extras.key(K.AD.AD_URL), mAdUrl);
        startActivity(intent);
    }

    private final CustomData getCustomData()
    {
        Channels channelList = null;
        try
        {
            // Any parse or initialize exception leaves channelList null or unusable, so null is
            // returned and setCustomData shows the offline error.
            channelList = CommonParser.parse(ConfigManager.getValue("channelListFeedUrl"), new Channels());
            channelList.initialize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return channelList != null ? new CustomData(channelList) : null;
    }

    private final Object[] getConfig()
    {
        // Fetches both feeds in parallel on two threads and waits for both; an exception from
        // either future makes the whole method return null.
        final ExecutorService executors = Executors.newFixedThreadPool(2);

        Future<AppConfig> advanceConfigFuture = executors.submit(new Callable<AppConfig>()
        {
            public AppConfig call() throws Exception
            {
                return AdvanceConfigParser.parse(ConfigManager.getValue("appConfigFeedUrl"), getConfigDeviceId(), new AppConfig());
            }
        });

        Future<LibConfig> libConfigFuture = executors.submit(new Callable<LibConfig>()
        {
            public LibConfig call() throws Exception
            {
                // Stores the result in the field as a side effect so initAdobePass can use it
                // later.
                mLibConfig = LibConfigParser.parse(ConfigManager.getValue("libConfigFeedUrl"), getConfigDeviceId());
                return mLibConfig;
            }
        });

        try
        {
            AppConfig advanced = advanceConfigFuture.get();
            LibConfig libConfig = libConfigFuture.get();
            return new Object[] {advanced, libConfig};
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Shuts down the pool on every path, including the failure returns.
            executors.shutdown();
        }

        return null;
    }

    private void clearFlag(int flag)
    {
        mCurrentFlags &= ~flag;
    }

    private void setFlag(int flag)
    {
        if (!isFinishing())
        {
            // notifyInitialized runs each time the OR makes the value equal the mask, so clearing
            // a flag and setting it again can trigger it a second time.
            if (((mCurrentFlags |= flag) == FLAGS_COUNTER.getMask()))
            {
                notifyInitialized();
            }
        }
    }

    private final void setConfig(Object[] objects, final Runnable callback)
    {
        // A null array means a config fetch failed; the exit dialog is shown and the callback
        // never runs, so the chain stops here.
        if (objects == null)
        {
            SNLiveDialogUtil.showErrorDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                    getString(R.string.APP_OFF_LINE_ERROR), getString(R.string.COMMON_DIALOG_BUTTON_EXIT));
        }
        else
        {
            AppConfig appConfig = (AppConfig) objects[0];
            final LibConfig libConfig = (LibConfig) objects[1];
            // Application config parameters are passed on before the library values are copied
            // into ConfigManager, which initAdobePass reads later.
            notifyServerConfigLoaded(appConfig.getParams());

            HashMap<String, String> params = libConfig.getParams();
            ConfigManager.putParam("useAdobePassStage", String.valueOf(libConfig.getAdobePassConfig()
                    .getUseAdobePassStage()));
            ConfigManager.putParam("adobePassRequestorId", params.get("adobePassRequestorId"));

            // If the app is disabled, a dialog is shown, with a link button when invalidLink is
            // set, and the callback is not run.
            if (!ParseUtil.parseBoolean(appConfig.app.enable))
            {
                if (!StringUtil.isBlankSpace(appConfig.app.invalidLink))
                {
                    SNLiveDialogUtil.showLinkDialog(SplashActivity.this, appConfig.app.invalidTitle,
                            appConfig.app.invalidMsg, getString(R.string.COMMON_DIALOG_BUTTON_GET_IT_NOW),
                            getString(R.string.COMMON_DIALOG_BUTTON_NO_THANKS), appConfig.app.invalidLink, true);
                }
                else
                {
                    SNLiveDialogUtil.showErrorDialog(SplashActivity.this, appConfig.app.invalidTitle,
                            appConfig.app.invalidMsg, getString(R.string.COMMON_DIALOG_BUTTON_OK));
                }
            }
            else
            {
                // Shows up to two alert dialogs in sequence: first the ConfigManager value, then
                // the library config value, and the callback runs only after the second one is
                // shown or skipped.
                showSysAlertMsg(ConfigManager.getValue("sysAlertMsg"), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String sysAlertMsg = libConfig.getParams().get("sysAlertMsg");
                        showSysAlertMsg(sysAlertMsg, callback);
                    }
                });
            }
        }
    }

    private final void setCustomData(CustomData data, Runnable callback)
    {
        // Null data or a failed geo check ends the chain with an exit dialog, so FLAG_DATA_DONE is
        // never set.
        if (data == null)
        {
            SNLiveDialogUtil.showErrorDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                    getString(R.string.APP_OFF_LINE_ERROR), getString(R.string.COMMON_DIALOG_BUTTON_EXIT));
        }
        else if (data.isFailedGeo())
        {
            SNLiveDialogUtil.showErrorDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                    getString(R.string.COMMON_DIALOG_MESSAGE_FAILEDGEO), getString(R.string.COMMON_DIALOG_BUTTON_EXIT));
        }
        else
        {
            // The data is published before the callback, because initAdobePass reads
            // CustomData.getCurrentInstance().
            notifyCustomDataCreated(data);
            callback.run();
        }
    }

    private void showAdvertisement()
    {
        if (!isFinishing())
        {
            // Switches the splash view to its next child, the advertisement, and schedules
            // FLAG_ADVERTISEMENT_DONE after the configured delay in milliseconds.
            ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
            switcher.showNext();
            long duration = Long.valueOf(ConfigManager.getValue("advertisementDuration"));
            switcher.postDelayed(new Runnable()
            {
                public void run()
                {
                    setFlag(FLAG_ADVERTISEMENT_DONE);
                }
            }, duration);
        }
    }

    /**
     * A blank message skips the dialog and runs the callback at once; otherwise the callback is
     * handed to the dialog.
     */
    private void showSysAlertMsg(String sysAlertMsg, Runnable callback)
    {
        if (!StringUtil.isBlankSpace(sysAlertMsg))
        {
            SNLiveDialogUtil.showMessageDialog(SplashActivity.this, getString(R.string.COMMON_DIALOG_TITLE_ALERT),
                    sysAlertMsg, getString(R.string.COMMON_DIALOG_BUTTON_OK), callback);
        }
        else
        {
            callback.run();
        }
    }

    /**
     * Builds the Adobe Pass configuration from ConfigManager values, including useAdobePassStage
     * and adobePassRequestorId written in setConfig, and from the library params and white list.
     * It then initializes the account for the channel resource ids of the current CustomData.
     */
    private void initAdobePass(LibConfig libConfig, final Runnable callback)
    {
        HashMap<String, String> params = libConfig.getParams();
        AdobePassConfigration adobepassConfig = new AdobePassConfigration(//
                ConfigManager.getValue("adobePassRequestorId"), // adobepass
                                                                // requestorId
                ConfigManager.getValue("adobePassPwd"), // adobepass password
                R.raw.adobepass); // for the initialize of AdobePass SDK, it
                                  // needs a keystore file, this is the id of
                                  // that file
        adobepassConfig.setStaging(R.raw.adobepass, ConfigManager.getValue("adobePassStagePwd")); // the
                                                                                                  // second
                                                                                                  // param
                                                                                                  // is
                                                                                                  // the
                                                                                                  // password
                                                                                                  // for
                                                                                                  // ssl
                                                                                                  // staging
        adobepassConfig.setUsingStaging(ParseUtil.parseBoolean(ConfigManager.getValue("useAdobePassStage")));

        adobepassConfig.setLocMVPDImgServer(params.get("locMVPDImages"));
        adobepassConfig.setLocValidateTokenServer(params.get("locMVPDValidationServer"));
        adobepassConfig.setMvpdWhiteList(libConfig.getWhiteList());

        adobepassConfig.setUseLog(true);
        adobepassConfig.setUseHttps(true);

        // The same CustomData instance receives the config now and the account and authorized ids
        // on success.
        final CustomData customData = CustomData.getCurrentInstance();
        customData.setAdobePassConfig(adobepassConfig);

        final SNLiveAdobepassAccount adobepassAccount = SNLiveAdobepassAccount.getInstance();
        adobepassAccount.setAdobepassInitializeListener(new SNLiveAdobepassAccount.AdobepassInitialize()
        {
            @Override
            public void onSuccess(ArrayList<String> authorizedRes)
            {
                // On success the current MVPD id becomes the account user name, an AccountEvent is
                // posted, and the callback then completes the data stage.
                CustomData.Account account = new CustomData.Account();
                account.setUserName(adobepassAccount.getCurrentMvpdId());
                customData.setAccount(account);
                customData.setChannelAuthorizedResId(authorizedRes);

                AccountEvent event = new AccountEvent();
                EventBus.getDefault().post(event);

                callback.run();
            }

            @Override
            public void onFailed(AdobeFailedSupporter.AdobeError error)
            {
                // Initialization failure ends the splash with a toast, so FLAG_DATA_DONE is never
                // set.
                Toast.makeText(SplashActivity.this, R.string.ADOBEPASS_INIT_ERROR, Toast.LENGTH_LONG).show();
                finish();
            }

        });

        adobepassAccount.initialize(getApplication(), adobepassConfig, CustomData.getCurrentInstance()
                .getChannelsResId());

    }

    private void loadAdvertisement()
    {
        // Only phones have a clickable advertisement view; on tablets the task gets a null view
        // and the image only decides whether mAdUrl is kept.
        final View imageView;
        final boolean isPhone = DeviceManager.getInstance().isPhone();
        if (isPhone)
        {
            imageView = findViewById(R.id.advertisement);
            imageView.setOnClickListener(mOnClickListener);
        }
        else
        {
            imageView = null;
        }

        // The key depends on the device type, and the timeStamp pair goes to ConfigManager with
        // the lookup.
        mAdUrl = ConfigManager.getValue(isPhone ? "locSplashPhoneADUrl" : "locSplashADUrl", null, new String[][] {
                {"timeStamp", String.valueOf(System.currentTimeMillis())},});
        ImageTask task = ImageTask.obtain(mImageTaskContext);
        task.uri = mAdUrl;
        task.view = imageView;

        task.memoryCacheMode = ImageTask.Mode.ENABLED;

        CommonImageFetchingCallback callback = new CommonImageFetchingCallback()
        {
            @Override
            public void onFetchingCompleted(ImageTask task, Bitmap bitmap)
            {
                super.onFetchingCompleted(task, bitmap);
                // A 1x1 bitmap is treated as no advertisement; for example a 1x1 result clears
                // mAdUrl and sets the flag at once, while a 320x480 result on a phone shows the
                // advertisement first.
                if (bitmap != null && (bitmap.getWidth() != 1 || bitmap.getHeight() != 1))
                {
                    if (DeviceManager.getInstance().isPhone())
                    {
                        showAdvertisement();
                    }
                    else
                    {
                        setFlag(FLAG_ADVERTISEMENT_DONE);
                    }
                }
                else
                {
                    mAdUrl = null;
                    setFlag(FLAG_ADVERTISEMENT_DONE);
                }
            }

            @Override
            public void onFetchingFailed(ImageTask task, int errorCode)
            {
                super.onFetchingFailed(task, errorCode);
                mAdUrl = null;
                setFlag(FLAG_ADVERTISEMENT_DONE);

            }

            @Override
            public void onFetchingCanceled(ImageTask task)
            {
                super.onFetchingCanceled(task);
                mAdUrl = null;
                setFlag(FLAG_ADVERTISEMENT_DONE);
            }
        };
        task.callback = callback;
        ImageFetcher.getTemporaryFetcher().execute(task);

    }

}
