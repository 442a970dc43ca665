package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

/**
 * A grid of rows (channels) and cells (programmes) placed by pixel offsets in a content width.
 * The corner holds the title, the top strip the header (scrolls horizontally only), the left
 * column the indicators (scrolls vertically only), and the rest the cells (scroll both ways).
 * The scroll position is in content pixels of the cell area.
 */
public class ScheduleView extends View {

    /**
     * A row of the grid, as returned by the adapter.
     */
    public interface Row {
    }

    /**
     * A cell of a row, spanning [getLeft(), getRight()) content pixels.
     */
    public interface Cell {
        int getLeft();

        int getRight();
    }

    public interface OnCellClickListener {
        void onCellClick(ScheduleView view, Cell cell);
    }

    public interface OnIndicatorClickListener {
        void onIndicatorClick(ScheduleView view, Row row);
    }

    public static abstract class ScheduleAdapter {
        /** The content width of the cell area. */
        public abstract int getWidth();

        public abstract int getRowsCount();

        public abstract int getRowHeight(int position);

        public abstract Row getRow(int position);

        /** May return null while the row has no cells (yet). */
        public abstract Cell[] getCells(int position);
    }

    /**
     * Draws the parts of the grid. Before each call the canvas is translated and clipped to the
     * part, and width and height are set to its size.
     */
    public static abstract class ScheduleDrawer {
        protected int width;
        protected int height;

        protected abstract void drawTitle(Canvas canvas, int width, int height, boolean pressed);

        protected abstract void drawIndicator(Canvas canvas, Row row, boolean pressed);

        /** The canvas is in content x; left and right are the visible content range. */
        protected abstract void drawHeader(Canvas canvas, int left, int right);

        /** Drawn over the cells, in content coordinates; left and right as in drawHeader. */
        protected abstract void drawForeground(Canvas canvas, int left, int right);

        protected abstract void drawCell(Canvas canvas, Cell cell, Row row, boolean pressed);
    }

    private ScheduleAdapter mAdapter;
    private ScheduleDrawer mDrawer;
    private OnCellClickListener mOnCellClickListener;
    private OnIndicatorClickListener mOnIndicatorClickListener;

    private int mHeaderHeight;
    private int mIndicatorWidth;
    private int mDividerWidth;
    private int mDividerHeight;
    private final Paint mDividerPaint = new Paint();

    private int mContentWidth;
    private int mContentHeight;
    private int mRowsCount;
    /** The content y of each row's top. */
    private int[] mRowTops = new int[0];

    // A scroll asked for before the first layout, applied once the size is known.
    private boolean mScrollPending;
    private int mPendingScrollX;
    private int mPendingScrollY;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    // The pressed target: none when mPressedRow < 0; the row's indicator, or one of its cells.
    private int mPressedRow = -1;
    private boolean mPressedIndicator;
    private Cell mPressedCell;

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(ScheduleAdapter adapter) {
        mAdapter = adapter;
        notifyDataSetChanged();
    }

    public void setDrawer(ScheduleDrawer drawer) {
        mDrawer = drawer;
        invalidate();
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    public void setOnIndicatorClickListener(OnIndicatorClickListener listener) {
        mOnIndicatorClickListener = listener;
    }

    public void setHeaderHeight(int headerHeight) {
        mHeaderHeight = headerHeight;
        onGeometryChanged();
    }

    public void setIndicatorWidth(int indicatorWidth) {
        mIndicatorWidth = indicatorWidth;
        onGeometryChanged();
    }

    public void setDividerWidth(int dividerWidth) {
        mDividerWidth = dividerWidth;
        onGeometryChanged();
    }

    public void setDividerHeight(int dividerHeight) {
        mDividerHeight = dividerHeight;
        notifyDataSetChanged();
    }

    public void setDividerColor(int color) {
        mDividerPaint.setColor(color);
        invalidate();
    }

    /**
     * Re-reads the rows and the content width; a press on a cell or row that is gone is dropped.
     */
    public void notifyDataSetChanged() {
        mRowsCount = mAdapter != null ? mAdapter.getRowsCount() : 0;
        mContentWidth = mAdapter != null ? mAdapter.getWidth() : 0;
        if (mRowTops.length < mRowsCount) {
            mRowTops = new int[mRowsCount];
        }
        int top = 0;
        for (int i = 0; i < mRowsCount; i++) {
            mRowTops[i] = top;
            top += mAdapter.getRowHeight(i) + mDividerHeight;
        }
        mContentHeight = top;

        if (mPressedRow >= 0) {
            press(mDownX, mDownY);
        }
        onGeometryChanged();
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getWidth() == 0 && getHeight() == 0) {
            // Not laid out: the range is unknown, so the request is kept as it is until the size
            // is known.
            mScrollPending = true;
            mPendingScrollX = x;
            mPendingScrollY = y;
            return;
        }
        mScrollPending = false;
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onGeometryChanged();
    }

    /**
     * Applies the pending scroll, or keeps the current one within the new range.
     */
    private void onGeometryChanged() {
        if (mScrollPending) {
            scrollTo(mPendingScrollX, mPendingScrollY);
        }
        else {
            scrollTo(getScrollX(), getScrollY());
        }
        invalidate();
    }

    private int getCellsLeft() {
        return mIndicatorWidth + mDividerWidth;
    }

    private int getCellsTop() {
        return mHeaderHeight + mDividerHeight;
    }

    private int getMaxScrollX() {
        return Math.max(0, mContentWidth - (getWidth() - getCellsLeft()));
    }

    private int getMaxScrollY() {
        return Math.max(0, mContentHeight - (getHeight() - getCellsTop()));
    }

    /**
     * @return the row at content y, or -1 when y falls on a divider or below the last row.
     */
    private int getRowAt(int y) {
        for (int i = 0; i < mRowsCount; i++) {
            if (y >= mRowTops[i] && y < mRowTops[i] + mAdapter.getRowHeight(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the pressed target to the indicator or cell under the view point (x, y), or to none.
     */
    private void press(float x, float y) {
        mPressedRow = -1;
        mPressedIndicator = false;
        mPressedCell = null;
        if (mAdapter == null || y < getCellsTop()) {
            return;
        }
        int row = getRowAt((int) y - getCellsTop() + getScrollY());
        if (row < 0) {
            return;
        }
        if (x < mIndicatorWidth) {
            mPressedRow = row;
            mPressedIndicator = true;
        }
        else if (x >= getCellsLeft()) {
            int contentX = (int) x - getCellsLeft() + getScrollX();
            Cell[] cells = mAdapter.getCells(row);
            if (cells != null) {
                for (Cell cell : cells) {
                    if (cell != null && contentX >= cell.getLeft() && contentX < cell.getRight()) {
                        mPressedRow = row;
                        mPressedCell = cell;
                        break;
                    }
                }
            }
        }
    }

    private void clearPressed() {
        if (mPressedRow >= 0) {
            mPressedRow = -1;
            mPressedIndicator = false;
            mPressedCell = null;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                press(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
                    mDragging = true;
                    clearPressed();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    scrollTo(getScrollX() + (int) (mLastX - x), getScrollY() + (int) (mLastY - y));
                    mLastX = x;
                    mLastY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int vx = (int) mVelocityTracker.getXVelocity();
                    int vy = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(vx) > mMinimumVelocity || Math.abs(vy) > mMinimumVelocity) {
                        mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
                else if (mPressedRow >= 0) {
                    performTargetClick();
                }
                // Falls through to clear the press and the tracker.
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                clearPressed();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    private void performTargetClick() {
        if (mPressedIndicator) {
            if (mOnIndicatorClickListener != null) {
                mOnIndicatorClickListener.onIndicatorClick(this, mAdapter.getRow(mPressedRow));
            }
        }
        else if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(this, mPressedCell);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter == null || mDrawer == null) {
            return;
        }
        // View.draw has translated the canvas by the scroll; the grid places its parts itself.
        canvas.translate(getScrollX(), getScrollY());

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final int cellsLeft = getCellsLeft();
        final int cellsTop = getCellsTop();
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        final int visibleRight = scrollX + viewWidth - cellsLeft;
        final ScheduleDrawer drawer = mDrawer;

        for (int i = 0; i < mRowsCount; i++) {
            final int rowHeight = mAdapter.getRowHeight(i);
            final int top = cellsTop + mRowTops[i] - scrollY;
            if (top >= viewHeight) {
                break;
            }
            if (top + rowHeight + mDividerHeight <= cellsTop) {
                continue;
            }
            final Row row = mAdapter.getRow(i);

            // The row's cells, each followed by its vertical divider.
            canvas.save();
            canvas.clipRect(cellsLeft, cellsTop, viewWidth, viewHeight);
            final Cell[] cells = mAdapter.getCells(i);
            if (cells != null) {
                for (Cell cell : cells) {
                    if (cell == null || cell.getRight() <= scrollX || cell.getLeft() >= visibleRight) {
                        continue;
                    }
                    final int left = cellsLeft + cell.getLeft() - scrollX;
                    final int width = cell.getRight() - cell.getLeft() - mDividerWidth;
                    canvas.save();
                    canvas.translate(left, top);
                    canvas.clipRect(0, 0, width, rowHeight);
                    drawer.width = width;
                    drawer.height = rowHeight;
                    drawer.drawCell(canvas, cell, row, cell == mPressedCell);
                    canvas.restore();
                    canvas.drawRect(left + width, top, left + width + mDividerWidth, top + rowHeight, mDividerPaint);
                }
            }
            canvas.restore();

            // The row's indicator, then the divider under the whole row.
            canvas.save();
            canvas.clipRect(0, cellsTop, viewWidth, viewHeight);
            canvas.save();
            canvas.translate(0, top);
            canvas.clipRect(0, 0, mIndicatorWidth, rowHeight);
            drawer.width = mIndicatorWidth;
            drawer.height = rowHeight;
            drawer.drawIndicator(canvas, row, mPressedIndicator && mPressedRow == i);
            canvas.restore();
            canvas.drawRect(0, top + rowHeight, viewWidth, top + rowHeight + mDividerHeight, mDividerPaint);
            canvas.restore();
        }

        canvas.save();
        canvas.clipRect(cellsLeft, cellsTop, viewWidth, viewHeight);
        canvas.translate(cellsLeft - scrollX, cellsTop - scrollY);
        drawer.width = mContentWidth;
        drawer.height = mContentHeight;
        drawer.drawForeground(canvas, scrollX, visibleRight);
        canvas.restore();

        // The divider right of the indicators.
        canvas.drawRect(mIndicatorWidth, cellsTop, cellsLeft, viewHeight, mDividerPaint);

        canvas.save();
        canvas.clipRect(cellsLeft, 0, viewWidth, mHeaderHeight);
        canvas.translate(cellsLeft - scrollX, 0);
        drawer.width = mContentWidth;
        drawer.height = mHeaderHeight;
        drawer.drawHeader(canvas, scrollX, visibleRight);
        canvas.restore();

        canvas.save();
        canvas.clipRect(0, 0, mIndicatorWidth, mHeaderHeight);
        drawer.width = mIndicatorWidth;
        drawer.height = mHeaderHeight;
        drawer.drawTitle(canvas, mIndicatorWidth, mHeaderHeight, false);
        canvas.restore();

        // The dividers under the header and right of the title.
        canvas.drawRect(0, mHeaderHeight, viewWidth, cellsTop, mDividerPaint);
        canvas.drawRect(mIndicatorWidth, 0, cellsLeft, mHeaderHeight, mDividerPaint);
    }
}
