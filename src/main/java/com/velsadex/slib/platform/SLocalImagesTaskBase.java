/*
 * Maps cloud image URLs to copies kept in the app's local image directory, with a URL-to-file-name
 * map persisted through SDCBase. The parse methods look up existing copies on the caller's thread.
 * start copies a whole list on a background HandlerThread, then posts the result list to
 * TaskHandler, which passes it to onResult. init must run before start so the handler exists, and
 * release stops the worker thread. When SConfigsBase.needCopyPics() is false, every entry point
 * returns at once without copying.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SLocalImagesTaskBase {
    private static final String TAG = "SLocalImagesTaskBase";
    private static final boolean DEBUG = false;

    /**
     * Holds the task only weakly, so a pending message does not keep it alive; messages arriving
     * after it is collected are dropped.
     */
    public static class TaskHandler extends SHandler {
        private final WeakReference<SLocalImagesTaskBase> mRef;

        public TaskHandler(SLocalImagesTaskBase o) {
            mRef = new WeakReference<>(o);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final SLocalImagesTaskBase o = mRef.get();
            if (o == null) return;

            switch (msg.what) {
                case MSG_COPY_FINISHED:
                    log("=== MSG_COPY_FINISHED");
                    // The delivered list has the same order and length as the list passed to start,
                    // with the original URL kept where a copy failed.
                    @SuppressWarnings("unchecked")
                    final List<String> res = (List<String>) msg.obj;
                    o.onResult(res);
                    break;
            }
        }
    }

    private static final int MSG_COPY_STARTED = 1;
    private static final int MSG_COPY_FINISHED = 2;

    /**
     * The list given to the latest start call, kept by reference and read later by the worker
     * thread.
     */
    private List<String> mImgList;
    /**
     * Remote URL to generated local file name (a name, not a full path); loaded lazily by any
     * method that finds it null.
     */
    private HashMap<String, String> mLocalImgs;

    private TaskHandler mTaskHandler;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Runnable mWorkerTask;

    private final Context mContext;
    private final SDCBase mDc;

    public SLocalImagesTaskBase(Context context, SDCBase dc) {
        mContext = context;
        mDc = dc;
    }

    /**
     * 获取本地图片的绝对路径
     * @param loc 本地图片在app的本地存储位置
     * @return 本地图片存储路径
     */
    private String locImgPath(String loc) {
        return SFileManager.getLocalDirImagePath(mContext, loc);
    }

    private boolean fileExists(String path) {
        if (path == null) return false;
        final File file = new File(path);
        return file.exists();
    }

    /**
     * Writes the same entry to memory and to the persisted store, so later loads see the new copy.
     */
    private void locImgUpdate(String remote, String loc) {
        if (mLocalImgs == null) {
            mLocalImgs = mDc.locImgLoad();
        }
        mLocalImgs.put(remote, loc);
        mDc.locImgUpdate(remote, loc);
    }

    /**
     * 创建后需要调用该初始化方法
     */
    public void init() {
        log("init");

        mTaskHandler = new TaskHandler(this);
        mLocalImgs = mDc.locImgLoad();
    }

    /**
     * 页面退出时需要调用该反初始化方法
     */
    public void release() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    /**
     * Reuses one worker thread, removes any task that has not started yet, and posts a fresh task
     * after 10 ms. A task that is already running is not interrupted.
     */
    private void start() {
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread("scp");
            mWorkerThread.start();
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }

        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mWorkerTask = new WorkerTask(this);
        mWorkerHandler.postDelayed(mWorkerTask, 10);
    }

    /**
     * 根据云端URL获取本地图片路径
     * @param cloudUrl 云端图片URL
     * @return 本地图片路径（如无有效本地图片，则返回null，需要根据返回结果做逻辑处理）
     */
    public String parse(String cloudUrl) {
        // A null result tells the caller to keep using the cloud URL.
        if (!SConfigsBase.needCopyPics()) {
            return null;
        }

        String loc = null;

        if (cloudUrl != null && !cloudUrl.isEmpty()) {
            if (mLocalImgs == null) {
                mLocalImgs = mDc.locImgLoad();
            }

            loc = mLocalImgs.get(cloudUrl);
            log("parse: img " + cloudUrl);
            log("parse: loc " + loc);
            String cp = locImgPath(loc);
            log("parse: path " + cp);

            // A stored name whose file has since been deleted counts as missing; on a hit the full
            // path is returned, not the stored name.
            if (loc == null || !fileExists(cp)) {
                loc = null;
            } else {
                loc = cp;
            }
        }

        return loc;
    }

    /**
     * 启动批量复制图片的任务
     * @param cloudImgList 远程图片列表
     */
    public void start(List<String> cloudImgList) {
        // When copying is disabled, no task runs and onResult is never called.
        if (!SConfigsBase.needCopyPics()) {
            return;
        }

        mImgList = cloudImgList;

        start();
    }

    /**
     * 批量获取本地图片路径
     * @param cloudImgList 远程图片列表 （1.如远程图片有效，直接替换为本地图片路径；2.如远程图片无效，则保留不变；3.如需要立刻确定所有图片的有效性，可在调用后判断返回结果是否大于0）
     * @return 远程图片无效列表
     */
    public List<String> parse(List<String> cloudImgList) {
        // The list is rewritten in place. For example, with ["a", "b"] where only "a" has a local
        // file, the list becomes [path of a, "b"] and the method returns ["b"].
        ArrayList<String> ret = new ArrayList<>();

        // When copying is disabled, the empty return looks the same as "all resolved", even though
        // nothing was replaced.
        if (!SConfigsBase.needCopyPics()) {
            return ret;
        }

        if (cloudImgList != null && cloudImgList.size() > 0) {
            for (int i = 0; i < cloudImgList.size(); i++) {
                final String remote = cloudImgList.get(i);
                if (mLocalImgs == null) {
                    mLocalImgs = mDc.locImgLoad();
                }
                String loc = mLocalImgs.get(remote);
                log("parse: img " + remote);
                log("parse: loc " + loc);
                String cp = locImgPath(loc);
                log("parse: path " + cp);

                if (loc != null && fileExists(cp)) {
                    cloudImgList.set(i, cp);
                } else {
                    ret.add(remote);
                }
            }
        }

        return ret;
    }

    public abstract void onResult(List<String> locImgList);

    public static class WorkerTask implements Runnable {
        private final WeakReference<SLocalImagesTaskBase> mRef;

        public WorkerTask(SLocalImagesTaskBase o) {
            mRef = new WeakReference<>(o);
        }

        /**
         * Picks a random 12-character name, retrying until no file has that name. A source
         * starting with "/" is copied as a file path; anything else is parsed as a Uri and copied
         * through the context. Returns the new name only when the copy reports RES_OK, and null
         * otherwise.
         */
        private String fileCopy(SLocalImagesTaskBase o, String src) {
            if (src == null || src.isEmpty()) return null;

            String name, path;
            do {
                name = SText.getRandomString(12);
                path = o.locImgPath(name);
            } while (o.fileExists(path));

            if (src.indexOf("/") == 0) {
                if (!o.fileExists(src)) return null;
                log("fileCopy: " + src);
                log("Copy File: " + path);
                int err = SFileManager.copyImage(path, src);
                if (err == SFileManager.RES_OK) {
                    return name;
                } else {
                    log("Copy Failed: " + err);
                }
            } else {
                Uri uri = Uri.parse(src);
                int err = SFileManager.copyImage(o.mContext, path, uri);
                if (err == SFileManager.RES_OK) {
                    return name;
                } else {
                    log("Copy Failed: " + err);
                }
            }
            return null;
        }

        /**
         * Reuses an existing copy if its file is still present; otherwise it copies and records
         * the result. On failure it returns the input URL, so each input yields exactly one output
         * entry.
         */
        private String job(SLocalImagesTaskBase o, String cloudUrl) {
            if (o.mLocalImgs == null) {
                o.mLocalImgs = o.mDc.locImgLoad();
            }
            String loc = o.mLocalImgs.get(cloudUrl);
            if (loc != null && o.fileExists(o.locImgPath(loc))) {
                return loc;
            }

            loc = fileCopy(o, cloudUrl);
            if (loc != null) {
                o.locImgUpdate(cloudUrl, loc);
            } else {
                loc = cloudUrl;
            }
            return loc;
        }

        @Override
        public void run() {
            final SLocalImagesTaskBase o = mRef.get();
            if (o == null) return;

            log("WorkerTask Handling start");
            try {
                // TaskHandler's switch has no case for MSG_COPY_STARTED, so it has no effect
                // there.
                Message msg = Message.obtain(o.mTaskHandler, MSG_COPY_STARTED, 0, 0);
                if (msg != null) msg.sendToTarget();
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            // A new result list is built on the worker thread for each run and handed to the
            // handler thread with MSG_COPY_FINISHED.
            final List<String> res = new ArrayList<>();
            if (o.mImgList != null) {
                for (String url : o.mImgList) {
                    String loc = job(o, url);
                    res.add(loc);
                }
            }

            try {
                // The message carries the whole list, so onResult runs on the handler's thread and
                // not on the worker thread.
                Message msg = Message.obtain(o.mTaskHandler, MSG_COPY_FINISHED, res);
                if (msg != null) msg.sendToTarget();
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            log("WorkerTask Handling end");
        }
    }

    private static void log(String text) {
        if (DEBUG) Log.d(TAG, text);
    }
}
