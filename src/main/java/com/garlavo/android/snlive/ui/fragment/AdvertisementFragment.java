/*
 * Shows an advertisement image inside a container view with custom animations and removes itself
 * after a configured time. onViewCreated creates the image task context, turns off cancelling, and
 * starts fetching the image whose URL is passed in the arguments. Only a completed fetch enables
 * the image and schedules mDismiss on mHandler; a failed or cancelled fetch dismisses at once. If
 * the timer fires while the fragment is paused, mDismissByMe records it and onResume starts the
 * timer again. Tapping the image builds a link URL from config with the current time and passes it
 * to the EventsListener resolved on attach.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageFetchingCallback;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.util.FragmentUtil;

public class AdvertisementFragment extends SNLiveBaseDialogFragment {

    public static final String TAG = "AdvertisementFragment";

    /**
     * A Handler built with no arguments binds to the constructing thread's looper, so mDismiss
     * runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private EventsListener mEventsListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close:
                    dismiss();
                    break;
                case R.id.ad:
                    // The link is looked up under locSplashAD_LinkUrl, with a timeStamp pair set
                    // to the current time in milliseconds at each tap.
                    final String url = ConfigManager.getValue("locSplashAD_LinkUrl", null,
                            new String[][] { { "timeStamp", String.valueOf(System.currentTimeMillis()) } });
                    mEventsListener.onLink(url);
                    break;
            }
        }
    };

    private final Runnable mDismiss = new Runnable() {
        @Override
        public void run() {
            // While paused, the dismiss is not performed; the flag defers it to onResume.
            if (!isPaused()) {
                dismiss();
            } else {
                mDismissByMe = true;
            }
        }
    };

    private boolean mDismissByMe;

    public static AdvertisementFragment newInstance() {
        final AdvertisementFragment fragment = new AdvertisementFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The resolved object is cast to EventsListener, so a non-null result that does not
        // implement it throws ClassCastException here.
        mEventsListener = (EventsListener) FragmentUtil.parseListener(this);
    }

    @Override
    public void onDestroy() {
        // Removing the pending runnable stops it from dismissing a destroyed fragment; the
        // listener reference is dropped as well.
        mHandler.removeCallbacks(mDismiss);
        mEventsListener = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advertisement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // create the image task first.
        getImageTaskContext().create();

        // no cancelable during advertisement.
        setCancelable(false);

        initComponent(view);
        loadAdvertisement();
    }

    @Override
    public String getDialogFragmentTag() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the full duration, not the time that was left; the dismiss is no longer deferred.
        if (mDismissByMe) {
            mDismissByMe = false;
            dismissDelay();
        }
    }

    /**
     * show the advertisement fragment to given fragment manager.
     * @param fragmentManager the fragment mamanger.
     * @param containerViewId the container view id of fragment view.
     */
    public void show(FragmentManager fragmentManager, int containerViewId) {
        show(fragmentManager, containerViewId, TAG);
    }

    /**
     * show the advertisement fragment to given fragment manager.
     * @param fragmentManager the fragment mamanger.
     * @param containerViewId the container view id of fragment view.
     * @param tag the tag name of the fragment.
     */
    public void show(FragmentManager fragmentManager, int containerViewId, String tag) {
        // Clears any deferred dismiss left over from an earlier showing.
        mDismissByMe = false;

        final FragmentTransaction transcation = fragmentManager.beginTransaction();
        transcation.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit);
        // The fragment is added into a container view like a regular fragment, with the dialog
        // enter and exit animations, rather than shown as a floating dialog.
        transcation.add(containerViewId, this, tag).commit();
    }

    /**
     * check if the delayed dismiss was deferred by this class because the fragment was paused.
     * @return true if the dismiss is still pending.
     */
    public boolean dismissByMe() {
        return mDismissByMe;
    }

    private void initComponent(View root) {
        root.findViewById(R.id.close).setOnClickListener(mOnClickListener);
    }

    private void dismissDelay() {
        // The delay is the advertisementDuration config value read as milliseconds; Long.valueOf
        // throws NumberFormatException if that value is null or not numeric.
        mHandler.postDelayed(mDismiss, Long.valueOf(ConfigManager.getValue("advertisementDuration")));
    }

    private void loadAdvertisement() {
        // Reads getView(), so it must run after the view exists; onViewCreated calls it last.
        final View root = getView();
        final ImageTask task = obtainImageTask();

        final ImageView ad = (ImageView)root.findViewById(R.id.ad);
        ad.setOnClickListener(mOnClickListener);

        // The arguments must carry the image URL under the key built from K.AD.AD_URL; with no
        // arguments bundle, this line throws NullPointerException.
        task.uri = getArguments().getString(Extras.key(K.AD.AD_URL));
        task.view = ad;
        task.memoryCacheMode = ImageTask.Mode.ENABLED;
        task.callback = new ImageFetchingCallback() {
            @Override
            public void onFetchingStarted(ImageTask task) {
                // The image cannot be tapped until the bitmap arrives.
                ad.setEnabled(false);
            }

            @Override
            public void onFetchingFailed(ImageTask task, int reason) {
                dismiss();
            }

            @Override
            public void onFetchingCompleted(ImageTask task, Bitmap bitmap) {
                ad.setEnabled(true);
                ad.setImageBitmap(bitmap);
                // The auto-dismiss countdown starts only once the image is shown.
                dismissDelay();
            }

            @Override
            public void onFetchingCanceled(ImageTask task) {
                dismiss();
            }
        };

        ImageFetcher.getTemporaryFetcher().execute(task);
    }

    public static interface EventsListener {
        public void onLink(String url);
    }
}
