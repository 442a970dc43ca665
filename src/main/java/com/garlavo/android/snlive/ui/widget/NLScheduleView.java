package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScheduleView that reports its scroll position.
 */
public class NLScheduleView extends ScheduleView {

    public interface OnScrollChanged {
        /**
         * @param l the horizontal scroll in content pixels
         * @param t the vertical scroll in content pixels
         */
        void onScrollChanged(int l, int t);
    }

    private OnScrollChanged mOnScrollChanged;

    public NLScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChanged listener) {
        mOnScrollChanged = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChanged != null) {
            mOnScrollChanged.onScrollChanged(l, t);
        }
    }
}
