/*
 * A ListView that is itself the content of a focusable PopupWindow, created in each constructor.
 * Subclasses decide where to show it through showPopup, and resetPopup sizes the window: the width
 * is given, and the height is the list's measured height, capped by the screen room below the
 * anchor. Measuring walks the adapter items one by one with ListView-style child specs and stops
 * once the cap is reached. While setHijackFocus is on, the list reports itself focused,
 * window-focused and in touch mode. Any dismissal of the window is forwarded to the
 * OnDismissPopupListener.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public abstract class BasePopupListView extends ListView {

    private static final int NO_POSITION = -1;

    /**
     * Built in each constructor before initialize, so the popup exists when this list is set as
     * its content.
     */
    protected final PopupWindow mPopup;

    /**
     * When true, isInTouchMode, hasWindowFocus, isFocused and hasFocus all return true whatever
     * the real state.
     */
    private boolean mHijackFocus;
    private OnDismissPopupListener mOnDismissPopupListener;

    public BasePopupListView(Context context) {
        super(context);
        mPopup = new PopupWindow(context);
        initialize();
    }

    public BasePopupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPopup = new PopupWindow(context);
        initialize();
    }

    public BasePopupListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPopup = new PopupWindow(context);
        initialize();
    }

    private void initialize() {
        mPopup.setFocusable(true);
        mPopup.setContentView(this);
        // The listener field is read at dismiss time, so one set after construction still takes
        // effect; with none set the dismissal passes silently.
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOnDismissPopupListener != null) {
                    mOnDismissPopupListener.onDismissPopup();
                }
            }
        });
    }

    @Override
    public boolean isInTouchMode() {
        return mHijackFocus || super.isInTouchMode();
    }

    @Override
    public boolean hasWindowFocus() {
        return mHijackFocus || super.hasWindowFocus();
    }

    @Override
    public boolean isFocused() {
        return mHijackFocus || super.isFocused();
    }

    @Override
    public boolean hasFocus() {
        return mHijackFocus || super.hasFocus();
    }

    public boolean isShowingPopup() {
        return mPopup.isShowing();
    }

    public void dismissPopup() {
        // Checking isShowing first makes a call on a hidden popup do nothing.
        if (isShowingPopup()) {
            mPopup.dismiss();
        }
    }

    public abstract void showPopup(View anchor);

    public void setHijackFocus(boolean value) {
        mHijackFocus = value;
    }

    public void setOnDismissPopupListener(OnDismissPopupListener listener) {
        mOnDismissPopupListener = listener;
    }

    protected void resetPopup(View target, int width, int offsetY) {
        Drawable background = mPopup.getBackground();
        if (background != null) {
            // The background's padding is written into the shared TEMP_RECT; with no background
            // the padding counts as zero on every side.
            background.getPadding(TEMP_RECT);
        } else {
            TEMP_RECT.set(0, 0, 0, 0);
        }
        int padWidth = TEMP_RECT.left + TEMP_RECT.right;
        int padHeight = TEMP_RECT.top + TEMP_RECT.bottom;
        int maxAvailableHeight = getMaxAvailableHeight(target, offsetY);
        int height;
        // If the room below the anchor doesn't exceed the padding, that room becomes the height
        // and no items are measured.
        if (maxAvailableHeight <= padHeight) {
            height = maxAvailableHeight;
        } else {
            // Items may use at most the popup width minus horizontal padding, never below 0. For
            // example, width 300 with 10 + 10 padding gives an AT_MOST spec of 280.
            int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(width - padWidth, 0), MeasureSpec.AT_MOST);
            // Example: with 500 available and 20 of vertical padding, the items are measured
            // against 480, and the popup height is the list height plus 20.
            int listHeight = measureListHeightOfChildren(widthSpec, maxAvailableHeight - padHeight);
            height = listHeight + padHeight;
        }
        mPopup.setWidth(width);
        mPopup.setHeight(height);
    }

    private int getMaxAvailableHeight(View target, int offsetY) {
        target.getLocationOnScreen(TEMP_LOCATION);
        int anchorOffset = TEMP_LOCATION[1];
        int displayHeight = target.getResources().getDisplayMetrics().heightPixels;
        // Example: a 1920-high display, an anchor whose top is at 400 on screen, anchor height 100
        // and offsetY 20 give 1920 - 500 - 20 = 1400.
        return displayHeight - (anchorOffset + target.getHeight()) - offsetY;
    }

    private int measureListHeightOfChildren(int widthMeasureSpec, int maxHeight) {
        // Measures from the first item to the last. With -1 as the partial-child position, an
        // overflow always returns maxHeight.
        return measureListHeightOfChildren(widthMeasureSpec, 0, NO_POSITION, maxHeight, -1);
    }

    private int measureListHeightOfChildren(int widthMeasureSpec, int startPosition, int endPosition,
                                            int maxHeight, int disallowPartialChildPosition) {
        // Include the padding of the list
        int returnedHeight = getListPaddingTop() + getListPaddingBottom();
        final ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return returnedHeight;
        }
        final int dividerHeight = getActualDividerHeight();
        // The previous height value that was less than maxHeight and contained
        // no partial children
        int prevHeightWithoutPartialChild = 0;
        View child = null;
        // Sequentially determine the height of a given child, break out if you reach
        // the end of the list or the max height has already been reached
        if (endPosition == NO_POSITION) {
            // NO_POSITION as the end means up to the last adapter item. An empty adapter gives an
            // end of -1, so the loop never runs.
            endPosition = adapter.getCount() - 1;
        }
        for (int i = startPosition; i <= endPosition; ++i) {
            // The previous child is passed as convertView only to a position of the same view
            // type, so one view may be reused for every position of that type.
            if (i > startPosition && adapter.getItemViewType(i) != adapter.getItemViewType(i - 1)) {
                child = null;
            }
            child = obtainViewForMeasure(adapter, child, i);
            // A nonzero cache color hint is applied to each measured child as its drawing cache
            // background.
            if (getCacheColorHint() != 0) {
                child.setDrawingCacheBackgroundColor(getCacheColorHint());
            }
            // Compute child height
            measureListChild(child, i, widthMeasureSpec);
            // Example: three 100-high items with a divider of 2 and no padding give 100 + 2 + 100
            // + 2 + 100 = 304.
            if (i > 0) {
                // Count the divider for all but one child
                returnedHeight += dividerHeight;
            }
            returnedHeight += child.getMeasuredHeight();
            // Example: 200-high items against a max of 480 total 200, then 400, then 600, which
            // returns 480. With the short overload's -1, the first condition fails, so maxHeight
            // is returned.
            if (returnedHeight >= maxHeight) {
                // We went over, figure out which height to return. If height of
                // the last child does not match the previous split position, use
                // the new value, otherwise, figure out whether returning the max
                // or the previous valid position is best
                return disallowPartialChildPosition >= 0 && i > disallowPartialChildPosition
                        && prevHeightWithoutPartialChild > 0
                        && returnedHeight != maxHeight ? prevHeightWithoutPartialChild : maxHeight;
            }
            // The split height is tracked only at or after disallowPartialChildPosition, so with
            // -1 it stays 0.
            if (disallowPartialChildPosition >= 0 && i >= disallowPartialChildPosition) {
                prevHeightWithoutPartialChild = returnedHeight;
            }
        }
        return returnedHeight;
    }

    private void measureListChild(View child, int position, int widthMeasureSpec) {
        // Assume that child could have been recycled
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) child.getLayoutParams();
        // If layoutParams not defined at all, could help here as well
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            child.setLayoutParams(params);
        }
        // The width spec subtracts the list's horizontal padding and resolves params.width against
        // the AT_MOST spec from resetPopup.
        int childWidthSpec = getChildMeasureSpec(
                widthMeasureSpec, getListPaddingLeft() + getListPaddingRight(), params.width);
        int childHeightSpec;
        int lpHeight = params.height;
        // A fixed positive height is measured exactly. WRAP_CONTENT, MATCH_PARENT and 0 all let
        // the child pick its own height without bound.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private int getActualDividerHeight() {
        int dividerHeight = getDividerHeight();
        Drawable divider = getDivider();
        // A divider counts only when it has both a positive height and a drawable; otherwise it
        // adds 0.
        if (dividerHeight <= 0 || divider == null) {
            dividerHeight = 0;
        }
        return dividerHeight;
    }

    private View obtainViewForMeasure(Adapter adapter, View convertView, int position) {
        return adapter.getView(position, convertView, this);
    }

    /**
     * Notified whenever the popup window is dismissed, whether through dismissPopup or any other
     * dismissal of the window.
     */
    public interface OnDismissPopupListener {

        void onDismissPopup();
    }

    /**
     * Scratch objects shared by all instances and overwritten on each sizing call.
     */
    protected static final Rect TEMP_RECT = new Rect();
    protected static final int[] TEMP_LOCATION = new int[2];
}
