/*
 * Schedules periodic JobScheduler jobs and hands each run to a handler kept in a static map keyed
 * by job id. schedule builds a persisted job that repeats every 20 minutes on any network. It
 * records the handler only when the system accepts the job. The service subclass named by cls
 * receives onStartJob and onStopJob, looks up the handler by job id and forwards the call. The map
 * lives only in memory, so a job that outlives the process finds no handler, and its runs do
 * nothing until schedule registers one again.
 */
package com.velsadex.slib.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

public abstract class SJobServiceBase extends JobService {
    private static final boolean DEBUG = false;
    private static final String TAG = "SJobServiceBase";

    private static final long INTERVAL = 20 * 60 * 1000;     // 20 分钟的时间

    public interface EventHandler {
        void onStart(Context context);
        void onStop();
    }

    /**
     * Entries are added only after the system accepts a job and are removed in onStopJob.
     */
    private static final SparseArray<EventHandler> jobList = new SparseArray<>();

    public static boolean schedule(Context context, int id, Class<?> cls, EventHandler eventHandler) {
        if (context == null || eventHandler == null) {
            return false;
        }

        // An id already in the map was scheduled in this process, so returning false keeps the
        // first handler.
        if (jobList.get(id) != null) {
            log("Job (" + id + ") 已存在，不再重复创建。");
            return false;
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }

        ComponentName name = new ComponentName(context, cls);
        JobInfo.Builder builder = new JobInfo.Builder(id, name);
        builder.setPeriodic(INTERVAL);
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // The handler is stored only after the system accepts the job, so a rejected job leaves no
        // entry.
        if (scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
            log("JOB (" + id + ") 服务初始化完毕....");
            jobList.put(id, eventHandler);
            return true;
        }

        return false;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int id = jobParameters.getJobId();
        log("onStartJob:" + id);

        EventHandler event = jobList.get(id);
        if (event != null) {
            event.onStart(getBaseContext());
        }

        // The work counts as done once onStart returns. The job is finished without a reschedule
        // request, and false tells the system nothing is still running.
        jobFinished(jobParameters,false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        int id = jobParameters.getJobId();
        log("onStopJob:" + id);

        EventHandler event = jobList.get(id);
        if (event != null) {
            event.onStop();
        }
        // Removing the entry lets a later schedule call with this id succeed again.
        jobList.remove(id);
        return false;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
