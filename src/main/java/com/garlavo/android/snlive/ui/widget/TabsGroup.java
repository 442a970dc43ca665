/*
 * Shows a row of tabs with a coloured bar that marks the checked tab and slides to it. Each
 * TabItem's view goes into a horizontal LinearLayout, and an IndicatorView stretched over the same
 * area paints the bar along the bottom edge. A tap checks a tab with animation and setChecked does
 * it without; both go through setCheckedItem, which updates the item states, moves the bar and
 * notifies the listener. After measure and layout, the row snaps the bar again whenever the
 * checked view's position or width has changed.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;

public class TabsGroup extends FrameLayout {
	/**
	 * Kept in the same order as the children of mRootLayout, so a child index found on click is
	 * also the index into this list.
	 */
	private final ArrayList<TabItem> mTabItems = new ArrayList<TabItem>();
	private RootLayout mRootLayout;
	private IndicatorView mIndicatorView;
	private TabItem mCheckedItem;
	private OnTabChangeListener mOnTabChangeListener;

	public TabsGroup(Context context) {
		super(context);
		initialize(context);
	}

	public TabsGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public TabsGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context){
		mRootLayout = new RootLayout(context);
		mIndicatorView = new IndicatorView(context);
		addView(mRootLayout, 0);
		// Index -1 appends, so the indicator is the last child and is drawn over the tabs.
		addView(mIndicatorView, -1);
		setWillNotDraw(false);
	}

	public void setOnTabChangeListener(OnTabChangeListener listener){
		mOnTabChangeListener = listener;
	}

	public void setAnimationDuration(int mills){
		mIndicatorView.mDuration = mills;
	}

	public void setIndicatorHeight(int height){
		// The rect keeps bottom 0 and onDraw moves the canvas down by the view height, so a
		// negative top gives a bar along the bottom edge; for example, height 4 in a 48-pixel view
		// covers rows 44 to 48.
		mIndicatorView.mRect.top = -height;
		mIndicatorView.invalidate();
	}

	public void setIndicatorColor(int color){
		mIndicatorView.mPaint.setColor(color);
		mIndicatorView.invalidate();
	}

	/**
	 * Checks the first item whose isSame accepts value, without animation; if no item matches,
	 * nothing changes, and null clears the selection.
	 */
	public void setChecked(Object value){
		if(value != null){
			for(TabItem item : mTabItems){
				if(item.isSame(value)){
					setCheckedItem(item, false);
					break;
				}
			}
		}else{
			setCheckedItem(null, false);
		}
	}

	public TabItem getCheckedItem(){
		return mCheckedItem;
	}

	public void addItem(TabItem item){
		item.view.setOnClickListener(mOnClickListener);
		mTabItems.add(item);
		mRootLayout.addView(item.view);
		// Each new tab starts in its unchecked look and stays unchecked until setChecked or a tap.
		item.onCheckedChanged(false);
	}

	/**
	 * Does nothing if item is already checked. Otherwise it unchecks the old item before checking
	 * the new one, then moves the bar, then notifies. The bar slides only when asked and when a
	 * previous item existed, so the first selection snaps into place instead of sliding from left
	 * 0.
	 */
	private void setCheckedItem(TabItem item, boolean withIndicatorAnimation){
		TabItem checkedItem = mCheckedItem;
		if(item != checkedItem){
			if(checkedItem != null){
				checkedItem.onCheckedChanged(false);
			}

			mCheckedItem = item;

			if(item != null){
				item.onCheckedChanged(true);
			}

			mIndicatorView.update(item, withIndicatorAnimation && (checkedItem != null));

			if(mOnTabChangeListener != null){
				// The listener's isUserClick flag receives withIndicatorAnimation, which is true
				// for taps and false for setChecked.
				mOnTabChangeListener.onTabChanged(item, withIndicatorAnimation);
			}
		}
	}

	private static final FrameLayout.LayoutParams newLayoutParams(int w){
		return new FrameLayout.LayoutParams(w, w);
	}

	private View.OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = mRootLayout.indexOfChild(v);
			TabItem item = mTabItems.get(index);
			setCheckedItem(item, true);
		}
	};

	private final class RootLayout extends LinearLayout {

		public RootLayout(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setLayoutParams(newLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Only the left edge is compared after measuring; the width is compared after layout.
			check(true, false);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			check(true, true);
		}

		/**
		 * Snaps the bar without animation to the checked view when its left edge or measured width
		 * differs from the last values seen; this also cancels any slide in progress.
		 */
		private void check(boolean andLeft, boolean andWidth){
			boolean update = false;
			TabItem item = mCheckedItem;
			if(item != null){
				View v = item.view;
				if(andLeft){
					int left = v.getLeft();
					if(left != mLastLeft){
						update = true;
						mLastLeft = left;
					}
				}

				if(andWidth){
					int width = v.getMeasuredWidth();
					if(width != mLastWidth){
						update = true;
						mLastWidth = width;
					}
				}
			}

			if(update){
				mIndicatorView.update(item, false);
			}
		}

		/**
		 * Both start at 0 and are updated only while an item is checked.
		 */
		private int mLastLeft;
		private int mLastWidth;
	}

	private static final class IndicatorView extends View {
		final Rect mRect = new Rect();
		final Paint mPaint = new Paint();
		final Scroller mScroller;
		int mDuration = 250;
		int mIndicatorLeft;
		int mIndicatorWidth;

		public IndicatorView(Context context) {
			super(context);
			// The Scroller animates two numbers at once: x carries the bar's left edge and y
			// carries its width.
			mScroller = new Scroller(context, new DecelerateInterpolator());
			setLayoutParams(newLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int l, w;
			if(mScroller.computeScrollOffset()){
				l = mScroller.getCurrX();
				w = mScroller.getCurrY();
				// Requests the next frame for as long as the animation runs.
				postInvalidate();
			}else{
				l = mIndicatorLeft;
				w = mIndicatorWidth;
			}

			// Width 0, as after clearing the selection, draws nothing.
			if(w > 0){
				canvas.translate(0, getHeight());
				Rect r = mRect;
				r.left = l;
				r.right = l + w;
				canvas.drawRect(r, mPaint);
			}
		}

		void update(TabItem item, boolean withAnimation){
			if(!mScroller.isFinished()){
				mScroller.abortAnimation();	//如果还没完成，就退出
			}

			// After an abort, the new slide starts from the previous target stored in these
			// fields, not from where the bar was drawn mid-animation.
			int lastLeft = mIndicatorLeft;
			int lastWidth = mIndicatorWidth;
			// no checked item hides the indicator
			int currLeft = item != null ? item.view.getLeft() : lastLeft;
			int currWidth = item != null ? item.view.getWidth() : 0;
			mIndicatorLeft = currLeft;
			mIndicatorWidth = currWidth;

			if(withAnimation){
				int duration = mDuration;
                // For example, moving from left 0, width 100 to left 100, width 120 scrolls by dx
                // 100 and dy 20 over mDuration milliseconds, 250 unless changed.
                mScroller.startScroll(lastLeft, lastWidth,
                        currLeft - lastLeft, currWidth - lastWidth,
                        duration);
			}

			invalidate();
		}
	}

	public interface OnTabChangeListener {
		public void onTabChanged(TabItem item, boolean isUserClick);
	}

	/**
	 * Wraps a tab's view. onCheckedChanged gets false when the item is added or unchecked and true
	 * when it becomes checked. isSame is the test setChecked uses to find the item for a value.
	 */
	public abstract static class TabItem {
		public final View view;

		public TabItem(View view) {
			this.view = view;
		}

		public abstract void onCheckedChanged(boolean checked);

		public abstract boolean isSame(Object object);
	}
}
