/*
 * Detects horizontal flings on bound views and reports which way they went. bindView installs a
 * touch listener that feeds every event to a GestureDetector. The detector's onFling checks three
 * limits: a minimum horizontal distance, a maximum vertical drift and a minimum horizontal speed.
 * Each limit can be set in dp, converted with the display density, or in pixels. Only flings that
 * pass all three reach OnFlingListener.
 */
package com.garlavo.android.snlive.assist;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class HorizFlingAssit {

    /**
     * These defaults are in dp. At density 2.0 they become 200 px, 100 px and 1000 px per second.
     */
    private static final int DEFAULT_MIN_DISTANCE_X_DP = 100;
    private static final int DEFAULT_MAX_DISTANCE_Y_DP = 50;
    private static final int DEFAULT_MIN_VELOCITY_X_DP = 500;

    private final float mDensity;
    private final GestureDetector mGestureDetector;
    private int mMinDistanceX;
    private int mMaxDistanceY;
    private int mMinVelocityX;
    private OnFlingListener mOnFlingListener;

    public HorizFlingAssit(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        setMinDistanceX_DP(DEFAULT_MIN_DISTANCE_X_DP);
        setMaxDistanceY_DP(DEFAULT_MAX_DISTANCE_Y_DP);
        setMinVelocityX_DP(DEFAULT_MIN_VELOCITY_X_DP);
    }

    public HorizFlingAssit setMinDistanceX_DP(int minDistanceX_dp) {
        setMinDistanceX_PX(convertPX(minDistanceX_dp));
        return this;
    }

    public HorizFlingAssit setMinDistanceX_PX(int minDistanceX) {
        mMinDistanceX = minDistanceX;
        return this;
    }

    public HorizFlingAssit setMaxDistanceY_DP(int maxDistanceY_dp) {
        setMaxDistanceY_PX(convertPX(maxDistanceY_dp));
        return this;
    }

    public HorizFlingAssit setMaxDistanceY_PX(int maxDistanceY) {
        mMaxDistanceY = maxDistanceY;
        return this;
    }

    public HorizFlingAssit setMinVelocityX_DP(int minVelocityX_dp) {
        setMinVelocityX_PX(convertPX(minVelocityX_dp));
        return this;
    }

    public HorizFlingAssit setMinVelocityX_PX(int minVelocityX) {
        mMinVelocityX = minVelocityX;
        return this;
    }

    public HorizFlingAssit setOnFlingListener(OnFlingListener onFlingListener) {
        mOnFlingListener = onFlingListener;
        return this;
    }

    /**
     * This replaces any touch listener the view already has. unbindView clears the view's touch
     * listener whatever it is.
     */
    public HorizFlingAssit bindView(View view) {
        if (view != null) {
            view.setOnTouchListener(mOnTouchListener);
        }

        return this;
    }

    public HorizFlingAssit unbindView(View view) {
        if (view != null) {
            view.setOnTouchListener(null);
        }

        return this;
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mGestureDetector.onTouchEvent(motionEvent);
            // Returning false leaves the event to the view itself. If the view does not consume
            // ACTION_DOWN, the rest of the gesture never arrives and no fling is seen.
            return false;
        }
    };

    /**
     * The result is rounded to the nearest pixel. For example, 50 dp at density 1.5 gives 75 px.
     */
    private int convertPX(int dp) {
        return Math.round(dp * mDensity);
    }

    private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // The touch listener ignores this result, since it always returns false.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        // At density 2, a swipe from x 500 to x 150 with 40 px of vertical drift and velocityX of
        // -1500 passes every limit. Its xDistance of -350 gives direction 1. A fling that passes
        // returns true even when no listener is set.
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2,
                float velocityX, float velocityY) {
            boolean consumed = true;
            float xDistance = motionEvent2.getX() - motionEvent.getX();
            float yDistance = motionEvent2.getY() - motionEvent.getY();
            if (Math.abs(yDistance) >= mMaxDistanceY
                    || Math.abs(xDistance) < mMinDistanceX) {
                consumed = false;
            } else if (Math.abs(velocityX) < mMinVelocityX) {
                consumed = false;
            } else if (mOnFlingListener != null) {
                mOnFlingListener.onFling(xDistance > 0 ? -1 : 1);
            }
            return consumed;
        }
    };

    /**
     * The direction is -1 when the finger moved right (positive x) and 1 when it moved left.
     */
    public static interface OnFlingListener {

        void onFling(int direction);

    }

}
