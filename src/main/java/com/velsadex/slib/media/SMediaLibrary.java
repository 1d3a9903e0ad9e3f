/*
 * Holds a loaded media list and its grouping into folders, and looks up the media of one folder by
 * path.
 */
package com.velsadex.slib.media;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import java.io.File;
import java.util.List;

public class SMediaLibrary {
    private static final String TAG = "SMediaLibrary";
    private static final boolean DEBUG = false;

    public List<SMediaInfo> mediaInfoList;
    public List<SMediaFolderInfo> mediaFolderList;

    public List<SMediaInfo> getMediaInfoList(String folder) {
        if (folder == null || folder.isEmpty()) return mediaInfoList;
        String path = folder;
        // Folder paths end with a separator, so "DCIM/Camera" matches "DCIM/Camera/". No match
        // returns null, while a null or empty folder returns the whole list.
        if (!path.endsWith(File.separator)) path += File.separator;
        for (SMediaFolderInfo folderInfo : mediaFolderList) {
            if (folderInfo.path.equals(path)) return folderInfo.mediaList;
        }
        return null;
    }

    private static void log(String msg) {}
}
