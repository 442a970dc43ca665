/*
 * Drives the main screen: a navigation drawer listing tabs read from the "main" tab config,
 * toggles for the drawer and the schedule page, a device info area, and a banner fragment shown
 * while the connection is down. A tab click closes the drawer and then, by the tab's options,
 * shows a page, signs out or starts a sign-in activity, shares, or opens a configured link. Page
 * and account changes reported by the base class come back here and refresh the tab adapter. That
 * refresh redraws each tab's label, color and selection.
 */
package com.garlavo.android.snlive.ui.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.framework.application.config.Tab;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.assist.AbstractDrawerListener;
import com.garlavo.android.snlive.assist.AdapterLayout;
import com.garlavo.android.snlive.assist.DrawableCreator;
import com.garlavo.android.snlive.ui.fragment.DisconnectInternetFragment;
import com.garlavo.android.snlive.ui.widget.AdapterLinearLayout;
import com.garlavo.android.snlive.util.ViewUtil;

import java.util.ArrayList;

public class MainActivity extends MainActivity_Base {

    private static final int DRAWER_GRAVITY = Gravity.LEFT;

    private DrawerLayout mDrawerLayout;

    private TabsAdapter mAdapter;

    private DisconnectInternetFragment mDisconFragment;

    private AdapterLinearLayout mTabsList;

    /**
     * Shows the disconnect banner when the connection drops and hides it when it returns. It acts
     * on mDisconFragment, the same instance it is registered on in initComponent.
     */
    private DisconnectInternetFragment.OnConnectChanged mOnConnectChanged = new DisconnectInternetFragment.OnConnectChanged(){
        @Override
        public void onConnected(boolean isConnected){
            if (isConnected){
                mDisconFragment.hide();
            }else{
                mDisconFragment.show();
            }
        }
    };
    /**
     * Keeps the drawer toggle's level in step with the drawer: false while the drawer is open,
     * true once it is closed.
     */
    private final AbstractDrawerListener mDrawerListener = new AbstractDrawerListener() {
        @Override
        public void onDrawerOpened(View view) {
            setToggleLevel(R.id.main_drawer_toggle, false);
        }

        @Override
        public void onDrawerClosed(View view) {
            setToggleLevel(R.id.main_drawer_toggle, true);
        }
    };

    private final AdapterLayout.OnItemClickListener mOnItemClickListener = new AdapterLayout.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterLayout adapterLayout, View view, int position) {
            // The list's adapter is cast back to TabsAdapter to get a typed Tab for the clicked
            // position.
            TabsAdapter adapter = (TabsAdapter) adapterLayout.getAdapter();
            Tab tab = adapter.getItem(position);
            // The drawer is closed before any tab action, so it is already shut when the chosen
            // page or activity appears.
            hideDrawer();
            String options = tab.getOptions();
            if (TAB_TYPE_PAGE.equals(options)) {
                showPage(tab.getDefaultPage());
            } else if (TAB_TYPE_ACCOUNT.equals(options)) {
                // The account tab acts as a toggle. When signed in it logs out; when signed out it
                // opens AdobePassAccountActivity if Adobe Pass is in use, and otherwise
                // AccountActivity.
                if (hasSignIn()) {
                    logout();
                } else {
                    Class<?> destClass;
                    if (AdobePassManager.getInstance().usingAdobePass()) {
                        destClass = AdobePassAccountActivity.class;
                    } else {
                        destClass = AccountActivity.class;
                    }
                    startActivity(new Intent(MainActivity.this, destClass));
                }
            } else if (TAB_TYPE_SHARE.equals(options)) {
                getAnalyticsTracker().trackShare();
                showShare();
            } else if (TAB_TYPE_LINK.equals(options)) {
                // A link tab's params hold a config key, not the URL itself. The URL is looked up
                // in ConfigManager and passed to showLink along with the tab's text.
                String urlKey = tab.getParams().get(LINK_URL);
                String url = ConfigManager.getValue(urlKey);
                showLink(tab.getText(), url);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initComponent();
        // The current page is shown only after initComponent has built the tab list, because
        // onCurrentPageChanged touches that list's adapter.
        showPage(getCurrentPage());
    }

    @Override
    protected void onClickBoundView(View view, int id) {
        switch (id) {
            case R.id.main_header:
                hideDrawer();
                break;
            case R.id.main_drawer_toggle:
                // Every press is tracked, whether it opens or closes the drawer.
                getAnalyticsTracker().trackSettings();
                if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
                    mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
                } else {
                    mDrawerLayout.openDrawer(DRAWER_GRAVITY);
                }
                break;
            case R.id.main_schedule_toggle:
                hideDrawer();
                // The schedule toggle flips between two pages. From the schedule it goes to
                // channels, and from any other page it goes to the schedule.
                if (getCurrentPage().equals(PAGE_SCHEDULE)) {
                    showPage(PAGE_CHANNELS);
                } else {
                    showPage(PAGE_SCHEDULE);
                }
                break;
        }
    }

    @Override
    protected void onCurrentPageChanged(String currentPage) {
        // The toggle's level is false while the schedule is current. The tab list is redrawn so
        // that the selected page tab follows the new page.
        setToggleLevel(R.id.main_schedule_toggle, !PAGE_SCHEDULE.equals(currentPage));
        ((BaseAdapter) mTabsList.getAdapter()).notifyDataSetChanged();
        super.onCurrentPageChanged(currentPage);
    }

    @Override
    protected void onAccountChanged() {
        // Redrawing updates the account tab's sign-in or sign-out label; nothing is done if the
        // adapter has not been created yet.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private void initComponent() {
        final Resources res = getResources();

        mTabsList = (AdapterLinearLayout) findViewById(R.id.main_tabs_list);
        // mAdapter and the list's adapter are the same TabsAdapter, so refreshing either one
        // redraws the list.
        mTabsList.setAdapter(mAdapter = new TabsAdapter());
        mTabsList.setOnItemClickListener(mOnItemClickListener);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        mDrawerLayout.setDrawerListener(mDrawerListener);
        // The scrim color dims the content behind the open drawer.
        mDrawerLayout.setScrimColor(res.getColor(R.color.main_drawer_scrim));

        bindOnClickListener(R.id.main_header);
        bindOnClickListener(R.id.main_drawer_toggle);
        bindOnClickListener(R.id.main_schedule_toggle);

        DeviceManager manager = DeviceManager.getInstance();
        ((TextView) findViewById(R.id.main_info_device_id))
                .setText(manager.getDeviceId());
        ((TextView) findViewById(R.id.main_info_version))
                .setText(manager.getAppVersionName());

        // A new banner fragment is put under this tag on every onCreate, replacing the one a
        // recreated activity restored, which has no listener.
        mDisconFragment = new DisconnectInternetFragment();
        mDisconFragment.setOnConnectChangedListener(mOnConnectChanged);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mDisconFragment, "DisconnectInternetFragment").commit();
    }

    private void hideDrawer() {
        if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        }
    }

    private class TabsAdapter extends BaseAdapter {

        /**
         * The tab list comes from the "main" config and is read once, when the adapter is
         * constructed.
         */
        private final ArrayList<Tab> mTabs = ConfigManager.getTabs("main");

        private final ColorStateList mDarkColor;

        private final ColorStateList mLightColor;

        private final LayoutInflater mInflater;

        private final DrawableCreator mDrawableCreator;

        TabsAdapter() {
            final Resources res = getResources();
            mDarkColor = res.getColorStateList(R.color.main_tabs_text_dark_state);
            mLightColor = res.getColorStateList(R.color.main_tabs_text_light_state);
            mInflater = LayoutInflater.from(MainActivity.this);
            mDrawableCreator = new DrawableCreator(MainActivity.this);
            // The flag gives the icons created from a tab's style a pressed state.
            mDrawableCreator.addFlags(DrawableCreator.FLAG_PRESSED);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Tab getItem(int index) {
            return mTabs.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The position doubles as the item id.
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as-is; every field below is set again so no earlier row's
            // state leaks through.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.main_tabs_item, parent, false);
            }

            Tab tab = getItem(position);
            View icon = convertView.findViewById(R.id.main_tabs_item_icon);
            String style = tab.getStyle();
            icon.setBackgroundDrawable(mDrawableCreator.getDrawable(style));

            TextView textView = (TextView) convertView.findViewById(R.id.main_tabs_item_text);
            String options = tab.getOptions();
            boolean isMatchPage = false;
            boolean isSelected = false;
            // The account tab's label comes from sign-in state, not from the config text. Only
            // page tabs get the light color and can be selected. For example, a page tab whose
            // default page is PAGE_SCHEDULE is selected while the schedule page is current.
            if (TAB_TYPE_ACCOUNT.equals(options)) {
                if (hasSignIn()) {
                    textView.setText(R.string.MAIN_TAB_ACCOUNT_SIGN_OUT);
                } else {
                    textView.setText(R.string.MAIN_TAB_ACCOUNT_SIGN_IN);
                }
            } else {
                textView.setText(tab.getText());
                if (TAB_TYPE_PAGE.equals(options)) {
                    isMatchPage = true;
                    isSelected = tab.getDefaultPage().equals(getCurrentPage());
                }
            }
            if (isMatchPage) {
                textView.setTextColor(mLightColor);
            } else {
                textView.setTextColor(mDarkColor);
            }
            // Selection is set on every row, false for tabs that are not pages, so a recycled row
            // never keeps an earlier row's selection.
            ViewUtil.setSelectionLevel(convertView, isSelected);

            return convertView;
        }

    }

}
