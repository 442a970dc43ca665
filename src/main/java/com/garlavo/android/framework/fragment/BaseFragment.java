package com.garlavo.android.framework.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import com.garlavo.android.common.component.task.Task;
import com.garlavo.android.common.component.task.TaskContext;
import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.common.connection.image.ImageTaskContext;

/**
 * Fragment base that ties a TaskContext and an ImageTaskContext to its own lifecycle, so tasks
 * created through it are created, resumed, paused and destroyed along with the fragment. Tasks
 * executed in onViewCreated, before the contexts are created, wait for onActivityCreated.
 */
public abstract class BaseFragment extends Fragment {
    private final TaskContext mTaskContext;
    private final ImageTaskContext mImageTaskContext;

    private boolean mPaused;
    private boolean mDestroyed;

    protected BaseFragment() {
        super();

        mTaskContext = new TaskContext();
        mImageTaskContext = new ImageTaskContext();

        // Before onActivityCreated and onResume the fragment reports itself destroyed and paused.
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

        // Hiding counts as a pause.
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

    public ImageTask obtainImageTask() {
        return ImageTask.obtain(mImageTaskContext);
    }

    public void fetchThemedImage(ImageTask task) {
        ImageFetcher.getThemedFetcher().execute(task);
    }

    public void fetchThemedImage(String uri, View view) {
        fetchThemedImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchThemedImage(String uri, View view, ProgressBar progress, int stubImage) {
        fetchThemedImage(ImageTask.obtain(mImageTaskContext, uri, view, progress, stubImage));
    }

    public void fetchTemporaryImage(ImageTask task) {
        ImageFetcher.getTemporaryFetcher().execute(task);
    }

    public void fetchTemporaryImage(String uri, View view) {
        fetchTemporaryImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchTemporaryImage(String uri, View view, ProgressBar progress, int stubImage) {
        fetchTemporaryImage(ImageTask.obtain(mImageTaskContext, uri, view, progress, stubImage));
    }

    public void fetchPersistentImage(ImageTask task) {
        ImageFetcher.getPersistentFetcher().execute(task);
    }

    public void fetchPersistentImage(String uri, View view) {
        fetchPersistentImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchPersistentImage(String uri, View view, ProgressBar progress, int stubImage) {
        fetchPersistentImage(ImageTask.obtain(mImageTaskContext, uri, view, progress, stubImage));
    }

    public abstract class BaseTask<Result> extends Task<Result> {

        public BaseTask(final TaskContext context) {
            super(context);
        }

        /**
         * Binds to the enclosing fragment's task context.
         */
        public BaseTask() {
            super(mTaskContext);
        }
    }
}
