/*
 * Groups media items by relative path. fromMediaInfo seeds a folder from one item, copying its
 * path and dates and starting the list with that item. getName returns the last path segment, and
 * fileInFolder compares a path against a folder path.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SMediaFolderInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaFolderInfo";

    public String path;
    public long dateModified;
    public long dateTaken;
    public List<SMediaInfo> mediaList;

    public static SMediaFolderInfo fromMediaInfo(Context context, SMediaInfo mediaInfo) {
        SMediaFolderInfo mediaFolderInfo = new SMediaFolderInfo();
        mediaFolderInfo.path = mediaInfo.relativePath;
        mediaFolderInfo.dateModified = mediaInfo.dateModified;
        mediaFolderInfo.dateTaken = mediaInfo.dateTaken;
        mediaFolderInfo.mediaList = new ArrayList<>();
        mediaFolderInfo.mediaList.add(mediaInfo);
        return mediaFolderInfo;
    }

    public String getName() {
        String s = path;
        // First drops one trailing separator, so "DCIM/Camera/" gives "Camera"; path must be
        // non-null.
        if (s.endsWith(File.separator)) {
            s = s.substring(0, s.length() - File.separator.length());
        }
        return s.substring(s.lastIndexOf(File.separator) + 1);
    }

    public static boolean fileInFolder(Context context, String itemPath, String folderPath) {
        // An empty folder path matches every item.
        if (folderPath.isEmpty()) {
            return true;
        }
        // make sure the folder path ends with a separator
        String path = folderPath;
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        // This is an equality test, not a prefix test, so "DCIM/Camera/x" against "DCIM/Camera" is
        // false.
        return itemPath.equals(path);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, System.currentTimeMillis() + ": " + msg);
        }
    }
}
