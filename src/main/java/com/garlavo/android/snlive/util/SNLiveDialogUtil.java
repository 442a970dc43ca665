/*
 * Shows alert dialogs built from a title, a message and up to three button labels. The Fragment
 * overloads pass on the fragment's activity and the shorter Context overloads fill in defaults, so
 * each alert ends in one of two builders. One builder runs an optional Runnable on any button or
 * on cancel; the other hands every button to the caller's click listener. The first three methods
 * forward straight to DialogHelper.
 */
package com.garlavo.android.snlive.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.garlavo.android.common.util.DialogHelper;

public class SNLiveDialogUtil {
	public static void showErrorDialog(Activity activity, String title, String msg, String btn) {
		DialogHelper.showErrorDialog(activity, title, msg, btn);
	}

	public static void showMessageDialog(Activity activity, String title, String msg, String btn, Runnable action) {
		DialogHelper.showMessageDialog(activity, title, msg, btn, action);
	}

	public static void showLinkDialog(Activity activity, String title, String msg, String btnOk, String btnCancel, String url, boolean quitMode) {
		DialogHelper.showLinkDialog(activity, title, msg, btnOk, btnCancel, url, quitMode);
	}

	public static void showAlertDialog(Fragment fragment, String title, String msg, String[] btnTexts, Runnable action) {
		// Uses the fragment's host activity as the context, so the fragment must be attached to an
		// activity.
		showAlertDialog(fragment.getActivity(), title, msg, btnTexts, action);
	}

	public static void showAlertDialog(Context context, String title, String msg, String[] btnTexts, Runnable action) {
		// Defaults to a cancelable dialog.
		showAlertDialog(context, title, msg, btnTexts, action, true);
	}

	public static void showAlertDialog(Fragment fragment, String title, String msg, String[] btnTexts) {
		showAlertDialog(fragment.getActivity(), title, msg, btnTexts);
	}

	public static void showAlertDialog(Context context, String title, String msg, String[] btnTexts) {
		showAlertDialog(context, title, msg, btnTexts, null, true);
	}

	public static void showAlertDialog(Fragment fragment, String title, String msg, String[] btnTexts, Runnable action, boolean cancelable) {
		showAlertDialog(fragment.getActivity(), title, msg, btnTexts, action, cancelable);
	}

	/**
	 * Any button dismisses the dialog and then runs action; a back press, or a touch outside when
	 * cancelable, runs action through the cancel listener instead. Dismissing does not fire the
	 * cancel listener, so one close runs action once.
	 */
	public static void showAlertDialog(Context context, String title, String msg, String[] btnTexts, final Runnable action, boolean cancelable) {
		final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                if (null != action) {
                    action.run();
                }
			}
		};

        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != action) {
                    action.run();
                }
            }
        };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(cancelable);
		if(btnTexts != null){
			// Labels map by position: the first to positive, the second to negative, the third to
			// neutral. Extra labels are ignored, and a null or empty array gives a dialog without
			// buttons.
			if(btnTexts.length >= 1){
				builder.setPositiveButton(btnTexts[0], onClick);
			}

			if(btnTexts.length >= 2){
				builder.setNegativeButton(btnTexts[1], onClick);
			}

			if(btnTexts.length >= 3){
				builder.setNeutralButton(btnTexts[2], onClick);
			}
		}

        builder.setOnCancelListener(onCancel);

        Dialog dialog = builder.create();
        // Touch-outside cancelling follows the same flag as back-button cancelling.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
	}

	public static void showAlertDialog(Fragment fragment, String title, String msg, String[] btnTexts, DialogInterface.OnClickListener onClick){
		showAlertDialog(fragment.getActivity(), title, msg, btnTexts, onClick);
	}

	/**
	 * Every button shares onClick, which tells them apart by its which argument; cancelling and
	 * touch-outside behaviour stay at the builder's and dialog's defaults.
	 */
	public static void showAlertDialog(Context context, String title, String msg, String[] btnTexts, DialogInterface.OnClickListener onClick){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		if(btnTexts != null){
			if(btnTexts.length >= 1){
				builder.setPositiveButton(btnTexts[0], onClick);
			}

			if(btnTexts.length >= 2){
				builder.setNegativeButton(btnTexts[1], onClick);
			}

			if(btnTexts.length >= 3){
				builder.setNeutralButton(btnTexts[2], onClick);
			}
		}

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
