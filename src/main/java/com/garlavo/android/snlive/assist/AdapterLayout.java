/*
 * Lets a ViewGroup show one child view per item of a ListAdapter. A layout that implements
 * AdapterLayout hands the work to a Helper subclass. The Helper registers an observer on the
 * adapter and calls onDataSetChanged whenever the data changes or a new adapter is set. That
 * method matches existing children to adapter positions, passing each old child to the adapter as
 * the view to reuse. The subclass supplies how children are added and their default layout params.
 * Clicks on children are mapped back to their current index and passed to the OnItemClickListener.
 */
package com.garlavo.android.snlive.assist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface AdapterLayout {

    void setAdapter(ListAdapter adapter);

    ListAdapter getAdapter();

    void setOnItemClickListener(OnItemClickListener listener);

    public interface OnItemClickListener {
        void onItemClick(AdapterLayout parent, View child, int positon);
    }

    public static abstract class Helper {

        private final ViewGroup mRoot;

        /**
         * The root must itself be the AdapterLayout, because the click listener casts mRoot to
         * AdapterLayout when it reports an item click.
         */
        public Helper(ViewGroup root) throws ClassCastException {
            mRoot = root;
            if (!(root instanceof AdapterLayout)) {
                throw new ClassCastException("Root must instance of AdapterLayout.");
            }
        }

        private ListAdapter mAdapter;
        private DataSetObserver mDataSetObserver;
        private OnItemClickListener mOnItemClickListener;

        /**
         * The old observer is unregistered first so the previous adapter can no longer trigger
         * rebuilds of this root. The children are then synced at once, so a null adapter removes
         * every child.
         */
        public void setAdapter(ListAdapter adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataSetObserver);
                mDataSetObserver = null;
            }
            mAdapter = adapter;
            if (adapter != null) {
                mDataSetObserver = new DataSetObserver();
                adapter.registerDataSetObserver(mDataSetObserver);
            }

            onDataSetChanged();
        }

        public ListAdapter getAdapter() {
            return mAdapter;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        /**
         * Existing children are walked by position, and each one is offered to the adapter for
         * reuse. A child is replaced only when the adapter returns a different view. For example,
         * with 5 children and 3 items, positions 0 to 2 are rebound and children 3 and 4 are
         * removed in one call. With 2 children and 4 items, positions 0 and 1 are rebound and
         * positions 2 and 3 are created from scratch. The method returns true when anything was
         * removed or added.
         */
        protected boolean onDataSetChanged() {
            boolean changed = false;
            final ViewGroup root = mRoot;
            final ListAdapter adapter = mAdapter;
            final View.OnClickListener onClickListener = mOnClickListener;
            final int count = adapter != null ? adapter.getCount() : 0;
            final int childCount = root.getChildCount();
            int index = 0;

            for (; index < childCount; index++) {
                final View oldView = root.getChildAt(index);
                if (index >= count) {//无数据，从界面移除
                    changed = true;
                    // After the break, index is at least count, so the appending loop below does
                    // not run.
                    root.removeViewsInLayout(index, childCount - index);
                    break;
                }

                final View newView = adapter.getView(index, oldView, root);
                if (oldView != newView) {//显示在当前位置的view变化了
                    changed = true;
                    //从root中移除oldView
                    root.removeViewsInLayout(index, 1);
                    //设置监听
                    newView.setOnClickListener(onClickListener);
                    //将新view显示在当前位置
                    innerAddView(newView, index);
                }
            }

            // This loop runs only when there are more items than existing children. There is no
            // old view to reuse, so null is passed as the view to convert.
            for (; index < count; index++) {
                changed = true;
                final View newView = adapter.getView(index, null, root);
                //设置监听
                newView.setOnClickListener(onClickListener);
                //将新view显示在当前位置
                innerAddView(newView, index);
            }

            if (changed) {
                root.requestLayout();
                root.invalidate();
            }

            return changed;
        }

        /**
         * Layout params that the adapter's view already carries are kept. The subclass's defaults
         * are used only when the view has none.
         */
        private void innerAddView(final View view, final int index) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = generateChildLayoutParams();
            }

            addChildInLayout(view, index, layoutParams);
        }

        protected abstract void addChildInLayout(View view, int position, ViewGroup.LayoutParams layoutParams);

        protected abstract ViewGroup.LayoutParams generateChildLayoutParams();

        /**
         * The position is looked up at click time from the child's current index, so it stays
         * correct after children are inserted or removed. A click from a view that is no longer a
         * child of the root is ignored.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int index = mRoot.indexOfChild(v);
                if (index < 0) {
                    return;
                }

                final OnItemClickListener listener = mOnItemClickListener;
                if (listener != null) {
                    listener.onItemClick((AdapterLayout) mRoot, v, index);
                }
            }
        };

        /**
         * Both notifications lead to the same full resync of the children against the adapter.
         */
        private class DataSetObserver extends android.database.DataSetObserver {

            @Override
            public void onChanged() {
                onDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                onDataSetChanged();
            }

        }

    }

}
