/*
 * Loads a remote configuration, derives the runtime URLs from it, and performs session,
 * subscription, publish-point, provider-list and logout requests through one process-wide
 * instance. createInstance must run before getInstance, and loadConfig or restoreAPI fills
 * mAPIConfig and mManagerConfiguration. Most request methods first call checkStatus, which reloads
 * the config from the stored URL when either is missing. Login state lives in mOauthRes, which a
 * JavaScript bridge sets when the WebView login page reports success, unless an AdobePassAdapter
 * is set, which then answers isAuthenticated and getSelectedProvider. Request failures are printed
 * and returned as null or false.
 */
package com.garlavo.api.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonConfigParser;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.common.util.DeviceUtil;
import com.garlavo.api.bean.APIConfig;
import com.garlavo.api.bean.APIRuntimeConfiguration;
import com.garlavo.api.bean.LogoutResponse;
import com.garlavo.api.bean.MVPD;
import com.garlavo.api.bean.MVPDs;
import com.garlavo.api.bean.OauthResponse;
import com.garlavo.api.bean.PPTRequest;
import com.garlavo.api.bean.ProviderInfo;
import com.garlavo.api.bean.SessionCheck;
import com.garlavo.api.bean.Subscriptions;
import com.garlavo.api.helper.APIDevices;
import com.garlavo.api.helper.AZResType;
import com.garlavo.api.helper.MVPDWebViewHelper;
import com.garlavo.api.helper.NLAPIUtil;
import com.garlavo.api.helper.OauthWebViewCallback;
import com.garlavo.api.helper.PPTResponseParser;
import com.garlavo.api.helper.WebViewListener;
import com.garlavo.api.manager.IAPIManager;

import java.util.ArrayList;

/**
 * This class build for create all of garlavo Android applications,
 * Solution Manager class for each project can wrap this class
 * simultaneously.
 */
public class NLAPIManager implements IAPIManager
{
    /**
     * Used to read the device id sent with each config request.
     */
    private Context mAppContext;

    /**
     * Null until loadConfig succeeds or restoreAPI reads a saved copy; it is the only state
     * backupAPI saves.
     */
    private APIConfig mAPIConfig;

    /**
     * Last provider list fetched by getAvailableMVPDs; getMVPDById searches it.
     */
    private MVPDs mMVPDs;

    /**
     * Set only by a successful WebView login callback; without an adapter, non-null means logged
     * in. clearAuthorizationInfo resets it.
     */
    private OauthResponse mOauthRes;

    /**
     * Rebuilt from mAPIConfig by createManagerConfiguration each time a non-null config is loaded
     * or restored.
     */
    private APIRuntimeConfiguration mManagerConfiguration;

    /**
     * When non-null, replaces mOauthRes as the source of login state and selected provider.
     */
    private AdobePassAdapter mAdobePassAdapter;

    /**
     * Written by getSubscriptions and read by checkPreauthorizedResources without a new request.
     */
    private Subscriptions mSubscriptions;

    /**
     * Replaced on every createInstance call, so all state of an earlier instance is dropped.
     */
    private static IAPIManager sAPIManager;

    /**
     * checkStatus reloads from this URL; calling loadConfig with a different URL does not change
     * it.
     */
    private String mConfigUrl;

    private APIDevices mAPIDevice;

    /**
     * This method create a singleton of APIManager,
     *
     * @param appContext   Application context for initial connection lib.
     * @param configUrl    this url use for load client configuration data.
     * @param apiDevice    This device variable can affect your authentication,
     * @see com.garlavo.api.helper.APIDevices
     */
    public static void createInstance(Context appContext, String configUrl,
            APIDevices apiDevice)
    {
        sAPIManager = new NLAPIManager(appContext, configUrl, apiDevice);
        // The shared HTTP service is reset for the device type, and the WebView cookie sync
        // manager is created, because clearAuthorizationInfo later calls
        // CookieSyncManager.getInstance.
        NLAPIUtil.resetHttpDataService(apiDevice);
        CookieSyncManager.createInstance(appContext);
    }

    public static IAPIManager getInstance()
    {
        if(sAPIManager == null)
        {
            throw new IllegalStateException("Please call createInstance first.");
        }
        return sAPIManager;
    }

    private NLAPIManager(Context appContext, String configUrl,
            APIDevices apiDevice)
    {
        mAppContext = appContext;
        mConfigUrl = configUrl;
        mAPIDevice = apiDevice;
    }

    @Override
    public APIConfig loadConfig(String configUrl)
    {
        try
        {
            // The device id is sent along with the config URL.
            CommonConfigParser.CommonConfig libConfig = CommonConfigParser.parse(configUrl,
                    DeviceUtil.getDeviceId(mAppContext));

            mAPIConfig = new APIConfig(libConfig.getParams());

            // The runtime URLs are rebuilt before returning, so getRuntimeConfiguration and the
            // request methods use this config and not an earlier one.
            createManagerConfiguration();

            return mAPIConfig;
        }
        catch(ConnectionException e)
        {
            e.printStackTrace();
        }
        catch(ParserException e)
        {
            e.printStackTrace();
        }
        catch(NotFoundException e)
        {
            e.printStackTrace();
        }
        // A connection, parse or not-found failure leaves the earlier mAPIConfig and runtime
        // configuration untouched.
        return null;
    }

    @Override
    public APIRuntimeConfiguration getRuntimeConfiguration()
    {
        // Unlike the request methods, this does not call checkStatus, so it throws until
        // loadConfig or restoreAPI has produced a configuration.
        if(mManagerConfiguration == null)
        {
            throw new NullPointerException(
                    "must call this method after load config from server");
        }
        return mManagerConfiguration;
    }

    @Override
    public String getConfigValue(String key)
    {
        if(mAPIConfig != null && mAPIConfig.getParams() != null)
            return mAPIConfig.getParams().get(key);
        return null;
    }

    @Override
    public void backupAPI(Bundle savedInstanceState)
    {
        // Only the config is saved; the oauth result, subscriptions and provider list are not.
        savedInstanceState.putParcelable(APIConfig.class.getName(), mAPIConfig);
    }

    @Override
    public void restoreAPI(Bundle outState)
    {
        // If the bundle holds no config, mAPIConfig becomes null while createManagerConfiguration
        // keeps the previous runtime configuration.
        mAPIConfig = outState.getParcelable(APIConfig.class.getName());
        createManagerConfiguration();
    }

    @Override
    public SessionCheck checkSession()
    {
        try
        {
            // If checkStatus cannot load a config, the method returns null, the same as for a
            // failed request.
            checkStatus();
            if(mManagerConfiguration == null) return null;
            SessionCheck check = CommonParser.parse(
                    NLAPIUtil.obtainHttpDataTask(mManagerConfiguration.getSessionCheckUrl()), new SessionCheck());

            // if not logged in, then clean up oauth
            if (!check.isLoggedIn() && isAuthenticated())
            {
                // When the server reports no session but local state says authenticated, the
                // result is flagged as a kickout and local auth data is cleared. For example, if
                // mOauthRes was set by an earlier login and the session has expired, the result
                // has kickout true and mOauthRes becomes null. With an adapter set, the adapter
                // decides isAuthenticated, but clearing does not touch it.
                check.setKickout(true);
                clearAuthorizationInfo();
            }

            return check;
        }
        catch(ConnectionException e)
        {
            e.printStackTrace();
        }
        catch(NotFoundException e)
        {
            e.printStackTrace();
        }
        catch(ParserException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Subscriptions getSubscriptions()
    {
        checkStatus();
        String subcriptionsUrl = mManagerConfiguration.getSubscriptionsUrl();
        // Cookies are applied for the subscriptions URL before the request is made.
        MVPDWebViewHelper.applyCookies(subcriptionsUrl);
        try
        {
            Subscriptions subscriptions = CommonParser.parse(
                    NLAPIUtil.obtainHttpDataTask(subcriptionsUrl), new Subscriptions());
            // The cache is replaced only on success; a failed request returns null but keeps the
            // earlier cache for checkPreauthorizedResources.
            mSubscriptions = subscriptions;
            return subscriptions;
        }
        catch(ConnectionException e)
        {
            e.printStackTrace();
        }
        catch(NotFoundException e)
        {
            e.printStackTrace();
        }
        catch(ParserException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean logout()
    {
        LogoutResponse logoutResponse = innerLogout();
        // False both when the request fails (null) and when the server reports failure.
        return logoutResponse != null && logoutResponse.isSuccess();
    }

    @Override
    public boolean isAuthenticated()
    {
        // A set adapter takes precedence completely; mOauthRes is then ignored.
        return mAdobePassAdapter != null ? mAdobePassAdapter.isAuthenticated() : mOauthRes != null;
    }

    @Override
    public String getPublishPoint(PPTRequest publishPointItem)
    {
        try
        {
            checkStatus();
            // The request's post body is sent to the publish-point URL, and the raw response text
            // is handed to PPTResponseParser.
            String response = HttpDataService.getRemoteData(NLAPIUtil.obtainHttpDataTask(
                    mManagerConfiguration.getPublishPointUrl(),
                    publishPointItem.getPublishPointPost()));
            return PPTResponseParser.parser(response);
        }
        catch(ConnectionException e)
        {
            e.printStackTrace();
        }
        catch(NotFoundException e)
        {
            e.printStackTrace();
        }
        catch(ParserException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ArrayList<MVPD> getAvailableMVPDs()
    {
        try
        {
            checkStatus();
            if(mAPIConfig == null) return null;

            mMVPDs = CommonParser.parse(NLAPIUtil.obtainHttpDataTask(mAPIConfig.getLocMVPDList()), new MVPDs());
            // The MVPD image location from the config is passed along when the available list is
            // built from the parsed result.
            return mMVPDs.getAvailableMVPDs(mAPIConfig.getLocMVPDImages());
        }
        catch(ConnectionException e)
        {
            e.printStackTrace();
        }
        catch(NotFoundException e)
        {
            e.printStackTrace();
        }
        catch(ParserException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public MVPD getSelectedProvider()
    {
        if (mAdobePassAdapter != null)
        {
            return mAdobePassAdapter.getSelectedProvider();
        }
        // Without an adapter, the provider id stored in the oauth response is looked up in the
        // last fetched provider list.
        return mOauthRes != null ? getMVPDById(mOauthRes.getMvpdId()) : null;
    }

    @Override
    public ProviderInfo getProviderInfo(MVPD mvpd)
    {
        try
        {
            checkStatus();
            if(mAPIConfig == null) return null;
            // The provider's oauth URL is built from the config's secure server location.
            return CommonParser.parse(
                    NLAPIUtil.obtainHttpDataTask(mvpd.getMVPDOauthUrl(mAPIConfig.getLocServerSecure())),
                    new ProviderInfo());
        }
        catch(ConnectionException e)
        {
            e.printStackTrace();
        }
        catch(NotFoundException e)
        {
            e.printStackTrace();
        }
        catch(ParserException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void mvpdLogin(ProviderInfo providerInfo, WebView webView,
            OauthWebViewCallback callback, WebViewListener listener)
    {
        // A null provider reports an error with a null mvpd id to the callback and loads nothing.
        if (providerInfo == null) {
            if (callback != null) {
                callback.onError(null, "no provider", "provider should not be null");
            }
            return;
        }
        // Cookies for the secure server are synced into the WebView before any page loads.
        MVPDWebViewHelper.syncHttpCookies(webView.getContext(), mAPIConfig.getLocServerSecure());
        MVPDWebViewHelper.initSettings(webView, listener);
        // The login page reaches AndroidFunction.WebViewCallback under this name; that call is the
        // only place mOauthRes gets set.
        webView.addJavascriptInterface(new AndroidFunction(callback), mManagerConfiguration.getOauthWebViewJSCallbackMethodName()); //bind callback object to the configured JS name
        // The URL is loaded after the interface is added, because an added JavaScript interface
        // only takes effect on the next page load.
        webView.loadUrl(providerInfo.getRedirectUrl());
    }

    @Override
    public OauthResponse getMVPDOauthResponse()
    {
        return mOauthRes;
    }

    @Override
    public boolean mvpdLogout()
    {
        LogoutResponse logoutResponse = innerLogout();
        boolean success = logoutResponse != null && logoutResponse.isSuccess();

        // The provider's own logout URL is requested only after the server logout succeeded and
        // returned a non-empty URL; errors from that request do not change the result.
        if (success && !TextUtils.isEmpty(logoutResponse.getMvpdLogoutUrl()))
        {
            try
            {
                HttpDataService.getRemoteData(logoutResponse.getMvpdLogoutUrl());
            }
            catch(ConnectionException e)
            {
                e.printStackTrace();
            }
            catch(NotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    public boolean checkPreauthorizedResources(AZResType type, String id)
    {
        // Uses only the cached subscriptions, so this is false until getSubscriptions has
        // succeeded and again after clearAuthorizationInfo.
        return checkSubscriptions(mSubscriptions, type, id);
    }

    @Override
    public boolean checkAuthorizedResources(AZResType type, String id)
    {
        // Fetches fresh subscriptions, which also updates the cache; a failed fetch gives null and
        // therefore false.
        Subscriptions subscriptions = getSubscriptions();
        return checkSubscriptions(subscriptions, type, id);
    }

    @Override
    public void clearAuthorizationInfo() {
        mOauthRes = null;
        mSubscriptions = null;

        // Cookies are removed both from the HTTP library and from the WebView store, and the sync
        // pushes the WebView removal through.
        HttpDataService.clearCookies(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager syncManager = CookieSyncManager.getInstance();
        syncManager.sync();
    }

    private boolean checkSubscriptions(Subscriptions subscriptions, AZResType type, String id)
    {
        // Only MVPD_CHANNEL is matched; every other type yields false. TextUtils.equals compares
        // ids, so with channels ["12","34"], id "34" passes and "56" fails.
        boolean isPassed = false;
        if (subscriptions != null && subscriptions.isSuccess())
        {
            switch (type)
            {
                case MVPD_CHANNEL:
                {
                    Subscriptions.MVPDSubs mvpdSubs = subscriptions.getMvpdSubs();
                    if (mvpdSubs != null)
                    {
                        String[] list = mvpdSubs.getChannel();
                        if (list != null)
                        {
                            for (String ids : list)
                            {
                                if (TextUtils.equals(ids, id))
                                {
                                    isPassed = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        return isPassed;
    }

    /* Inner method */

    private void createManagerConfiguration()
    {
        // A null config leaves the existing runtime configuration in place.
        if(mAPIConfig != null)
        {
            mManagerConfiguration = APIRuntimeConfiguration.bulider(mAPIConfig);
        }
    }

    /**
     * if someone use APIManager in a process which was killed by system some data may be lost,
     * this method reloads the config if it is missing. When that fails too the config stays null:
     * the session check, logout, the provider list and provider info then answer as a failed
     * request does.
     */
    private void checkStatus()
    {
        // Reloads when the config, its parameters or the runtime configuration is missing, but
        // only if a config URL was given at creation.
        if((mAPIConfig == null || mAPIConfig.getParams() == null || mManagerConfiguration == null)
                && !TextUtils.isEmpty(mConfigUrl))
        {
            loadConfig(mConfigUrl);
        }
    }

    private MVPD getMVPDById(String id)
    {
        MVPD mvpd = null;
        // The list is rebuilt from mMVPDs and searched in order; the first provider whose id
        // equals the stored id is returned, or null if none does.
        ArrayList<MVPD> list = mMVPDs.getAvailableMVPDs(mAPIConfig.getLocMVPDImages());
        for(MVPD temp : list)
        {
            if(temp.getId().equals(id))
            {
                mvpd = temp;
                break;
            }
        }
        return mvpd;
    }

    private LogoutResponse innerLogout()
    {
        checkStatus();
        if(mManagerConfiguration == null) return null;
        try
        {
            LogoutResponse response = CommonParser.parse(
                    NLAPIUtil.obtainHttpDataTask(mManagerConfiguration.getLogoutUrl()), new LogoutResponse());
            // Only a successful logout clears local auth data; on failure the login state is kept.
            if (response.isSuccess())
                clearAuthorizationInfo();
            return response;
        }
        catch(ConnectionException e)
        {
            e.printStackTrace();
        }
        catch(NotFoundException e)
        {
            e.printStackTrace();
        }
        catch(ParserException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setAdobePassAdapter(AdobePassAdapter adobePassAdapter)
    {
        // Passing null removes the adapter, so login state falls back to mOauthRes.
        mAdobePassAdapter = adobePassAdapter;
    }

    /**
     * Bridge object exposed to the login page; holds the callback given to mvpdLogin.
     */
    private class AndroidFunction
    {
        private OauthWebViewCallback callback;

        public AndroidFunction(OauthWebViewCallback callback)
        {
            this.callback = callback;
        }

        @JavascriptInterface
        public void WebViewCallback(final String mvpdId, final String result, final String error, final String description)
        {
            // The web view calls this on a thread of its own; the callback's UI work runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    onWebViewCallback(mvpdId, result, error, description);
                }
            });
        }

        private void onWebViewCallback(String mvpdId, String result, String error, String description)
        {
            // Only a result equal to "success", ignoring case, stores a new OauthResponse; any
            // other result, including null, goes to onError and keeps the earlier mOauthRes.
            if("success".equalsIgnoreCase(result))
            {
                // Runs on the main thread through the posted Runnable, so mOauthRes is written
                // there.
                mOauthRes = new OauthResponse(mvpdId, result, error, description);
                if(callback != null)
                    callback.onSuccess(mvpdId, error, description);
            }
            else
            {
                if(callback != null)
                    callback.onError(mvpdId, error, description);
            }
        }
    }
}
