/*
 * Abstract ViewGroup base that fills itself from a ListAdapter through the same Helper used by
 * AdapterLinearLayout. Subclasses supply the actual layout, and they can override
 * onDataSetChanged. That hook runs after the Helper's own handling whenever the Helper reports a
 * data change, and the Helper's result is passed back unchanged.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garlavo.android.snlive.assist.AdapterLayout;

public abstract class AdapterViewGroup extends ViewGroup implements AdapterLayout {

    private final Helper mHelper = new Helper(this) {
        @Override
        protected ViewGroup.LayoutParams generateChildLayoutParams() {
            // generateDefaultLayoutParams belongs to ViewGroup, so a subclass that overrides it
            // decides the params every adapter child receives.
            return generateDefaultLayoutParams();
        }

        @Override
        protected void addChildInLayout(View child, int index, ViewGroup.LayoutParams params) {
            addViewInLayout(child, index, params);
        }

        @Override
        protected boolean onDataSetChanged() {
            boolean changed = super.onDataSetChanged();
            // Runs after the base handling, so the subclass hook comes second on every data
            // change.
            AdapterViewGroup.this.onDataSetChanged();
            return changed;
        }
    };

    public AdapterViewGroup(Context context) {
        super(context);
    }

    public AdapterViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

    /**
     * Has no default work. A subclass may override it to react after the Helper has handled a data
     * change.
     */
    protected void onDataSetChanged() {
        // do nothing;
    }

}
