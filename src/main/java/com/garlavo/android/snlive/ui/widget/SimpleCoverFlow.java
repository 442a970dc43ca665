/*
 * Lays adapter items out in one horizontal row where the item under the view's centre is drawn at
 * full size and the others at a smaller size, and lets the user drag or fling between them. Each
 * item sits in a RootView that measures its content at full size and scales the drawing down to
 * the width it is given. Every scroll change runs resest: computePosition finds which item holds
 * the centre and how far off it is, measureItems sizes the selected item and one neighbour from
 * that, and layoutItems packs the items left to right. When a drag or fling ends, fixScroll
 * animates the scroll so the selected item is centred, and scrollTo clamps the scroll between
 * centring the first and the last item.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.garlavo.android.snlive.assist.AdapterLayout;

/**
 * SimpleCoverFlow
 */
public class SimpleCoverFlow extends AdapterViewGroup {

    /**
     * All four sizes stay zero here, so every item window in computePosition is empty and no
     * selection is found until a real configuration is set.
     */
    private static final SCFConfiguration CONFIG_NONE =
            new SCFConfiguration.Builder().build();

    /**
     * Read by RootView as well as this class; replaced only through setConfiguration.
     */
    protected SCFConfiguration mC = CONFIG_NONE;

    private OnItemSelectedListener mOnItemSelectedListener;
    private AdapterLayout.OnItemClickListener mOnItemClickListener;

    private GestureDetector mGestureDetector;

    private Scroller mScroller;

    /**
     * Half the measured width and height, the view's centre before scrolling; mBaseX is added to
     * the scroll x to get the centre on the item row.
     */
    private int mBaseX;
    private int mBaseY;
    private int mMinimumVelocity;
    /**
     * True only while a fling runs, so computeScroll can tell a fling's end from a snap's end and
     * snap once.
     */
    private boolean mFling;

    /**
     * Set on each layout and never cleared; until the first layout, setSelection jumps instead of
     * animating.
     */
    private boolean mFirstLayout;

    /**
     * mOffset is the distance from the view centre to the selected item's centre, scaled as in
     * computePosition, positive when the centre lies left of that item's centre.
     */
    protected int mPosition;
    protected int mOffset;

    /**
     * Child count at the last data change, so onDataSetChanged can tell a change in count from a
     * change in content.
     */
    private int mCount;
    private int mMinScrollX;
    private int mMaxScrollX;

    private final GestureDetector.OnGestureListener mOnGestureListener =
            new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any fling or snap in progress.
            abortScroll();
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // nothing to do
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so dragging left scrolls right;
            // scrollBy ends in the clamped scrollTo, and returning true lets onInterceptTouchEvent
            // take the drag from the children.
            scrollBy((int) distanceX, 0);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Nothing to do;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Negated because the scroll x grows as content moves left; the fling is bounded by
            // the same limits scrollTo clamps to.
            int vx = (int) -velocityX;
            // A fling slower than the platform minimum returns false and starts nothing, leaving
            // the ACTION_UP branch in onTouchEvent to snap.
            boolean fling = Math.abs(vx) > mMinimumVelocity;
            if (fling) {
                mFling = true;
                mScroller.fling(getScrollX(), 0, vx, 0, mMinScrollX, mMaxScrollX, 0, 0);
                invalidate();
            }
            return fling;
        }
    };

    public SimpleCoverFlow(Context context) {
        super(context);
        initialize(context);
    }

    public SimpleCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SimpleCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    private void initialize(Context context) {
        ViewConfiguration config = ViewConfiguration.get(context);
        mMinimumVelocity = config.getScaledMinimumFlingVelocity();
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);
        setFocusable(true);
        // This base-class listener stays in place because setOnItemClickListener is overridden to
        // only store the caller's listener. It selects the clicked item, then calls the caller's
        // listener with the content view instead of its RootView.
        super.setOnItemClickListener(new AdapterLayout.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterLayout parent, View view, int position) {
                setSelection(position);
                AdapterLayout.OnItemClickListener listener = mOnItemClickListener;
                if (listener != null) {
                    listener.onItemClick(parent, getItem(view), position);
                }
            }
        });
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding is always forced to zero
        super.setPadding(0, 0, 0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children keep the touch until the detector reports a handled event, such as the start of
        // a drag.
        return mGestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector runs first so that a fling on ACTION_UP has already started the scroller
        // when isFinished is checked below.
        mGestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            default: break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // snap to the selected item unless a fling is still running
                if (mScroller.isFinished()) {
                    fixScroll(true);
                }
                break;
        }
        // Always consumes the event, so the rest of the gesture is delivered here.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mBaseX = getMeasuredWidth() / 2;
        mBaseY = getMeasuredHeight() / 2;

        int o = mC.maxItemWidth / 2;
        // mMinScrollX puts the first item's centre (max / 2) at the view centre, and mMaxScrollX
        // does the same for the last item. Example: width 480, max 200, min 100, 5 children gives
        // -140 and 260. With no children getOffset(-1, o) returns o, so both limits are equal.
        mMinScrollX = - mBaseX + o;
        mMaxScrollX = - mBaseX + getOffset(getChildCount() - 1, o);
        measureItems();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mFirstLayout = true;
        // Items are laid out on every pass, so a child that requested layout gets it. The scroll
        // is fixed only on a size change; scrolling relays out the items itself through resest.
        layoutItems();
        if (changed) {
            // After a size change the selected item is re-centred at once, without animation.
            fixScroll(false);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's x through the clamped scrollTo, which fires
        // onScrollChanged and so resest; postInvalidate keeps the frames coming.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), getScrollY());
            postInvalidate();
            // Only the end of a fling snaps; the snap's own startScroll runs with mFling false, so
            // its end starts nothing further.
            if (mFling && mScroller.isFinished()) {
                mFling = false;
                fixScroll(true);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.min(Math.max(x, mMinScrollX), mMaxScrollX), y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each scroll step recomputes the selection and remeasures and relays out every item, so
        // the item sizes follow the finger.
        resest();
    }

    @Override
    protected void onDataSetChanged() {
        int childCount = getChildCount();
        // A new child count needs the full refresh that re-centres the selected item; same-count
        // changes only recompute sizes and positions.
        if (childCount != mCount) {
            mCount = childCount;
            requestRefresh();
        } else {
            resest();
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(!(adapter == null) ? new WrappedAdapter(adapter) : null);
    }

    @Override
    public void setOnItemClickListener(AdapterLayout.OnItemClickListener listener) {
        // Only stored; the listener given to the base class in initialize calls it.
        mOnItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setConfiguration(SCFConfiguration config) {
        // A null configuration falls back to all zero sizes. Instances are compared by identity,
        // so passing the same instance again does no refresh.
        if (config == null) config = CONFIG_NONE;
        if (mC != config) {
            mC = config;
            requestRefresh();
        }
    }

    public void setSelection(int position) {
        // Picking the already selected index does nothing. fixScroll animates only once a layout
        // has run; before that the scroll jumps.
        if (mPosition != position) {
            mOffset = 0;
            mPosition = position;
            abortScroll();
            fixScroll(mFirstLayout);
        }
    }

    @Override
    public ListAdapter getAdapter() {
        ListAdapter adapter = super.getAdapter();
        // Returns the caller's adapter rather than the RootView wrapper set in setAdapter.
        return (adapter instanceof WrappedAdapter) ?
                ((WrappedAdapter) adapter).getActuralAdapter() : super.getAdapter();
    }

    public int getSelection() {
        return mPosition;
    }

    private int getCenterX() {
        return getScrollX() + mBaseX;
    }

    private int getCenterY() {
        return mBaseY;
    }

    /**
     * Scroll x that centres the item at position while it is the full-width selection, with every
     * item before it min wide. Example: max 200, min 100, baseX 240, position 3 gives 100 + 300 -
     * 240 = 160.
     */
    protected int getScrollX(int position) {
        int x = getOffset(position, mC.maxItemWidth / 2);
        return x - mBaseX;
    }

    private View getItem(int position) {
        return getItem(getChildAt(position));
    }

    /**
     * Null for any child that is not a RootView.
     */
    private View getItem(View root) {
        return (root instanceof RootView) ? ((RootView) root).getContentView() : null;
    }

    private int getOffset(int position, int offset) {
        // Adds min width once per item before position; a position of 0 or below yields offset
        // unchanged.
        return position > 0 ? offset + mC.minItemWidth * position : offset;
    }

    private void computePosition() {
        // Each item i owns a window one min width long on the item row, from min*i + (max-min)/2
        // to min*i + (max+min)/2, where its centre lies while it is selected. With max 200 and min
        // 100, item 0 owns [50, 150) and item 1 owns [150, 250). The first window holding the
        // centre gives the selection; a centre outside every window leaves mPosition and mOffset
        // unchanged.
        int centerX = getCenterX();
        int h = (mC.maxItemWidth - mC.minItemWidth) / 2;
        int b = (mC.maxItemWidth + mC.minItemWidth) / 2;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            int offset = getOffset(i, 0);
            if (centerX >= (offset + h) &&
                    centerX < (offset + b)) {
                int min = mC.minItemWidth;
                int max = mC.maxItemWidth;
                // Distance of the centre from the item's centre, scaled by (max+min) / (2*min).
                // Centre 50 in item 0's window gives (0 + 100 - 50) * 300 / 100 / 2 = 75, centre
                // 149 gives -73 after truncation, and centre 100 gives 0.
                mOffset =
                        (int) ((offset + max / 2.0f - centerX) * (max + min) / min / 2);
                if (mPosition != i) {
                    mPosition = i;
                    // The listener is called only when the index changes, with that child's
                    // content view.
                    if (mOnItemSelectedListener != null) {
                        View item = getItem(i);
                        mOnItemSelectedListener.onItemSelected(this, item, i);
                    }
                }
                // all done
                break;
            }
        }
    }

    private void measureItems() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            measureItem(getChildAt(i), i);
        }
    }

    private void measureItem(View child, int position) {
        int offset = mOffset;
        int p = mPosition;
        // d is the neighbour the selection shrinks toward: the left one for a positive mOffset,
        // otherwise the right one. Every other item gets the min size; at mOffset 0 the
        // widthOffset is 0, so the right neighbour is min sized too.
        int d = p + (offset > 0 ? -1 : 1);
        int w, h;
        if (position == p || position == d) {
            // This holds the raw |mOffset|. At |mOffset| 75 with widths 200/100,
            // widthOffset is 100 * 150 / 300 = 50. Both the selected item and its neighbour are
            // then 150 wide, so widths meet at the window edge.
            float absOffset = Math.abs(offset);
            int widthOffset = (int) ((mC.maxItemWidth - mC.minItemWidth) * absOffset * 2 / (mC.maxItemWidth + mC.minItemWidth));
            // Height moves through its own range by the same fraction as width, using the width
            // sum as divisor.
            int heightOffset = (int) ((mC.maxItemHeight - mC.minItemHeight) * absOffset * 2 / (mC.maxItemWidth + mC.minItemWidth));
            if (position == p) {
                w = mC.maxItemWidth - widthOffset;
                h = mC.maxItemHeight - heightOffset;
            } else {
                w = mC.minItemWidth + widthOffset;
                h = mC.minItemHeight + heightOffset;
            }
        } else {
            w = mC.minItemWidth;
            h = mC.minItemHeight;
        }

        // Exact specs give each RootView this exact size, from which it derives its drawing scale.
        int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
    }

    private void layoutItems() {
        // Children are packed left to right from x 0 with no gaps, so while item p is full width
        // its centre is at min*p + max/2, the point getScrollX(p) centres.
        int left = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            left = layoutItem(getChildAt(i), left);
        }
    }

    private int layoutItem(View child, int left) {
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        // Each item is centred vertically on the view's centre line.
        int top = getCenterY() - height / 2;
        int right = left + width;
        int bottom = top + height;
        child.layout(left, top, right, bottom);
        return right;
    }

    private void abortScroll() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }

    private void fixScroll(boolean requestAnimation) {
        int currentX = getScrollX();
        // Distance from the current scroll to the one that centres the selected item.
        int delta = getScrollX(mPosition) - currentX;

        if (!requestAnimation) {
            // scrollBy passes through the clamped scrollTo and moves at once; the animated branch
            // hands the move to the scroller for computeScroll to play out.
            scrollBy(delta, 0);
        } else {
            mScroller.startScroll(currentX, 0, delta, 0);
            invalidate();
        }
    }

    private void requestRefresh() {
        // Jumps to the selected item without animation, then recomputes selection, sizes and
        // positions and asks for a new layout and draw.
        mOffset = 0;
        fixScroll(false);
        resest();
        requestLayout();
        invalidate();
    }

    /**
     * The order is required: measureItems reads the mPosition and mOffset that computePosition
     * sets, and layoutItems reads the widths that measureItems has just set.
     */
    private void resest() {
        computePosition();
        measureItems();
        layoutItems();
    }

    /**
     * Holds one content view measured at the full item size whatever size this root gets, and
     * draws it scaled by its width over the max width. Example: given width 150 with max 200,
     * mScale is 0.75, and the content, laid out 200 wide, draws 150 wide with its height scaled by
     * the same factor.
     */
    protected class RootView extends ViewGroup {

        private View mContentView;
        private float mScale = 1.0f;

        public RootView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = mC.maxItemWidth;
            int maxHeight = mC.maxItemHeight;
            int cws = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            int chs = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                child.measure(cws, chs);
            }
            // This root's own size comes straight from the spec, which measureItem makes exact.
            int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            if (w != maxWidth) {
                mScale = (float) w / maxWidth;
            } else {
                mScale = 1.0f;
            }
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                // Content is laid out at its full measured size at the origin; drawChild does the
                // shrinking.
                child.layout(0, 0, w, h);
            }
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            boolean result;
            float scale = mScale;
            if (scale != 1.0f) {
                // save and restore keep the scale to this one child.
                canvas.save();
                canvas.scale(scale, scale);
                result = super.drawChild(canvas, child, drawingTime);
                canvas.restore();
            } else {
                result = super.drawChild(canvas, child, drawingTime);
            }
            return result;
        }

        /**
         * Keeps the current content when it is handed back unchanged, otherwise swaps it for curr.
         * The in-layout remove and add leave out the layout request that removeAllViews and
         * addView make, so a call from getView does not request another layout.
         */
        void setContentView(View curr) {
            View last = mContentView;
            if (curr != last) {
                if (last != null) {
                    removeAllViewsInLayout();
                }
                mContentView = curr;
                addViewInLayout(curr, 0, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        View getContentView() {
            return mContentView;
        }
    }

    /**
     * Puts each view of the caller's adapter into a RootView, reusing a recycled RootView and
     * passing its current content to the inner adapter as convertView.
     */
    private class WrappedAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;

        private WrappedAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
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
            rootView.setContentView(mAdapter.getView(
                    position % getCount(), contentView, parent));
            return rootView;
        }

        public ListAdapter getActuralAdapter() {
            return mAdapter;
        }

        /**
         * Registering on the inner adapter too lets its own notifications reach this view
         * directly.
         */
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
     * Immutable sizes for the selected item (max) and the other items (min). Any value not set in
     * the Builder stays 0. The fields have package access so the enclosing view and RootView read
     * them directly.
     */
    public static class SCFConfiguration {

        final int maxItemWidth;
        final int maxItemHeight;
        final int minItemWidth;
        final int minItemHeight;

        private SCFConfiguration(Builder builder) {
            maxItemWidth = builder.maxItemWidth;
            maxItemHeight = builder.maxItemHeight;
            minItemWidth = builder.minItemWidth;
            minItemHeight = builder.minItemHeight;
        }

        public static class Builder {

            private int maxItemWidth;
            private int maxItemHeight;
            private int minItemWidth;
            private int minItemHeight;

            public Builder setMaxItemWidth(int value) {
                maxItemWidth = value;
                return this;
            }

            public Builder setMaxItemHeight(int value) {
                maxItemHeight = value;
                return this;
            }

            public Builder setMinItemWidth(int value) {
                minItemWidth = value;
                return this;
            }

            public Builder setMinItemHeight(int value) {
                minItemHeight = value;
                return this;
            }

            public SCFConfiguration build() {
                return new SCFConfiguration(this);
            }
        }
    }

    public interface OnItemSelectedListener {
        /**
         * Called from computePosition when the item under the centre changes, with that child's
         * content view and index.
         */
        void onItemSelected(SimpleCoverFlow root, View item, int position);
    }

}
