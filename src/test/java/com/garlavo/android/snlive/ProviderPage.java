package com.garlavo.android.snlive;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the part of the provider login page the app loaded in its web view, which Robolectric's WebView doesn't load:
 * posts the login form with the web view's cookies, keeps the cookies the answer sets, and runs the page's script,
 * AndroidFunction.WebViewCallback(...), on a thread of its own as Android's JavaScript bridge does.
 */
public final class ProviderPage {

    private static final Pattern CALLBACK = Pattern.compile(
            "WebViewCallback\\('([^']*)', '([^']*)', '([^']*)', '([^']*)'\\)");

    private ProviderPage() {
    }

    /**
     * Signs in on the page the web view shows; returns the arguments the page's script passed to the app.
     */
    public static String[] submit(WebView webView, String user, String password) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertNotNull("the login page was loaded", url);
        CookieManager cookies = CookieManager.getInstance();
        HttpURLConnection http = post(url, cookies.getCookie(url), "username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        List<String> setCookies = http.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String cookie : setCookies) {
                cookies.setCookie(url, cookie);
            }
        }
        String page = read(http);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        Matcher m = CALLBACK.matcher(page);
        final String[] args = m.find() ? new String[]{m.group(1), m.group(2), m.group(3), m.group(4)} : null;
        if (args != null) {
            final Object bridge = shadowOf(webView).getJavascriptInterface("AndroidFunction");
            final Method callback = bridge.getClass().getMethod("WebViewCallback",
                    String.class, String.class, String.class, String.class);
            callback.setAccessible(true);
            final Exception[] failure = new Exception[1];
            Thread bridgeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.invoke(bridge, (Object[]) args);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            }, "JavaBridge");
            bridgeThread.start();
            bridgeThread.join();
            if (failure[0] != null) throw failure[0];
        }
        client.onPageFinished(webView, url);
        return args;
    }

    /**
     * Signs the user in with the provider from another device: a session of its own on the backend.
     */
    public static void signInElsewhere(String mvpd, String user, String password) throws Exception {
        HttpURLConnection oauth = (HttpURLConnection) new URL("http://localhost:18765/service/mvpdoauth?mvpd=" + mvpd)
                .openConnection();
        String cookie = oauth.getHeaderField("Set-Cookie").split(";")[0];
        read(oauth);
        read(post("http://localhost:18765/mvpd/login?mvpd=" + mvpd, cookie, "username=" + user + "&password=" + password));
    }

    private static HttpURLConnection post(String url, String cookie, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (cookie != null) http.setRequestProperty("Cookie", cookie);
        OutputStream out = http.getOutputStream();
        out.write(form.getBytes(StandardCharsets.UTF_8));
        out.close();
        return http;
    }

    private static String read(HttpURLConnection http) throws Exception {
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        in.close();
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
