/*
 * Base for the app's plain fragments: it pairs EventBus register and unregister by getEventBusType
 * mode, offers a click-binding helper, and exposes the host activity's AnalyticsTracker. The
 * tracker is picked up in onViewCreated, so a subclass that calls super there has it before its
 * own setup.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garlavo.android.framework.fragment.BaseFragment;
import com.garlavo.android.snlive.tracker.AnalyticsTracker;
import com.garlavo.android.snlive.ui.activity.SNLiveBaseActivity;

import de.greenrobot.event.EventBus;

public abstract class SNLiveBaseFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs again when the fragment comes back from the back stack, still registered.
        if (getEventBusType() == 2 && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Mode 1 registers each time a view is created and is undone in onDestroyView, so a view
        // rebuilt from the back stack registers once per view.
        if (getEventBusType() == 1) {
            EventBus.getDefault().register(this);
        }

        Activity activity = getActivity();
        if (activity instanceof SNLiveBaseActivity) {
            // Stays null when the host is not an SNLiveBaseActivity, and before onViewCreated has
            // run.
            mAnalyticsTracker = ((SNLiveBaseActivity) getActivity()).getAnalyticsTracker();
        }
    }

    @Override
    public void onDestroyView() {
        if (getEventBusType() == 1) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Mode 2 unregisters only here, so the fragment stays on the bus while its view is torn
        // down on the back stack.
        if (getEventBusType() == 2) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * @return {@link de.greenrobot.event.EventBus} 注册的时机：<br>
     * 0 不注册；<br>
     * 1 在 {@link #onViewCreated(android.view.View, android.os.Bundle)} 注册，在 {@link #onDestroyView()} 注销；<br>
     * 2 在 {@link #onActivityCreated(android.os.Bundle)} 注册，在 {@link #onDestroy()} 注销。
     */
    protected int getEventBusType() {
        return 0;
    }

    private AnalyticsTracker mAnalyticsTracker;

    protected AnalyticsTracker getAnalyticsTracker() {
        return mAnalyticsTracker;
    }

    /**
     * A single shared listener forwards clicks to onClickBoundView together with the view's id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickBoundView(v, v.getId());
        }
    };

    protected final void bindOnClickListener(View root, int id) {
        bindOnClickListener(root.findViewById(id));
    }

    /**
     * Private here, so subclasses can bind only by root and id; an id not in the layout gives null
     * and is skipped.
     */
    private void bindOnClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(mOnClickListener);
        }
    }

    protected void onClickBoundView(View view, int id) {

    }
}
