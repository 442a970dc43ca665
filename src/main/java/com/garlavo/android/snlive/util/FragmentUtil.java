/*
 * Finds the object a fragment reports to, its parent fragment or else its activity, and returns it
 * as the caller's listener type.
 */
package com.garlavo.android.snlive.util;

import android.support.v4.app.Fragment;

public class FragmentUtil {
	private FragmentUtil(){}

	public static <T> T parseListener(Fragment self) throws ClassCastException{
		return parseListener(self, true);
	}

	public static <T> T parseListener(Fragment self, boolean checkResult) throws ClassCastException{
		// A nested fragment reports to its parent; a top-level fragment reports to its host
		// activity.
		Object parent = self.getParentFragment();
		if(parent == null){
			parent = self.getActivity();
		}

		return convertListener(parent, checkResult);
	}

	public static <T> T convertListener(Object target) throws ClassCastException{
		return convertListener(target, true);
	}

	public static <T> T convertListener(Object target, boolean checkResult) throws ClassCastException{
		@SuppressWarnings("unchecked")
		T listener = (T) target;
		return listener;
	}
}
