/*
 * Shows a TV provider's sign-in page in a web view and reports the outcome to the hosting
 * activity. onCreateView reads the MVPD from the arguments and widens the layout on tablets when
 * that MVPD asks for a large dialog. onViewCreated then configures the web view and starts
 * ProviderInfoTask. That task fetches the provider's sign-in details in the background and hands
 * them, with the web view, to NLAPIManager.mvpdLogin. The login reports through an OAuth callback
 * that stores the account and calls the activity's EventsListener, while a page listener shows and
 * hides the loading view.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.framework.fragment.BaseFragment;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.api.bean.MVPD;
import com.garlavo.api.bean.ProviderInfo;
import com.garlavo.api.helper.OauthWebViewCallback;
import com.garlavo.api.helper.WebViewListener;
import com.garlavo.api.manager.impl.NLAPIManager;

public class AccountSignInFragment extends SNLiveBaseFragment {

    /**
     * Period passed to the provider-info task's refresh call: 30 * 1000 = 30000.
     */
    private static final long REFRESH_FREQUENCY = 30 * 1000;

    /**
     * The host activity, cast in onAttach and nulled in onDetach, so the back button checks it
     * before use.
     */
    private EventsListener mEventsListener;

    private WebView mSignInWebView;

    /**
     * Provider chosen earlier, read from the arguments in onCreateView; it sets the layout width
     * and is the subject of the provider-info request.
     */
    private MVPD mMVPD;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement EventsListener fails here with a ClassCastException.
        mEventsListener = (EventsListener) activity;

    }

    @Override
    public void onDetach() {
        mEventsListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the tablet check below, which reads mMVPD.
        readArguments();
        View view = inflater.inflate(R.layout.fragment_account_sign_in, container, false);
        // Only tablets showing an MVPD flagged for a large dialog get the fixed wide width; phones
        // and other providers keep the width from the layout.
        if (DeviceManager.getInstance().isTablet() && mMVPD != null && mMVPD.isLargeDialog()) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.provider_large_webview_width);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponent(view);
    }

    @Override
    public void onDestroyView() {
        // Ends the task context with the view, since ProviderInfoTask and its listeners hold views
        // from this layout.
        getTaskContext().destroy();
        super.onDestroyView();
    }

    @Override
    protected void onClickBoundView(View v, int id) {
        super.onClickBoundView(v, id);

        switch (id) {
            case R.id.sign_in_back_to_provider:
                // Tells the host the sign-in was canceled; this is skipped once the fragment is
                // detached.
                if (null != mEventsListener) mEventsListener.onCanceled();
                break;
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        // The arguments must carry a serialized MVPD under the ACCOUNT.MVPD extra key.
        mMVPD = (MVPD) args.getSerializable(Extras.key(K.ACCOUNT.MVPD));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent(View v) {
        mSignInWebView = (WebView) v.findViewById(R.id.sign_in_webview);
        mSignInWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = mSignInWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // On phones the page is zoomed out to fit the screen width, using a wide viewport plus
        // overview mode; tablets keep the default settings.
        if (DeviceManager.getInstance().isPhone()) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }

        // Wires the back button, then starts the provider-info task, which can be built only now,
        // once the view exists, because its constructor calls getView().
        bindOnClickListener(v, R.id.sign_in_back_to_provider);

        (new ProviderInfoTask()).refresh(REFRESH_FREQUENCY);
    }

    /**
     * Callbacks the host activity must implement: success after OAuth, cancel from the back
     * button, and OAuth errors forwarded unchanged.
     */
    public interface EventsListener {

        void onSuccess();

        void onCanceled();

        void onError(String errorType, String errorCode, String errorDescription);

    }

    /**
     * Fetches provider info off the main thread and starts the web-view login with it; the loading
     * view stays visible until a login page finishes.
     */
    private class ProviderInfoTask extends BaseFragment.BaseTask<ProviderInfo> {

        private final OauthWebViewCallback mOauthWebViewCallback = new OauthWebViewCallback() {
            @Override
            public void onSuccess(String token, String expire, String openId) {
                // Records the signed-in account before telling the host, using the returned openId
                // as the user name.
                CustomData.Account account = new CustomData.Account();
                account.setUserName(openId);
                CustomData.getCurrentInstance().setAccount(account);

                mEventsListener.onSuccess();
            }

            @Override
            public void onError(String errorType, String errorCode, String errorDescription) {
                // Drops any stored NL API authorization before passing the error fields to the
                // host unchanged.
                NLAPIManager.getInstance().clearAuthorizationInfo();
                mEventsListener.onError(errorType, errorCode, errorDescription);
            }
        };

        /**
         * Loading indicator, shown from onPreExecute and again at each page start, and hidden when
         * a page finishes.
         */
        private View mSignInLoading;

        private final WebViewListener mWebViewListener = new WebViewListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mSignInLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mSignInLoading.setVisibility(View.GONE);
            }
        };

        public ProviderInfoTask() {
            super();
            // Reads the fragment's view, so the task can only be created after onCreateView has
            // returned one.
            mSignInLoading = getView().findViewById(R.id.sign_in_loading);
        }

        @Override
        protected boolean onPreExecute(boolean refresh) {
            mSignInLoading.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        protected ProviderInfo doInBackground()
                throws NotFoundException, ConnectionException, ParserException {
            return NLAPIManager.getInstance().getProviderInfo(mMVPD);
        }

        @Override
        protected void onError(TaskError error, boolean refresh) {
            Toast.makeText(getActivity(), getString(R.string.PROVIDER_NO_AVAILABLE), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected boolean validate(ProviderInfo result) {
            // No answer (the API manager returns null on failure) is an error: its message shows and the task asks again.
            return result != null;
        }

        @Override
        protected boolean refreshable(ProviderInfo result, TaskError error) {
            // Marks the task refreshable only when no ProviderInfo came back.
            return result == null;
        }

        @Override
        protected void onPostExecute(ProviderInfo result, boolean isRefresh) {
            // Starts the login inside mSignInWebView; the OAuth callback reports the outcome, and
            // the page listener hides the loading view when a page finishes.
            NLAPIManager.getInstance().mvpdLogin(result, mSignInWebView, mOauthWebViewCallback, mWebViewListener);
        }

    }

}
