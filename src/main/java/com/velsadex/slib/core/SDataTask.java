/*
 * Queues jobs on one of three shared instances and hands them to an SAsyncTask, optionally
 * covering the window with a blocking progress view. A caller takes an instance from share, img or
 * db, which clears its pending job. It then fills that job through the chained setters and calls
 * start, which copies the job into mJobList and calls nextJob. nextJob submits the head job's
 * check step or its work step. Every finish path goes through onJobFinish, which reports an RC
 * code, removes the view and calls nextJob again.
 */
package com.velsadex.slib.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SAnimColorBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SDataTask {
    private static final String TAG = "SDataTask";
    private static final boolean DEBUG = false;

    public static final int RC_OK = 0;
    public static final int RC_TASK_CANCELED = 1;
    public static final int RC_TASK_FAILED = 2;

    /**
     * CHECKING is the only state in which nextJob leaves the queue untouched.
     */
    public enum State {IDLE, CHECKING, WORKING, DONE}

    /**
     * Passed as the submit delay for the work step whenever the check step decided to show the
     * progress view.
     */
    private static final int MIN_SHOW_UI_TIME_MS = 1000;
    public static final int NEED_TO_SHOW_UI_TOTAL = 100;

    public interface CheckCallback {
        /**
         * @return  The amount of work to be done. If it reaches {@link SDataTask#NEED_TO_SHOW_UI_TOTAL},
         *          the progress UI is shown while the job works.
         */
        int doCheck();
    }

    public interface WorkCallback {
        Object doWork();
    }

    public interface DoneCallback {
        void done(int rc, Object obj);
    }

    /**
     * Snapshot of one request. The view group is held weakly, so a queued job does not keep a
     * destroyed window alive.
     */
    public static class Job {
        int id;
        CheckCallback checkCallback;
        WorkCallback workCallback;
        DoneCallback doneCallback;
        int checkTotal;
        String msg;
        long beginTick;

        WeakReference<ViewGroup> vgRef;

        String name;

        public Job() {}

        public void clear() {
            id = 0;
            checkCallback = null;
            workCallback = null;
            doneCallback = null;
            checkTotal = 0;
            msg = null;
            beginTick = 0;

            vgRef = null;
            name = "";
        }

        /**
         * Copies every field except name, which becomes a fresh SText.getRandomString(8) value
         * that only the log lines use to tell jobs apart.
         */
        public Job(Job src) {
            id = src.id;
            checkCallback = src.checkCallback;
            workCallback = src.workCallback;
            doneCallback = src.doneCallback;
            checkTotal = src.checkTotal;
            msg = src.msg;
            beginTick = src.beginTick;

            vgRef = src.vgRef;
            name = SText.getRandomString(8);
        }
    }
    private static SDataTask sInstance;
    private static SDataTask sImgInstance;
    private static SDataTask sDbInstance;

    private final String name;
    private SAsyncTask mAsyncTask;
    private State mState;
    private WeakReference<ViewGroup> mViewGroupRef;
    /**
     * FIFO of started jobs not yet submitted; it is changed only while mJobManageLock is held.
     */
    private final List<Job> mJobList = new ArrayList<>();
    /**
     * Pending job that the setters fill; start copies it and clears it, so this one object is
     * reused for every request.
     */
    private final Job mNewJob = new Job();

    private final Object mJobManageLock = new Object();

    private SDataTask(String name) {
        this.name = name;
        mAsyncTask = new SAsyncTask();
        mState = State.IDLE;
        mViewGroupRef = null;
        mJobList.clear();
    }

    /**
     * Inflates without attaching, so showUi can tag the view before adding it; returns null when
     * there is no container.
     */
    private View createUi(ViewGroup container, String msg) {
        if (container == null) {
            return null;
        }

        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.slib_lay_data_task, container, false);
        if (v == null) {
            return null;
        }

        // The empty listener consumes taps, so views under the overlay cannot be clicked while it
        // shows.
        v.setOnClickListener(view -> { /*block all clicks*/});

        TextView tv = v.findViewById(R.id.slib_dtk_tv_info);
        // A null or empty message falls back to the slib_preparing_data string.
        tv.setText((msg == null || msg.isEmpty()) ? context.getString(R.string.slib_preparing_data) : msg);

        SAnimColorBar acb = v.findViewById(R.id.slib_dtk_acb_bar);
        acb.setColors(ContextCompat.getColor(context, R.color.colorDatTskBarHit), ContextCompat.getColor(context, R.color.colorDatTskBarBase));

        return v;
    }

    /**
     * Lazily creates the "DB" instance. Each call clears the pending job, so setters applied to an
     * earlier result but never started are dropped.
     */
    public static SDataTask db() {
        if (sDbInstance == null) {
            sDbInstance = new SDataTask("DB");
        }

        sDbInstance.mNewJob.clear();
        return sDbInstance;
    }

    /**
     * Finds the overlay by its TAG view tag and removes it, then drops the reference so a repeated
     * call does nothing.
     */
    private void hideUi(final Job job) {
        if (job == null) {
            return;
        }

        final ViewGroup vg = (job.vgRef != null) ? job.vgRef.get() : null;
        if (vg != null) {
            View v = vg.findViewWithTag(TAG);
            if (v != null) {
                vg.removeView(v);
            }
        }
        job.vgRef = null;
    }

    public static SDataTask img() {
        if (sImgInstance == null) {
            sImgInstance = new SDataTask("IMG");
        }

        sImgInstance.mNewJob.clear();
        return sImgInstance;
    }

    /**
     * Runs entirely under mJobManageLock. An empty queue sets IDLE; otherwise the head job is
     * removed and submitted with delay 0.
     */
    private void nextJob(final String tag) {
        log("[test] nextJob 从线程 >>>>> " + Thread.currentThread().getName() + " >>>> 调用 " + mJobList.size());
        synchronized (mJobManageLock) {
            if (mJobList.isEmpty()) {
                mState = State.IDLE;
                return;
            }

            // The head stays queued here. This job's onJobFinish later calls nextJob, which takes
            // it.
            if (mState == State.CHECKING) {
                log("[tsk] nextJob CHECKING waiting >>>>> " + mJobList.size());
                return;
            }

            final Job job;
            job = mJobList.get(0);
            mJobList.remove(0);
            if (job == null) {
                return;
            }

            SAsyncTask.TaskRunnable worker = () -> {
                log("[tsk] job worker start @" + job.name + " -> " + mJobList.size());
                Object obj = null;
                if (job.workCallback != null) {
                    log("[tsk] job worker IN @" + job.name + " -> " + job.workCallback);
                    obj = job.workCallback.doWork();
                } else {
                    log("[tsk] job worker LOST!! @" + job.name + " -> " + name);
                }

                log("[tsk] job worker end @" + job.name + " -> " + mJobList.size());
                return obj;
            };

            SAsyncTask.Callback workerCallback = new SAsyncTask.Callback() {
                @Override
                public void cancelled() {
                    onJobFinish(job, RC_TASK_CANCELED, null);
                }

                @Override
                public void done(Object obj) {
                    log("[tsk] job CALLBACK done @" + job.name + " -> " + mJobList.size());

                    onJobFinish(job, RC_OK, obj);
                }

                @Override
                public void error(Exception e) {
                    log("[SYS] Data Task failed: " + e);

                    onJobFinish(job, RC_TASK_FAILED, e);
                }
            };

            SAsyncTask.TaskRunnable checker = () -> {
                log("[tsk] job checker start @" + job.name + " -> " + mJobList.size());

                int total = 0;
                if (job.checkCallback != null) {
                    total = job.checkCallback.doCheck();
                }

                log("[tsk] job checker end @" + job.name + " -> " + total);

                return total;
            };

            SAsyncTask.Callback checkerCallback = new SAsyncTask.Callback() {
                @Override
                public void cancelled() {
                    onJobFinish(job, RC_TASK_CANCELED, null);
                }

                @Override
                public void done(Object obj) {
                    // A result that is not an Integer counts as 0, so no view is shown.
                    int calculateNeed = obj instanceof Integer ? (Integer) obj : 0;
                    log("[tsk] job checkerCallback @" + job.name + " -> " + calculateNeed);

                    int delay = 0;
                    // E.g. doCheck returning 150 shows the view and submits the worker with delay
                    // 1000; returning 40 submits it with delay 0 and no view.
                    if (calculateNeed >= SDataTask.NEED_TO_SHOW_UI_TOTAL) {
                        log("[tsk] job checkerCallback IN @" + job.name + " -> " + calculateNeed);
                        delay = MIN_SHOW_UI_TIME_MS;
                        showUi(job);
                    }

                    mState = State.WORKING;

                    debugLog(job, "CHECK " + calculateNeed);
                    mAsyncTask.submit(job.id, worker, workerCallback, delay);
                }

                @Override
                public void error(Exception e) {
                    log("[SYS] Data Task failed: " + e);

                    onJobFinish(job, RC_TASK_FAILED, e);
                }
            };

            State nextState = State.WORKING;
            SAsyncTask.TaskRunnable toSubmitWorker = worker;
            SAsyncTask.Callback toSubmitCallback = workerCallback;
            // The check step runs only when start captured a view group and a check callback is
            // set; otherwise the worker is submitted directly and no view can appear.
            if (job.vgRef != null && job.checkCallback != null) {
                nextState = State.CHECKING;
                toSubmitWorker = checker;
                toSubmitCallback = checkerCallback;
            }
            // If another job is already WORKING, the state stays WORKING even when this job enters
            // its check step. For example, with job A working and job B queued with a check, B's
            // checker is submitted but mState stays WORKING, so later start calls keep submitting.
            if (mState != State.WORKING) {
                mState = nextState;
            }

            if (tag != null) {
                log("[tsk] ==> SUBMIT: " + tag + " [" + job.name + "][" + mJobList.size() + "]");
            }
            mAsyncTask.submit(job.id, toSubmitWorker, toSubmitCallback, 0);
        }
    }

    /**
     * The done callback runs before hideUi, so the view is still attached while it executes.
     * nextJob then submits the next head, or sets IDLE when the queue is empty.
     */
    private void onJobFinish(Job job, int rc, Object obj) {
        mState = State.DONE;

        if (job != null && job.doneCallback != null) {
            job.doneCallback.done(rc, obj);
        }

        hideUi(job);

        debugLog(job, "ALL DONE");
        nextJob(null);
    }

    /**
     * Default instance with an empty name; it clears the pending job the same way db and img do.
     */
    public static SDataTask share() {
        if (sInstance == null) {
            sInstance = new SDataTask("");
        }

        sInstance.mNewJob.clear();
        return sInstance;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Adds the view only if the weak reference still resolves; the tag is what hideUi searches
     * for.
     */
    private void showUi(final Job job) {
        if (job == null) {
            return;
        }

        log("[tsk] job showUi @" + job.name + " -> IN");

        ViewGroup vg = null;
        if (job.vgRef != null) {
            log("[tsk] job showUi @" + job.name + " -> vg ready");
            vg = job.vgRef.get();
        }
        if (vg != null) {
            String msg = job.msg;
            log("[tsk] job showUi msg @" + job.name + " -> " + msg);

            View v = createUi(vg, msg);
            if (v != null) {
                v.setTag(TAG);
                vg.addView(v);
            }
        }
    }

    public SDataTask check(CheckCallback cb) {
        mNewJob.checkCallback = cb;
        return this;
    }

    public SDataTask done(DoneCallback cb) {
        mNewJob.doneCallback = cb;
        return this;
    }

    public SDataTask id(int id) {
        mNewJob.id = id;
        return this;
    }

    public SDataTask msg(String msg) {
        mNewJob.msg = msg;
        return this;
    }

    /**
     * Removes the overlays of jobs still in the queue and discards the SAsyncTask; the next start
     * creates a new one.
     */
    public void release() {
        mState = State.IDLE;

        synchronized (mJobManageLock) {
            for (final Job job : mJobList) {
                hideUi(job);
            }
        }

        if (mAsyncTask != null) {
            mAsyncTask.release();
            mAsyncTask = null;
        }
    }

    /**
     * The fixed check result equals NEED_TO_SHOW_UI_TOTAL, so the view appears whenever start is
     * given an activity.
     */
    public SDataTask show(String msg) {
        mNewJob.msg = msg;
        mNewJob.checkCallback = () -> NEED_TO_SHOW_UI_TOTAL;
        return this;
    }

    /**
     * Clears the check callback and passes no activity, so the job goes straight to its work step
     * with no view, even after show.
     */
    public void start() {
        mNewJob.checkCallback = null;
        start(null, null);
    }

    public SDataTask work(WorkCallback cb) {
        mNewJob.workCallback = cb;
        return this;
    }

    public void start(final SActivityBase activity) {
        start(null, activity);
    }

    public void start(final String tag, final SActivityBase activity) {
        if (mAsyncTask == null) {
            mAsyncTask = new SAsyncTask();
        }

        ViewGroup vg = null;
        if (activity != null) {
            // The activity's decor view hosts the overlay.
            vg = (ViewGroup) activity.getWindow().getDecorView();
            mViewGroupRef = new WeakReference<>(vg);
            log("[tsk] ==> " + tag +" start mViewGroupRef " + mViewGroupRef);
         }

        synchronized (mJobManageLock) {
            if (tag != null) {
                log("[tsk] ==> " + tag +" start submit");
            }
            // Stamped so debugLog can report the elapsed milliseconds.
            mNewJob.beginTick = SystemClock.elapsedRealtime();
            debugLog(mNewJob, "start");

            final Job job = new Job(mNewJob);
            // Clearing after the copy makes the next request start from an empty job.
            mNewJob.clear();

            job.vgRef = vg == null ? null : new WeakReference<>(vg);
            mJobList.add(job);
            if (tag != null) {
                log("[tsk] ==> ADDED: " + tag + " [" + job.name + "][" + mJobList.size() + "]");
            }
        }

        // Called after the lock is released, because nextJob takes the same lock itself.
        nextJob(tag);
    }

    /**
     * Logs through Log.i whatever DEBUG is, appending the milliseconds since the job's beginTick.
     */
    private void debugLog(Job job, String msg) {
        String text = msg == null ? "" : msg;

        String diff = "";
        if (job != null) {
            diff = " ==> (" + (SystemClock.elapsedRealtime() - job.beginTick) + ")";
        }

        Log.i(TAG, "[SYS] DATA.TASK." + name + " " + text + diff);
    }
}
