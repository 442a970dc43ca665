/*
 * Extends the base video controller with a channel overlay, an advert image and an extra to-live
 * button, forwarding their clicks to an EventsListener. onFinishInflate must run before the other
 * methods, because it looks up the views they use. initialize must supply an ImageTaskContext
 * before showChannelInfo(true), which fetches the advert with it. The base class receives this
 * layout's ids through getControllerResources.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageFetchingCallback;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.common.connection.image.ImageTaskContext;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.media.controller.widget.neu.AbstractBaseVideoController;
import com.garlavo.media.controller.widget.res.ControllerResources;

public class SNLiveVideoController extends AbstractBaseVideoController
{
  private View mChannelOverlay;
  
  private View mToLive;
  
  private ImageView mAdView;
  
  private ImageTaskContext mImageTaskContext;
  
  private EventsListener mListener;
  
  /**
   * Only a completed fetch changes the advert view; start, failure and cancel do nothing.
   */
  private ImageFetchingCallback mImageFetchingCallback = new ImageFetchingCallback()
  {
    @Override
    public void onFetchingStarted(ImageTask task)
    {
    }
    
    @Override
    public void onFetchingFailed(ImageTask task, int reason)
    {
    }
    
    @Override
    public void onFetchingCompleted(ImageTask task, Bitmap bitmap)
    {
      // A bitmap of two pixels or fewer, such as 1x1 or 1x2, counts as empty. It is still set, but
      // the view is made invisible, so it keeps its layout space.
      if(bitmap.getWidth() * bitmap.getHeight() > 2)
      {
        mAdView.setVisibility(View.VISIBLE);
      }
      else
      {
        mAdView.setVisibility(View.INVISIBLE);
      }
      mAdView.setImageBitmap(bitmap);
    }
    
    @Override
    public void onFetchingCanceled(ImageTask task)
    {
    }
  };
  
  public SNLiveVideoController(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    
    // Each of these lookups happens once here; later methods assume the views exist.
    this.mChannelOverlay = findViewById(R.id.player_channel_info_container);
    this.mToLive = findViewById(R.id.sn_to_live);
    mToLive.setOnClickListener(this);
    mAdView = (ImageView)findViewById(R.id.ad);
    mAdView.setOnClickListener(this);
  }
  
  @Override
  public void onRelease()
  {
    super.onRelease();
    // Hidden on release and shown again only by onCompletePrepared when its conditions hold.
    mToLive.setVisibility(GONE);
  }
  
  @Override
  public void onCompletePrepared()
  {
    // Boolean.valueOf is true only for "true", ignoring case, so a missing or null config value
    // hides the button. It shows only for non-live playback with the feature enabled.
    boolean shouldShow = Boolean.valueOf(ConfigManager.getValue("supportDvrToLive")) && !isLive();
    mToLive.setVisibility(shouldShow ? VISIBLE : GONE);
    super.onCompletePrepared();
  }
  
  @Override
  public void onClick(View view)
  {
    // The base controller handles the click first; the cases below add to it.
    super.onClick(view);
    
    int id = view.getId();
    switch(id)
    {
      case R.id.sn_to_live:
      case R.id.to_live:
        if(mListener != null)
        {
          mListener.onToLive();
        }
        break;
      case R.id.pause_resume:
        if(isInPlaybackState())
        {
          // After the base handling, the overlay is shown when the video reports not playing and
          // hidden when it is playing.
          showChannelInfo(!getVideoView().isPlaying());
        }
        break;
      case R.id.ad:
        if(mListener != null)
        {
          // The current time in milliseconds is passed under timeStamp with a null default.
          // Whatever comes back, possibly null, goes to onLink.
          String linkUrl = ConfigManager.getValue("locVideoAD_LinkUrl", null,
            new String[][]{{"timeStamp", String.valueOf(System.currentTimeMillis())}});
          mListener.onLink(linkUrl);
        }
        break;
      default:
        break;
    }
  }
  
  @Override
  public void hideControlBar()
  {

    // While the channel overlay is on screen the control bar is kept visible.
    if(!mChannelOverlay.isShown())
    {
      super.hideControlBar();
    }
  }
  
  public void initialize(ImageTaskContext taskContext)
  {
    this.mImageTaskContext = taskContext;
  }
  
  public void notifyDataChanged(Channels.Channel channel, Schedule.EPG epg)
  {
    // A null channel or EPG leaves the earlier text in place, so either can be updated alone.
    if(channel != null)
    {
      ((TextView)mChannelOverlay.findViewById(R.id.channel_name)).setText(channel.getName());
    }
    if(epg != null)
    {
      ((TextView)mChannelOverlay.findViewById(R.id.title)).setText(epg.computedText);
      ((TextView)mChannelOverlay.findViewById(R.id.date)).setText(epg.computedSchedulTime);
    }
  }
  
  public void setEventsListener(EventsListener listener)
  {
    this.mListener = listener;
  }
  
  public void showChannelInfo(boolean show)
  {
    if(show)
    {
      // A new advert is requested every time the overlay is shown.
      loadAdvertiment();
    }
    mChannelOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    // Bitrate selection is disabled while the overlay is up. The control bar gets 0 while shown
    // and 5000 when hidden.
    getBitrateView().setEnabled(!show);
    showControlBar(show ? 0L : 5000L);
  }
  
  private void loadAdvertiment()
  {
    ImageTask task = ImageTask.obtain(mImageTaskContext);
    task.uri = ConfigManager.getValue("locVideoADUrl", null,
      new String[][]{{"timeStamp", String.valueOf(System.currentTimeMillis())}});
    task.view = mAdView;
    task.callback = mImageFetchingCallback;
    // The disc cache is turned off for this fetch only.
    task.discCacheMode = ImageTask.Mode.DISABLED;
    ImageFetcher.getTemporaryFetcher().execute(task);
  }
  
  @Override
  protected ControllerResources getControllerResources()
  {
    // A new resource map is built on each call, mapping the base controller's roles to this
    // layout's ids. The base toLive role uses to_live, while sn_to_live is this class's own
    // button; onClick treats both alike.
    ControllerResources cResources = new ControllerResources();
    cResources.id.error = R.id.error;
    cResources.id.toLive = R.id.to_live;
    cResources.id.overlay = R.id.overlay;
    cResources.id.bitrate = R.id.mbr_bitrate;
    cResources.id.loading = R.id.waiting_view;
    cResources.id.buffering = R.id.loading;
    cResources.id.seekBar = R.id.seek_bar;
    cResources.id.extraBtn = R.id.extraBtn;
    cResources.id.fullScreen = R.id.full_screen;
    cResources.id.controlBar = R.id.control_bar;
    cResources.id.closedCaption = R.id.cc;
    cResources.id.pauseResume = R.id.pause_resume;
    cResources.id.currentTime = R.id.current_time;
    cResources.id.durationTime = R.id.duration_time;
    cResources.id.extraMessage = R.id.message;
    cResources.id.bitrateText = R.id.mbr_bitrateTxt;
    cResources.id.popupWindowsBitrate = R.id.popup_window_bitrate;
    cResources.id.popupWindowsBitrateCkeckBox = R.id.popup_window_checked;
    cResources.id.popupWindowsBitrateSeperator = R.id.popup_window_seperator_selected;
    
    cResources.string.noneTime = R.string.VIDEO_TIME_NONE;
    cResources.string.liveTime = R.string.VIDEO_TIME_LIVE;
    cResources.string.autoBitrate = R.string.VIDEO_BITRATE_AUTO;
    cResources.string.videoLoading = R.string.VIDEO_LOADING;
    cResources.string.videoQuality = R.string.VIDEO_QUALITY;
    cResources.string.bitrateSuffix = R.string.VIDEO_BITRATE_SUFFIX;
    cResources.string.errorMessage = R.string.VIDEO_ON_ERROR;
    
    cResources.drawable.pause = R.drawable.player_controlbar_pause_state;
    cResources.drawable.resume = R.drawable.player_controlbar_resume_state;
    cResources.drawable.popupWindowsBitrateTextDrawable = R.color.player_controlbar_popup_text_state;
    
    cResources.resource.popupWindowsWidth = R.dimen.player_controlbar_popup_width;
    cResources.resource.popupWindowsHeight = R.dimen.player_controlbar_popup_height;
    cResources.drawable.popupWindowsBackground = R.drawable.player_controlbar_popup_right_background;
    cResources.resource.popupWindowsOffsetX = R.dimen.player_controlbar_popup_offset_x;
    cResources.resource.popupWindowsOffsetY = R.dimen.player_controlbar_popup_offset_y;
    cResources.layout.popupWindowsLayout = R.layout.player_controlbar_popup_item;
    return cResources;
  }
  
  /**
   * Implemented by the host to open live playback or follow the advert link.
   */
  public interface EventsListener
  {
    public void onToLive();
    
    public void onLink(String linkUrl);
  }
}
