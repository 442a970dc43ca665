/*
 * Wraps an AdapterLinearLayout in a horizontal scroll view, so adapter items sit side by side and
 * can be scrolled to by position. setAdapter and getAdapter pass straight through to the inner
 * row, and clicks from the row are re-sent with this view as the parent. setSelection scrolls a
 * child either to the center or to a fixed offset from the left edge. If the row still has a
 * layout pending, the position waits in mTempSelection and is applied without animation in the
 * next onLayout, once child positions are known.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garlavo.android.snlive.assist.AdapterLayout;

/**
 * The HorizontalScrollView version of Android's ListView.
 */
public class AdapterHorizScrollView extends HorizontalScrollView implements AdapterLayout {

    private static final int INVALID_SELECTION = -1;

    private AdapterLinearLayout mRoot;
    /**
     * -1 means center the selected child. Any other value is the distance in pixels from the
     * visible left edge at which the child's left edge is placed.
     */
    private int mOffsetX = -1;
    /**
     * Holds a selection requested while a layout was pending, or INVALID_SELECTION when none is
     * waiting.
     */
    private int mTempSelection;
    private OnItemClickListener mOnItemClickListener;

    public AdapterHorizScrollView(Context context) {
        super(context);
        initialize(context);
    }

    public AdapterHorizScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdapterHorizScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Child left positions are only valid after layout. The deferred selection is applied here
        // and then cleared, so later layouts don't scroll again.
        if (mTempSelection != INVALID_SELECTION) {
            innerSetSelection(mTempSelection, false);
            mTempSelection = INVALID_SELECTION;
        }
    }

    private void initialize(Context context) {
        mTempSelection = INVALID_SELECTION;

        mRoot = new AdapterLinearLayout(context);
        mRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        mRoot.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT width lets the row grow wider than the scroll view so that it can scroll,
        // while MATCH_PARENT height fills the view vertically.
        mRoot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Clicks in the inner row are reported with this scroll view, not the row, as the parent.
        mRoot.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterLayout parent, View view, int position) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(AdapterHorizScrollView.this, view, position);
                }
            }
        });

        addView(mRoot);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mRoot.setAdapter(adapter);
    }

    @Override
    public ListAdapter getAdapter() {
        return mRoot.getAdapter();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOffsetX(int offsetX) {
        mOffsetX = offsetX;
    }

    public void setSelection(int position) {
        setSelection(position, true);
    }

    public void setSelection(int position, boolean animation) {
        if (mRoot.isLayoutRequested()) {
            mTempSelection = position;
        } else {
            innerSetSelection(position, animation);
        }
    }

    private void innerSetSelection(int position, boolean animation) {
        // A position outside the row's children is ignored and nothing scrolls.
        if (position >= 0 && position < mRoot.getChildCount()) {
            View child = mRoot.getChildAt(position);
            int x;
            if (mOffsetX == -1) {
                // Example: in a 1000-wide view, a 200-wide child at left 1500 gives x = 1500 -
                // (1000 - 200) / 2 = 1100, which puts the child's center on the view's center. The
                // scroll view limits x to its scroll range.
                x = child.getLeft() - (getWidth() - child.getWidth()) / 2;
            } else {
                x = child.getLeft() - mOffsetX;
            }
            // Only the horizontal position changes; the current vertical scroll is kept.
            int y = getScrollY();
            if (animation) {
                smoothScrollTo(x, y);
            } else {
                scrollTo(x, y);
            }
        }
    }

}
