/*
 * Drives a provider sign-in screen that switches between a grid of providers and an embedded
 * WebView. When the view is created, it hides the WebView and calls login on the shared
 * SNLiveAdobepassAccount with mAdobeLoginListener. That listener fills the grid through
 * ProviderAdapter, passes the tapped NLMvpd back through the supplied ProviderDialogSupport, and
 * swaps in the WebView when the login flow requests one. Going back from the WebView, or hitting
 * most errors, resets the account and starts login again once the reset reports success. A
 * successful login either opens AccountSubscriptionFragment or logs out behind a progress dialog,
 * depending on whether CustomData holds channel resource ids.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.componet.AdobePassWebViewClient;
import com.garlavo.android.adobepass.interfaces.NLMvpdSupporter;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogin;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogout;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerReset;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;

import java.util.ArrayList;

public class AdobePassFragment extends SNLiveBaseFragment {

    /**
     * indication that checking done successfully.
     */
    public static final int S_ADOBEPASSCHECKOK = 0x2;

    private static final String ERROR_PROVIDER_NOT_SELECTED = "Provider not Selected Error";

    private ArrayList<String> mAdobePassResID;

    private ProviderAdapter mProviderAdapter;

    private View mProviderContainer;

    private View mWebViewContainer;

    private AdapterView<ProviderAdapter> mProviderGrid;

    private WebView mWebView;

    private ProgressBar mWebViewProgress;

    private View mProgress;

    private SNLiveAdobepassAccount mAdobePassAccount;

    private ProgressDialogFragment mProgressDialog;

    /**
     * The back button resets and returns to the provider grid; any other view id falls through to
     * loading the configured other-provider page.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.adobepass_back:
                    showAdobePassProvider(true);
                    break;
                default:
                    openNoProviderWebView();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_sign_in_provider_adobepass, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once here; onLoginSuccess later uses this list to choose between opening the
        // subscription screen and logging out.
        mAdobePassResID = CustomData.getCurrentInstance().getChannelsResId();

        mAdobePassAccount = SNLiveAdobepassAccount.getInstance();

        initComponent(view);

        // Passing false shows the grid and starts login straight away, without first resetting the
        // account.
        showAdobePassProvider(false);
    }

    @Override
    public void onDestroy() {
        // A session that never finished login is reset with a null listener, so nothing restarts
        // login after the fragment is gone; a logged-in session is kept.
        if (!mAdobePassAccount.isLogin()) {
            mAdobePassAccount.reset(null);
        }
        super.onDestroy();
    }

    /**
     * Returns true when the back press was consumed: if the WebView container is showing, it
     * resets and returns to the grid; otherwise false lets the caller handle back.
     */
    public boolean onBackPressed() {
        if (mWebViewContainer.isShown()) {
            showAdobePassProvider(true);
        } else {
            return false;
        }

        return true;
    }

    public void logout() {
        logout(R.string.ADOBEPASS_COMMON_CLIEAR_LOGIN);
    }

    /**
     * Shows a progress dialog with the given message first; mAdobeLogoutListener dismisses it on
     * both success and failure.
     */
    private void logout(int msgID) {
        showProgressDialog(msgID);
        mAdobePassAccount.logout(mAdobeLogoutListener);
    }

    private void initComponent(View root) {
        mProgress = root.findViewById(R.id.adobepass_laoding);

        mProviderContainer = root.findViewById(R.id.adobepass_provider_container);
        mWebViewContainer = root.findViewById(R.id.adobepass_webview_container);

        mProviderGrid = (AdapterView)root.findViewById(R.id.adobepass_provider);
        mWebViewProgress = (ProgressBar)root.findViewById(R.id.adobepass_webview_progress);
        mWebView = (WebView)root.findViewById(R.id.adobepass_web_view);
        // Only the chrome client is set here; it feeds the page load percentage into
        // mWebViewProgress.
        mWebView.setWebChromeClient(mWebChromeClient);

        View backBtn = root.findViewById(R.id.adobepass_back);
        // The back button is optional: a layout without it simply gets no click handling.
        if (backBtn != null) {
            backBtn.setOnClickListener(mOnClickListener);
        }
    }

    private void openNoProviderWebView() {
        showAdobePassLoginWebView();
        // The WebView container is made visible before the URL read from the locMVPDOtherProvider
        // config key is loaded.
        mWebView.loadUrl(ConfigManager.getValue("locMVPDOtherProvider"));
    }

    private void hideProgressDialog() {
        // mProgressDialog is null until the first dialog is shown, so nothing is dismissed then.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * A logged-in account is logged out first, and the logout success callback restarts login;
     * otherwise the account is reset and login restarts from the reset callback.
     */
    private void refreshProvider() {
        if (mAdobePassAccount.isLogin()) {
            logout();
        } else {
            showAdobePassProvider(true);
        }
    }

    /**
     * Does nothing while the fragment is detached, because getActivity would be null. An error
     * whose text equals ERROR_PROVIDER_NOT_SELECTED, ignoring case, is dropped with no toast and
     * no refresh; any other error is toasted and the flow restarts via refreshProvider.
     */
    private void showError(String error) {
        if (isAdded()) {
            if (!ERROR_PROVIDER_NOT_SELECTED.equalsIgnoreCase(error)) {
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                refreshProvider();
            }
        }
    }

    private void showProgressDialog(int msgResID) {
        // Any earlier dialog is dismissed first, so mProgressDialog tracks only the one now
        // showing.
        hideProgressDialog();

        mProgressDialog = ProgressDialogFragment.newInstance(msgResID, false);
        mProgressDialog.show(getChildFragmentManager());
    }

    private void showAdobePassLoginWebView() {
        mWebViewContainer.setVisibility(View.VISIBLE);
        mProviderContainer.setVisibility(View.GONE);
    }

    /**
     * With isReset true, it blanks the WebView and resets the account, then calls itself with
     * false from the reset success callback. With false, it shows the grid and calls login.
     */
    private void showAdobePassProvider(boolean isReset) {
        if (isReset) {
            mWebView.loadUrl("about:blank");
            mAdobePassAccount.reset(new AdobeListenerReset() {
                @Override
                public void onSuccess() {
                    showAdobePassProvider(false);
                }
            });
        } else {
            mWebViewContainer.setVisibility(View.GONE);
            mProviderContainer.setVisibility(View.VISIBLE);

            mAdobePassAccount.login(mAdobeLoginListener);
        }
    }

    /**
     * Grid adapter over the NLMvpd list. The count is cached in the constructor and in resetMvpd,
     * so a new list must go through resetMvpd followed by notifyDataSetChanged, as
     * displayProviderDialog does; mutating the list in place would leave getCount stale.
     */
    private class ProviderAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private ArrayList<NLMvpd> mMvpds;

        private int mCount;

        public ProviderAdapter(final ArrayList<NLMvpd> mvpds) {
            this.mMvpds = mvpds;
            this.mCount = mvpds.size();

            this.mInflater = LayoutInflater.from(getActivity());
        }

        public void resetMvpd(final ArrayList<NLMvpd> mvpds) {
            this.mMvpds = mvpds;
            this.mCount = mvpds.size();
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public NLMvpd getItem(int position) {
            return mMvpds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View recycling: a row is inflated and tagged with a new ViewHolder only when no
            // recycled view is passed in.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.sign_in_provider_list_item, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Each bind requests the light-background logo URL for this row and loads it into the
            // holder's ImageView via fetchTemporaryImage.
            fetchTemporaryImage(getItem(position).getLogoUrl(NLMvpdSupporter.NLMvpdLogoType.LIGHT_BG), holder.image);

            return convertView;
        }

        private class ViewHolder {
            final ImageView image;

            public ViewHolder(View v) {
                this.image = (ImageView)v.findViewById(R.id.tv_provider);
            }
        }
    }

    /**
     * Callbacks the account's login flow uses to drive this screen: show the grid, receive the
     * user's pick, hand over the WebView and report the outcome.
     */
    private AdobeListenerLogin mAdobeLoginListener = new AdobeListenerLogin() {
        // Replaced on each displayProviderDialog call, so grid taps report to the supporter from
        // the latest call.
        private ProviderDialogSupport mProviderDialogSupport;

        private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read back from the grid, so the item matches the list last set
                // through resetMvpd.
                final NLMvpd mvpd = ((ProviderAdapter)parent.getAdapter()).getItem(position);
                mProviderDialogSupport.setProvider(mvpd);
            }
        };

        @Override
        public WebView displayWebView() {
            // Switches the screen to the WebView container before handing back the shared WebView.
            showAdobePassLoginWebView();
            return mWebView;
        }

        @Override
        public AdobePassWebViewClient getWebViewClient() {
            // Returns a new client on each call; its page callbacks reset mWebViewProgress.
            return new SNLiveWebViewClient();
        }

        @Override
        public void displayProviderDialog(final ArrayList<NLMvpd> mvpds, final ProviderDialogSupport providerListener) {
            // Hides the loading indicator once providers arrive. The adapter and click listener
            // are created only on the first call; later calls swap the list and notify the grid.
            mProgress.setVisibility(View.GONE);
            mProviderDialogSupport = providerListener;

            if (mProviderAdapter == null) {
                mProviderAdapter = new ProviderAdapter(mvpds);
                mProviderGrid.setAdapter(mProviderAdapter);
                mProviderGrid.setOnItemClickListener(mOnItemClickListener);
            } else {
                mProviderAdapter.resetMvpd(mvpds);
                mProviderAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoginSuccess() {
            // A non-empty list of channel resource ids opens the subscription dialog; a null or
            // empty list logs out using the without-resource-id message string.
            if (mAdobePassResID != null && mAdobePassResID.size() > 0) {
                AccountSubscriptionFragment fragment = AccountSubscriptionFragment.newInstance();
                fragment.show(getChildFragmentManager());
            } else {
                logout(R.string.ADOBEPASS_COMMON_CLIEAR_LOGIN_WITHOUT_RESOURCEID);
            }
        }

        @Override
        public void onLoginFailed(AdobeFailedSupporter.AdobeError error) {
            // A null or empty description falls back to the generic error string, so showError
            // always receives text.
            String description = error.getDescription();
            if (!TextUtils.isEmpty(description)) {
                showError(description);
            } else {
                showError(getString(R.string.ADOBEPASS_COMMON_ERROR));
            }
        }
    };

    private AdobeListenerLogout mAdobeLogoutListener = new AdobeListenerLogout() {
        @Override
        public void onSuccess() {
            // After logout, the grid is shown and login begins again without a reset.
            hideProgressDialog();
            showAdobePassProvider(false);
        }

        @Override
        public void onFailed(final AdobeFailedSupporter.AdobeError error) {
            // A failed logout is not retried: after a toast, the hosting activity is finished.
            hideProgressDialog();
            Toast.makeText(getActivity(), R.string.ADOBEPASS_COMMON_ERROR_RELANUCH, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    };

    private class SNLiveWebViewClient extends AdobePassWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Progress is cleared at both page start and page finish; the chrome client fills it
            // in between.
            mWebViewProgress.setProgress(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mWebViewProgress.setProgress(0);
        }
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress is the WebView's 0 to 100 load percentage.
            mWebViewProgress.setProgress(newProgress);
        }
    };
}
