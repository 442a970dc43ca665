/*
 * Contract for analytics back ends: three lifecycle hooks, then one call per tracked screen or
 * action, with channel details or video parameters for those that need data.
 */
package com.garlavo.android.snlive.tracker;

import com.garlavo.android.snlive.tracker.params.ChannelDetailsParams;
import com.garlavo.android.snlive.tracker.params.VideoParams;

public interface AnalyticsTracker {
    void onPause();

    void onResume();

    void onDestroy();

    void trackApplicationLaunch();
    void trackLiveNowPage();
    void trackSchedulePage();
    void trackSettings();
    void trackShare();
    void trackChannels(ChannelDetailsParams params);
    void trackScheduleEpg(ChannelDetailsParams params);
    void trackVideo(VideoParams params);
}
