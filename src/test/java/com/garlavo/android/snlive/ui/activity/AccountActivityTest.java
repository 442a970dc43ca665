/*
 * Exercises sign-in and sign-out through AccountActivity against a local backend. SignInFlow is
 * used to tap the account entry, pick a provider and submit the login form that the web view
 * doesn't load itself. The tests cover a full sign-in then sign-out, a wrong password, and a
 * provider lookup made while the backend is down and then asked for again on a tablet. They also
 * cover the permission feed failing after a login and the sign-in page surviving recreation. Tests
 * that stop the backend midway start a new one, so the mBackend that tearDown stops is the running
 * one.
 */
package com.garlavo.android.snlive.ui.activity;

import static com.garlavo.android.snlive.SignInFlow.accountEntry;
import static com.garlavo.android.snlive.SignInFlow.chooseProvider;
import static com.garlavo.android.snlive.SignInFlow.progressText;
import static com.garlavo.android.snlive.SignInFlow.providerList;
import static com.garlavo.android.snlive.SignInFlow.tapChannel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.SignInFlow;
import com.garlavo.api.bean.MVPD;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Signing in with a TV provider through the app's own backend, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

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

    @Test
    public void signInFromTheDrawerThenSignOut() throws Exception {
        final MainActivity home = AppHost.<MainActivity>launch().get();
        assertEquals("Sign In", accountEntry(home).getText().toString());
        ((View) accountEntry(home).getParent()).performClick();
        // AppHost starts the activity named by the intent the tap on the entry's row launched.
        AccountActivity account = AppHost.<AccountActivity>start(AppHost.nextStartedActivity()).get();

        // The backend's providers, the hidden one left out, each with its logo; the disabled one does nothing.
        AbsListView providers = providerList(account);
        ListAdapter adapter = providers.getAdapter();
        String[] ids = new String[adapter.getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = ((MVPD) adapter.getItem(i)).getId();
        // The three ids come in the backend's order, and the hidden provider isn't among them.
        assertArrayEquals(new String[]{"nwc", "maple", "harbour"}, ids);
        final ImageView logo = (ImageView) adapter.getView(0, null, providers).findViewById(R.id.tv_provider);
        // Logos load in the background, so the view is polled until a drawable is set.
        AppHost.idleUntil("a provider logo", () -> logo.getDrawable() != null);
        // Position 2 is harbour. Tapping it pushes no fragment, so the back stack stays empty.
        providers.performItemClick(null, 2, 2);
        AppHost.idleFor(200);
        assertEquals(0, account.getSupportFragmentManager().getBackStackEntryCount());

        WebView web = chooseProvider(account, 0);
        String[] page = SignInFlow.submit(web, "alice", "alice123");
        assertEquals("success", page[1]);
        // After the script's callback the app shows LOADING_SUBSCRIPTIONS in a progress dialog.
        // progressText steps the looper task by task to read it before the dialog closes.
        assertEquals(account.getString(R.string.LOADING_SUBSCRIPTIONS), progressText());
        AppHost.idleUntil("the account screen to close", account::isFinishing);
        assertEquals("Sign Out", accountEntry(home).getText().toString());

        // Paid channels stay refused, and the text names the provider.
        tapChannel(home, "5");
        assertEquals("Your Northwind Cable subscription does not include this channel.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The session cookie is read before sign-out, so it can be sent afterwards to ask the
        // backend directly whether that session still stands.
        String session = android.webkit.CookieManager.getInstance().getCookie("http://localhost:18765/");
        ((View) accountEntry(home).getParent()).performClick();
        assertEquals(home.getString(R.string.SIGNOUT_LOADING), progressText());
        AppHost.idleUntil("the entry to read sign in", () -> "Sign In".equals(accountEntry(home).getText().toString()));
        // isLoggedIn false shows that the sign-out reached the backend, not just the app's own
        // state.
        assertTrue(get("/service/sessionpoll", session).contains("<isLoggedIn>false</isLoggedIn>"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysSignedOut() throws Exception {
        MainActivity home = AppHost.<MainActivity>launch().get();
        // Signed out, a tap on channel 5 shows a dialog with a sign_in button, which is the second
        // way into AccountActivity.
        tapChannel(home, "5");
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in).performClick();
        AccountActivity account = AppHost.<AccountActivity>start(AppHost.nextStartedActivity()).get();

        String[] page = SignInFlow.submit(chooseProvider(account, 0), "alice", "wrong");
        AppHost.idleFor(200);
        // A failure result shows a toast with the error text, pushes no fragment and leaves the
        // screen open for another try.
        assertEquals("failure", page[1]);
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(account.isFinishing());
        // Closing the sign-in screen without signing in leaves the drawer entry at Sign In.
        account.findViewById(R.id.sign_in_close).performClick();
        AppHost.idleFor(200);
        assertEquals("Sign In", accountEntry(home).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void providerInfoUnavailableIsAskedForAgain() throws Exception {
        // From the tablet's settings row.
        MainActivity_Tablet home = AppHost.<MainActivity_Tablet>launch().get();
        // The schedule in before the backend stops, as the next tests need it.
        AppHost.awaitSchedule(home);
        home.findViewById(R.id.main_settings_toggle).performClick();
        // The settings toggle opens a popup whose content is the settings list. The Sign In row is
        // found by its text.
        ListView settings = (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        int row = 0;
        while (!"Sign In".equals(((TextView) settings.getAdapter().getView(row, null, settings)
                .findViewById(R.id.main_settings_item_text)).getText().toString())) row++;
        settings.performItemClick(null, row, row);
        AccountActivity account = AppHost.<AccountActivity>start(AppHost.nextStartedActivity()).get();
        AbsListView providers = providerList(account);

        // With the backend stopped, tapping position 1, maple, fails the provider lookup and shows
        // PROVIDER_NO_AVAILABLE.
        mBackend.stop();
        providers.performItemClick(null, 1, 1);
        AppHost.idleUntil("the error", () -> account.getString(R.string.PROVIDER_NO_AVAILABLE)
                .equals(ShadowToast.getTextOfLatestToast()));
        mBackend = AppHost.startBackend();
        // After a new backend starts, 30 s of main-looper time let the lookup be asked for again
        // and maple's login page load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        final WebView web = (WebView) account.findViewById(R.id.sign_in_webview);
        AppHost.idleUntil("the provider's login page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Maple's login wants the wide dialog.
        assertEquals(home.getResources().getDimensionPixelSize(R.dimen.provider_large_webview_width),
                ((View) web.getParent().getParent()).getLayoutParams().width);
    }

    @Test
    public void permissionFeedFailingLeavesTheUserSignedOut() throws Exception {
        MainActivity home = AppHost.<MainActivity>launch().get();
        AppHost.awaitSchedule(home);
        ((View) accountEntry(home).getParent()).performClick();
        AccountActivity account = AppHost.<AccountActivity>start(AppHost.nextStartedActivity()).get();

        assertEquals("success", SignInFlow.submit(chooseProvider(account, 0), "alice", "alice123")[1]);
        // The login itself succeeded. Stopping the backend right after it makes the following
        // permission request fail.
        mBackend.stop();
        AppHost.idleUntil("the sign-in failed alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(account.getString(R.string.SIGN_IN_FAILED),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The user stays on the provider list with no fragment pushed, and the drawer still reads
        // Sign In.
        assertEquals(0, account.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Sign In", accountEntry(home).getText().toString());
        // This replaces the stopped backend, so tearDown stops a running server.
        mBackend = AppHost.startBackend();
    }

    @Test
    public void signInPageOutlivesRecreationAndCancelReturnsToTheProviders() throws Exception {
        MainActivity home = AppHost.<MainActivity>launch().get();
        AppHost.awaitSchedule(home);
        ((View) accountEntry(home).getParent()).performClick();
        ActivityController<AccountActivity> account = AppHost.start(AppHost.nextStartedActivity());
        chooseProvider(account.get(), 0);

        // Recreated from its saved state, as on a configuration change it doesn't handle.
        account.recreate();
        AppHost.idleFor(200);
        // After recreation the sign-in page's web view is back, rebuilt from the saved state.
        assertNotNull(account.get().findViewById(R.id.sign_in_webview));
        // Cancel takes the user back from the sign-in page: the web view is gone, one fragment
        // remains and the provider list again shows three entries.
        account.get().findViewById(R.id.sign_in_cancel).performClick();
        AppHost.idleFor(200);
        assertNull(account.get().findViewById(R.id.sign_in_webview));
        assertEquals(1, account.get().getSupportFragmentManager().getFragments().size());
        assertEquals(3, providerList(account.get()).getAdapter().getCount());
    }

    /**
     * Sends a GET with the given cookie to the local backend and returns the body as text.
     */
    private static String get(String path, String cookie) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:18765" + path).openConnection();
        http.setRequestProperty("Cookie", cookie);
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes Scanner return the whole body as one token. An empty body
            // makes next throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
