package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows web pages inside the app, with a loading indicator while a page loads. mailto links go to
 * the host activity when it implements OnLinkEmail.
 */
public abstract class BaseWebViewFragment extends SNLiveBaseFragment {

    public interface OnLinkEmail {
        /**
         * @param url the address of the mailto link
         */
        void onLinkEmail(String url);
    }

    private WebView mWebView;
    private View mLoading;

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (MailTo.isMailTo(url)) {
                Activity activity = getActivity();
                if (activity instanceof OnLinkEmail) {
                    ((OnLinkEmail) activity).onLinkEmail(MailTo.parse(url).getTo());
                }
                return true;
            }
            // Every other link stays in this web view.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setLoadingVisible(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setLoadingVisible(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            setLoadingVisible(false);
        }
    };

    protected void initialize(WebView webView, View loading) {
        mWebView = webView;
        mLoading = loading;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
    }

    protected void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * @return true when the web view went back a page, false when it has no page to go back to.
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        mLoading = null;
        super.onDestroyView();
    }

    private void setLoadingVisible(boolean visible) {
        if (mLoading != null) {
            mLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
