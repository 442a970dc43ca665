/*
 * Runs Adobe Pass sign-in and authorization through one AccessEnabler, which init builds and every
 * later call uses. Login passes the whitelisted providers to the caller's dialog. The chosen
 * provider's authentication URL then loads in the caller's web view, whose AdobePassWebViewClient
 * sends each page back through finishLogin until a redirect URL ends the login. Logout,
 * authorization, pre-authorization and token validation each run on a new daemon thread and post
 * their outcome to the main-thread handler. mLoginListener marks the login in progress; replacing
 * or clearing it makes a pending provider dialog or choice for the old listener do nothing.
 */
package com.garlavo.android.adobepass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.bean.ResourceInfo;
import com.garlavo.android.adobepass.componet.AdobePassWebViewClient;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerCheckAuthorization;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerCheckAuthorized;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerGetAuthorization;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerInit;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogin;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogout;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerReset;
import com.garlavo.android.adobepass.interfaces.listener.ValidateMVPDTokenListener;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter.AdobeError;
import com.garlavo.android.adobepass.util.AdobeLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * An account signed in with a TV provider through Adobe Pass. The service calls run on a background thread; every
 * listener is called once, on the main thread.
 */
public class BaseAdobePassAccount {
    /**
     * Also the name of every background thread started by inBackground.
     */
    private static final String S_LOG_TAG = "BaseAdobePassAccount";
    /**
     * The description init reports when the AccessEnabler cannot be built from the configured
     * validation server URL.
     */
    private static final String S_ERROR_REQUESTOR = "Requestor Not Set Error";
    /**
     * The description toError gives to any failure other than a service refusal, such as an
     * IOException.
     */
    private static final String S_ERROR_NETWORK = "Network Error";

    /**
     * Every listener callback is posted through this handler, so listeners run on the main thread
     * even when the result comes from a background thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by init; login and getCurrentMvpd read it without a null check, so init must run first.
     */
    private AdobePassConfigration mConfig;

    /**
     * Null until init succeeds, and again after a failed init; isLogin, getCurrentMvpdId and
     * finishLogin treat null as signed out or not handled.
     */
    private AccessEnabler mAccessEnabler;

    /**
     * The listener of the login in progress; reset and cancel drop it without calling it.
     */
    private AdobeListenerLogin mLoginListener;

    /**
     * Logging is switched on or off before anything else, so the malformed-URL message below is
     * logged only when the config asks for logs.
     */
    protected void init(Context context, AdobePassConfigration config, final AdobeListenerInit listener) {
        mConfig = config;
        AdobeLog.setEnabled(config.isUseLog());
        // Each whitelisted provider gets the image server, which getLogoUrl puts before its logo
        // file name: server S and logo L give S followed by L.
        if (config.getMvpdWhiteList() != null) {
            for (NLMvpd mvpd : config.getMvpdWhiteList()) {
                mvpd.setLocMVPDImgServer(config.getLocMVPDImgServer());
            }
        }
        try {
            // The application context is used, not the caller's, because the AccessEnabler is kept
            // in a field for the life of the account.
            mAccessEnabler = new AccessEnabler(context.getApplicationContext(), config.getLocValidateTokenServer());
        } catch (MalformedURLException e) {
            AdobeLog.i(S_LOG_TAG, "init: " + e);
            mAccessEnabler = null;
            if (listener != null) {
                postFailed(listener, AdobeError.valueOf(S_ERROR_REQUESTOR));
            }
            return;
        }
        // Success is posted rather than called, so the listener runs on the main thread after init
        // has returned.
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * Shows the whitelisted providers, then the chosen one's login page in the listener's web view.
     */
    public void login(final AdobeListenerLogin listener) {
        // Set first, which makes this the current login and cancels any earlier login's pending
        // dialog and provider choice.
        mLoginListener = listener;
        // When already signed in, success is reported at once and no provider is shown.
        if (isLogin()) {
            endLogin(true);
            return;
        }
        // The dialog gets its own shallow copy of the list; when there is no whitelist it gets an
        // empty list.
        final ArrayList<NLMvpd> mvpds = mConfig.getMvpdWhiteList() != null
                ? new ArrayList<NLMvpd>(mConfig.getMvpdWhiteList()) : new ArrayList<NLMvpd>();
        final AdobeListenerLogin.ProviderDialogSupport providerSupport = new AdobeListenerLogin.ProviderDialogSupport() {
            @Override
            public void setProvider(NLMvpd mvpd) {
                // a reset or another login since the list was shown makes this choice stale
                if (mLoginListener != listener) {
                    return;
                }
                // A listener without its own client gets a plain AdobePassWebViewClient; in both
                // cases setAccount ties the client to this account, so the redirect reaches
                // finishLogin.
                AdobePassWebViewClient client = listener.getWebViewClient();
                if (client == null) {
                    client = new AdobePassWebViewClient();
                }
                client.setAccount(BaseAdobePassAccount.this);
                WebView webView = listener.displayWebView();
                webView.setWebViewClient(client);
                webView.loadUrl(mAccessEnabler.getAuthenticationUrl(mvpd.getId()));
            }
        };
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, since a reset, cancel, logout or newer login
                // may have run between the post and now.
                if (mLoginListener == listener) {
                    listener.displayProviderDialog(mvpds, providerSupport);
                }
            }
        });
    }

    /**
     * Called by the login web view's client with each page it is sent to.
     *
     * @return true when the page ends the login, which then is not loaded.
     */
    public boolean finishLogin(String url) {
        // Any page that is not the redirect, or any page before init succeeds, returns false so
        // the web view loads it normally.
        if (mAccessEnabler == null || !mAccessEnabler.isRedirectUrl(url)) {
            return false;
        }
        // After a cancel the redirect is still consumed (true), but authentication is not set and
        // nobody is told.
        if (mLoginListener != null) {
            endLogin(mAccessEnabler.setAuthentication(url));
        }
        return true;
    }

    private void endLogin(final boolean success) {
        // The listener is taken and cleared on the calling thread before posting, so a second
        // redirect cannot end the same login twice.
        final AdobeListenerLogin listener = mLoginListener;
        mLoginListener = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onLoginSuccess();
                } else {
                    // A false result from setAuthentication is reported as the service's
                    // user-not-authenticated error.
                    listener.onLoginFailed(AdobeError.valueOf(AccessEnabler.USER_NOT_AUTHENTICATED));
                }
            }
        });
    }

    public void logout(final AdobeListenerLogout listener) {
        // Drops any login in progress first, so its dialog, provider choice and redirect no longer
        // report to it.
        mLoginListener = null;
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    mAccessEnabler.logout();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (IOException e) {
                    postFailed(listener, toError(e));
                }
            }
        });
    }

    /**
     * Asks for a media token for the resource, without signing in.
     */
    public void checkAuthorization(final String resourceId, final AdobeListenerCheckAuthorization listener) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this background thread; the token and its resource id reach the
                    // listener together on the main thread.
                    final String token = mAccessEnabler.getAuthorization(resourceId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCheckAuthorizationSuccess(token, resourceId);
                        }
                    });
                } catch (AccessEnabler.ServiceException | IOException e) {
                    final AdobeError error = toError(e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCheckAuthorizationFailed(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Like checkAuthorization, but signs in first when needed.
     */
    protected void getAuthorization(final String resourceId, final AdobeListenerGetAuthorization listener) {
        // The listener serves as both kinds, because AdobeListenerGetAuthorization extends both
        // the login and the check listener.
        if (isLogin()) {
            checkAuthorization(resourceId, listener);
            return;
        }
        // The wrapper forwards the login views to the caller. On success the caller gets
        // onLoginSuccess followed by a token result. On failure it gets both onLoginFailed and
        // onCheckAuthorizationFailed with the same error.
        login(new AdobeListenerLogin() {
            @Override
            public void displayProviderDialog(ArrayList<NLMvpd> mvpds, ProviderDialogSupport providerListener) {
                listener.displayProviderDialog(mvpds, providerListener);
            }

            @Override
            public WebView displayWebView() {
                return listener.displayWebView();
            }

            @Override
            public void onLoginSuccess() {
                listener.onLoginSuccess();
                checkAuthorization(resourceId, listener);
            }

            @Override
            public void onLoginFailed(AdobeError error) {
                listener.onLoginFailed(error);
                listener.onCheckAuthorizationFailed(error);
            }

            @Override
            public AdobePassWebViewClient getWebViewClient() {
                return listener.getWebViewClient();
            }
        });
    }

    /**
     * Pre-authorization: finds which of the resources the signed-in user may play.
     */
    public void checkAuthorized(final ArrayList<String> resourceIds, final AdobeListenerCheckAuthorized listener) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Yields the subset of the requested ids the user may play; a refusal or I/O
                    // failure goes to onFailed instead.
                    final ArrayList<String> authorized = mAccessEnabler.checkPreauthorizedResources(resourceIds);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.authorizedResourceIds(authorized);
                        }
                    });
                } catch (AccessEnabler.ServiceException | IOException e) {
                    postFailed(listener, toError(e));
                }
            }
        });
    }

    /**
     * Drops the login in progress, without calling its listener.
     *
     * @param listener may be null.
     */
    public void reset(final AdobeListenerReset listener) {
        // Clears the login listener synchronously, before the reset listener is posted.
        cancel();
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * Only clears the listener; a redirect that arrives later is consumed by finishLogin without
     * setting authentication.
     */
    public void cancel() {
        mLoginListener = null;
    }

    /**
     * Checks a media token with the token validation server.
     */
    protected void validateToken(final String token, final ResourceInfo res, final ValidateMVPDTokenListener listener) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token is checked against the resource's id, and the returned uid goes to
                    // the listener.
                    final String uid = mAccessEnabler.validateToken(token, res.getResourceId());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onValidateTokenSuccess(uid);
                        }
                    });
                } catch (AccessEnabler.ServiceException | IOException e) {
                    final AdobeError error = toError(e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Beside the mapped error, the exception's raw message is passed as
                            // the response detail.
                            listener.onValidateTokenFailed(error, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the AccessEnabler on every call; before init, or after a failed init, the answer is
     * false.
     */
    public boolean isLogin() {
        return mAccessEnabler != null && mAccessEnabler.checkAuthentication();
    }

    /**
     * @return the id of the provider signed in with, or null.
     */
    public String getCurrentMvpdId() {
        return mAccessEnabler != null ? mAccessEnabler.getSelectedProvider() : null;
    }

    public NLMvpd getCurrentMvpd() {
        // Null when not signed in, when there is no whitelist, or when the signed-in provider is
        // not in it; with duplicate ids the first match wins.
        String id = getCurrentMvpdId();
        if (id != null && mConfig.getMvpdWhiteList() != null) {
            for (NLMvpd mvpd : mConfig.getMvpdWhiteList()) {
                if (id.equals(mvpd.getId())) {
                    return mvpd;
                }
            }
        }
        return null;
    }

    public AdobePassConfigration getAdobePassConfig() {
        return mConfig;
    }

    private void inBackground(Runnable job) {
        // A fresh thread per call and no pool, so calls run concurrently and their results can
        // arrive in any order.
        Thread thread = new Thread(job, S_LOG_TAG);
        // a pending service call must not keep the process alive
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Used by the listeners that extend AdobeFailedSupporter; the error is posted so onFailed runs
     * on the main thread.
     */
    private void postFailed(final AdobeFailedSupporter listener, final AdobeError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(error);
            }
        });
    }

    /**
     * A refusal keeps the service's description; anything else is a network error.
     */
    private static AdobeError toError(Exception e) {
        // Logs, then maps the exception: a ServiceException with message M gives an AdobeError
        // described as M, and an IOException gives the network error.
        AdobeLog.i(S_LOG_TAG, e.toString());
        return AdobeError.valueOf(e instanceof AccessEnabler.ServiceException ? e.getMessage() : S_ERROR_NETWORK);
    }
}
