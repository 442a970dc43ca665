/*
 * A LinearLayout whose children come from a ListAdapter. The adapter, getAdapter and the click
 * listener are all handed to a Helper bound to this layout, and this class supplies that Helper
 * with two hooks: how to make child layout params and how to insert a child during layout. Child
 * params follow the orientation at the moment each one is generated. Horizontal gives wrap-content
 * width and full height, and vertical gives full width and wrap-content height.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garlavo.android.snlive.assist.AdapterLayout;

public class AdapterLinearLayout extends LinearLayout implements AdapterLayout {

    private final Helper mHelper = new Helper(this) {
        @Override
        protected ViewGroup.LayoutParams generateChildLayoutParams() {
            int width;
            int height;
            if (getOrientation() == HORIZONTAL) {
                width = LayoutParams.WRAP_CONTENT;
                height = LayoutParams.MATCH_PARENT;
            } else {
                width = LayoutParams.MATCH_PARENT;
                height = LayoutParams.WRAP_CONTENT;
            }
            return new LinearLayout.LayoutParams(width, height);
        }

        @Override
        protected void addChildInLayout(View child, int index, ViewGroup.LayoutParams params) {
            // addViewInLayout inserts the child without requesting a new layout, unlike addView,
            // so children can be added while a layout pass runs.
            addViewInLayout(child, index, params);
        }
    };

    public AdapterLinearLayout(Context context) {
        super(context);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mHelper.setAdapter(adapter);
    }

    @Override
    public ListAdapter getAdapter() {
        return mHelper.getAdapter();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mHelper.setOnItemClickListener(listener);
    }

}
