/*
 * Helpers that set drawable levels on views and create text widgets by tag name, where plain
 * framework widgets get a given typeface.
 */
package com.garlavo.android.snlive.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.snlive.C;
import com.garlavo.android.snlive.ui.widget.GarlavoButton;
import com.garlavo.android.snlive.ui.widget.GarlavoEditText;
import com.garlavo.android.snlive.ui.widget.GarlavoTextView;

public class ViewUtil {
	private ViewUtil(){}

	/**
	 * Maps the on/off flag to one of two level constants and applies it through setImageLevel.
	 */
	public static void setToggleLevel(View view, boolean open){
		if(open){
			setImageLevel(view, C.IMAGE_LEVEL_ON);
		}else{
			setImageLevel(view, C.IMAGE_LEVEL_OFF);
		}
	}

	public static void setSelectionLevel(View view, boolean selected){
		if(selected){
			setImageLevel(view, C.IMAGE_LEVEL_SELECTED);
		}else{
			setImageLevel(view, C.IMAGE_LEVEL_NORMAL);
		}
	}

	/**
	 * An ImageView's image drawable gets the level; any other view gets it on its background, if
	 * it has one. A null view is ignored.
	 */
	public static void setImageLevel(View view, int level){
		if(view != null){
			if(view instanceof ImageView) {
				((ImageView)view).setImageLevel(level);
			}else{
				Drawable drawable = view.getBackground();
				if(drawable != null){
					drawable.setLevel(level);
				}
			}
		}
	}

	/**
	 * Matches name, ignoring case, against three bare framework names and three fully qualified
	 * custom names. A qualified name such as android.widget.TextView matches none of them and,
	 * like any other name, gives null. Only the framework TextView, Button and EditText get
	 * typeface applied; the custom widgets are built from attrs alone.
	 */
	public static View createView(String name, Context context, AttributeSet attrs, Typeface typeface) {
		View view = null;

		if ("com.garlavo.android.snlive.ui.widget.GarlavoTextView".equalsIgnoreCase(name)){
			GarlavoTextView garlavoTextView = new GarlavoTextView(context, attrs);
			view = garlavoTextView;
		}else if("TextView".equalsIgnoreCase(name)){
			TextView textView = new TextView(context, attrs);
			view = textView;
			textView.setTypeface(typeface);
		}else if("com.garlavo.android.snlive.ui.widget.GarlavoButton".equalsIgnoreCase(name)){
			GarlavoButton garlavoButton = new GarlavoButton(context, attrs);
			view = garlavoButton;
		}else if("Button".equalsIgnoreCase(name)){
			Button button = new Button(context, attrs);
			view = button;
			button.setTypeface(typeface);
		}else if("com.garlavo.android.snlive.ui.widget.GarlavoEditText".equalsIgnoreCase(name)){
			GarlavoEditText garlavoEditText = new GarlavoEditText(context, attrs);
			view = garlavoEditText;
		}else if("EditText".equalsIgnoreCase(name)){
			EditText editText = new EditText(context, attrs);
			view = editText;
			editText.setTypeface(typeface);
		}

		return view;
	}
}
