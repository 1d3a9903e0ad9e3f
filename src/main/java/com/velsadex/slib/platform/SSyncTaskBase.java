/*
 * Watches connectivity by polling SNet every 5 seconds on an SHandler, with the first run 10 ms
 * after construction, and reports changes to a NetworkChangedCallback. startup must supply a
 * context before polling can do anything, since the poller stops when it finds none. The class
 * also keeps a sync status, which is delivered to a StatusChangedCallback when one is set. release
 * stops the polling and any worker thread.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SNet;

import java.lang.ref.WeakReference;

public abstract class SSyncTaskBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSyncTaskBase";

    /**
     * Sync status values; SSyncActivityBase also matches the stored sync option against them.
     */
    public static final int STA_OFF = 0;
    public static final int STA_SYNCING = 1;
    public static final int STA_SYNCED = 2;
    public static final int STA_SYNC_FAILED = 3;
    public static final int STA_NOT_SYNC = 4;

    /**
     * Network states published by the poller; NET_CHECKING marks a first failed check after
     * startup.
     */
    public static final int NET_INIT = 0;
    public static final int NET_CHECKING = 1;
    public static final int NET_AVAILABLE_NO_WIFI = 2;
    public static final int NET_AVAILABLE_WITH_WIFI = 3;
    public static final int NET_NOT_AVAILABLE = 4;

    /**
     * Five minutes in milliseconds, i.e. 300000.
     */
    private static final int AUTO_SYNC_INTERVAL = 5 * 60 * 1000;

    private static final int MSG_SYNC_STARTED = 1;
    private static final int MSG_SYNC_FINISHED = 2;

    /**
     * Number of consecutive failed polls that count as NET_CHECKING before NET_NOT_AVAILABLE; with
     * 1, the second failure in a row gives NOT_AVAILABLE.
     */
    private static final int NET_CHK_MAX = 1;

    /**
     * Held weakly, so the task does not keep an activity or other context alive.
     */
    private WeakReference<Context> mContextRef;
    private int mStatus;
    private int mSyncOption;
    private Handler mWorkerHandler;
    private Runnable mWorkerTask;
    private NetworkChangedCallback mNetworkChangedCallback;
    private StatusChangedCallback mStatusChangedCallback;
    private HandlerThread mWorkerThread;
    private int mNetStatus = NET_INIT;
    private int mNetChkCnt = 0;
    private final Runnable mNetUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling, so polling continues only if startup has set a context
            // that is still alive when this runs.
            if (mContextRef == null) {
                return;
            }
            Context context = mContextRef.get();
            if (context == null) {
                return;
            }

            int tmpNetStatus = NET_NOT_AVAILABLE;
            SNet.State state = SNet.getState(context);
            // Wi-Fi counts only when unmetered and unrestricted, and any other unrestricted
            // connection is NO_WIFI. Both cases reset the failure count.
            if (state.wifi && !state.metered && !state.restricted) {
                tmpNetStatus = NET_AVAILABLE_WITH_WIFI;
                mNetChkCnt = 0;
            } else if (state.connected && !state.restricted) {
                tmpNetStatus = NET_AVAILABLE_NO_WIFI;
                mNetChkCnt = 0;
            } else if (mNetChkCnt < NET_CHK_MAX) {
                mNetChkCnt++;
                tmpNetStatus = NET_CHECKING;
            }

            // CHECKING is reported only out of NET_INIT, so one failed poll after a known state is
            // absorbed. For example, from WITH_WIFI a failed poll reports nothing and a second
            // reports NOT_AVAILABLE. Other states are reported only when they differ from the last
            // one.
            if ((tmpNetStatus == NET_CHECKING && mNetStatus == NET_INIT)
                    || (tmpNetStatus != NET_CHECKING && tmpNetStatus != mNetStatus)) {
                mNetStatus = tmpNetStatus;
                if (mNetworkChangedCallback != null) {
                    mNetworkChangedCallback.onNetworkChanged(mNetStatus);
                }
            }

            mNetHandler.postDelayed(mNetUpdaterRunnable, 5000);
        }
    };

    public int getNetStatus() {
        return mNetStatus;
    }

    public int getStatus() {
        return mStatus;
    }

    private final SyncHandler mSyncHandler = new SyncHandler(this);
    private SHandler mNetHandler;

    public SSyncTaskBase() {
        mNetHandler = new SHandler();
        mNetHandler.postDelayed(mNetUpdaterRunnable, 10);
    }

    private static void log(final String msg) {
    }

    private void renewAutoSync() {
    }

    /**
     * Removes pending polls and worker runs and lets the worker thread finish its queued messages
     * through quitSafely. Every field is then nulled.
     */
    public void release() {
        if (mNetHandler != null) {
            mNetHandler.removeCallbacks(mNetUpdaterRunnable);
            mNetHandler = null;
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    public void setNetworkChangedCallback(NetworkChangedCallback callback) {
        mNetworkChangedCallback = callback;
    }

    public void setStatusChangedCallback(StatusChangedCallback callback) {
        mStatusChangedCallback = callback;

        // The current status is posted rather than delivered inline, and the callback is checked
        // again at delivery, so clearing it before then suppresses the call.
        SHandler handler = new SHandler();
        handler.post(() -> {
            if (mStatusChangedCallback != null) {
                mStatusChangedCallback.onStatusChanged(mStatus);
            }
        });
    }

    /**
     * A null context keeps any earlier context reference; the sync option is read once here.
     */
    public void startup(Context context, SDCBase dcData) {
        mSyncOption = SConfigsBase.getSyncOption();

        if (context != null) {
            mContextRef = new WeakReference<>(context);
        }
    }

    public void sync() {
    }

    public interface StatusChangedCallback {
        void onStatusChanged(int status);
    }

    public interface NetworkChangedCallback {
        void onNetworkChanged(int netStatus);
    }

    /**
     * Runs on the main looper and holds the task weakly; messages arriving after the task has been
     * collected are dropped.
     */
    public static class SyncHandler extends Handler {
        private final WeakReference<SSyncTaskBase> mRef;

        public SyncHandler(SSyncTaskBase task) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (mRef == null) {
                return;
            }
            SSyncTaskBase task = mRef.get();
            if (task == null) {
                return;
            }

            switch (msg.what) {
                default:
                    break;

                case MSG_SYNC_FINISHED:
                    break;
            }
        }
    }

    public class WorkerTask implements Runnable {
        private final WeakReference<SSyncTaskBase> mRef;

        public WorkerTask(SSyncTaskBase task) {
            mRef = new WeakReference<>(task);
        }

        @Override
        public void run() {
        }
    }
}
