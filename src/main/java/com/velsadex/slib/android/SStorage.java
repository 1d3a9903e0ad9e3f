/*
 * Lets a host activity pick or create a document with the system document picker, then streams
 * bytes to and from it on a background thread. openFile or createFile stores the EventHandler and
 * launches the picker. mResultCallback receives the chosen Uri, reports onOpened, starts a
 * HandlerThread, posts a WorkerTask and opens the waiting window. WorkerTask opens the Uri in
 * read-write mode. It first pulls read buffers until end of stream or a null buffer, then asks for
 * write chunks until one is null, and finally posts a MainTask through mMainHandler. MainTask
 * closes the waiting window and reports onClosed or onError; onDestroy removes a pending task and
 * quits the worker thread.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.SWaitingWindow;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class SStorage {
    private static final boolean DEBUG = false;
    private static final String TAG = "SStorage";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Every callback here only logs by default, and getReadBuffer and getWriteBytes return null,
     * which makes the worker skip the read and write phases entirely.
     */
    public static abstract class EventHandler {
        /**
         * When saf finished.
         * @param storage SStorage object
         * @param uri The finished uri. (Null if fail)
         */
        public void onOpened(SStorage storage, Uri uri) {
            log("onOpened " + (uri == null ? "failed." :  uri.toString()));
        }

        /**
         * Called before each read: returning a non-null buffer keeps the read loop going, and
         * returning null ends it.
         */
        public byte[] getReadBuffer() {
            log("getReadBuffer");
            return null;
        }

        /**
         * offset is the total number of bytes already written in this transfer, so it is 0 first
         * and 4096 after one 4096-byte chunk; returning null ends writing.
         */
        public byte[] getWriteBytes(int offset) {
            log("getWriteBytes");
            return null;
        }

        /**
         * readSize is the count returned by FileInputStream.read and may be smaller than
         * buffer.length, so only the first readSize bytes hold new data.
         */
        public void onReadBytes(byte[] buffer, int readSize) {
            log("onReadBytes");
        }

        public void onClosed(SStorage storage) {
            log("onClosed");
        }

        public void onError(SStorage storage, Uri uri) {
            log("onError");
        }
    }

    /**
     * Holds the SStorage through a weak reference so a queued task does not keep it alive; with no
     * Uri, a collected SStorage or no host, run returns without posting any result.
     */
    public static class WorkerTask implements Runnable {
        private final WeakReference<SStorage> mRef;
        private final Uri mUri;

        public WorkerTask(SStorage hold, Uri uri) {
            mRef = new WeakReference<>(hold);
            mUri = uri;
        }

        @Override
        public void run() {
            if (mUri == null) return;

            final SStorage hold = mRef.get();
            if (hold == null) return;
            if (hold.mHost == null) return;

            ParcelFileDescriptor pfd = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;

            try {
                // Both streams share one descriptor opened in "rw" mode; if opening throws or
                // yields null, both streams stay null and the result stays "failed".
                pfd = hold.mHost.getContentResolver().openFileDescriptor(mUri, "rw");
                if (pfd != null) {
                    fis = new FileInputStream(pfd.getFileDescriptor());
                    fos = new FileOutputStream(pfd.getFileDescriptor());
                }
            } catch (Exception e) {
                log("Exception: " + e);
            }

            int pos;
            byte[] readBuffer = null;
            byte[] writeBuffer = null;
            // Stays "failed" unless the write stream exists and both closes in the write phase
            // succeed; a successful read phase alone does not change it.
            String result = "failed";
            // Set once any read, write or close step fails
            String error = null;

            if (fis != null) {
                try {
                    do {
                        if (hold.mEventHandler != null)
                            readBuffer = hold.mEventHandler.getReadBuffer();
                        if (readBuffer != null) {
                            int size = fis.read(readBuffer);
                            log("Fis read " + size);
                            // A negative count means end of stream and leaves the loop without
                            // calling onReadBytes.
                            if (size < 0) break;
                            if (hold.mEventHandler != null)
                                hold.mEventHandler.onReadBytes(readBuffer, size);
                        }
                    } while (readBuffer != null);
                } catch (Exception e) {
                    log("Exception: " + e);
                    // A read failure is recorded, but closing and the write phase still run below.
                    error = "failed";
                }

                try {
                    fis.close();
                } catch (Exception e) {
                    log("Exception: " + e);
                    error = "failed";
                }
            }

            if (fos != null) {
                pos = 0;
                try {
                    do {
                        if (hold.mEventHandler != null)
                            writeBuffer = hold.mEventHandler.getWriteBytes(pos);
                        else writeBuffer = null;
                        if (writeBuffer != null) {
                            fos.write(writeBuffer);
                            // pos sums the bytes written so far and becomes the next offset, so
                            // chunks of 10 and 6 bytes give offsets 0, 10 and then 16.
                            pos += writeBuffer.length;
                        }
                    } while (writeBuffer != null);
                } catch (Exception e) {
                    log("Exception: " + e);
                    error = "failed";
                }
                try {
                    fos.close();
                    if (pfd != null) pfd.close();
                    // Reached only if both closes succeed: an earlier read or write error carries
                    // over, otherwise the result becomes "done".
                    result = error == null ? "done" : error;
                } catch (Exception e) {
                    log("Exception: " + e);
                }
            }

            // Posted on every path past the early returns, including failures, so MainTask can
            // close the waiting window.
            hold.mMainHandler.post(new SStorage.MainTask(hold, result, mUri));
        }
    }

    /**
     * Only the exact string "done" leads to onClosed; any other result reaches onError together
     * with the Uri.
     */
    public static class MainTask implements Runnable {
        private final WeakReference<SStorage> mRef;
        private final String mResult;
        private final Uri mUri;

        public MainTask(SStorage hold, String result, Uri uri) {
            mRef = new WeakReference<>(hold);
            mResult = result;
            mUri = uri;
        }

        @Override
        public void run() {
            log("RESULT: " + mResult);
            final SStorage hold = mRef.get();
            if (hold == null) return;
            hold.closeWaitingWindow();
            if (hold.mEventHandler != null) {
                if (mResult.equals("done")) hold.mEventHandler.onClosed(hold);
                else hold.mEventHandler.onError(hold, mUri);
            }
        }
    }

    private final SActivityBase mHost;
    private SWaitingWindow mWaitingWindow;
    private final SHandler mMainHandler;

    /**
     * vgParent may be null, in which case no waiting window is shown during transfers.
     */
    public SStorage(SActivityBase host, ViewGroup vgParent) {
        mHost = host;
        if (vgParent != null) mWaitingWindow = new SWaitingWindow(vgParent, 1);
        mMainHandler = new SHandler();
    }

    private void closeWaitingWindow() {
        if (mWaitingWindow != null) mWaitingWindow.close();
    }

    private Handler mWorkerHandler;
    private Runnable mWorkerTask;
    private HandlerThread mWorkerThread;

    private EventHandler mEventHandler;
    /**
     * openFile and createFile share this picker result handler. A cancelled or failed pick reports
     * onOpened with a null Uri, while an OK result that carries no Uri reports onError with null.
     */
    private final SResultCallback mResultCallback = (int result, Intent data) -> {
        SActivityBase host = getHost();
        if (host == null) return;
        if (result == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                if (mEventHandler != null) mEventHandler.onOpened(SStorage.this, uri);
                // The worker thread is created once and reused for later picks, but each pick
                // replaces the Handler and task references that onDestroy uses.
                if (mWorkerThread == null) {
                    mWorkerThread = new HandlerThread("saf");
                    mWorkerThread.start();
                }
                mWorkerHandler = new Handler(mWorkerThread.getLooper());
                mWorkerTask = new WorkerTask(SStorage.this, uri);
                mWorkerHandler.post(mWorkerTask);
                String msg = host.getString(R.string.slib_please_wait);
                if (mWaitingWindow != null) mWaitingWindow.open(host, msg);
            } else {
                if (mEventHandler != null) mEventHandler.onError(SStorage.this, null);
            }
        } else {
            if (mEventHandler != null) mEventHandler.onOpened(SStorage.this, null);
        }
    };

    public void createFile(String mimeType, String fileName, EventHandler handler) {
        if (mHost == null) return;

        String type = mimeType;
        if (type == null || type.isEmpty()) type = "*/*";
        // The handler is kept on the instance, so a second call before a transfer ends changes the
        // handler the running worker calls.
        mEventHandler = handler;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        // EXTRA_TITLE gives the create-document picker its suggested file name.
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        mHost.startActivityForResult(intent, mResultCallback);
    }

    public SActivityBase getHost() {
        return mHost;
    }

    public void onDestroy() {
        if (mWorkerHandler != null) {
            // Removes the task only if it has not started; a task already running continues and
            // may still post its MainTask.
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            // quitSafely lets messages already due finish before the looper stops.
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    public void onPause() {
        // Only the waiting window is closed; a transfer in progress keeps running on the worker
        // thread.
        closeWaitingWindow();
    }

    public void openFile(String mimeType, EventHandler handler) {
        if (mHost == null) return;

        String type = mimeType;
        if (type == null || type.isEmpty()) type = "*/*";
        mEventHandler = handler;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);

        mHost.startActivityForResult(intent, mResultCallback);
    }
}
