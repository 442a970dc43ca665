/*
 * Checks navigation on the home screen against a local backend under Robolectric: the phone's
 * drawer and schedule toggle, the tablet's tab bar, settings popup and share toggle, and which
 * pages or activities each entry opens. Views are found by the texts they show: texts walks
 * visible views depth-first, row picks the child whose subtree shows a given text, and tap clicks
 * it the way its container expects. Opening and closing the drawer is awaited with a forced draw
 * on every poll, since the drawer's slide advances only while drawing. Page checks read the
 * fragment currently in the main_content container.
 */
package com.garlavo.android.snlive.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlavo.android.snlive.AppHost;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.ui.fragment.ChannelsFragment;
import com.garlavo.android.snlive.ui.fragment.ChannelsFragment_Tablet;
import com.garlavo.android.snlive.ui.fragment.ScheduleFragment;
import com.garlavo.android.snlive.ui.widget.TabsGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/**
 * Moving between pages: the phone's drawer and schedule toggle, the tablet's tab bar and settings popup, and what
 * each kind of tab does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    static final String TABLET = "sw720dp-w1280dp-h720dp-land";

    private BackendServer mBackend;

    /** The URL of a page of the backend, as the config names it. */
    static String pageUrl(String name) {
        // Built from BackendServer.DEFAULT_PORT, so it follows the port the test backend listens
        // on.
        return "http://localhost:" + BackendServer.DEFAULT_PORT + "/pages/" + name;
    }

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
    public void phoneDrawerSwitchesToSchedule() throws Exception {
        ActivityController<FragmentActivity> home = AppHost.launch();
        final FragmentActivity main = home.get();
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        assertTrue(page(main) instanceof ChannelsFragment);

        openDrawer(main);
        // The drawer layout's child 1 is the drawer panel; its visible texts end with the device
        // id and the literal "1.0".
        assertEquals(Arrays.asList("Channels", "Schedule", "Sign In", "Share", "Help", "FAQ", "Terms of Use",
                "Privacy Policy", "About", DeviceManager.getInstance().getDeviceId(), "1.0"), texts(drawer.getChildAt(1)));
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.main_tabs_list);
        // Help and FAQ show the same icon: pressing one leaves the other's unpressed.
        row(rows, "FAQ").findViewById(R.id.main_tabs_item_icon).setPressed(true);
        // If the two icons shared one background drawable, its state set would include pressed
        // here; the check requires it not to.
        assertFalse(StateSet.stateSetMatches(new int[] { android.R.attr.state_pressed },
                row(rows, "Help").findViewById(R.id.main_tabs_item_icon).getBackground().getState()));
        // The press is cleared so the taps that follow start from unpressed rows.
        row(rows, "FAQ").findViewById(R.id.main_tabs_item_icon).setPressed(false);
        tap(rows, "Schedule");
        // A background level of 1 marks the selected row and 0 an unselected one.
        assertEquals(1, row(rows, "Schedule").getBackground().getLevel());
        assertEquals(0, row(rows, "Channels").getBackground().getLevel());
        // The page is checked only after the drawer has closed, once the switch has happened.
        waitForDrawerClosed(main);
        assertTrue(page(main) instanceof ScheduleFragment);

        // The toggle alternates between the schedule and the channels.
        main.findViewById(R.id.main_schedule_toggle).performClick();
        AppHost.idleFor(100);
        assertTrue(page(main) instanceof ChannelsFragment);
        main.findViewById(R.id.main_schedule_toggle).performClick();
        AppHost.idleFor(100);
        assertTrue(page(main) instanceof ScheduleFragment);

        openDrawer(main);
        // Tapping the header closes the drawer without changing the page.
        main.findViewById(R.id.main_header).performClick();
        waitForDrawerClosed(main);

        // The page shown survives the activity being recreated.
        home.recreate();
        AppHost.idleFor(100);
        assertTrue(page(home.get()) instanceof ScheduleFragment);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTabSwitchesToSchedule() throws Exception {
        ActivityController<FragmentActivity> home = AppHost.launch();
        FragmentActivity main = home.get();
        assertTrue(main instanceof MainActivity_Tablet);
        assertTrue(page(main) instanceof ChannelsFragment_Tablet);
        TabsGroup tabs = (TabsGroup) main.findViewById(R.id.main_tabs_group);
        assertEquals(Arrays.asList("Channels", "Schedule"), texts(tabs));

        // The tab rows live under the TabsGroup's first child.
        View schedule = row((ViewGroup) tabs.getChildAt(0), "Schedule");
        schedule.performClick();
        AppHost.idleFor(100);
        assertTrue(page(main) instanceof ScheduleFragment);
        // getCheckedItem must point at the tapped row's view.
        assertEquals(schedule, tabs.getCheckedItem().view);
        // The checked tab's text turns opaque white.
        assertEquals(0xFFFFFFFF, ((TextView) schedule.findViewById(R.id.main_tabs_item_text)).getCurrentTextColor());

        View toggle = main.findViewById(R.id.main_settings_toggle);
        PopupWindow popup = openSettings(main);
        assertEquals(Arrays.asList("Sign In", "Help", "FAQ", "Terms of Use", "Privacy Policy", "About",
                DeviceManager.getInstance().getDeviceId(), "1.0"), texts(popup.getContentView()));
        // The toggle stays disabled while the popup is open.
        assertEquals(1, toggle.getBackground().getLevel());
        popup.dismiss();
        // Dismissing the popup puts the toggle's level back to 0.
        assertEquals(0, toggle.getBackground().getLevel());

        home.recreate();
        AppHost.idleFor(100);
        assertTrue(page(home.get()) instanceof ScheduleFragment);
        tabs = (TabsGroup) home.get().findViewById(R.id.main_tabs_group);
        // The tabs are looked up again because recreate builds new views; the restored Schedule
        // tab must still be the checked one.
        assertEquals(row((ViewGroup) tabs.getChildAt(0), "Schedule"), tabs.getCheckedItem().view);
    }

    @Test
    public void phoneTabsOpenAccountShareAndLink() throws Exception {
        // The type argument fixes launch's generic result to FragmentActivity.
        FragmentActivity main = AppHost.<FragmentActivity>launch().get();
        tapInDrawer(main, "Sign In");
        assertEquals(AccountActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        tapInDrawer(main, "Share");
        Intent chooser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I am watching live sports on SNLive.", share.getStringExtra(Intent.EXTRA_TEXT));
        tapInDrawer(main, "Terms of Use");
        Intent link = AppHost.nextStartedActivity();
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        // WebActivity receives the entry's title as its action and the page's URL as its data.
        assertEquals("Terms of Use", link.getAction());
        assertEquals(pageUrl("terms.html"), link.getDataString());
        // None of these three entries changes the page shown behind the drawer.
        assertTrue(page(main) instanceof ChannelsFragment);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSettingsOpenAccountAndShare() throws Exception {
        FragmentActivity main = AppHost.<FragmentActivity>launch().get();
        // On the tablet, share has its own toggle rather than a row in the settings popup.
        main.findViewById(R.id.main_share_toggle).performClick();
        Intent chooser = AppHost.nextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I am watching live sports on SNLive.", share.getStringExtra(Intent.EXTRA_TEXT));

        PopupWindow popup = openSettings(main);
        tap((ViewGroup) popup.getContentView(), "Sign In");
        // Tapping a row in the popup also dismisses it.
        assertFalse(popup.isShowing());
        assertEquals(AccountActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
    }

    /** Taps the settings toggle and returns the popup once it shows its rows. */
    static PopupWindow openSettings(FragmentActivity main) throws Exception {
        main.findViewById(R.id.main_settings_toggle).performClick();
        // Read right after the click, so the latest popup is the one the toggle just opened.
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.idleUntil("the settings popup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Showing is not enough: the wait also needs the rows to have filled with text.
                return popup.isShowing() && !texts(popup.getContentView()).isEmpty();
            }
        });
        return popup;
    }

    /** Opens the drawer, taps the tab showing the text, and lets the drawer close. */
    static void tapInDrawer(FragmentActivity main, String text) throws Exception {
        openDrawer(main);
        tap((ViewGroup) main.findViewById(R.id.main_tabs_list), text);
        waitForDrawerClosed(main);
    }

    private static void openDrawer(final FragmentActivity main) throws Exception {
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        main.findViewById(R.id.main_drawer_toggle).performClick();
        AppHost.idleUntil("the drawer to open", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // drawn always returns true and is called for its side effect, so each poll draws
                // once before the drawer's state is read.
                return drawn(main) && drawer.isDrawerOpen(Gravity.LEFT);
            }
        });
    }

    private static void waitForDrawerClosed(final FragmentActivity main) throws Exception {
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        AppHost.idleUntil("the drawer to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawn(main) && !drawer.isDrawerOpen(Gravity.LEFT);
            }
        });
    }

    /** Draws the window once, as the screen does for each frame: the drawer's slide advances in draw. */
    private static boolean drawn(FragmentActivity activity) {
        // A 1 by 1 bitmap is enough as a target: the draw pass runs over the whole view tree
        // whatever the canvas size.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static Object page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The row of a list that shows the given text. */
    static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first child whose subtree shows the text wins, so a text shared by several rows
            // picks the earliest.
            if (texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        // The failure message lists every visible text so the missing row can be spotted.
        throw new AssertionError("no row " + text + " in " + texts(rows));
    }

    /** Taps the row that shows the given text; a ListView's rows report their taps through the list. */
    static void tap(ViewGroup rows, String text) {
        View row = row(rows, text);
        if (rows instanceof ListView) {
            // performItemClick is what reaches the list's item click listener, which a row's own
            // performClick would not; the position also serves as the id argument.
            int position = ((ListView) rows).getPositionForView(row);
            ((ListView) rows).performItemClick(row, position, position);
        } else {
            row.performClick();
        }
    }

    /** The texts shown under a view, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown is skipped along with all of its children; isShown also needs
        // every ancestor to be visible.
        if (!view.isShown()) return;
        // Subclasses of TextView such as buttons count too, and the text is kept untrimmed.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
