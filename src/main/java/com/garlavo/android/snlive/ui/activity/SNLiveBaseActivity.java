/*
 * Base screen that sets up the analytics tracker, screen orientation, typefaces and a broadcast
 * receiver that shows an alert dialog, and tears these down in onDestroy. Resume and pause toggle
 * a flag that submit reads, so work handed over while paused is held on a stack and run in the
 * next onResume. Subclasses can opt into the EventBus and into a shared click listener that routes
 * bound views to onClickBoundView.
 */
package com.garlavo.android.snlive.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.comscore.analytics.comScore;
import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.application.manager.TypefaceManager;
import com.garlavo.android.snlive.tracker.AnalyticsTracker;
import com.garlavo.android.snlive.tracker.impl.OmnitureTracker;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;
import com.garlavo.android.snlive.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.util.Stack;

public abstract class SNLiveBaseActivity extends SNLiveBaseActivityLifeCycle {

    protected TypefaceManager mTypefaceManager;
    private AnalyticsTracker mAnalyticsTracker;
    private boolean mEventBusRegistered;
    private NotificationReceiver mNotificationReceiver;
    private boolean mAppResume;
    /**
     * Tasks submitted while paused; because this is a stack, they run last-in first-out when
     * onResume drains them.
     */
    private Stack<Runnable> mStack = new Stack<Runnable>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTracker = OmnitureTracker.getInstance();
        DeviceManager.getInstance().setScreenOrientation(this);
        mTypefaceManager = TypefaceManager.getInstance();
        // The receiver is kept in a field so onDestroy can unregister it; until then, every
        // broadcast matching this filter shows the alert dialog.
        registerReceiver(mNotificationReceiver = new NotificationReceiver(), new IntentFilter(Extras.key(K.ALERT.NOTIFICATION)));

        Bundle extras = getIntent().getExtras();
        if (extras != null && savedInstanceState == null) {
            if (extras.containsKey(Extras.key(K.ALERT.ALERT_MESSAGE))) {
                // An activity started with an alert message shows it once on creation, not again
                // when it is recreated.
                showAlert(this, getIntent());
            }
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // ViewUtil builds the view with the default typeface; when it returns null, the
        // framework's normal inflation is used instead.
        View ret = ViewUtil.createView(name, context, attrs, mTypefaceManager.getDefaultTypeface());
        return ret != null ? ret : super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAppResume = true;
        if (mAnalyticsTracker != null) {
            mAnalyticsTracker.onResume();
        }
        comScore.onEnterForeground();
        if (!mStack.empty()) {
            // The count is fixed before popping, so each held task runs exactly once; for example,
            // A then B submitted while paused run as B then A. A task that calls submit here runs
            // at once, because mAppResume is already true.
            for (int i = 0, c = mStack.size(); i < c; i++) {
                mStack.pop().run();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so any submit from this point on is deferred until the next onResume.
        mAppResume = false;
        if (mAnalyticsTracker != null) {
            mAnalyticsTracker.onPause();
        }
        super.onPause();
        comScore.onExitForeground();
    }

    @Override
    protected void onDestroy() {
        if (mAnalyticsTracker != null) {
            mAnalyticsTracker.onDestroy();
        }
        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
        }
        unregisterEventBus();
        super.onDestroy();
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return mAnalyticsTracker;
    }

    protected final void registerEventBus() {
        mEventBusRegistered = true;
        EventBus.getDefault().register(this);
    }

    /**
     * The flag makes this do nothing when the bus was never registered or is already unregistered,
     * so onDestroy can call it every time.
     */
    protected final void unregisterEventBus() {
        if (mEventBusRegistered) {
            mEventBusRegistered = false;
            EventBus.getDefault().unregister(this);
        }
    }

    protected final void bindOnClickListener(int id) {
        bindOnClickListener(findViewById(id));
    }

    protected final void bindOnClickListener(View root, int id) {
        bindOnClickListener(root.findViewById(id));
    }

    protected final void bindOnClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * A single listener shared by every view bound through bindOnClickListener, passing the
     * clicked view and its id on.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickBoundView(v, v.getId());
        }
    };

    /**
     * Does nothing here; subclasses override it to handle clicks on bound views.
     */
    protected void onClickBoundView(View view, int id) {

    }

    protected boolean isAppResume() {
        return mAppResume;
    }

    /**
     * Runs the task now while resumed; otherwise it is deferred to the stack that onResume drains.
     */
    protected void submit(Runnable task) {
        if (mAppResume) {
            task.run();
        } else {
            mStack.push(task);
        }
    }

    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAlert(context, intent);
        }
    }

    private void showAlert(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        String alertMsg = data.getString(Extras.key(K.ALERT.ALERT_MESSAGE));
        Resources res = context.getResources();
        // The dialog body is the message, a space, then the program-start string resource; with no
        // message the body is null. The dialog has no title and a single OK button.
        SNLiveDialogUtil.showAlertDialog(context, null, alertMsg != null ? alertMsg + " " + context.getString(R.string.ALERT_NOTIFY_PROGRAM_START_SOON) : null,
                new String[] {
                        res.getString(R.string.COMMON_DIALOG_BUTTON_OK)
                });
    }

}
