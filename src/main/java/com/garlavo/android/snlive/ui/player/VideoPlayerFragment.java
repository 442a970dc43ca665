/*
 * Plays one channel's live or recorded video full screen, with the host activity doing the actual
 * playback through the Controller interface. The request comes from the fragment arguments. The
 * program (EPG entry) is then resolved, either for the session's current time when live or taken
 * from the request, and its details are checked for blackout or no access. After that a publish
 * point URL is fetched, optionally behind an Adobe Pass authorization, and handed to the host to
 * open. Schedule and time events re-run the resolution, and opening a video starts a periodic
 * geo-blackout check.
 */
package com.garlavo.android.snlive.ui.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerCheckAuthorization;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.framework.fragment.BaseFragment;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.application.manager.MessageManager;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.SessionManager;
import com.garlavo.android.snlive.assist.ProgramLocaleSet;
import com.garlavo.android.snlive.bean.ChannelDetails;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.PPTParams;
import com.garlavo.android.snlive.bean.ProgramDetails;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.dao.parser.ChannelParser;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.android.snlive.event.ScheduleEvent;
import com.garlavo.android.snlive.event.TimeEvent;
import com.garlavo.android.snlive.ui.fragment.SNLiveBaseFragment;
import com.garlavo.android.snlive.ui.widget.SNLiveVideoController;
import com.garlavo.android.snlive.util.ChannelsUtil;
import com.garlavo.android.snlive.util.FragmentUtil;
import com.garlavo.api.bean.PPTRequest;
import com.garlavo.api.manager.impl.NLAPIManager;
import com.garlavo.media.controller.bean.BaseVideoRequest;
import com.garlavo.media.controller.widget.neu.AbstractBaseVideoController;
import com.garlavo.media.core.widget.VideoView;

public class VideoPlayerFragment extends SNLiveBaseFragment {

    /**
     * Host callbacks, assigned in onAttach and set to null in onDetach; every release and open of
     * the video goes through it.
     */
    private Controller mController;
    /**
     * Holds the permission outcome of the program check, which playVideo reads through isChanged
     * for live requests.
     */
    private ProgramLocaleSet mProgramLocale;

    private SNLiveVideoController mVideoController;
    private SNLiveVideoRequest mVideoRequest;
    private Channels.Channel mChannel;
    /**
     * Program currently on screen, compared with equals to detect a change; it stays null while no
     * program has been found.
     */
    private Schedule.EPG mEpg;

    /**
     * Each of these tasks is destroyed before it is replaced, so a stale result from an older
     * request cannot open or release the video.
     */
    private ProgramDetailsTask mProgramDetailsTask;
    private VideoTask mVideoTask;
    private GeoTask mGeoTask;

    private ScheduleManager mScheduleManager;
    private SessionManager mSessionManager;
    /**
     * Navigation bar height in pixels, used to shift the bitrate view's right margin when the
     * system UI visibility changes.
     */
    private int mNavigationHeight;

    /**
     * Routes the controller widget's "to live" action to toLive and passes link clicks straight to
     * the host.
     */
    private final SNLiveVideoController.EventsListener mEventsListener = new SNLiveVideoController.EventsListener() {
        @Override
        public void onToLive() {
            toLive();
        }

        @Override
        public void onLink(final String linkUrl) {
            mController.onLink(linkUrl);
        }
    };

    /**
     * Answers a restart request by switching back to live, and returns true to report that the
     * request was handled.
     */
    private final AbstractBaseVideoController.OnRequestRestartListener mRequestRestartListener = new AbstractBaseVideoController.OnRequestRestartListener() {
        @Override
        public boolean onRequestRestart() {
            toLive();
            return true;
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host object must implement Controller; otherwise this cast throws
        // ClassCastException.
        mController = (Controller) FragmentUtil.parseListener(this);
    }

    @Override
    public void onPause() {
        // Hides the channel info overlay so it is not left showing when the fragment resumes.
        mVideoController.showChannelInfo(false);
        super.onPause();
    }

    @Override
    public void onDetach() {
        mController = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The image task context is created first because initComponent passes it to the video
        // controller.
        getImageTaskContext().create();

        // This order is required: readExtras sets mVideoRequest and mChannel, initComponent builds
        // mVideoController, and onChannelDataChanged depends on all three.
        readExtras();
        initComponent(view);
        onChannelDataChanged();
    }

    @Override
    public void onDestroyView() {
        if (mProgramDetailsTask != null) {
            mProgramDetailsTask.destroy();
        }
        if (mVideoTask != null) {
            mVideoTask.destroy();
        }
        super.onDestroyView();
    }

    public void onEvent(final TimeEvent event) {
        onChannelDataChanged();
    }

    public void onEvent(final ScheduleEvent event) {
        onChannelDataChanged();
    }

    public void onEvent(final AccountEvent event) {
        // A kickout releases the video with the session-timeout message and closes the whole
        // activity.
        if (event.isKickout) {
            mController.releaseVideo(getResources().getString(R.string.SESSION_POLL_TIMEOUT));
            getActivity().finish();
        }
    }

    @Override
    protected int getEventBusType() {
        return 1;
    }

    private void readExtras() {
        final Bundle args = getArguments();
        if (args != null) {
            // The request is read as a Serializable and forced into full-screen mode before it is
            // stored.
            final SNLiveVideoRequest requset = (SNLiveVideoRequest) args.getSerializable(Extras.key(K.VIDEO.REQUEST));
            requset.setFullscreen(true);
            mVideoRequest = requset;
        }
        // Both checks fail fast, since every later step dereferences the request and its channel.
        if (mVideoRequest == null) {
            throw new NullPointerException("VideoRequest can not be null!");
        }

        mChannel = mVideoRequest.getChannel();
        if (mChannel == null) {
            throw new NullPointerException("VideoRequest has not channel in extras.");
        }
    }

    private void initComponent(final View parentView) {
        mNavigationHeight = getResources().getDimensionPixelSize(R.dimen.system_nevagitaion_height);

        // bind locale
        mProgramLocale = new ProgramLocaleSet();

        final VideoView videoView = (VideoView) parentView.findViewById(R.id.video_view);

        // Inflated with the video view as parent only for layout parameters (attachToRoot is
        // false); the host receives both views in initizlize.
        mVideoController = (SNLiveVideoController) getActivity().getLayoutInflater().inflate(R.layout.player_controller, videoView, false);
        mVideoController.initialize(getImageTaskContext());
        mVideoController.setFullScreen(true);
        // The loading indicator stays on until a publish point is obtained or the video is
        // released.
        mVideoController.toggleLoading(true);
        mVideoController.setOnRequestRestartListener(mRequestRestartListener);
        mVideoController.setEventsListener(mEventsListener);

        mController.initizlize(videoView, mVideoController, mVideoRequest);
    }

    /**
     * Returns true when playback may start right away. If mEpg is null, permission is set to false
     * and the result is still true. A blank programId sets permission to true and returns true.
     * Any other programId starts ProgramDetailsTask and returns false, and that task calls
     * playVideo itself when it finishes.
     */
    private boolean checkProgramDetails() {
        boolean permission = true;
        if (mEpg == null) {
            mProgramLocale.setPermission(false);
            permission = false;
        } else if (!StringUtil.isBlankSpace(mEpg.programId)) {
            if (mProgramDetailsTask != null) {
                mProgramDetailsTask.destroy();
            }
            mProgramDetailsTask = new ProgramDetailsTask();
            mProgramDetailsTask.execute();
            return false;
        }
        mProgramLocale.setPermission(permission);
        return true;
    }

    /**
     * Called on view creation and on every time or schedule event. It acts only when the resolved
     * program differs from mEpg, so repeated ticks within the same program do nothing.
     */
    private void onChannelDataChanged() {
        if (mScheduleManager == null) mScheduleManager = ScheduleManager.getInstance();
        if (mSessionManager == null) mSessionManager = SessionManager.getInstance();

        final Schedule schedule = mScheduleManager.getData(mChannel);
        final long currentTime = mSessionManager.getCurrentTime();
        // For a live request the program airing at the session's current time is looked up in the
        // cached schedule. Otherwise the request's own EPG is used, which does not depend on time.
        final Schedule.EPG epg = mVideoRequest.isVideoLive() ? ChannelsUtil.getCurrentEpg(schedule, currentTime) : mVideoRequest.getEpg();
        if (epg != null) {
            if (!epg.equals(mEpg)) {
                mEpg = epg;
                mVideoRequest.setEpg(epg);
                mVideoController.notifyDataChanged(mChannel, epg);
                if (checkProgramDetails()) {
                    playVideo(false);
                }
            }
        }

        // This runs on every call while no program has been found, so each event repeats the
        // NOT_FIND_EPG release.
        if (mEpg == null) {
            mController.releaseVideo(getString(R.string.NOT_FIND_EPG));
        }
    }

    /**
     * Non-live requests always start playback. Live ones start only when
     * mProgramLocale.isChanged() is true, so a repeated live call with an unchanged permission
     * does nothing; toLive resets it, as it has released the video.
     */
    private void playVideo(final boolean blackout) {
        // The previous lookup is cancelled before a new one may start, even when the live check
        // below then skips playback.
        if (mVideoTask != null) {
            mVideoTask.destroy();
        }

        final boolean live = mVideoRequest.isVideoLive();
        if (!live || mProgramLocale.isChanged()) {
            if (AdobePassManager.getInstance().usingAdobePass()) {
                playVideoByAdobePass(live, blackout);
            } else {
                if (live) {
                    // During a blackout the program id replaces the channel id, so the publish
                    // point is asked for the program rather than the channel.
                    final PPTParams.LiveParams params = new PPTParams.LiveParams(blackout ? mEpg.programId : mChannel.getId(), blackout);
                    mVideoTask = new VideoTask(params);
                } else {
                    // Recorded playback also sends the start time and duration taken from the
                    // request.
                    final PPTParams.DvrParams params = new PPTParams.DvrParams(blackout ? mEpg.programId : mChannel.getId(), blackout, mVideoRequest.getSt(), mVideoRequest.getDuration());
                    mVideoTask = new VideoTask(params);
                }
                mVideoTask.execute();
            }
        }
    }

    private void playVideoByAdobePass(final boolean live, final boolean blackout) {
        // Free channels, whether marked on the channel or known to AdobePassManager, skip
        // authorization. All others must pass checkAuthorization for the channel's resource id
        // first.
        if (mChannel.isFree() || AdobePassManager.getInstance().isFree(mChannel.getId())) {
            if (live) {
                final PPTParams.LiveParams params = new PPTParams.LiveParams(blackout ? mEpg.programId : mChannel.getId(), blackout);
                mVideoTask = new VideoTask(params);
            } else {
                final PPTParams.DvrParams params = new PPTParams.DvrParams(blackout ? mEpg.programId : mChannel.getId(), blackout, mVideoRequest.getSt(), mVideoRequest.getDuration());
                mVideoTask = new VideoTask(params);
            }
            mVideoTask.execute();
        } else {
            final SNLiveAdobepassAccount account = SNLiveAdobepassAccount.getInstance();
            account.checkAuthorization(AdobePassManager.getInstance().getResoucesID(mChannel.getId()), new AdobeListenerCheckAuthorization() {
                @Override
                public void onCheckAuthorizationSuccess(final String ppt, final String requestor) {
                    if (live) {
                        final PPTParams.LiveParams params = new PPTParams.LiveParams(blackout ? mEpg.programId : mChannel.getId(), blackout, requestor, ppt);
                        mVideoTask = new VideoTask(params);
                    } else {
                        final PPTParams.DvrParams params = new PPTParams.DvrParams(blackout ? mEpg.programId : mChannel.getId(), blackout, mVideoRequest.getSt(), mVideoRequest.getDuration(), requestor, ppt);
                        mVideoTask = new VideoTask(params);
                    }
                    mVideoTask.execute();
                }

                @Override
                public void onCheckAuthorizationFailed(final AdobeFailedSupporter.AdobeError adobeError) {
                    mController.releaseVideo(MessageManager.getInstance().getNoAccessMessage());
                    mVideoController.updatePauseResume();
                    mVideoController.showChannelInfo(false);
                }
            });
        }
    }

    /**
     * The current video is released before the request is marked live, and the permission is
     * forgotten so that the publish point is asked again. The check then reuses the existing mEpg
     * and does not resolve it again for the current time.
     */
    private void toLive() {
        mController.releaseVideo(null);
        mProgramLocale = new ProgramLocaleSet();
        mVideoRequest.setVideoIsLive(true);
        mVideoController.toggleLoading(true);
        // The to-live button stays disabled while the live stream is being reconnected.
        mVideoController.setToLiveEnabled(false);
        mVideoController.showChannelInfo(false);
        mVideoController.updatePauseResume();
        if (checkProgramDetails()) {
            playVideo(false);
        }
    }

    /**
     * A positive value subtracts the navigation height from the bitrate view's right margin; zero
     * or a negative value adds it. With a height of 48 and a margin of 0, a positive call gives
     * -48 and a following zero call gives 0 again. Each call changes the current margin, so two
     * calls with the same sign shift it twice.
     */
    public void setSystemUiVisibility(final int systemUiVisibility) {
        final View bitrate = mVideoController.findViewById(R.id.mbr_bitrate);
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bitrate.getLayoutParams();
        if (systemUiVisibility > 0) {
            lp.rightMargin -= mNavigationHeight;
        } else {
            lp.rightMargin += mNavigationHeight;
        }
        bitrate.setLayoutParams(lp);
    }

    /**
     * The host opens the URL already stored on mVideoRequest. Any earlier geo check is then
     * replaced, with an interval read from config that Long.valueOf parses, throwing
     * NumberFormatException if it is not numeric.
     */
    private void openVideo() {
        mController.openVideo();
        if (mGeoTask != null) {
            mGeoTask.destroy();
        }
        mGeoTask = new GeoTask();
        mGeoTask.refresh(Long.valueOf(ConfigManager.getValue("geoPollInterval")));
    }

    /**
     * Fetches details for mEpg's program and decides between blackout playback, no access, and
     * normal playback.
     */
    private class ProgramDetailsTask extends BaseFragment.BaseTask<ProgramDetails> {

        @Override
        protected boolean onPreExecute(final boolean refresh) {
            return true;
        }

        @Override
        protected ProgramDetails doInBackground() throws NotFoundException, ConnectionException, ParserException {
            return ChannelParser.parseProgramDetails(mEpg.programId);
        }

        @Override
        protected void onError(final TaskError error, final boolean refresh) {
            mController.releaseVideo(getString(R.string.APP_OFF_LINE_ERROR));
        }

        @Override
        protected void onPostExecute(final ProgramDetails result, final boolean refresh) {
            // On blackout, permission is set to false and playback starts with the program id. On
            // no access, the video is released. In every other case permission is set to true and
            // normal playback starts.
            if (result.isBlackout()) {
                mProgramLocale.setPermission(false);
                playVideo(true);
            } else if (result.isNoAccess()) {
                mController.releaseVideo(MessageManager.getInstance().getNoAccessMessage());
                mVideoController.updatePauseResume();
                mVideoController.showChannelInfo(false);
            } else {
                mProgramLocale.setPermission(true);
                playVideo(false);
            }
        }
    }

    /**
     * Builds one publish point request from live or recorded params, then fetches the stream URL
     * in the background.
     */
    private class VideoTask extends BaseFragment.BaseTask<String> {
        private final PPTRequest mPPTRequest;

        public VideoTask(final PPTParams.LiveParams params) {
            mPPTRequest = new PPTRequest();
            mPPTRequest.setType(params.type);
            mPPTRequest.setId(params.id);
            mPPTRequest.setAprid(params.aprid);
            mPPTRequest.setAptoken(params.aptoken);
        }

        /**
         * The recorded variant also copies the start time and duration, which live requests do not
         * set.
         */
        public VideoTask(final PPTParams.DvrParams params) {
            mPPTRequest = new PPTRequest();
            mPPTRequest.setType(params.type);
            mPPTRequest.setId(params.id);
            mPPTRequest.setSt(params.st);
            mPPTRequest.setDur(params.duration);
            mPPTRequest.setAprid(params.aprid);
            mPPTRequest.setAptoken(params.aptoken);
        }

        @Override
        protected boolean onPreExecute(final boolean refresh) {
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
            return NLAPIManager.getInstance().getPublishPoint(mPPTRequest);
        }

        @Override
        protected void onError(final TaskError error, final boolean refresh) {
            mController.releaseVideo(getString(R.string.VIDEO_NO_AVAILABLE_URL));
            mVideoController.updatePauseResume();
            mVideoController.showChannelInfo(false);
        }

        @Override
        protected void onPostExecute(final String result, final boolean refresh) {
            // A null URL is handled like an error. A valid URL is used only while the fragment is
            // visible, so a result that arrives while it is hidden is dropped and nothing is
            // opened.
            if (result == null) {
                mController.releaseVideo(getString(R.string.VIDEO_NO_AVAILABLE_URL));
                mVideoController.updatePauseResume();
                mVideoController.showChannelInfo(false);
            } else if (isVisible()) {
                mVideoController.showChannelInfo(false);
                mVideoRequest.setVideoUrl(result);
                openVideo();
            }
        }
    }

    /**
     * Loads the channel's detail feed to detect a geo blackout after playback has started;
     * refreshable returns true for any result or error.
     */
    private class GeoTask extends BaseFragment.BaseTask<ChannelDetails> {
        @Override
        protected boolean refreshable(final ChannelDetails result, final TaskError error) {
            return true;
        }

        @Override
        protected boolean onPreExecute(final boolean refresh) {
            return true;
        }

        @Override
        protected ChannelDetails doInBackground() throws NotFoundException, ConnectionException, ParserException {
            // The feed URL comes from config, with the "channel" placeholder filled by the
            // request's channel id.
            final String url = ConfigManager.getValue("channelDetailFeedUrl", null, new String[][]{{"channel", mVideoRequest.getChannel().getId()}});
            return CommonParser.parse(url, new ChannelDetails());
        }

        @Override
        protected void onError(final TaskError error, final boolean refresh) {
        }

        @Override
        protected void onPostExecute(final ChannelDetails result, final boolean refresh) {
            // A blackout stops the video only while the fragment is visible.
            if (isVisible() && result.isBlackout()) {
                mController.releaseVideo(getString(R.string.VIDEO_GEO_BLACKOUT));
            }
        }
    }

    /**
     * Implemented by the host: initizlize binds the views and request, openVideo starts playback,
     * and releaseVideo stops it with an optional message to show.
     */
    public interface Controller {
        public void initizlize(VideoView videoView, AbstractBaseVideoController controller, BaseVideoRequest request);

        public void openVideo();

        public boolean isPlaying();

        public void releaseVideo(String errorMessage);

        public void onLink(String linkUrl);
    }
}
