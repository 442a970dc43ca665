/*
 * Launches the app against a local backend and reads what comScore and AppMeasurement recorded.
 * The foreground count rises on launch and falls back on pause. The hits carry the launch event
 * and the live page name, and every hit carries an account and servers equal to the config values.
 * A channel tap, made once the first row's schedule date is filled, records a hit whose prop8
 * names that channel. Hits are cleared before launch and before the tap, so index 0 refers to this
 * test's own calls. The backend is stopped in finally.
 */
package com.garlavo.android.snlive.tracker.impl;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.comscore.analytics.comScore;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.ui.fragment.ChannelsFragment_Base;
import com.omniture.AppMeasurement;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OmnitureTrackerTest {

    @Test
    public void launchAndChannelTapReachTheStandIns() throws Exception {
        AppHost.useTestDevice();
        BackendServer backend = AppHost.startBackend();
        try {
            AppMeasurement.clearHits();
            // The count is read before launch and compared relatively, so it need not start at
            // zero.
            int foreground = comScore.getForegroundCount();
            ActivityController<?> home = AppHost.launch();
            assertEquals(foreground + 1, comScore.getForegroundCount());

            // The launch, then the live now page, each with the account and servers of the config.
            List<AppMeasurement.Hit> hits = AppMeasurement.getHits();
            assertEquals("event1", hits.get(0).vars.get("events"));
            assertEquals("sn now:live now", hits.get(1).vars.get("prop7"));
            for (AppMeasurement.Hit hit : hits) {
                assertEquals(ConfigManager.getValue("omniAccount"), hit.vars.get("account"));
                assertEquals(ConfigManager.getValue("omniTrackingServer"), hit.vars.get("trackingServer"));
                assertEquals(ConfigManager.getValue("omniTrackingServerSecure"), hit.vars.get("trackingServerSecure"));
            }
            // Besides matching the config, the first hit's account and secure server are checked
            // against literal values.
            assertEquals("demo-suite", hits.get(0).vars.get("account"));
            assertEquals("secure.localhost", hits.get(0).vars.get("trackingServerSecure"));

            // A channel tap, once its schedule is shown, carries the channel's name.
            final ListView list = (ListView) home.get().findViewById(R.id.list_view);
            // The row's Holder tag has a non-empty detailsDate once the row's schedule is shown.
            AppHost.idleUntil("the first schedule", () -> list.getChildCount() > 0
                    && ((ChannelsFragment_Base.Holder) list.getChildAt(0).getTag()).detailsDate.length() > 0);
            AppMeasurement.clearHits();
            // The id passed is the adapter's own id for row 0.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            AppMeasurement.Hit tap = AppMeasurement.getHits().get(0);
            assertEquals("sn now : arena-one", tap.vars.get("prop8"));
            assertEquals("demo-suite", tap.vars.get("account"));

            home.pause();
            // Pausing the home activity brings the foreground count back to the value read before
            // launch.
            assertEquals(foreground, comScore.getForegroundCount());
        } finally {
            backend.stop();
        }
    }
}
