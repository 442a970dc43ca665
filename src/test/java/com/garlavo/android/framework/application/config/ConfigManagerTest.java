/*
 * Loads a small XML config into ConfigManager before each test and checks its lookups. ${name}
 * placeholders in param values are replaced from name/value pairs, server params are laid over the
 * file's defaults, and tabs and pages are read from their groups. ConfigManager's state is static,
 * so the @Before load restores the file defaults for each test. The server-params test also
 * expects each putParams call to replace the previous server set rather than add to it.
 */
package com.garlavo.android.framework.application.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigManagerTest {

    /**
     * &amp; in the XML becomes a plain & in the value, and the link tab's link_url param holds a
     * config key, tosURL, rather than a URL.
     */
    private static final String CONFIG = "<config>"
            + "<params>"
            + "<param name=\"scheduleFeedUrl\">http://localhost:18765/feeds/epg/${date}.xml</param>"
            + "<param name=\"locSplashADUrl\">http://localhost:18765/ad.png?ts=${timeStamp}&amp;c=${channel}</param>"
            + "<param name=\"tosURL\">http://localhost:18765/pages/terms.html</param>"
            + "</params>"
            + "<pages><page id=\"ChannelsPage\" class=\"android.support.v4.app.Fragment\"/></pages>"
            + "<tabs group=\"main\">"
            + "<tab text=\"Channels\" style=\"icon*\" options=\"page\" defaultPage=\"ChannelsPage\"/>"
            + "<tab text=\"Terms\" options=\"link\"><param name=\"link_url\">tosURL</param></tab>"
            + "</tabs>"
            + "</config>";

    @Before
    public void load() throws Exception {
        // Loads from an in-memory stream, so the tests don't depend on any asset file.
        ConfigManager.load(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void placeholdersAreReplacedByName() {
        // Each pair is {name, replacement}, so ${date} becomes %DATE%.
        assertEquals("http://localhost:18765/feeds/epg/%DATE%.xml",
                ConfigManager.getValue("scheduleFeedUrl", null, new String[][] {{"date", "%DATE%"}}));
        // Two placeholders in one value, e.g. ${timeStamp} becomes 42 and ${channel} becomes 7.
        assertEquals("http://localhost:18765/ad.png?ts=42&c=7", ConfigManager.getValue("locSplashADUrl", null,
                new String[][] {{"timeStamp", "42"}, {"channel", "7"}}));
        // An absent key gives null even when replacements are given, and so does a null key.
        assertNull(ConfigManager.getValue("absent", null, new String[][] {{"date", "x"}}));
        assertNull(ConfigManager.getValue(null));
    }

    @Test
    public void serverParamsOverrideDefaultsUntilTheNextServerLoadButNullsDoNotEraseThem() {
        HashMap<String, String> server = new HashMap<>();
        // A null server value must not erase the default tosURL.
        server.put("tosURL", null);
        server.put("scheduleFeedUrl", "http://localhost:18765/other/${date}.xml");
        server.put("sysAlertMsg", "Hello");
        ConfigManager.putParams(server);
        // A null value for a key with no default leaves the lookup null.
        ConfigManager.putParam("adobePassRequestorId", null);

        assertEquals("http://localhost:18765/pages/terms.html", ConfigManager.getValue("tosURL"));
        // The server's value wins over the default and still gets its placeholder replaced.
        assertEquals("http://localhost:18765/other/2024/01/02.xml",
                ConfigManager.getValue("scheduleFeedUrl", null, new String[][] {{"date", "2024/01/02"}}));
        assertEquals("Hello", ConfigManager.getValue("sysAlertMsg"));
        assertNull(ConfigManager.getValue("adobePassRequestorId"));

        // The next server load replaces this one's values: what it no longer gives falls back to the default, or to none.
        server.remove("scheduleFeedUrl");
        server.remove("sysAlertMsg");
        // This second server set lacks both keys, so scheduleFeedUrl goes back to its file default
        // and sysAlertMsg disappears.
        ConfigManager.putParams(server);
        assertEquals("http://localhost:18765/feeds/epg/%DATE%.xml",
                ConfigManager.getValue("scheduleFeedUrl", null, new String[][] {{"date", "%DATE%"}}));
        assertNull(ConfigManager.getValue("sysAlertMsg"));
    }

    @Test
    public void tabsAndPagesComeFromTheConfig() {
        // Group "main" holds two tabs, in document order.
        ArrayList<Tab> tabs = ConfigManager.getTabs("main");
        assertEquals(2, tabs.size());
        assertEquals("ChannelsPage", tabs.get(0).getDefaultPage());
        // A link tab names a config key, which gives the URL.
        assertEquals("http://localhost:18765/pages/terms.html",
                ConfigManager.getValue(tabs.get(1).getParams().get("link_url")));
        // An unknown group gives an empty list, not null.
        assertTrue(ConfigManager.getTabs("settings").isEmpty());

        // The page's class attribute is instantiated, so createFragment returns a plain Fragment.
        Fragment page = ConfigManager.getPage(tabs.get(0).getDefaultPage()).createFragment(null);
        assertEquals(Fragment.class, page.getClass());
    }
}
