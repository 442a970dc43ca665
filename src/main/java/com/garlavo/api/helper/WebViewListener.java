/*
 * Callbacks for when a WebView page starts and finishes loading, each given its URL.
 */
package com.garlavo.api.helper;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewListener {
    void onPageStarted(final WebView view, final String url, final Bitmap favicon);

    void onPageFinished(WebView view, final String url);
}
