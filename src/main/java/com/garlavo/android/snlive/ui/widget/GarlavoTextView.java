/*
 * Styles a text view from layout XML by reading the name at index 0 of the font_family attributes
 * and applying the Typeface that the TypefaceManager singleton returns for it. Unlike the button
 * and edit text, a failed lookup is printed.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garlavo.android.snlive.application.manager.TypefaceManager;
import com.prilano.sportsnetnow.R;

public class GarlavoTextView extends TextView
{
  public GarlavoTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.font_family);
    String fileName = a.getString(0);
    TypefaceManager typefaceManager;
    try
    {
      typefaceManager = TypefaceManager.getInstance();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      a.recycle();
      return;
    }
    Typeface typeface = typefaceManager.getTypeface(fileName);
    if(typeface != null)
    {
      setTypeface(typeface);
    }
    else
    {
      System.out.println("Can not find type face :" + fileName);
    }
    a.recycle();
  }
}
