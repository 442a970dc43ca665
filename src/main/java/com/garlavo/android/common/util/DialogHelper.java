/*
 * Builds three kinds of alert dialog on an activity and shows them at once: an error that ends the
 * activity, a message that runs an action once it closes, and a link offer that can open a url in
 * another app. No method returns its dialog, so callers cannot dismiss these dialogs themselves.
 */
package com.garlavo.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * A dialog that cannot be dismissed otherwise: its one button finishes the activity.
     */
    public static void showErrorDialog(final Activity activity, String title, String msg, String btn) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing before finish closes the dialog's window while its activity
                        // still exists.
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * action runs once the dialog is gone, whether by its button or by the back key.
     */
    public static void showMessageDialog(Activity activity, String title, String msg, String btn, final Runnable action) {
        // Created rather than shown here, because the touch-outside rule and the dismiss listener
        // must be set before the dialog appears.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btn, null)
                .create();
        // Touching outside would otherwise cancel the dialog. The back key still can, and a cancel
        // also dismisses, so action runs in that case too.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // action may be null, giving a plain notice.
                if (action != null) {
                    action.run();
                }
            }
        });
        dialog.show();
    }

    /**
     * OK opens url in a viewer. In quit mode the dialog cannot be dismissed otherwise and both
     * buttons finish the activity.
     */
    public static void showLinkDialog(final Activity activity, String title, String msg, String btnOk, String btnCancel,
            final String url, final boolean quitMode) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(!quitMode)
                .setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            // nothing can show the link; the dialog still closes
                        }
                        // Reached even when no app could open the link, so in quit mode OK always
                        // ends the activity.
                        if (quitMode) {
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Without quit mode the cancel button only closes the dialog.
                        if (quitMode) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
