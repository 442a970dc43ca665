/*
 * Makes the cover flow endless by showing the adapter's items three times in a row and folding the
 * scroll back into the middle copy whenever it passes either end. WrappedAdapter maps all three
 * copies onto the same inner positions, and onMeasure stores the middle copy's scroll bounds for
 * scrollTo to wrap against. Selection callbacks from the base class are turned into inner
 * positions before they reach the caller's listener.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * SimpleLoopCoverFlow
 */
public class SimpleLoopCoverFlow extends SimpleCoverFlow {

    /**
     * Item count of the caller's adapter, one copy of the three.
     */
    private int mActuralCount;
    /**
     * Scroll x values that centre the first item of the middle copy and of the last copy; their
     * difference, count times min width, is one copy's length.
     */
    private int mLoopViewLeft;
    private int mLoopViewRight;
    private int mLoopViewWidth;
    private OnItemSelectedListener mOnItemSelectedListener;

    public SimpleLoopCoverFlow(Context context) {
        super(context);
        initialize();
    }

    public SimpleLoopCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SimpleLoopCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: 5 items, max 200, min 100, baseX 240 gives left 360, right 860 and width 500.
        mLoopViewLeft = getScrollX(mActuralCount);
        mLoopViewRight = getScrollX(mActuralCount * 2);
        mLoopViewWidth = mLoopViewRight - mLoopViewLeft;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            super.setAdapter(adapter);
        } else {
            WrappedAdapter wrapAdapter = new WrappedAdapter(adapter);
            super.setAdapter(wrapAdapter);
            // The base setAdapter wraps this wrapper once more in its own RootView adapter.
            mActuralCount = wrapAdapter.getActuralCount();
        }
    }

    @Override
    protected void onDataSetChanged() {
        // The real item count follows the inner adapter's own notifications too.
        ListAdapter adapter = getAdapter();
        // getAdapter returns the caller's adapter, so this is one copy's count, updated before the
        // base class re-measures and relays out.
        mActuralCount = adapter != null ? adapter.getCount() : 0;
        super.onDataSetChanged();
    }

    /**
     * Overloads, rather than overrides, the base setter, since the parameter type differs; the
     * base setter keeps mBaseOnItemSelectedListener from initialize, which forwards to the
     * listener stored here.
     */
    public void setOnItemSelectedListener(SimpleLoopCoverFlow.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Wrap the scroll position back into the middle copy of the items.
        if (x < mLoopViewLeft && mLoopViewLeft != 0) {
            int detalX = x - mLoopViewLeft;
            // The remainder keeps a jump longer than one copy inside one copy.
            if (Math.abs(detalX) > mLoopViewWidth) {
                detalX = detalX % mLoopViewWidth;
            }
            x = mLoopViewRight + detalX;
        } else if (x > mLoopViewRight && mLoopViewRight != 0) {
            int detalX = x - mLoopViewRight;
            if (Math.abs(detalX) > mLoopViewWidth) {
                detalX = detalX % mLoopViewWidth;
            }
            // Past the right bound, x moves back by one copy: with the same bounds, 900 becomes
            // 400.
            x = mLoopViewLeft + detalX;
        }
        super.scrollTo(x, y);
    }

    @Override
    public ListAdapter getAdapter() {
        ListAdapter adapter = super.getAdapter();
        // super.getAdapter() already strips the base class's wrapper, leaving this class's
        // wrapper, which is stripped here.
        return (adapter instanceof WrappedAdapter)
                ? ((WrappedAdapter) adapter).getActuralAdapter() : super.getAdapter();
    }

    private void initialize() {
        // The field initialiser has run before this constructor body, and the listener's declared
        // type picks the base class's setter.
        setOnItemSelectedListener(mBaseOnItemSelectedListener);
    }

    private class WrappedAdapter extends BaseAdapter {

        /**
         * Number of copies of the inner items shown in a row.
         */
        private final int LOOP = 3;

        private final ListAdapter mAdapter;
        private int mCount;

        private WrappedAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mCount = mAdapter.getCount();
        }

        @Override
        public int getCount() {
            // Read again here: the inner adapter notifies this view's observer directly, not
            // through this wrapper's notifyDataSetChanged.
            mCount = mAdapter.getCount();
            return mCount * LOOP;
        }

        public int getActuralCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            // Each of the three copies maps to the same inner item.
            return mAdapter.getItem(position % mCount);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position % mCount);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RootView rootView;
            if (convertView == null) {
                rootView = new RootView(getContext());
            } else {
                rootView = (RootView) convertView;
            }
            View contentView = rootView.getContentView();
            // Example with 4 items: positions 1, 5 and 9 all show inner item 1.
            rootView.setContentView(mAdapter.getView(
                    position % mCount, contentView, parent));
            return rootView;
        }

        public ListAdapter getActuralAdapter() {
            return mAdapter;
        }

        @Override
        public void notifyDataSetChanged() {
            // The count is re-read before observers are told, so they see the new size.
            mCount = mAdapter.getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            mCount = mAdapter.getCount();
            super.notifyDataSetInvalidated();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Turns an index across all three copies into the inner position: with 4 items, child 6 is
     * reported as 2.
     */
    private final SimpleCoverFlow.OnItemSelectedListener mBaseOnItemSelectedListener = new SimpleCoverFlow.OnItemSelectedListener() {
        @Override
        public void onItemSelected(SimpleCoverFlow root, View item, int position) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(root, item, position % mActuralCount);
            }
        }
    };

    public interface OnItemSelectedListener {
        void onItemSelected(SimpleCoverFlow root, View item, int position);
    }
}
