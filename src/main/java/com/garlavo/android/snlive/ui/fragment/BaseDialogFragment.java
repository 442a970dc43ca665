/*
 * Gives dialog fragments a task context and an image-task context whose lifecycles follow the
 * fragment's. Both are created once the activity exists, resumed and paused with the fragment, and
 * destroyed before the fragment itself; the image context is also started and stopped in onStart
 * and onStop. The mPaused and mDestroyed flags mirror those calls so subclasses can check the
 * fragment's state. Image loads go through the themed, temporary or persistent fetch methods, each
 * of which hands an ImageTask bound to mImageTaskContext to its own ImageFetcher. Inner BaseTask
 * subclasses default to this fragment's task context.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;

import com.garlavo.android.common.component.task.Task;
import com.garlavo.android.common.component.task.TaskContext;
import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.common.connection.image.ImageTaskContext;

abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Created with the fragment and kept for its whole life; the lifecycle callbacks below drive
     * it.
     */
    private final TaskContext mTaskContext;
    private final ImageTaskContext mImageTaskContext;

    private boolean mPaused;
    private boolean mDestroyed;

    protected BaseDialogFragment() {
        super();

        mTaskContext = new TaskContext();
        mImageTaskContext = new ImageTaskContext();

        // Both flags start true, so until onActivityCreated and onResume run, the fragment reports
        // itself as paused and destroyed.
        mPaused = true;
        mDestroyed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDestroyed = false;

        mTaskContext.create();
        mImageTaskContext.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A touch outside the dialog cancels it, which reaches onCancel in subclasses such as
        // ChannelDetailsFragment.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        mImageTaskContext.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        mPaused = false;

        mTaskContext.resume();
        mImageTaskContext.resume();
    }

    @Override
    public void onPause() {
        // The contexts are paused and the flag is set before super.onPause runs, the reverse of
        // the order in onResume.
        mTaskContext.pause();
        mImageTaskContext.pause();

        mPaused = true;

        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();

        mImageTaskContext.stop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding acts like a pause for the task context and the flag, while the image context gets
        // hide and show instead of pause and resume.
        if (hidden) {
            mImageTaskContext.hide();

            mTaskContext.pause();

            mPaused = true;
        }
        else {
            mImageTaskContext.show();

            mTaskContext.resume();

            mPaused = false;
        }
    }

    @Override
    public void onDestroy() {
        // The contexts are torn down before super.onDestroy, matching the order in onPause.
        mTaskContext.destroy();
        mImageTaskContext.destroy();

        mDestroyed = true;

        super.onDestroy();
    }

    public TaskContext getTaskContext() {
        return mTaskContext;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public ImageTaskContext getImageTaskContext() {
        return mImageTaskContext;
    }

    /**
     * Returns an ImageTask tied to mImageTaskContext, to fill in and pass to one of the fetch
     * methods.
     */
    public ImageTask obtainImageTask() {
        return ImageTask.obtain(mImageTaskContext);
    }

    public void fetchThemedImage(ImageTask task) {
        ImageFetcher.getThemedFetcher().execute(task);
    }

    /**
     * Builds the task from a URI and a target view, and optionally a progress bar and a stub image
     * resource, then sends it to the themed fetcher; the temporary and persistent groups below
     * follow the same pattern with their own fetchers.
     */
    public void fetchThemedImage(String uri, View view) {
        fetchThemedImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchThemedImage(String uri, View view, ProgressBar progress,
            int stubImage) {
        fetchThemedImage(ImageTask.obtain(mImageTaskContext, uri, view,
                progress, stubImage));
    }

    public void fetchTemporaryImage(ImageTask task) {
        ImageFetcher.getTemporaryFetcher().execute(task);
    }

    public void fetchTemporaryImage(String uri, View view) {
        fetchTemporaryImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchTemporaryImage(String uri, View view, ProgressBar progress,
            int stubImage) {
        fetchTemporaryImage(ImageTask.obtain(mImageTaskContext, uri, view,
                progress, stubImage));
    }

    public void fetchPersistentImage(ImageTask task) {
        ImageFetcher.getPersistentFetcher().execute(task);
    }

    public void fetchPersistentImage(String uri, View view) {
        fetchPersistentImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchPersistentImage(String uri, View view,
            ProgressBar progress, int stubImage) {
        fetchPersistentImage(ImageTask.obtain(mImageTaskContext, uri, view,
                progress, stubImage));
    }

    /**
     * Non-static, so each task belongs to an enclosing fragment instance; the no-argument
     * constructor binds the task to that fragment's mTaskContext, and the other constructor takes
     * any context.
     */
    public abstract class BaseTask<Result> extends Task<Result> {

        public BaseTask(final TaskContext context) {
            super(context);
        }

        public BaseTask() {
            super(mTaskContext);
        }
    }
}
