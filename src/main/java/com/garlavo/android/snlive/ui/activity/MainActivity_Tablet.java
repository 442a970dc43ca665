/*
 * Builds the tablet main screen from config. The "main" tabs form the tab strip that switches
 * pages through showPage, and the "settings" tabs fill a popup list whose items sign in or out or
 * open a web link. It also wires the share and settings toggles and adds a no-connection banner.
 * When the launching intent carries an ad URL, it shows an ad overlay whose links open
 * ADWebActivity for a result, and onActivityResult may dismiss the ad on return. On each start it
 * loads a background image whose name suffix rotates through a comma-separated config list, with
 * the position kept in shared preferences.
 */
package com.garlavo.android.snlive.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.framework.application.config.Tab;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.assist.DrawableCreator;
import com.garlavo.android.snlive.ui.fragment.AdvertisementFragment;
import com.garlavo.android.snlive.ui.fragment.DisconnectInternetFragment;
import com.garlavo.android.snlive.ui.widget.BasePopupListView;
import com.garlavo.android.snlive.ui.widget.SettingsView;
import com.garlavo.android.snlive.ui.widget.TabsGroup;
import com.garlavo.android.snlive.util.ViewUtil;

import java.util.ArrayList;

public class MainActivity_Tablet extends MainActivity_Base implements AdvertisementFragment.EventsListener {

    /**
     * The request code for the ad's web page. onActivityResult reacts only to this code.
     */
    private static final int REQUEST_LINK = 1;

    private TabsGroup mTabsGroup;
    private SettingsView mSettingsView;
    /**
     * Both colors are applied by TabItem.onCheckedChanged, so they must be loaded before any tab
     * can be checked.
     */
    private ColorStateList mTabsNormalColor;
    private ColorStateList mTabsSelectedColor;
    /**
     * Kept so that onAccountChanged can redraw the account row's sign-in or sign-out label.
     */
    private SettingsAdapter mAdapter;
    private DisconnectInternetFragment mDisconFragment;
    /**
     * Shows the no-connection banner when connectivity is lost and hides it when it returns.
     */
    private DisconnectInternetFragment.OnConnectChanged mOnConnectChanged = new DisconnectInternetFragment.OnConnectChanged() {

        @Override
        public void onConnected(boolean isConnected) {
            if (isConnected) {
                mDisconFragment.hide();
            } else {
                mDisconFragment.show();
            }
        }
    };
    /**
     * Only tabs of the "page" type switch the content. Other option types do nothing here.
     */
    private final TabsGroup.OnTabChangeListener mOnTabChangeListener = new TabsGroup.OnTabChangeListener() {

        @Override
        public void onTabChanged(final TabsGroup.TabItem baseItem, final boolean fromChecked) {
            // Every item added in initTabs is this class's TabItem, so the cast holds.
            final TabItem item = (TabItem) baseItem;
            final String type = item.tab.getOptions();
            if (TAB_TYPE_PAGE.equals(type)) {
                showPage(item.tab.getDefaultPage());
            }
        }
    };
    /**
     * Closes the popup first, then acts on the row's type. An account row signs out when signed
     * in, and otherwise opens the sign-in screen for the account system in use. A link row opens
     * its configured URL.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> root, final View view, final int pos, final long id) {
            final Tab tab = (Tab) root.getAdapter().getItem(pos);
            if (mSettingsView.isShowingPopup()) {
                mSettingsView.dismissPopup();
            }
            final String type = tab.getOptions();
            if (TAB_TYPE_ACCOUNT.equals(type)) {
                if (MainActivity_Tablet.this.hasSignIn()) {
                    MainActivity_Tablet.this.logout();
                } else {
                    Class<?> cls = null;
                    if (AdobePassManager.getInstance().usingAdobePass()) {
                        cls = AdobePassAccountActivity.class;
                    } else {
                        cls = AccountActivity.class;
                    }
                    startActivity(new Intent(MainActivity_Tablet.this, cls));
                }
            } else if (TAB_TYPE_LINK.equals(type)) {

                // A two-step lookup: the tab's link_url param gives a config key, and that key's
                // value is the URL. showLink ignores the click if either step yields nothing.
                final String key = tab.getParams().get(LINK_URL);
                final String linkUrl = ConfigManager.getValue(key);
                showLink(tab.getText(), linkUrl);
            }
        }
    };
    /**
     * Restores the toggle level that onClickBoundView lowered when it opened the popup.
     */
    private final BasePopupListView.OnDismissPopupListener mOnDismissPopupListener = new BasePopupListView.OnDismissPopupListener() {

        @Override
        public void onDismissPopup() {
            setToggleLevel(R.id.main_settings_toggle, true);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // super.onCreate restores the page id and schedules channel polling before any view
        // exists.
        super.onCreate(savedInstanceState);

        final Resources resources = getResources();
        // Colors are read before initTabs, because tab items use them as soon as they are checked.
        mTabsNormalColor = resources.getColorStateList(R.color.main_tabs_text_normal_state_tablet);
        mTabsSelectedColor = resources.getColorStateList(R.color.main_tabs_text_selected_state_tablet);

        // The layout must be in place before the ad, the banner and the tabs look up their
        // containers and views.
        setContentView(R.layout.activity_main_tablet);

        showAdvertisementIfNeeded();

        initComponent();
        initTabs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The ad fragment is dismissed on return only when it reports dismissByMe.
        if (requestCode == REQUEST_LINK) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(AdvertisementFragment.TAG);
            if (fragment != null && fragment instanceof AdvertisementFragment) {
                AdvertisementFragment adFragment = (AdvertisementFragment) fragment;
                if (adFragment.dismissByMe()) {
                    adFragment.dismiss();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so each start also advances the background suffix rotation.
        loadBackgroundAd();
    }

    @Override
    protected void onClickBoundView(final View view, final int resId) {
        switch (resId) {
            case R.id.main_share_toggle:
                getAnalyticsTracker().trackShare();
                showShare();
                break;

            case R.id.main_settings_toggle:
                getAnalyticsTracker().trackSettings();
                // A second tap while the popup is open is ignored. The toggle stays lowered until
                // the popup's dismiss listener raises it.
                if (!mSettingsView.isShowingPopup()) {
                    setToggleLevel(R.id.main_settings_toggle, false);
                    mSettingsView.showPopup(view);
                }
                break;
        }
    }

    @Override
    protected void onAccountChanged() {
        // mAdapter stays null until initComponent runs, so an account event delivered before then
        // is skipped.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initComponent() {
        final Resources resources = getResources();

        mTabsGroup = (TabsGroup) findViewById(R.id.main_tabs_group);
        final int indicatorHeight = resources.getDimensionPixelSize(R.dimen.main_tabs_group_indicator_height);
        mTabsGroup.setIndicatorHeight(indicatorHeight);
        final int indicatorColor = resources.getColor(R.color.common_panel_divider);
        mTabsGroup.setIndicatorColor(indicatorColor);
        mTabsGroup.setOnTabChangeListener(mOnTabChangeListener);

        // Inflated without a parent, because it appears as a popup anchored to the settings toggle
        // rather than in the layout.
        mSettingsView = (SettingsView) LayoutInflater.from(this).inflate(R.layout.main_settings, null, false);
        mSettingsView.setOnDismissPopupListener(mOnDismissPopupListener);
        // The adapter is stored in mAdapter in the same step, so onAccountChanged can refresh it.
        mSettingsView.setAdapter(mAdapter = new SettingsAdapter());
        mSettingsView.setOnItemClickListener(mOnItemClickListener);

        bindOnClickListener(R.id.main_share_toggle);
        bindOnClickListener(R.id.main_settings_toggle);

        // Replaces the banner a recreated activity restored, which has no listener.
        mDisconFragment = new DisconnectInternetFragment();
        mDisconFragment.setOnConnectChangedListener(mOnConnectChanged);
        // Each creation replaces the banner in R.id.container under a fixed tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mDisconFragment, "DisconnectInternetFragment").commit();
    }

    private void initTabs() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final DrawableCreator drawableCreator = new DrawableCreator(this);
        drawableCreator.addFlags(DrawableCreator.FLAG_PRESSED);
        drawableCreator.addFlags(DrawableCreator.FLAG_SELECTED);

        // One tab item is created per configured main tab. Its icon drawable is built from the
        // tab's style with pressed and selected states.
        for (final Tab tab : ConfigManager.getTabs("main")) {
            final TabItem item = new TabItem(inflater.inflate(R.layout.main_tabs_item_tablet, mTabsGroup, false), tab);
            final String style = tab.getStyle();
            item.icon.setBackgroundDrawable(drawableCreator.getDrawable(style));
            item.text.setText(tab.getText());

            mTabsGroup.addItem(item);
        }

        // Passes the current page id, which TabItem.isSame matches against each tab's default
        // page.
        mTabsGroup.setChecked(getCurrentPage());
    }

    /**
     * The config lookup receives the rotating suffix under the name "pic", and the fetched image
     * goes into the main_ad view.
     */
    private void loadBackgroundAd() {
        final ImageTask task = obtainImageTask();
        task.uri = ConfigManager.getValue("backgroundImageUrl", null, new String[][]{
                new String[]{"pic", getBackgroundImageIndex()}
        });
        task.view = findViewById(R.id.main_ad);
        ImageFetcher.getTemporaryFetcher().execute(task);
    }

    /**
     * Returns "" and leaves preferences untouched when no suffixes are configured. Otherwise it
     * returns the suffix at the stored index and stores the next one. For example, with "a,b,c"
     * and a stored 2 it returns "_c" and stores 0, so the next call returns "_a".
     */
    private String getBackgroundImageIndex() {
        final String ad_suffix = ConfigManager.getValue("adSuffix");
        final String result;
        if (StringUtil.isBlankSpace(ad_suffix)) {
            result = "";
        } else {
            final SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);

            String[] suffix = ad_suffix.split(",");
            // rotate through the configured suffixes on each call
            final String prefs_key = "backgroundIndex";
            int index = sp.getInt(prefs_key, 0);
            // An index stored before the suffix list was shortened starts the rotation again.
            if (index >= suffix.length) {
                index = 0;
            }

            // Wraps to 0 past the last suffix, so a single suffix always stores 0.
            int storeIndex = index + 1;
            if (storeIndex >= suffix.length) {
                storeIndex = 0;
            }
            // commit writes synchronously, so the very next call already sees the advanced index.
            sp.edit().putInt(prefs_key, storeIndex).commit();

            result = "_" + suffix[index];
        }

        return result;
    }

    /**
     * An ad appears only when the launching intent carries an ad URL. The URL is copied into the
     * fragment's arguments.
     */
    private void showAdvertisementIfNeeded() {
        final String url = getIntent().getStringExtra(Extras.key(K.AD.AD_URL));
        if (url != null) {
            final Bundle bundle = new Bundle();
            bundle.putString(Extras.key(K.AD.AD_URL), url);
            final AdvertisementFragment fragment = AdvertisementFragment.newInstance();
            fragment.setArguments(bundle);
            fragment.show(getSupportFragmentManager(), R.id.ad_content);
        }
    }

    /**
     * A blank URL is ignored. The page opens for a result, so onActivityResult can close the ad on
     * return.
     */
    @Override
    public void onLink(String url) {
        if (!StringUtil.isBlankSpace(url)) {
            Intent intent = new Intent();
            intent.setClass(this, ADWebActivity.class);
            intent.setData(Uri.parse(url));
            startActivityForResult(intent, REQUEST_LINK);
        }
    }


    /**
     * Rows come from the "settings" tabs read once at construction. The account row's label is
     * chosen from hasSignIn at bind time, so notifyDataSetChanged is what updates it after a login
     * change.
     */
    private class SettingsAdapter extends BaseAdapter {

        private final ArrayList<Tab> mTabs;
        private final LayoutInflater mInflater;
        private final DrawableCreator mDrawableCreator;

        SettingsAdapter() {
            mTabs = ConfigManager.getTabs("settings");
            mInflater = LayoutInflater.from(MainActivity_Tablet.this);
            mDrawableCreator = new DrawableCreator(MainActivity_Tablet.this);
            mDrawableCreator.addFlags(DrawableCreator.FLAG_PRESSED);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Tab getItem(int position) {
            return mTabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only the text is reset, so every branch below must set
            // it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.main_settings_item, parent, false);
            }
            final Tab tab = getItem(position);
            final TextView text = (TextView) convertView.findViewById(R.id.main_settings_item_text);
            final String type = tab.getOptions();
            if (TAB_TYPE_ACCOUNT.equals(type)) {
                if (MainActivity_Tablet.this.hasSignIn()) {
                    text.setText(R.string.MAIN_TAB_ACCOUNT_SIGN_OUT);
                } else {
                    text.setText(R.string.MAIN_TAB_ACCOUNT_SIGN_IN);
                }
            } else {
                text.setText(tab.getText());
            }
            return convertView;
        }
    }

    /**
     * Pairs a configured tab with its icon and label views in the tab strip.
     */
    private final class TabItem extends TabsGroup.TabItem {

        final Tab tab;
        final View icon;
        final TextView text;

        TabItem(final View view, final Tab tab) {
            super(view);
            this.tab = tab;
            this.icon = view.findViewById(R.id.main_tabs_item_icon);
            this.text = (TextView) view.findViewById(R.id.main_tabs_item_text);
        }

        @Override
        public boolean isSame(final Object object) {
            // Matches when the given page id equals this tab's default page, which is how
            // setChecked finds the tab for the current page.
            return object.equals(tab.getDefaultPage());
        }

        @Override
        public void onCheckedChanged(final boolean selected) {
            // The selection state drives both the icon's level and the label color.
            ViewUtil.setSelectionLevel(icon, selected);
            if (selected) {
                text.setTextColor(mTabsSelectedColor);
            } else {
                text.setTextColor(mTabsNormalColor);
            }
        }
    }
}
