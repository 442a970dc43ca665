/*
 * Checks the in-app web screen under Robolectric: each test starts a fresh test device and local
 * backend, launches the home, opens a web page from its navigation, then checks the page's header
 * texts and the URL its web view loaded. The phone test goes on to the feedback button and the
 * page's mailto links, which both reach mail as a chooser wrapping a send intent. It then checks
 * the back key, which first steps back through the web view's history and only then closes the
 * screen. The tablet test opens the FAQ from the settings popup and closes it with its close
 * button.
 */
package com.garlavo.android.snlive.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

/**
 * Web pages opened from the link tabs, the help page's feedback e-mail and e-mail links in a page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Started fresh for each test and stopped after it, so no test sees another's backend state.
     */
    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        // Called before the backend starts and before any launch, as every test here launches the
        // home afterwards.
        AppHost.useTestDevice();
        mBackend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void helpTabOpensItsPageThatSendsFeedback() throws Exception {
        FragmentActivity main = AppHost.<FragmentActivity>launch().get();
        MainNavigationTest.tapInDrawer(main, "Help");
        // The drawer tap only requests the web screen; the test takes the intent that was started
        // and runs that activity itself.
        FragmentActivity web = AppHost.<FragmentActivity>start(AppHost.nextStartedActivity()).get();
        assertEquals(Arrays.asList("Done", "Help", "Send Feedback"), MainNavigationTest.texts(web.findViewById(R.id.help_head)));
        WebView webView = (WebView) web.findViewById(R.id.help_webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(MainNavigationTest.pageUrl("help.html"), shadow.getLastLoadedUrl());

        web.findViewById(R.id.help_send_feed_back).performClick();
        Intent mail = mail();
        // mail() reads the next started intent, so each call must follow exactly one send; the
        // feedback mail here and the mailto mail below are read in that order.
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Mail apps read the copy address as an array, like the recipients.
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message/rfc822", mail.getType());

        // The page's own links: mailto opens e-mail, any other stays in the page.
        WebViewClient client = shadow.getWebViewClient();
        // True means the client handled the link itself by starting mail instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:team@example.com"));
        assertArrayEquals(new String[]{"team@example.com"}, mail().getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The shadow keeps only the history pushed here; two entries give the first back press a
        // page to return to.
        shadow.pushEntryToHistory(MainNavigationTest.pageUrl("help.html"));
        // False leaves a non-mail link to load in the same web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, MainNavigationTest.pageUrl("faq.html")));
        shadow.pushEntryToHistory(MainNavigationTest.pageUrl("faq.html"));

        // Back walks the page history first, then closes.
        back(web);
        // Exactly one goBack call shows the first press went to the page history rather than to
        // the activity.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        back(web);
        assertTrue(web.isFinishing());
    }

    /**
     * On a tablet the FAQ comes from the settings popup instead of the drawer, and its header
     * holds only the title and Close, with no feedback button.
     */
    @Test
    @Config(qualifiers = MainNavigationTest.TABLET)
    public void onlyHelpShowsFeedback() throws Exception {
        FragmentActivity main = AppHost.<FragmentActivity>launch().get();
        PopupWindow popup = MainNavigationTest.openSettings(main);
        MainNavigationTest.tap((ViewGroup) popup.getContentView(), "FAQ");
        FragmentActivity web = AppHost.<FragmentActivity>start(AppHost.nextStartedActivity()).get();
        assertEquals(Arrays.asList("FAQ", "Close"), MainNavigationTest.texts(web.findViewById(R.id.help_head)));
        assertEquals(MainNavigationTest.pageUrl("faq.html"), shadowOf((WebView) web.findViewById(R.id.help_webview)).getLastLoadedUrl());

        web.findViewById(R.id.help_close).performClick();
        assertTrue(web.isFinishing());
    }

    /**
     * Takes the next activity the app started, checks that it is a chooser, and returns the send
     * intent it wraps; any other order of starts fails the test.
     */
    private static Intent mail() throws Exception {
        Intent chooser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    /**
     * A down and up pair, as the device would send them; the platform's default back handling acts
     * on the up event.
     */
    private static void back(FragmentActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
