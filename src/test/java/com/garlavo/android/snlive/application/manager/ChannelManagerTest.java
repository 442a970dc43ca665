package com.garlavo.android.snlive.application.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.api.bean.MVPD;
import com.garlavo.api.helper.NLAPIUtil;
import com.garlavo.api.manager.impl.NLAPIManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The order and locks ChannelManager gives the channels once signed in (signed out, see ChannelsFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestDevice();
        mBackend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    // A tall phone, so that every row is laid out.
    @Test
    @Config(qualifiers = "h1000dp")
    public void signedInGrantedChannelsRankWithTheFreeOnesAndTheRestHaveNoAccess() throws Exception {
        mBackend.grantChannel("alice", "6");
        ListView list = (ListView) AppHost.launch().get().findViewById(R.id.list_view);
        AppHost.idleUntil("the channels", () -> list.getChildCount() == 6
                && list.getChildAt(4).findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        list.performItemClick(list.getChildAt(4), 4, 4);
        AppHost.idleFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in).performClick();
        ActivityController<Activity> account = AppHost.start(AppHost.nextStartedActivity());
        try {
            signIn(account.get(), "nwc", "alice", "alice123");
            AppHost.idleUntil("the granted channel to rank", () -> "1:0 2:0 3:0 4:0 6:0 5:2".equals(channels()));
            account.pause().stop().destroy();

            // A paid channel the permission feed doesn't name yet comes with the next poll: no access.
            mBackend.addChannel("7", "arena-seven", "Arena Seven", true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(ConfigManager.getValue("channelPollInterval"))));
            AppHost.idleUntil("the polled list", () -> ChannelManager.getInstance().getChannels().length == 7);
            assertEquals("1:0 2:0 3:0 4:0 6:0 5:2 7:2", channels());
            // The channels handed out by id are those listed, with their permission.
            assertSame(ChannelManager.getInstance().getChannels()[4], ChannelManager.getInstance().getChannel("6"));
        } finally {
            NLAPIManager.getInstance().logout();
            CustomData.getCurrentInstance().setAccount(null);
        }
    }

    // "id:permission" of each channel, in the order given.
    private static String channels() {
        StringBuilder sb = new StringBuilder();
        for (Channels.Channel channel : ChannelManager.getInstance().getChannels()) {
            sb.append(sb.length() > 0 ? " " : "").append(channel.getId()).append(':').append(channel.getPermission());
        }
        return sb.toString();
    }

    /**
     * Picks the provider and signs in as its page would: the form goes to the backend with the app's cookie, and
     * the answer's script calls the app back.
     */
    private static void signIn(Activity account, String mvpd, String user, String password) throws Exception {
        final AbsListView providers = (AbsListView) account.findViewById(R.id.tv_provider);
        AppHost.idleUntil("the providers", () -> providers.getAdapter() != null);
        int position = 0;
        while (!mvpd.equals(((MVPD) providers.getItemAtPosition(position)).getId())) position++;
        providers.performItemClick(providers.getAdapter().getView(position, null, providers), position, position);
        AppHost.idleUntil("the login page", () -> account.findViewById(R.id.sign_in_webview) != null
                && shadowOf((WebView) account.findViewById(R.id.sign_in_webview)).getJavascriptInterface("AndroidFunction") != null);
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("mvpd", mvpd));
        form.add(new BasicNameValuePair("username", user));
        form.add(new BasicNameValuePair("password", password));
        String answer = HttpDataService.getRemoteData(NLAPIUtil.obtainHttpDataTask("http://localhost:18765/mvpd/login", form));
        Matcher call = Pattern.compile("WebViewCallback\\(([^)]*)\\)").matcher(answer);
        assertTrue(call.find());
        ArrayList<String> args = new ArrayList<>();
        Matcher arg = Pattern.compile("'([^']*)'").matcher(call.group(1));
        while (arg.find()) args.add(arg.group(1));
        Object js = shadowOf((WebView) account.findViewById(R.id.sign_in_webview)).getJavascriptInterface("AndroidFunction");
        Method callback = js.getClass().getMethod("WebViewCallback", String.class, String.class, String.class, String.class);
        callback.setAccessible(true);
        callback.invoke(js, args.toArray());
    }
}
