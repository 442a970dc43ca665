/*
 * Full-screen landscape activity that hosts the video player fragment and owns the analytics video
 * holder it plays through. onCreate builds the holder and attaches the fragment. The
 * fragment-facing methods, such as initizlize, openVideo and releaseVideo, forward to the holder,
 * and the activity lifecycle is relayed to it as well. When the video completes, the holder's
 * listener finishes the activity. Each return to the foreground reloads the channel list in a
 * background task, stores it in the shared data and the channel manager, and posts an account
 * event on the default event bus.
 */
package com.garlavo.android.snlive.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;

import com.garlavo.android.common.component.task.Task;
import com.garlavo.android.common.component.task.TaskContext;
import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.application.manager.ChannelManager;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.android.snlive.ui.activity.ADWebActivity;
import com.garlavo.android.snlive.ui.activity.SNLiveBaseActivity;
import com.garlavo.media.controller.bean.BaseVideoRequest;
import com.garlavo.media.controller.widget.LoadingVideo;
import com.garlavo.media.controller.widget.neu.AbstractBaseVideoController;
import com.garlavo.media.core.widget.VideoView;

import de.greenrobot.event.EventBus;

public class VideoPlayerActivity extends SNLiveBaseActivity implements VideoPlayerFragment.Controller {

    private final String TAG = VideoPlayerActivity.class.getSimpleName();

    private SNLiveVideoHolder mVideoHolder;

    /**
     * -1 marks that no focus change has been handled yet; after that it holds the last flags
     * applied, or 0 while unfocused.
     */
    private int mSystemUiOptions = -1;

    private ChannelTask mChannelTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_player);
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoHolder.onActivityResume();
    }

    @Override
    protected void onPause() {
        mVideoHolder.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver call made in initComponent.
        mVideoHolder.unRegisterReceiver(VideoPlayerActivity.this);
        mVideoHolder.onActivityDestroy(VideoPlayerActivity.this);
        if (mChannelTask != null) {
            mChannelTask.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onForeground() {
        super.onForeground();
        if(mChannelTask != null){
            mChannelTask.destroy();
        }
        // Each return to the foreground destroys the previous task and starts a fresh
        // channel-list fetch.
        mChannelTask = new ChannelTask(getTaskContext());
        mChannelTask.execute();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View v = super.onCreateView(name, context, attrs);
        // Only when the base inflater produced no view is this class built by hand, so loading
        // views get the app's default typeface.
        if(v == null && name.equalsIgnoreCase("com.garlavo.media.controller.widget.LoadingVideo")){
            v = new LoadingVideo(context, attrs);
            ((LoadingVideo) v).setTypeface(mTypefaceManager.getDefaultTypeface());
        }
        return v;
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags exist only from KitKat on, and they are applied only on phones.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (DeviceManager.getInstance().isPhone())) {
            int tempUiOptions = this.mSystemUiOptions;
            View rootView = getWindow().getDecorView();
            // Gaining focus hides the status and navigation bars in sticky immersive mode; losing
            // focus records 0 without changing the window.
            if (hasFocus) {
                this.mSystemUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                rootView.setSystemUiVisibility(this.mSystemUiOptions);
            } else {
                this.mSystemUiOptions = 0;
            }
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);
            // The first focus change after creation, when the previous value was -1, is not
            // forwarded to the fragment; later changes pass on the new flags.
            if ((fragment != null) && (tempUiOptions != -1)) {
                ((VideoPlayerFragment) fragment).setSystemUiVisibility(this.mSystemUiOptions);
            }
        }
    }

    public void onLink(String link) {
        // Blank links are ignored; any other link opens in the ad web activity, with the link as
        // the intent data.
        if (!StringUtil.isBlankSpace(link)) {
            Intent intent = new Intent();
            intent.setClass(VideoPlayerActivity.this, ADWebActivity.class);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }
    }

    public void openVideo() {
        this.mVideoHolder.openVideo();
    }

    public void releaseVideo(String message) {
        this.mVideoHolder.releaseVideo(message);
    }

    /**
     * Analytics events built by the holder read the request set here, so it needs to be in place
     * before the video is prepared.
     */
    public void initizlize(VideoView videoView, AbstractBaseVideoController controller, BaseVideoRequest request) {
        this.mVideoHolder.initialize(videoView, controller);
        this.mVideoHolder.setVideoRequest(request);
    }

    public boolean isPlaying() {
        return this.mVideoHolder.isInPlaybackState();
    }

    private SNLiveVideoHolder.EventsListener mVideoListener = new SNLiveVideoHolder.EventsListener() {

        @Override
        public void onCompletion() {
            finish();
        }

    };

    private void initComponent() {
        // The holder is created in onCreate, so resume, pause and destroy can use it without null
        // checks.
        mVideoHolder = new SNLiveVideoHolder(getAnalyticsTracker());
        mVideoHolder.registerReceiver(this);
        mVideoHolder.setEventsListener(mVideoListener);

        VideoPlayerFragment fragment = new VideoPlayerFragment();
        // The fragment gets the intent extras as its arguments and is tagged with TAG so
        // onWindowFocusChanged can find it.
        fragment.setArguments(getIntent().getExtras());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, TAG).commit();
    }

    private class ChannelTask extends Task<Channels> {

        public ChannelTask(TaskContext taskContext){
            super(taskContext);
        }

        @Override
        protected boolean refreshable(Channels result, TaskError error){
            return true;
        }

        @Override
        protected boolean onPreExecute(boolean refreshing){
            return true;
        }

        @Override
        protected Channels doInBackground() throws NotFoundException, ConnectionException, ParserException {
            // The feed URL comes from the config key channelListFeedUrl, and initialize runs on
            // the parsed list before it leaves the task.
            Channels result = CommonParser.parse(ConfigManager.getValue("channelListFeedUrl"), new Channels());
            result.initialize();
            return result;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing){

        }

        @Override
        protected void onPostExecute(Channels result,boolean refreshing){
            CustomData.getCurrentInstance().setChannels(result);
            ChannelManager.getInstance().setChannels(result.getChannels());
            // Once both stores hold the new list, a fresh account event is posted on the default
            // bus for its subscribers.
            AccountEvent event = new AccountEvent();
            EventBus.getDefault().post(event);
        }

        @Override
        protected boolean validate(Channels result){
            // A null parse result is rejected.
            return result != null;
        }
    }

}
