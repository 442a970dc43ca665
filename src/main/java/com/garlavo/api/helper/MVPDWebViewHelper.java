package com.garlavo.api.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlavo.android.common.connection.HttpDataService;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/**
 * Shares the session cookies between the API calls ({@link HttpDataService}) and the provider login web view.
 */
public class MVPDWebViewHelper {

    /**
     * Copies the web view's cookies for url into the API calls' cookie store.
     */
    public static void applyCookies(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) {
            return;
        }
        URI uri = URI.create(url);
        CookieStore store = HttpDataService.getCookieStore();
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                HttpCookie cookie = new HttpCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                cookie.setPath("/");
                // the web view's value replaces the one of that name the API calls had
                for (HttpCookie old : store.get(uri)) {
                    if (old.getName().equals(cookie.getName())) {
                        store.remove(uri, old);
                    }
                }
                store.add(uri, cookie);
            }
        }
    }

    /**
     * Copies the API calls' cookies for url into the web view, before it loads a page of that server.
     */
    public static void syncHttpCookies(Context context, String url) {
        CookieManager manager = CookieManager.getInstance();
        for (HttpCookie cookie : HttpDataService.getCookieStore().get(URI.create(url))) {
            manager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; path="
                    + (cookie.getPath() != null ? cookie.getPath() : "/"));
        }
        CookieSyncManager.createInstance(context).sync();
    }

    /**
     * Turns on what the login pages need and reports page starts and ends to listener.
     */
    public static void initSettings(WebView webView, final WebViewListener listener) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // a page starts once its answer came, with the cookies it sets (the login's session)
                applyCookies(url);
                if (listener != null) {
                    listener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                applyCookies(url);
                if (listener != null) {
                    listener.onPageFinished(view, url);
                }
            }
        });
    }
}
