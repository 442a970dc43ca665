/*
 * Checks the offline banner on the phone and tablet homes, both fresh and after a recreation from
 * saved state. Each test waits for the home's schedule, switches the shadow connectivity manager's
 * active network to disconnected and back, broadcasts the connectivity change, and checks that the
 * banner's offline view shows and hides with the expected message. The recreation helper also
 * counts the banner fragments after recreate and requires exactly one.
 */
package com.garlavo.android.snlive.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.ui.activity.MainActivity;
import com.garlavo.android.snlive.ui.activity.MainActivity_Tablet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendServer;

/**
 * The offline banner on the home screen: shown while the device has no connection, hidden when it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class DisconnectInternetFragmentTest {
    /**
     * Started fresh for each test and stopped after it.
     */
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
    public void phoneBannerFollowsConnection() throws Exception {
        Activity home = AppHost.launch().get();
        // The default qualifiers give the phone home; the tablet tests below run on a wide
        // landscape screen instead.
        assertEquals(MainActivity.class, home.getClass());
        lostThenBack(home);
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletBannerFollowsConnection() throws Exception {
        Activity home = AppHost.launch().get();
        assertEquals(MainActivity_Tablet.class, home.getClass());
        lostThenBack(home);
    }

    @Test
    public void phoneBannerFollowsConnectionAfterRecreation() throws Exception {
        lostThenBack(recreated(AppHost.<FragmentActivity>launch()));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletBannerFollowsConnectionAfterRecreation() throws Exception {
        lostThenBack(recreated(AppHost.<FragmentActivity>launch()));
    }

    /** The home recreated from its saved state, as on a configuration change it doesn't handle: one banner. */
    private static Activity recreated(ActivityController<FragmentActivity> home) throws Exception {
        // recreate runs the full teardown and rebuild, with state saved and restored, as a
        // configuration change would.
        home.recreate();
        // Lets the rebuilt home attach its fragments before they are counted.
        AppHost.idleFor(100);
        int banners = 0;
        for (Fragment fragment : home.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DisconnectInternetFragment) banners++;
        }
        // Zero would leave no banner; two would mean a new banner was added beside the restored
        // one.
        assertEquals(1, banners);
        return home.get();
    }

    private static void lostThenBack(Activity home) throws Exception {
        // Each test of this class waits for its home's schedule: the recreated homes need theirs (see awaitSchedule).
        AppHost.awaitSchedule(home);
        // The offline view is looked up inside the container view, so views elsewhere on the home
        // are not matched.
        View banner = home.findViewById(R.id.container);
        assertFalse(banner.findViewById(R.id.disconnect_offline).isShown());

        setConnected(home, false);
        assertTrue(banner.findViewById(R.id.disconnect_offline).isShown());
        assertEquals(home.getString(R.string.APP_DISCONNOECT), ((TextView) banner.findViewById(R.id.disconnect)).getText().toString());

        setConnected(home, true);
        assertFalse(banner.findViewById(R.id.disconnect_offline).isShown());
    }

    /** Changes the active network and tells the app as the system does. */
    private static void setConnected(Activity home, boolean connected) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network whose detailed and coarse states both follow connected, so the app reads
        // the same answer from either.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Setting the shadow alone notifies nothing; the broadcast is what makes the app read the
        // connection again.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the receiver and the banner update run before the caller checks.
        AppHost.idleFor(100);
    }
}
