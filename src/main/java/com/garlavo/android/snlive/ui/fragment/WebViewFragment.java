/*
 * Shows a web page inside the help layout. It hands the layout's WebView and loading bar to
 * `BaseWebViewFragment.initialize` and binds the done, close and send-feedback views for clicks.
 * Once the activity exists, it loads the URL passed in the arguments.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;

public class WebViewFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponent(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // The fragment must be created with arguments; the URL is read under the `K.HELP.URL`
        // extras key.
        loadUrl(bundle.getString(Extras.key(K.HELP.URL)));
    }

    private void initComponent(View view) {
        bindOnClickListener(view, R.id.help_done);
        bindOnClickListener(view, R.id.help_close);
        bindOnClickListener(view, R.id.help_send_feed_back);
        WebView mWebView = (WebView) view.findViewById(R.id.help_webview);
        View mLoading = view.findViewById(R.id.loading_bar);
        // Setup must run before `onActivityCreated`, which is after `onViewCreated`, so the page
        // loads into an initialized view.
        initialize(mWebView, mLoading);
    }
}
