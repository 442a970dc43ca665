/*
 * Wraps a popup background with zero insets and can overlay an indicator drawable. The indicator
 * is centred on a horizontal position along the top edge. When drawing, the indicator's rectangle
 * is clipped out of the background, so the background never paints under the indicator's
 * transparent pixels.
 */
package com.garlavo.android.snlive.assist;

import android.graphics.Canvas;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public class PopupBackgroundDrawable extends InsetDrawable {

    private Drawable mIndicator;
    private int mIndicatorLocation;
    private int mIndicatorHeight;
    private int mIndicatorWidth;

    public PopupBackgroundDrawable(final Drawable drawable) {
        super(drawable, 0, 0, 0, 0);
    }

    @Override
    public void draw(final Canvas canvas) {
        Drawable indicator = mIndicator;
        if (indicator != null) {
            canvas.save();
            canvas.clipRect(indicator.getBounds(), Region.Op.DIFFERENCE);
            super.draw(canvas);
            canvas.restore();
            indicator.draw(canvas);
        }else{
            super.draw(canvas);
        }
    }

    public void setIndicator(final Drawable indicator) {
        Drawable source = mIndicator;
        if (source != indicator) {
            mIndicator = indicator;
            if (indicator != null) {
                mIndicatorWidth = indicator.getIntrinsicWidth();
                mIndicatorHeight = indicator.getIntrinsicHeight();
                resetBounds();
            } else {
                mIndicatorHeight = mIndicatorWidth = 0;
            }
        }
    }

    public void setIndicatorLocation(final int location) {
        if (mIndicatorLocation != location) {
            mIndicatorLocation = location;
            if (mIndicator != null) {
                resetBounds();
            }
        }
    }

    /**
     * The indicator uses its intrinsic size, read in setIndicator. For example, width 20 at
     * location 100 gives left 90 and right 110, with top fixed at 0 in the canvas's coordinates.
     */
    private void resetBounds() {
        int left = mIndicatorLocation - mIndicatorWidth / 2;
        int right = left + mIndicatorWidth;
        int top = 0;
        int bottom = top + mIndicatorHeight;
        mIndicator.setBounds(left, top, right, bottom);
    }

}
