/*
 * Runs background work one job at a time on a single-thread executor and posts each outcome
 * through an SHandler. submit records a Job in mPending and queues the work. The worker then posts
 * deliver, which runs the callback only if the Job is still pending. release empties mPending
 * under the same lock, so each Job gets exactly one of done, error or cancelled.
 */
package com.velsadex.slib.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One background worker: submitted work runs in order on a single thread, and each callback runs
 * on the main thread, in the same order. The thread ends when idle and is restarted by the next
 * submit.
 */
public class SAsyncTask {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAsyncTask";

    private static final int IDLE_KEEP_ALIVE_S = 10;

    public interface TaskRunnable {
        Object run() throws Exception;
    }

    /**
     * All three run on the main thread; override only what is needed.
     */
    public static abstract class Callback {
        public void done(Object result) {}

        public void cancelled() {}

        public void error(Exception e) {}
    }

    private static class Job {
        final int id;
        final Callback cb;

        Job(int id, Callback cb) {
            this.id = id;
            this.cb = cb;
        }
    }

    private final SHandler mHandler = new SHandler();
    private final ThreadPoolExecutor mExecutor;
    // Submitted jobs whose callback has not run yet.
    private final List<Job> mPending = new ArrayList<>();
    private boolean mReleased = false;

    public SAsyncTask() {
        // The core and maximum size are both 1 and the queue is unbounded. Jobs therefore run
        // strictly in submit order, and a delayed or long job holds up every job behind it.
        mExecutor = new ThreadPoolExecutor(1, 1, IDLE_KEEP_ALIVE_S, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
        // The single thread ends after IDLE_KEEP_ALIVE_S seconds with no work, and the next
        // execute starts a new one.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * cb may be null; done gets a null result.
     */
    public void submit(Runnable work, Callback cb) {
        // Adapts a plain Runnable to id 0 with no delay.
        submit(0, () -> {
            work.run();
            return null;
        }, cb, 0);
    }

    /**
     * Runs work delayMs after it reaches the head of the queue; its result goes to cb.done, an
     * exception it throws to cb.error. After release() the work is not run and cb.cancelled is
     * called at once.
     */
    public void submit(int id, TaskRunnable work, Callback cb, int delayMs) {
        final Job job = new Job(id, cb);
        // execute stays inside the lock, so release cannot shut the executor down between the
        // mReleased check and the queueing. Without that, a submit made after shutdown would be
        // rejected by the executor.
        synchronized (mPending) {
            if (!mReleased) {
                mPending.add(job);
                mExecutor.execute(() -> {
                    Object result = null;
                    Exception error = null;
                    try {
                        // The sleep runs on the worker thread. A job with delayMs 500 queued
                        // behind a 2 s job therefore starts about 2.5 s after submit. shutdownNow
                        // interrupts the sleep, and the interruption is caught as an error.
                        if (delayMs > 0) Thread.sleep(delayMs);
                        log("run #" + id);
                        result = work.run();
                    } catch (Exception e) {
                        error = e;
                    }
                    final Object r = result;
                    final Exception err = error;
                    // Every outcome is posted, even one nobody waits for, so deliver alone decides
                    // whether the Job still counts.
                    mHandler.post(() -> deliver(job, r, err));
                });
                return;
            }
        }

        log("submit after release #" + id);
        if (cb != null) cb.cancelled();
    }

    private void deliver(Job job, Object result, Exception error) {
        synchronized (mPending) {
            // A job no longer pending was already cancelled by release().
            if (!mPending.remove(job)) return;
        }
        if (job.cb == null) return;

        if (error != null) {
            log("error #" + job.id + " " + error);
            job.cb.error(error);
        } else {
            job.cb.done(result);
        }
    }

    /**
     * Stops the worker; every job whose callback has not run yet gets cancelled() right here, and
     * later submits are cancelled at once.
     */
    public void release() {
        List<Job> jobs;
        synchronized (mPending) {
            mReleased = true;
            jobs = new ArrayList<>(mPending);
            mPending.clear();
        }
        // This interrupts the running job. Its outcome is still posted, but deliver drops it
        // because mPending is already empty.
        mExecutor.shutdownNow();

        // The callbacks run after the lock is released, on the thread that called release.
        for (Job job : jobs) {
            log("cancel #" + job.id);
            if (job.cb != null) job.cb.cancelled();
        }
    }
}
