/*
 * Mirrors fragment lifecycle callbacks onto two contexts built once in the constructor, so the
 * same pair serves the fragment instance for its whole life, and each BaseTask, obtained ImageTask
 * and temporary image fetch is bound to them. Start-side calls (create, start, resume, show) run
 * after the super call, while pause and destroy run before it. Only the image context follows
 * onStart and onStop.
 */
package com.garlavo.android.framework.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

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
    /**
     * Final and set in the constructor, so the getters never return null, even before
     * onActivityCreated.
     */
    private final TaskContext mTaskContext;
    private final ImageTaskContext mImageTaskContext;

    protected BaseFragment() {
        super();

        mTaskContext = new TaskContext();
        mImageTaskContext = new ImageTaskContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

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

        mTaskContext.resume();
        mImageTaskContext.resume();
    }

    @Override
    public void onPause() {
        // Paused before super.onPause, mirroring resume, which runs after super.onResume.
        mTaskContext.pause();
        mImageTaskContext.pause();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The task context has no stop step; it is only paused and resumed.
        mImageTaskContext.stop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding counts as a pause.
        if (hidden) {
            mImageTaskContext.hide();

            mTaskContext.pause();
        }
        else {
            mImageTaskContext.show();

            mTaskContext.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Both contexts are destroyed before super.onDestroy, the reverse of their creation after
        // super.onActivityCreated.
        mTaskContext.destroy();
        mImageTaskContext.destroy();

        super.onDestroy();
    }

    public TaskContext getTaskContext() {
        return mTaskContext;
    }

    public ImageTaskContext getImageTaskContext() {
        return mImageTaskContext;
    }

    public ImageTask obtainImageTask() {
        return ImageTask.obtain(mImageTaskContext);
    }

    public void fetchTemporaryImage(String uri, View view) {
        // The task is bound to this fragment's image context, so the fetch follows the fragment's
        // lifecycle like any other ImageTask made here.
        ImageFetcher.getTemporaryFetcher().execute(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    /**
     * An inner, non-static class, so it can only be made with an enclosing BaseFragment, whose
     * mTaskContext it passes to Task.
     */
    public abstract class BaseTask<Result> extends Task<Result> {

        /**
         * Binds to the enclosing fragment's task context.
         */
        public BaseTask() {
            super(mTaskContext);
        }
    }
}
