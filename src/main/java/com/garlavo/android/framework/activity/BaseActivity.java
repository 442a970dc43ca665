/*
 * Activity base whose two task contexts follow its lifecycle. Both are created, resumed, paused
 * and destroyed with it, and only the image context also follows start and stop. Create, start and
 * resume reach the contexts after the activity's own super call, and pause and destroy reach them
 * before it.
 */
package com.garlavo.android.framework.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garlavo.android.common.component.task.TaskContext;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.common.connection.image.ImageTaskContext;

/**
 * Activity base that ties a TaskContext and an ImageTaskContext to its own lifecycle, so tasks
 * created through it are created, resumed, paused and destroyed along with the activity.
 */
public abstract class BaseActivity extends FragmentActivity {

    private final TaskContext mTaskContext = new TaskContext();
    private final ImageTaskContext mImageTaskContext = new ImageTaskContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTaskContext.create();
        mImageTaskContext.create();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mImageTaskContext.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTaskContext.resume();
        mImageTaskContext.resume();
    }

    @Override
    protected void onPause() {
        mTaskContext.pause();
        mImageTaskContext.pause();

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mImageTaskContext.stop();
    }

    @Override
    protected void onDestroy() {
        mTaskContext.destroy();
        mImageTaskContext.destroy();

        super.onDestroy();
    }

    public TaskContext getTaskContext() {
        return mTaskContext;
    }

    /**
     * Hands this activity's image context to ImageTask.obtain, so the task it gives is tied to
     * this activity.
     */
    public ImageTask obtainImageTask() {
        return ImageTask.obtain(mImageTaskContext);
    }
}
