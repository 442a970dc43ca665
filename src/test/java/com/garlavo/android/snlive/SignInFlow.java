package com.garlavo.android.snlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.ui.activity.AccountActivity;
import com.garlavo.android.snlive.ui.activity.MainActivity;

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

import org.robolectric.shadows.ShadowDialog;

/**
 * Signs in as a user would, from the phone drawer's account entry to the provider's login page, and plays the part of
 * that page, which Robolectric's WebView doesn't load: posts the login form with the web view's cookies, keeps the
 * cookies the answer sets, and runs the page's script, AndroidFunction.WebViewCallback(...), on a thread of its own as
 * Android's JavaScript bridge does.
 */
public final class SignInFlow {

    private static final Pattern CALLBACK = Pattern.compile(
            "WebViewCallback\\('([^']*)', '([^']*)', '([^']*)', '([^']*)'\\)");

    private SignInFlow() {
    }

    /**
     * Signs in from the drawer with the first provider listed and waits for the account screen to close.
     */
    public static void signIn(MainActivity home, String user, String password) throws Exception {
        ((View) accountEntry(home).getParent()).performClick();
        final AccountActivity account = AppHost.<AccountActivity>start(AppHost.nextStartedActivity()).get();
        assertEquals("success", submit(chooseProvider(account, 0), user, password)[1]);
        AppHost.idleUntil("the account screen to close", account::isFinishing);
    }

    /**
     * The drawer's account entry: "Sign In" or "Sign Out".
     */
    public static TextView accountEntry(MainActivity home) {
        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.main_tabs_list);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView text = (TextView) tabs.getChildAt(i).findViewById(R.id.main_tabs_item_text);
            if (text.getText().toString().startsWith("Sign")) return text;
        }
        throw new AssertionError("no account entry");
    }

    public static AbsListView providerList(AccountActivity account) throws Exception {
        final AbsListView providers = (AbsListView) account.findViewById(R.id.tv_provider);
        AppHost.idleUntil("the provider list", () -> providers.getAdapter() != null);
        return providers;
    }

    /**
     * Taps a provider of the list and returns the web view, once it loaded the provider's login page.
     */
    public static WebView chooseProvider(AccountActivity account, int position) throws Exception {
        providerList(account).performItemClick(null, position, position);
        AppHost.idleUntil("the sign-in page", () -> account.findViewById(R.id.sign_in_webview) != null);
        final WebView web = (WebView) account.findViewById(R.id.sign_in_webview);
        AppHost.idleUntil("the provider's login page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /**
     * Taps the row of a channel on the channels page, once its programme is shown.
     */
    public static void tapChannel(Activity home, String id) throws Exception {
        final ListView list = (ListView) home.findViewById(R.id.list_view);
        int pos = 0;
        while (!((Channels.Channel) list.getAdapter().getItem(pos)).getId().equals(id)) pos++;
        final int at = pos;
        AppHost.idleUntil("the channel's programme", () -> ((TextView) list.getAdapter().getView(at, null, list)
                .findViewById(R.id.content_title)).getText().length() > 0);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        AppHost.idleFor(200);
    }

    /**
     * The message of the progress dialog the app shows next, caught task by task before its work ends.
     */
    public static String progressText() {
        Dialog dialog;
        for (int i = 0; (dialog = ShadowDialog.getLatestDialog()) == null || !dialog.isShowing()
                || dialog.findViewById(R.id.message) == null; i++) {
            assertTrue("a progress dialog", i < 100);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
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
