/*
 * A singleton that manages the app's local image store. It maps image names to files in a local
 * image directory and a temp directory, copies picked images into them, deletes them, rotates them
 * through EXIF, and writes share bitmaps that it exposes through FileProvider. Background work
 * takes two routes. submitWorkTask runs internal jobs (loading the file list, rotating) one at a
 * time, using a WORKING state and a queue of pending submits. startSaveTask and deleteImages run
 * through SDataTask and show a progress message. mLocImgPath and mLocTempPath stay unset until
 * loadLocImgFiles (started by onStart) finishes its work, so the path-based methods depend on it
 * having run. Gallery picking needs prepareGallery during activity creation, because goGallery
 * launches the launcher that prepareGallery registers.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImagePickerActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.core.SDataTask;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class SImageManager {
    private static final String TAG = SImageManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(final String log) { if (DEBUG) Log.d(TAG, log); }

    /**
     * WORKING is set when a job is submitted, DONE is set by the worker after doWork returns, and
     * IDLE is set once the task reports done.
     */
    public enum State { IDLE, WORKING, DONE }
    public interface DoneCallback {
        void onDone();
    }
    public interface ImageCallback {
        void onDone(String fileName);
    }
    public interface LoadLocImgFilesCallback {
        void onDone(List<String> loadFinishFileNames);
    }
    public interface WorkCallback {
        void doWork();
    }
    public interface SaveShareCallback {
        void onDone(Uri uri);
    }

    /**
     * A sentinel name that imageExists reports as absent without checking the filesystem.
     */
    static final String IMG_NOT_EXIST = "notexist";

    private static SImageManager sInstance = null;

    private String mLocImgPath;
    private String mLocTempPath;
    /**
     * Names of files in the local image directory. Each load replaces the contents, saveImages
     * appends to it, and deleteImages removes from it.
     */
    private final List<String> mLocImgFiles = new ArrayList<>();
    /**
     * Replaced wholesale by load() when the SDataController query answers; check() reads from it.
     */
    private HashMap<String, String> mLocImgFileMap = new HashMap<>();
    /**
     * Result code of the most recent copy into local storage. saveImages reads it after each file
     * to decide whether to record the name.
     */
    private int mLastFileOptResult;
    /**
     * Handoff from the background work in loadLocImgFiles to its done callback, which copies it
     * into mLocImgFiles and then resets it to null.
     */
    private List<String> mLoadFileNames;
    /**
     * Result of the bitmap write in saveShareImage, read afterwards by that method's done
     * callback.
     */
    private int mShareLastErr = 0;

    /**
     * This field and the three below are stored by prepareGallery and read later by goGallery, the
     * picker callbacks and the in-app gallery result handler.
     */
    private boolean mGalIsMultiSel;
    private ActivityResultLauncher<PickVisualMediaRequest> mPickMedia;
    private String mTempSrc;
    private ImageCallback mGalCallback;

    private State mWorkState = State.IDLE;
    private WorkCallback mWorkCallback;
    private DoneCallback mDoneCallback;
    private SAsyncTask mWorkTask;
    /**
     * FIFO of deferred submits. One entry is started each time a job completes.
     */
    private final List<Runnable> mPendingSubmits = new ArrayList<>();

    /**
     * Shared by every submit. It reads mWorkCallback when it runs, so it performs whichever
     * callback the latest submit installed.
     */
    private final Runnable mWorkerRunnable = () -> {
        if (mWorkCallback != null) mWorkCallback.doWork();
        mWorkState = State.DONE;
    };

    /**
     * Created on the first call and reused afterwards, with no locking.
     */
    public static SImageManager getInstance() {
        if (sInstance == null) sInstance = new SImageManager();
        return sInstance;
    }

    private SImageManager() {}

    /**
     * Drops the current task and discards queued submits without running them, then returns to
     * IDLE.
     */
    private void releaseWorkTask() {
        if (mWorkTask != null) {
            mWorkTask.release();
            mWorkTask = null;
        }
        mPendingSubmits.clear();
        mWorkState = State.IDLE;
    }

    private void submitWorkTask(@Nullable WorkCallback workCallback, @Nullable DoneCallback doneCallback) {
        // A submit while another is still WORKING is queued and started once the current one is done.
        if (mWorkState == State.WORKING) {
            mPendingSubmits.add(() -> submitWorkTask(workCallback, doneCallback));
            return;
        }
        // State and callback are set before submitting because the shared worker runnable reads
        // mWorkCallback.
        mWorkState = State.WORKING;
        mWorkCallback = workCallback;
        mWorkTask = new SAsyncTask();
        mWorkTask.submit(mWorkerRunnable, new SAsyncTask.Callback() {
            @Override
            public void done(Object result) {
                // IDLE is set before the callbacks run. If doneCallback submits a new job, that
                // job starts at once, and the dequeued pending submit then finds WORKING and
                // re-queues itself behind it.
                mWorkState = State.IDLE;
                if (doneCallback != null) doneCallback.onDone();
                if (!mPendingSubmits.isEmpty()) mPendingSubmits.remove(0).run();
            }
        });
    }

    /**
     * Draws 12-character random names until one has no existing file in the local image directory.
     */
    private String getRandName() {
        String name;
        String path;
        while (true) {
            name = SText.getRandomString(12);
            path = mLocImgPath + name;
            if (!new File(path).exists()) break;
        }
        return name;
    }

    /**
     * A name with no slash is a bare name inside the local image directory; anything with a slash
     * is treated as a full path. For example, "abc123" gives true and "/sdcard/x.jpg" gives false,
     * while null or empty gives false.
     */
    public static boolean isLocImg(final String name) {
        if (name == null || name.isEmpty()) return false;
        return !name.contains("/");
    }

    public String check(String imgName) {
        return mLocImgFileMap.get(imgName);
    }

    /**
     * Empties the in-memory map and asks SDataController to clear its stored entries as well.
     */
    public void clear() {
        mLocImgFileMap.clear();
        SDataController.major().clearAllPubImgUrls();
    }

    /**
     * Wraps the single name in a list. A null or empty name calls doneCallback immediately without
     * starting a task.
     */
    public void deleteImage(@Nullable SActivityBase activity, final String name, @Nullable DoneCallback doneCallback) {
        if (name == null || name.isEmpty()) {
            if (doneCallback != null) doneCallback.onDone();
            return;
        }
        final List<String> fileList = new ArrayList<>();
        fileList.add(name);
        deleteImages(activity, fileList, doneCallback);
    }

    public void deleteImages(@Nullable SActivityBase activity, final List<String> imgList, @Nullable DoneCallback doneCallback) {
        if (imgList == null || imgList.isEmpty()) {
            if (doneCallback != null) doneCallback.onDone();
            return;
        }
        final String message = activity.getString(R.string.slib_deleting);
        // Deletion happens in the SDataTask work step while the deleting message shows;
        // doneCallback runs in the done step.
        SDataTask.img().show(message).work(() -> {
            for (String name : imgList) {
                SFileManager.deleteFile(mLocImgPath + name);
                // Keeps the cached name list in step with the files on disk.
                mLocImgFiles.remove(name);
            }
            return null;
        }).done((code, obj) -> {
            if (doneCallback != null) doneCallback.onDone();
        }).start(activity);
    }

    /**
     * Resolves the directory from the context rather than from mLocImgPath, so it works before
     * loadLocImgFiles has run. Returns 0 when the inputs are missing or the file does not exist.
     */
    public int getImageRotateDegree(final Context context, final String imgName) {
        String filePath = null;
        if (context != null && imgName != null && !imgName.isEmpty()) {
            String path = SFileManager.getLocalImageDirPath(context) + imgName;
            if (new File(path).exists()) filePath = path;
        }
        if (filePath == null) return 0;
        return SFileManager.getExifDegree(filePath);
    }

    /**
     * Accepts either a bare local name or a full path. For example, "abc" becomes mLocImgPath +
     * "abc", while "/x/y.jpg" is used as is. Returns null when the file is absent.
     */
    public Uri getImgUri(String name) {
        if (name == null || name.isEmpty()) return null;
        if (isLocImg(name)) name = mLocImgPath + name;
        File file = new File(name);
        if (!file.exists()) return null;
        return Uri.fromFile(file);
    }

    /**
     * Unlike getImgUri, this always prefixes the local image directory, even for names that
     * contain a slash.
     */
    public Uri getLocImgUri(String name) {
        if (name == null || name.isEmpty()) return null;
        name = mLocImgPath + name;
        File file = new File(name);
        if (!file.exists()) return null;
        return Uri.fromFile(file);
    }

    public String getLocTempFilePath(String name) {
        // A null name yields the temp directory path itself.
        if (name == null) name = "";
        return mLocTempPath + name;
    }

    public Uri getLocTempUri(String name) {
        if (name == null || name.isEmpty()) return null;
        name = mLocTempPath + name;
        File file = new File(name);
        if (!file.exists()) return null;
        return Uri.fromFile(file);
    }

    /**
     * A name with a slash is returned as a file URI. A bare name becomes a content URI from
     * FileProvider with authority package name + ".fileprovider", which needs a matching provider
     * declared in the manifest. Provider errors are logged and give null.
     */
    public Uri getPublicUri(final Context context, final String imgName) {
        if (!isLocImg(imgName)) {
            File file = new File(imgName);
            if (!file.exists()) return null;
            return Uri.fromFile(file);
        }
        if (context == null || imgName.isEmpty()) return null;
        File imageFile = new File(SFileManager.getLocalImageDirPath(context) + imgName);
        if (imageFile.exists()) {
            try {
                return FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        imageFile);
            } catch (IllegalArgumentException e) {
                log("IllegalArgumentException: " + e.getMessage());
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return null;
    }

    public String getSignatureKey(Uri imageUri) {
        if (imageUri == null || imageUri.getPath() == null) return "";
        int ori = SFileManager.getExifOrientation(imageUri.getPath());
        return imageUri + "exif" + ori;
    }

    /**
     * Same result as getLocImgUri: a file URI under the local image directory, or null if the file
     * is missing.
     */
    public Uri getUri(final String imgName) {
        if (imgName == null || imgName.isEmpty()) return null;
        File file = new File(mLocImgPath + imgName);
        if (file.exists()) return Uri.fromFile(file);
        return null;
    }

    public void goGallery(@Nullable final SActivityBase activity) {
        if (activity == null) return;
        // On Tiramisu, or when storage permission was rejected, uses the system photo picker that
        // prepareGallery registered. Otherwise it falls through to the in-app SGalleryActivity.
        if (SBuild.isTiramisu() || SPermissions.storagePermissionRejected(activity)) {
            if (mPickMedia == null) {
                Log.e(TAG, "FATAL: NEED to call prepareGallery at your OnCreate!");
                return;
            }
            activity.treatNextPopOutAsInternal();
            mPickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
            return;
        }

        /* OLD WAY */
        final int selectLimit = mGalIsMultiSel ? 9 : 1;
        SGalleryActivity.startActivityForResult(activity, selectLimit, 0, null,
                (resultCode, data) -> {
            if (resultCode == SActivityBase.RESULT_CODE_OK && data != null) {
                ArrayList<String> paths = data.getStringArrayListExtra(SGalleryActivity.EXTRA_RESULT_PATH_LIST);
                if (paths == null) return;
                ArrayList<Uri> uris = new ArrayList<>();
                for (String path : paths) {
                    // Paths that fail to parse are logged and skipped, so the others are still
                    // saved.
                    try {
                        uris.add(Uri.parse(path));
                    } catch (Exception e) {
                        log("Exception: " + e);
                    }
                }
                if (uris.size() > 0) {
                    // A single pick is saved into the temp file named mTempSrc, and the callback
                    // gets that name. Multiple picks are saved under random names, and the
                    // callback gets null.
                    if (selectLimit == 1) {
                        saveImage(activity, uris.get(0), mTempSrc, mGalCallback);
                    } else saveImages(activity, uris, () -> {
                        if (mGalCallback != null) mGalCallback.onDone(null);
                    });
                }
            }
        });
    }

    public boolean imageExists(String imgPath) {
        // Names are resolved against mLocImgPath, so a full path will not be found here.
        if (imgPath == null || imgPath.isEmpty() || imgPath.equals(IMG_NOT_EXIST)) return false;
        String path = mLocImgPath + imgPath;
        return new File(path).exists();
    }

    public void load() {
        // Asynchronous: check() returns null for every name until the query answers and replaces
        // the map.
        SDataController.major().queryAllPubImgUrls(locImgFileMap -> mLocImgFileMap = locImgFileMap);
    }

    /**
     * Paths and the file listing are resolved in the background, then the done step copies the
     * names into mLocImgFiles. The callback receives the live list itself.
     */
    public void loadLocImgFiles(SActivityBase activity, LoadLocImgFilesCallback callback) {
        submitWorkTask(() -> {
            mLocImgPath = SFileManager.getLocalImageDirPath(activity);
            mLocTempPath = SFileManager.getLocalTempDirPath(activity);
            mLoadFileNames = SFileManager.getLocalImageFileNames(activity);
            log("loc files: " + mLoadFileNames.size());
        }, () -> {
            if (mLoadFileNames != null) {
                mLocImgFiles.clear();
                mLocImgFiles.addAll(mLoadFileNames);
                mLoadFileNames = null;
            }
            if (callback != null) callback.onDone(mLocImgFiles);
        });
    }

    public void onDestroy() {
        releaseWorkTask();
    }

    public void onStart(SActivityBase activity) {
        // Skipped for SImagePickerActivity; any other activity reloads the local file list on each
        // start.
        if (activity == null || activity instanceof SImagePickerActivity) return;
        loadLocImgFiles(activity, null);
    }

    /**
     * Must run while the activity is being created, because AndroidX requires
     * registerForActivityResult before the activity is started. A null or empty tempSrc falls back
     * to "temp_src".
     */
    public void prepareGallery(final SActivityBase activity,
                               final boolean isMultiSel, final String tempSrc, final ImageCallback doneCallback) {
        if (activity == null) return;
        String srcName = tempSrc;
        if (srcName == null || srcName.isEmpty()) srcName = "temp_src";
        mGalIsMultiSel = isMultiSel;
        mTempSrc = srcName;
        mGalCallback = doneCallback;
        if (isMultiSel) {
            // In multi-select mode each picked URI is saved under a random name, and the callback
            // gets null.
            mPickMedia = activity.registerForActivityResult(
                    new ActivityResultContracts.PickMultipleVisualMedia(),
                    uris -> {
                        if (uris != null && !uris.isEmpty()) {
                            saveImages(activity, uris, () -> {
                                if (doneCallback != null) doneCallback.onDone(null);
                            });
                        }
                    });
            return;
        }
        mPickMedia = activity.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    if (uri != null) {
                        // Reads mTempSrc when the result arrives, so a later prepareGallery call
                        // changes the target file name.
                        saveImage(activity, uri, mTempSrc, doneCallback);
                    }
                });
    }

    /**
     * Passes 90 to SFileManager.setExifOrientation for the named local file. If the name is
     * missing or the file is absent, the work ends quietly and doneCallback still runs.
     */
    public void rotateImage(String imgName, DoneCallback doneCallback) {
        submitWorkTask(() -> {
            String path = null;
            if (imgName != null && !imgName.isEmpty()) {
                String filePath = mLocImgPath + imgName;
                if (new File(filePath).exists()) path = filePath;
            }
            if (path == null) return;
            SFileManager.setExifOrientation(path, 90);
        }, doneCallback);
    }

    /**
     * With no temp name, the image is stored under a fresh random name in the local image
     * directory.
     */
    public void saveImage(final SActivityBase activity,
                          final Uri uri, @Nullable final ImageCallback doneCallback) {
        saveImage(activity, uri, null, doneCallback);
    }

    private void saveImage(final SActivityBase activity,
                           final Uri uri, final String tempSrc, final ImageCallback doneCallback) {
        if (activity == null || uri == null) return;
        String name;
        String path;
        // A temp name always writes to the same temp file, so each pick overwrites the previous
        // one. The callback receives the name even when the copy failed; the code in
        // mLastFileOptResult shows the outcome. This path does not add the name to mLocImgFiles.
        if (tempSrc != null && !tempSrc.isEmpty()) {
            name = tempSrc;
            path = mLocTempPath + tempSrc;
        } else {
            name = getRandName();
            path = mLocImgPath + name;
        }
        final String finalName = name;
        startSaveTask(activity, () -> mLastFileOptResult = SFileManager.copyImageToLocal(activity, path, uri),
                () -> {
            if (doneCallback != null) doneCallback.onDone(finalName);
        });
    }

    /**
     * Copies each URI under a fresh random name. Only copies returning RES_OK are added to
     * mLocImgFiles. Empty input calls doneCallback at once.
     */
    private void saveImages(final SActivityBase activity,
                            final List<Uri> uris, @Nullable final DoneCallback doneCallback) {
        if (activity == null || uris == null || uris.isEmpty()) {
            if (doneCallback != null) doneCallback.onDone();
            return;
        }
        startSaveTask(activity, () -> {
            for (Uri uri : uris) {
                String name = getRandName();
                mLastFileOptResult = SFileManager.copyImageToLocal(activity, mLocImgPath + name, uri);
                if (mLastFileOptResult == SFileManager.RES_OK) mLocImgFiles.add(name);
            }
        }, doneCallback);
    }

    /**
     * Writes the bitmap into the share directory, then builds a FileProvider content URI for it.
     * The bitmap is recycled only after the URI is obtained, so the caller must not use it after a
     * non-null result. Every failure gives the callback null.
     */
    public void saveShareImage(final SActivityBase activity,
                               final Bitmap bitmap, final SaveShareCallback doneCallback) {
        String shareDirPath = null;
        if (activity != null && bitmap != null) shareDirPath = SFileManager.getShareImageDirPath(activity);
        if (shareDirPath == null || shareDirPath.isEmpty()) {
            if (doneCallback != null) doneCallback.onDone(null);
            return;
        }
        // The time suffix keeps successive share files from reusing one name.
        final String path = shareDirPath + "share_img." + STimestamp.getTimeSuffix();
        startSaveTask(activity, () -> mShareLastErr = SFileManager.saveImageFile(path, bitmap, 90, true),
                () -> {
            Uri uri = null;
            if (mShareLastErr == SFileManager.RES_OK) {
                File file = new File(path);
                if (file.exists()) {
                    try {
                        uri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileprovider",
                                file);
                        bitmap.recycle();
                    } catch (IllegalArgumentException e) {
                        log("IllegalArgumentException: " + e.getMessage());
                    } catch (Exception e) {
                        log("Exception: " + e);
                    }
                }
            }
            if (doneCallback != null) doneCallback.onDone(uri);
        });
    }

    /**
     * With a null activity nothing runs and doneCallback is never called. Otherwise work and done
     * run through SDataTask while the saving message shows.
     */
    public void startSaveTask(@Nullable final SActivityBase activity, @Nullable final WorkCallback workCallback, @Nullable final DoneCallback doneCallback) {
        if (activity == null) return;
        final String message = activity.getString(R.string.slib_saving);
        SDataTask.img().show(message).work(() -> {
            if (workCallback != null) workCallback.doWork();
            return null;
        }).done((code, obj) -> {
            if (doneCallback != null) doneCallback.onDone();
        }).start(activity);
    }
}
