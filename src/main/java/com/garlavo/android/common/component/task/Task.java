package com.garlavo.android.common.component.task;

import android.os.Handler;
import android.os.Looper;

import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A piece of background work bound to a {@link TaskContext}. Started on the main thread, it calls
 * {@link #onPreExecute} there, {@link #doInBackground} on a worker, then back on the main thread
 * {@link #onPostExecute} with a valid result or {@link #onError} otherwise. Started with
 * {@link #refresh(long)}, it runs again after each interval for as long as {@link #refreshable}
 * says so. Once destroyed, no callback runs.
 */
public abstract class Task<Result> {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "Task");
            // Workers must not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final TaskContext mContext;

    /**
     * The interval between runs, or -1 when the task runs once.
     */
    private long mInterval = -1;
    private boolean mFirstRunIsRefresh;
    private volatile boolean mDestroyed;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            Task.this.run(true);
        }
    };

    public Task(TaskContext context) {
        mContext = context;
    }

    /**
     * Runs the task once.
     */
    public void execute() {
        mInterval = -1;
        mFirstRunIsRefresh = false;
        mContext.execute(this);
    }

    /**
     * Runs the task now, then again every {@code interval} ms while {@link #refreshable} is true.
     */
    public void refresh(long interval) {
        refresh(interval, false);
    }

    /**
     * Same as {@link #refresh(long)}; {@code refreshing} is passed as the isRefresh flag of the
     * first run, for a caller whose first run already is a refresh of data it has.
     */
    public void refresh(long interval, boolean refreshing) {
        mInterval = interval;
        mFirstRunIsRefresh = refreshing;
        mContext.execute(this);
    }

    public void destroy() {
        if (mDestroyed) return;
        mDestroyed = true;

        HANDLER.removeCallbacks(mRefreshRunnable);
        mContext.remove(this);
    }

    /**
     * Main thread, before the background work; returning false abandons this run.
     */
    protected boolean onPreExecute(boolean isRefresh) {
        return true;
    }

    protected abstract Result doInBackground() throws NotFoundException, ConnectionException, ParserException;

    /**
     * Main thread, on a result that was fetched; false turns it into an {@link TaskError.Type#INVALID}
     * error.
     */
    protected boolean validate(Result result) {
        return true;
    }

    protected void onPostExecute(Result result, boolean isRefresh) {
    }

    protected void onError(TaskError error, boolean isRefresh) {
    }

    /**
     * Main thread, after each run started by refresh: whether to run again after the interval.
     */
    protected boolean refreshable(Result result, TaskError error) {
        return false;
    }

    void start() {
        run(mFirstRunIsRefresh);
    }

    private void run(final boolean isRefresh) {
        if (mDestroyed) return;

        if (!onPreExecute(isRefresh)) {
            mContext.remove(this);
            return;
        }

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) return;

                Result result = null;
                TaskError error = null;
                try {
                    result = doInBackground();
                } catch (NotFoundException e) {
                    error = new TaskError(TaskError.Type.NOT_FOUND, e);
                } catch (ConnectionException e) {
                    error = new TaskError(TaskError.Type.CONNECTION, e);
                } catch (ParserException e) {
                    error = new TaskError(TaskError.Type.PARSER, e);
                }

                final Result r = result;
                final TaskError err = error;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDestroyed) return;

                        mContext.deliver(new Runnable() {
                            @Override
                            public void run() {
                                finish(r, err, isRefresh);
                            }
                        });
                    }
                });
            }
        });
    }

    private void finish(Result result, TaskError error, boolean isRefresh) {
        if (mDestroyed) return;

        if (error == null && !validate(result)) {
            error = new TaskError(TaskError.Type.INVALID, null);
        }

        if (error != null) onError(error, isRefresh);
        else onPostExecute(result, isRefresh);

        // A callback may have destroyed the task.
        if (mDestroyed) return;

        if (mInterval >= 0 && refreshable(result, error)) {
            HANDLER.postDelayed(mRefreshRunnable, mInterval);
        } else {
            mContext.remove(this);
        }
    }
}
