/*
 * Stand-in for the player library's loading overlay (com.garlavo.media), a library that can't be
 * had here: a spinner above a line of text, which the base controller sets to its "video loading"
 * string.
 */
package com.garlavo.media.controller.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingVideo extends LinearLayout {

    private final TextView mText;

    public LoadingVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setTypeface(Typeface typeface) {
        mText.setTypeface(typeface);
    }
}
