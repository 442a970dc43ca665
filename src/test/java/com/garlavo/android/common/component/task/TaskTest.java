/*
 * Robolectric tests of Task driven through a scripted subclass: each run takes one queued outcome
 * and logs its callbacks as strings, and the tests step the main looper by hand to check the order
 * of those events. They cover how results, exceptions and null results are routed, how start waits
 * for TaskContext create and delivery waits for resume, how a destroyed context drops a pending
 * result, and how periodic refresh stops when refreshable turns false or the task is destroyed.
 */
package com.garlavo.android.common.component.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlavo.android.common.connection.exception.ConnectionException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskTest {

    /**
     * Each run takes the next outcome: a String result, null, or an exception to throw. It records
     * its callbacks, and asks for another run while runs remain.
     */
    private static class RecordingTask extends Task<String> {
        /**
         * The test thread polls the size while runs are in progress, so the list is synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final LinkedList<Object> outcomes;

        RecordingTask(TaskContext context, Object... outcomes) {
            super(context);
            this.outcomes = new LinkedList<>(Arrays.asList(outcomes));
        }

        @Override
        protected boolean onPreExecute(boolean isRefresh) {
            events.add("pre:" + isRefresh);
            return true;
        }

        @Override
        protected String doInBackground() throws ConnectionException {
            // poll returns null once the queue is empty, and validate then rejects that run as
            // INVALID.
            Object outcome = outcomes.poll();
            if (outcome instanceof ConnectionException) throw (ConnectionException) outcome;
            return (String) outcome;
        }

        @Override
        protected boolean validate(String result) {
            // A null result is what the tests expect to reach onError with the type INVALID.
            return result != null;
        }

        @Override
        protected void onPostExecute(String result, boolean isRefresh) {
            events.add("post:" + result + ":" + isRefresh);
        }

        @Override
        protected void onError(TaskError error, boolean isRefresh) {
            events.add("error:" + error.getType() + ":" + isRefresh);
        }

        @Override
        protected boolean refreshable(String result, TaskError error) {
            // After each run, refresh continues only while scripted outcomes remain, so the run
            // that takes the last outcome is the final one.
            return !outcomes.isEmpty();
        }
    }

    /**
     * A created and resumed context, in which the tests expect tasks to start and deliver without
     * further lifecycle calls.
     */
    private static TaskContext resumedContext() {
        TaskContext context = new TaskContext();
        context.create();
        context.resume();
        return context;
    }

    /**
     * Runs the main looper until the task has recorded count events.
     */
    private static void awaitEvents(RecordingTask task, int count) throws InterruptedException {
        // A twenty-second limit, after which the test fails and shows the events recorded so far.
        long end = System.currentTimeMillis() + 20000;
        while (task.events.size() < count) {
            if (System.currentTimeMillis() > end) fail("only " + task.events);
            Thread.sleep(5);
            // Runs what is queued on the main looper, so callbacks posted there get recorded.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aResultGoesToOnPostExecuteAndAFailureToOnError() throws Exception {
        TaskContext context = resumedContext();

        RecordingTask ok = new RecordingTask(context, "A");
        ok.execute();
        awaitEvents(ok, 2);
        assertEquals(Arrays.asList("pre:false", "post:A:false"), ok.events);

        RecordingTask failing = new RecordingTask(context, new ConnectionException("down"));
        failing.execute();
        awaitEvents(failing, 2);
        assertEquals(Arrays.asList("pre:false", "error:CONNECTION:false"), failing.events);

        // The cast passes one null outcome rather than a null varargs array.
        RecordingTask invalid = new RecordingTask(context, (Object) null);
        invalid.execute();
        awaitEvents(invalid, 2);
        assertEquals(Arrays.asList("pre:false", "error:INVALID:false"), invalid.events);
    }

    @Test
    public void tasksWaitForCreateAndDeliveryWaitsForResumeAndDestroyDropsIt() throws Exception {
        TaskContext context = new TaskContext();
        RecordingTask task = new RecordingTask(context, "A");
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
        // The context is not created yet, so no callback is expected at all.
        assertEquals(0, task.events.size());

        context.create();
        awaitEvents(task, 1);
        // Waits and idles again to show that the result stays held while the context is created
        // but not resumed.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pre:false"), task.events);

        context.resume();
        // No idle before this check: resume itself is expected to deliver the held result.
        assertEquals(Arrays.asList("pre:false", "post:A:false"), task.events);

        // B's result is held by the pause; destroying and re-creating the context must not deliver
        // it.
        context.pause();
        RecordingTask dropped = new RecordingTask(context, "B");
        dropped.execute();
        awaitEvents(dropped, 1);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        context.destroy();
        context.create();
        context.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pre:false"), dropped.events);
    }

    @Test
    public void refreshRunsAgainAfterTheIntervalWhileRefreshableUntilDestroyed() throws Exception {
        TaskContext context = resumedContext();

        RecordingTask task = new RecordingTask(context, "A", new ConnectionException("down"), "C");
        task.refresh(1000);
        awaitEvents(task, 2);
        // 999 ms after the first run must not start another one; the extra 1 ms reaches the 1000
        // ms interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(2, task.events.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        awaitEvents(task, 4);
        // The failed run still leads to a refresh, because refreshable looks only at the remaining
        // outcomes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        awaitEvents(task, 6);
        assertEquals(Arrays.asList("pre:false", "post:A:false", "pre:true", "error:CONNECTION:true",
                "pre:true", "post:C:true"), task.events);

        // No outcome left, so refreshable is false: no further run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(6, task.events.size());

        RecordingTask polling = new RecordingTask(context, "A", "B", "C");
        // With the flag set, even the first run reports isRefresh as true, as the expected events
        // show.
        polling.refresh(1000, true);
        awaitEvents(polling, 2);
        // Destroying the task stops the refresh before outcome B is ever taken.
        polling.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(Arrays.asList("pre:true", "post:A:true"), polling.events);
    }
}
