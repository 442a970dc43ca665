/*
 * Supplies shared behaviour for the app's dialog fragments: a title-less themed style, showing
 * under a tag that each subclass names, forwarding dismiss and cancel to optional listeners, and
 * click binding. Subclasses pick an EventBus mode by overriding getEventBusType. The lifecycle
 * callbacks then register and unregister on the default bus in matching pairs, so each mode's
 * register is undone by the same mode's unregister. The returned value has to stay the same for
 * the fragment's whole life, because register and unregister each read it again.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.garlavo.android.snlive.R;

import de.greenrobot.event.EventBus;

public abstract class SNLiveBaseDialogFragment extends BaseDialogFragment {

    private OnDismissListener mOnDismissListener;
    private OnCancelListener mOnCancelListener;

    public SNLiveBaseDialogFragment() {
        // Set in the constructor so the style is fixed before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }

    public abstract String getDialogFragmentTag();

    public void show(FragmentManager fragmentManager) {
        // Using the subclass tag lets callers find this dialog again with findFragmentByTag.
        show(fragmentManager, getDialogFragmentTag());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first; the listener then receives this fragment rather than the
        // DialogInterface.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this);
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Same order as dismiss: framework handling first, then the optional listener with this
        // fragment.
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(this);
        }
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getEventBusType() == 2) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getEventBusType() == 1) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (getEventBusType() == 1) {
            // Unregistering before super mirrors the register in onViewCreated, so a mode 1 dialog
            // is off the bus once its view is gone.
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (getEventBusType() == 2) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * One listener instance is shared by every bound view and forwards the clicked view with its
     * id, so a subclass can switch on the id.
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

    protected final void bindOnClickListener(View view) {
        // A null view, as when the id is not in the layout, is skipped silently.
        if (view != null) {
            view.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Does nothing by default, so views bound without an override ignore clicks.
     */
    protected void onClickBoundView(View view, int id) {

    }

    public interface OnDismissListener {
        void onDismiss(SNLiveBaseDialogFragment dialog);
    }

    public interface OnCancelListener {
        void onCancel(SNLiveBaseDialogFragment dialog);
    }
}
