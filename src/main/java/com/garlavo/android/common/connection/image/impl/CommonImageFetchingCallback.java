package com.garlavo.android.common.connection.image.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.garlavo.android.common.connection.image.ImageFetchingCallback;
import com.garlavo.android.common.connection.image.ImageTask;

/**
 * Shows the image on the task's view: the stub image and the progress bar while fetching, the
 * bitmap when done (as the image of an ImageView, as the background of any other view), the error
 * image on failure.
 */
public class CommonImageFetchingCallback implements ImageFetchingCallback {

    @Override
    public void onFetchingStarted(ImageTask task) {
        if (task.progress != null) task.progress.setVisibility(View.VISIBLE);
        if (task.stubImage != -1) setResource(task.view, task.stubImage);
    }

    @Override
    public void onFetchingCompleted(ImageTask task, Bitmap bitmap) {
        if (task.progress != null) task.progress.setVisibility(View.GONE);
        if (task.view instanceof ImageView) {
            ((ImageView) task.view).setImageBitmap(bitmap);
        } else if (task.view != null) {
            task.view.setBackgroundDrawable(new BitmapDrawable(task.view.getResources(), bitmap));
        }
    }

    @Override
    public void onFetchingFailed(ImageTask task, int reason) {
        if (task.progress != null) task.progress.setVisibility(View.GONE);
        if (task.errorImage != -1) setResource(task.view, task.errorImage);
    }

    /**
     * The view now belongs to a newer task, so it is left alone.
     */
    @Override
    public void onFetchingCanceled(ImageTask task) {
    }

    private static void setResource(View view, int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        } else if (view != null) {
            view.setBackgroundResource(resId);
        }
    }
}
