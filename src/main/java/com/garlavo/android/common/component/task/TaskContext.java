package com.garlavo.android.common.component.task;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Owns the tasks of one screen and follows its lifecycle; all calls are made on the main thread.
 * Tasks executed before {@link #create()} (or after {@link #destroy()}) wait and start at the next
 * create. Results are delivered only while resumed and held while paused; destroy drops the
 * tasks it owns, so none of their callbacks run afterwards. Every call may be repeated.
 */
public class TaskContext {

    private final HashSet<Task<?>> mTasks = new HashSet<>();
    private final ArrayList<Task<?>> mWaiting = new ArrayList<>();
    private final ArrayList<Runnable> mHeld = new ArrayList<>();

    private boolean mCreated;
    private boolean mResumed;

    public void create() {
        if (mCreated) return;
        mCreated = true;

        final ArrayList<Task<?>> waiting = new ArrayList<>(mWaiting);
        mWaiting.clear();
        for (Task<?> task : waiting) {
            task.start();
        }
    }

    public void resume() {
        if (!mCreated) return;
        mResumed = true;

        // A held delivery may pause or destroy this context, which stops the loop.
        while (mResumed && !mHeld.isEmpty()) {
            mHeld.remove(0).run();
        }
    }

    public void pause() {
        mResumed = false;
    }

    public void destroy() {
        mCreated = false;
        mResumed = false;
        mHeld.clear();
        mWaiting.clear();

        final ArrayList<Task<?>> tasks = new ArrayList<>(mTasks);
        mTasks.clear();
        for (Task<?> task : tasks) {
            task.destroy();
        }
    }

    void execute(Task<?> task) {
        mTasks.add(task);
        if (mCreated) task.start();
        else mWaiting.add(task);
    }

    void deliver(Runnable delivery) {
        if (mResumed) delivery.run();
        else mHeld.add(delivery);
    }

    void remove(Task<?> task) {
        mTasks.remove(task);
        mWaiting.remove(task);
    }
}
