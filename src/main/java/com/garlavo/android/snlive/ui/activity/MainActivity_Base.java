/*
 * Runs the main screen's shared logic: it tracks which page fills the main content area, keeps
 * that page across recreation, opens the video player for live or rewind playback and polls the
 * channel list feed in the background. The page id is saved in onSaveInstanceState and read back
 * in onCreate. showPage swaps the content fragment through the overridable onCurrentPageChanged.
 * ChannelTask starts after one poll interval, or anew on each onForeground, and each successful
 * load stores the channels and posts an AccountEvent. onEvent handles such events by calling the
 * subclass hook onAccountChanged.
 */
package com.garlavo.android.snlive.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.component.task.Task;
import com.garlavo.android.common.component.task.TaskContext;
import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.application.manager.ChannelManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.android.snlive.ui.fragment.AccountSignOutFragment;
import com.garlavo.android.snlive.ui.fragment.AdobePassAccountSignOutFragment;
import com.garlavo.android.snlive.ui.fragment.BasePlayableFragment;
import com.garlavo.android.snlive.ui.fragment.ProgressDialogFragment;
import com.garlavo.android.snlive.ui.player.SNLiveVideoRequest;
import com.garlavo.android.snlive.ui.player.VideoPlayerActivity;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;
import com.garlavo.android.snlive.util.ViewUtil;
import com.garlavo.api.manager.impl.NLAPIManager;

import de.greenrobot.event.EventBus;

public abstract class MainActivity_Base extends SNLiveBaseActivity implements BasePlayableFragment.EventsListener {
    /**
     * Holds the same id as PAGE_CHANNELS and is used only when no page was saved.
     */
    private static final String DEFAULT_PAGE = "ChannelsPage";

    protected static final String PAGE_CHANNELS = "ChannelsPage";
    protected static final String PAGE_SCHEDULE = "SchedulePage";

    /**
     * Tab type values are compared with a configured tab's options string in subclasses to decide
     * what selecting the tab does.
     */
    protected static final String TAB_TYPE_PAGE = "page";
    protected static final String TAB_TYPE_INTENT = "intent";
    protected static final String TAB_TYPE_LINK = "link";
    protected static final String TAB_TYPE_SHARE = "share";
    protected static final String TAB_TYPE_ACCOUNT = "account";
    /**
     * A key in a tab's params whose value names the config entry that holds the link URL, not the
     * URL itself.
     */
    protected static final String LINK_URL = "link_url";

    /**
     * Never null after onCreate, because readSavedPage falls back to DEFAULT_PAGE.
     */
    private String mCurrentPage;
    /**
     * Makes the first showPage call build the fragment even when its id equals the page restored
     * in onCreate.
     */
    private boolean mFirstShowPage;

    /**
     * Milliseconds, shared by the delayed first start and every restart in onForeground.
     */
    private long mPollInterval;
    private ChannelTask mChannelTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirstShowPage = true;
        mCurrentPage = readSavedPage(savedInstanceState);

        registerEventBus();

        // Long.valueOf throws NumberFormatException here if the config value is not a number,
        // which stops onCreate.
        mPollInterval = Long.valueOf(ConfigManager.getValue("channelPollInterval"));
        // The first poll starts only after one full interval. The isFinishing check keeps a
        // closing activity from starting a task, and none starts once onForeground started one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && mChannelTask == null) {
                    mChannelTask = new ChannelTask(getTaskContext());
                    mChannelTask.refresh(mPollInterval, true);
                }
            }
        }, mPollInterval);
    }

    @Override
    protected void onDestroy() {
        // 退出后立刻销毁ChannelTask.
        if (mChannelTask != null) {
            mChannelTask.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onForeground() {
        super.onForeground();
        // Any earlier task is destroyed before it is replaced, so only one poller stays
        // referenced. Setting mChannelTask also makes the delayed start in onCreate do nothing.
        if (mChannelTask != null) {
            mChannelTask.destroy();
        }
        mChannelTask = new ChannelTask(getTaskContext());
        mChannelTask.refresh(mPollInterval, true);
    }

    /**
     * Returns the saved page id, or DEFAULT_PAGE on a fresh launch (null bundle) or when the key
     * is absent.
     */
    private static String readSavedPage(final Bundle inState) {
        String page = null;
        if (inState != null) {
            page = inState.getString(Extras.key(K.MAIN.PAGE));
        }
        if (page == null) {
            page = DEFAULT_PAGE;
        }
        return page;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that readSavedPage reads, so a recreated activity comes back
        // on the same page.
        outState.putString(Extras.key(K.MAIN.PAGE), mCurrentPage);
    }

    @Override
    public void onRequestPlayLive(final Channels.Channel channel) {
        showPlayer(channel, null);
    }

    @Override
    public void onRequestPlayRewind(final Channels.Channel channel, final Schedule.EPG epg) {
        showPlayer(channel, epg);
    }

    /**
     * A null epg means live playback. Otherwise the request is a rewind whose start time and
     * duration are copied from the epg as strings, for example startTimeGMT 1000 and duration 3600
     * become "1000" and "3600".
     */
    private void showPlayer(final Channels.Channel channel, final Schedule.EPG epg) {

        final boolean isLive = (epg == null);
        final SNLiveVideoRequest request = new SNLiveVideoRequest();

        request.setEpg(epg);
        request.setChannel(channel);
        request.setVideoIsLive(isLive);
        // epg is non-null in this branch, because isLive is false only when epg was given.
        if (!isLive) {
            request.setSt(String.valueOf(epg.startTimeGMT));
            request.setDuration(String.valueOf(epg.duration));
        }

        final Intent intent = new Intent();
        intent.setClass(this, VideoPlayerActivity.class);
        intent.putExtra(Extras.key(K.VIDEO.REQUEST), request);
        startActivity(intent);
    }

    /**
     * Repeated calls with the current id do nothing, apart from the first call. For example, a
     * restored "SchedulePage" followed by showPage("SchedulePage") still builds the fragment once.
     */
    protected final void showPage(String pageId) {
        if (mFirstShowPage || !pageId.equals(mCurrentPage)) {
            mFirstShowPage = false;
            mCurrentPage = pageId;
            onCurrentPageChanged(pageId);
        }
    }

    protected final String getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Builds a new fragment from the configured page definition and replaces whatever fills
     * main_content, with the enter and exit animations.
     */
    protected void onCurrentPageChanged(String pageId) {
        final Fragment frg = ConfigManager.getPage(pageId).createFragment(null);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction trans = fm.beginTransaction();
        trans.setCustomAnimations(R.anim.common_enter, R.anim.common_exit);
        trans.replace(R.id.main_content, frg);
        trans.commit();
    }

    protected final void setToggleLevel(final int resId, final boolean enable) {
        ViewUtil.setToggleLevel(findViewById(resId), enable);
    }

    /**
     * Picks the sign-out dialog that matches the account system in use. hasSignIn makes the same
     * choice when it reports the login state.
     */
    protected final void logout() {
        final ProgressDialogFragment frg;
        if (AdobePassManager.getInstance().usingAdobePass()) {
            frg = AdobePassAccountSignOutFragment.newInstance();
        } else {
            frg = AccountSignOutFragment.newInstance();
        }
        frg.show(getSupportFragmentManager());
    }

    protected boolean hasSignIn() {
        return AdobePassManager.getInstance().usingAdobePass() ? SNLiveAdobepassAccount.getInstance().isLogin() : NLAPIManager.getInstance().isAuthenticated();
    }

    /**
     * The share text comes from the "shareMessage" config value, and the chooser is titled with
     * the activity title.
     */
    protected void showShare() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getString(R.string.MAIN_SHARE_TYPE));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MAIN_SHARE_SUBJECT));
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.MAIN_SHARE_TITLE));
        intent.putExtra(Intent.EXTRA_TEXT, ConfigManager.getValue("shareMessage"));
        startActivity(Intent.createChooser(intent, getTitle()));
    }

    /**
     * A null or empty link is ignored. The title travels to WebActivity as the intent's action
     * string.
     */
    protected void showLink(final String title, final String link) {
        if (link != null && link.length() > 0) {
            final Intent intent = new Intent();
            intent.setData(Uri.parse(link));
            intent.setAction(title);
            intent.setClass(this, WebActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Every event refreshes account-dependent UI first. Only kick-out events also show an alert,
     * and its single OK button runs logout.
     */
    public void onEvent(final AccountEvent event) {
        onAccountChanged();
        if (event.isKickout) {
            SNLiveDialogUtil.showAlertDialog(MainActivity_Base.this, getString(R.string.COMMON_DIALOG_TITLE_ALERT),
                    getString(R.string.SESSION_POLL_TIMEOUT), new String[]{
                            getString(R.string.COMMON_DIALOG_BUTTON_OK)
                    }, new Runnable() {
                        @Override
                        public void run() {
                            logout();
                        }
                    });
        }
    }

    protected abstract void onAccountChanged();

    /**
     * Polls the channel list. refreshable and onPreExecute always return true, and errors are
     * dropped, so a failed poll leaves the previous channels in place.
     */
    private class ChannelTask extends Task<Channels> {

        public ChannelTask(final TaskContext context) {
            super(context);
        }

        @Override
        protected boolean refreshable(final Channels result, final TaskError error) {
            return true;
        }

        @Override
        protected boolean onPreExecute(final boolean isAutoRefresh) {
            return true;
        }

        @Override
        protected Channels doInBackground() throws NotFoundException, ConnectionException, ParserException {
            // Parses the feed at the configured URL into a fresh Channels object, and initializes
            // it before it is handed on.
            final Channels channels = CommonParser.parse(ConfigManager.getValue("channelListFeedUrl"), new Channels());
            channels.initialize();
            return channels;
        }

        @Override
        protected void onError(final TaskError error, final boolean isAutoRefresh) {
            // ignore
        }

        @Override
        protected void onPostExecute(final Channels result, final boolean isAutoRefresh) {
            // The result is stored in two places, CustomData and ChannelManager, which are updated
            // together on each load.
            CustomData.getCurrentInstance().setChannels(result);
            ChannelManager.getInstance().setChannels(result.getChannels());
            // A fresh AccountEvent is posted after each load, so onEvent refreshes the
            // account-dependent views.
            final AccountEvent accountEvent = new AccountEvent();
            EventBus.getDefault().post(accountEvent);
        }

        @Override
        protected boolean validate(final Channels result) {
            // Rejects a null result.
            return (result != null);
        }
    }
}
