/*
 * Loads the device's images, videos or both from MediaStore on a background thread and returns
 * them as an SMediaLibrary holding a flat list and a folder grouping. loadInBackground queries
 * each chosen collection through query, which picks the Android Q column set or the legacy one,
 * then groups the combined list with makeFolderList. The lifecycle overrides cache the last result
 * in mMediaLibrary and deliver it again on restart. They also keep a content observer on both
 * collections, so MediaStore changes trigger a reload while the loader is started.
 */
package com.velsadex.slib.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SMediaLibraryLoader extends AsyncTaskLoader<SMediaLibrary> {
    private static final String TAG = "SMediaLibraryLoader";
    private static final boolean DEBUG = false;

    /**
     * The public type values are bit sets over LOAD_IMAGES and LOAD_VIDEOS: 1 and 2 select one
     * collection each, and 3 selects both.
     */
    public static final int LOAD_IMAGES_ONLY = 1;
    public static final int LOAD_VIDEOS_ONLY = 2;
    public static final int LOAD_IMAGES_AND_VIDEOS = 3;

    private static final int LOAD_IMAGES = 1;
    private static final int LOAD_VIDEOS = 2;
    private static final int LOAD_MASK = 3;

    private final Context mContext;
    private int mLoadType;
    private boolean mObserverRegistered = false;
    private SMediaLibrary mMediaLibrary;

    private final Loader<SMediaLibrary>.ForceLoadContentObserver mForceLoadContentObserver =
            new Loader.ForceLoadContentObserver();

    public SMediaLibraryLoader(Context context, int type) {
        super(context);
        mContext = context;
        mLoadType = type;
    }

    @SuppressLint("InlinedApi")
    private List<SMediaInfo> _queryLegacy(Uri collection, SMediaInfo.Type type) {
        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                type == SMediaInfo.Type.IMAGE ? "Orientation" : MediaStore.Files.FileColumns._ID
        };
        List<SMediaInfo> result = new ArrayList<>();
        // Rows come newest-modified first, but only within this one collection.
        String sort = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = getContext().getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sort
        );
        if (cursor == null) return result;
        try {
            final int idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            final int nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            final int pathColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            final int dateAddedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
            final int dateModifiedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            final int mimeTypeColumn =
                    cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            final int orientationColumn =
                    cursor.getColumnIndex("Orientation");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                SMediaInfo info = new SMediaInfo(id);
                info.type = type;
                // Builds the content URI of the single item, such as the collection URI followed
                // by "/42" for id 42.
                info.uri = Uri.withAppendedPath(collection, Long.toString(id));
                info.name = cursor.getString(nameColumn);
                info.relativePath = SFileManager.getFolderPath(cursor.getString(pathColumn));
                info.mimeType = cursor.getString(mimeTypeColumn);
                info.dateModified = cursor.getLong(dateModifiedColumn);
                info.dateTaken = cursor.getLong(dateAddedColumn);
                info.orientation = orientationColumn >= 0 ? cursor.getInt(orientationColumn) : 0;
                result.add(info);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private List<SMediaInfo> _queryQ(Uri collection, SMediaInfo.Type type) {
        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.ORIENTATION
        };
        List<SMediaInfo> result = new ArrayList<>();
        String sort = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = getContext().getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sort
        );
        if (cursor == null) return result;
        try {
            final int idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            final int nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            final int pathColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
            final int dateTakenColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_TAKEN);
            final int dateModifiedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            final int mimeTypeColumn =
                    cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            final int orientationColumn =
                    cursor.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                SMediaInfo info = new SMediaInfo(id);
                info.type = type;
                info.uri = Uri.withAppendedPath(collection, Long.toString(id));
                info.name = cursor.getString(nameColumn);
                // Normalises RELATIVE_PATH to end with one separator, and turns a missing or empty
                // value into the root separator. This matches the trailing-separator form that
                // SMediaLibrary.getMediaInfoList compares folder paths against.
                String rp = cursor.getString(pathColumn);
                if (rp == null || rp.isEmpty()) rp = File.separator;
                else if (!rp.endsWith(File.separator)) rp += File.separator;
                info.relativePath = rp;
                info.mimeType = cursor.getString(mimeTypeColumn);
                info.dateModified = cursor.getLong(dateModifiedColumn);
                info.dateTaken = cursor.getLong(dateTakenColumn);
                info.orientation = cursor.getInt(orientationColumn);
                result.add(info);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Groups media by folder in list order. Each item joins the first existing folder that
     * SMediaFolderInfo.fileInFolder accepts; otherwise a new folder is built from that item.
     * Folders therefore appear in the order of their first item, each item scans all folders found
     * so far, and a null list yields an empty folder list.
     */
    private List<SMediaFolderInfo> makeFolderList(List<SMediaInfo> mediaList) {
        List<SMediaFolderInfo> folderList = new ArrayList<>();
        if (mediaList != null) {
            for (SMediaInfo media : mediaList) {
                SMediaFolderInfo rs = null;
                for (SMediaFolderInfo folder : folderList) {
                    if (SMediaFolderInfo.fileInFolder(mContext, media.relativePath, folder.path)) {
                        rs = folder;
                        break;
                    }
                }
                if (rs == null) {
                    folderList.add(SMediaFolderInfo.fromMediaInfo(mContext, media));
                } else {
                    rs.mediaList.add(media);
                }
            }
        }
        return folderList;
    }

    @SuppressLint("InlinedApi")
    private List<SMediaInfo> query(Uri collection, SMediaInfo.Type type) {
        // The RELATIVE_PATH, DATE_TAKEN and ORIENTATION columns used by _queryQ need API Q, hence
        // the @RequiresApi guard and this version switch.
        if (SBuild.isQ())
            return _queryQ(collection, type);
        else
            return _queryLegacy(collection, type);
    }

    private List<SMediaInfo> queryImages() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SMediaInfo.Type.IMAGE);
    }

    private List<SMediaInfo> queryVideos() {
        return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, SMediaInfo.Type.VIDEO);
    }

    /**
     * Registers an observer to get notifications from the content
     * provider when the data changes.
     */
    private void registerContentObserver() {
        if (!mObserverRegistered) {
            ContentResolver cr = getContext().getContentResolver();
            // Both collections are watched whatever mLoadType selects, and with
            // notifyForDescendants false only changes reported on the collection URIs themselves
            // count. A change calls onContentChanged, which forces a reload while started or marks
            // the content changed for the next onStartLoading.
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                    mForceLoadContentObserver);
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,
                    mForceLoadContentObserver);
            mObserverRegistered = true;
        }
    }

    /**
     * Unregisters the observer which gets notifications from the content
     * provider when the data changes.
     */
    private void unregisterContentObserver() {
        if (mObserverRegistered) {
            mObserverRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(mForceLoadContentObserver);
        }
    }

    @Override
    public void onAbandon() {
        // An abandoned loader stops watching MediaStore but keeps its cached result.
        super.onAbandon();
        unregisterContentObserver();
    }

    @Override
    public void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        mMediaLibrary = null;
        // Stop monitoring for changes.
        unregisterContentObserver();
    }

    @Override
    public void onStartLoading() {
        if (mMediaLibrary != null) {
            // If we currently have a result available, deliver it immediately.
            deliverResult(mMediaLibrary);
        }

        // takeContentChanged picks up a change the observer noted while stopped, so an outdated
        // cached result is followed by a fresh load.
        if (takeContentChanged() || mMediaLibrary == null) {
            forceLoad();
        }

        registerContentObserver();
    }

    @Override
    public void onStopLoading() {
        // Cancels any running background load; the cached result and the observer stay in place.
        cancelLoad();
    }

    /**
     * Delivers the result only while the loader is started and not reset.
     */
    @Override
    public void deliverResult(final SMediaLibrary media) {
        if (isReset()) {
            return;
        }

        // Caches the result even while stopped, so onStartLoading can hand it out again without a
        // new query.
        mMediaLibrary = media;

        if (isStarted()) {
            super.deliverResult(media);
        }
    }

    @NonNull
    @Override
    public SMediaLibrary loadInBackground() {
        // A type with neither bit set, such as 0 or 4, is rewritten to load both collections, and
        // the rewrite persists for later loads.
        if ((mLoadType & LOAD_MASK) == 0) mLoadType = LOAD_IMAGES_AND_VIDEOS;

        ArrayList<SMediaInfo> mediaList = new ArrayList<>();
        // Images are appended before videos, so the combined list is two blocks, each sorted by
        // modification date, rather than one merged order.
        if ((mLoadType & LOAD_IMAGES) == LOAD_IMAGES) mediaList.addAll(queryImages());
        if ((mLoadType & LOAD_VIDEOS) == LOAD_VIDEOS) mediaList.addAll(queryVideos());
        SMediaLibrary result = new SMediaLibrary();
        result.mediaInfoList = mediaList;
        result.mediaFolderList = makeFolderList(mediaList);
        return result;
    }

    private static void log(String msg) {}
}
