/*
 * Provides static helpers for image files on Android: paths in the app's external files
 * directories, existence, date and aspect checks for images, byte copies and downscaled copies,
 * saving bitmaps as PNG or JPEG, and reading or writing EXIF orientation. imageExists,
 * getBitmapAspectRatio, getFileLastModified and getImageOrientation treat a string that starts
 * with the file separator as a local file and any other string as a content uri. Several uri
 * lookups take the uri's last path segment as a MediaStore _ID and query the external images table
 * instead of the uri itself. copyImageToLocal links the parts: it sizes the source with
 * getImageMetadata or a bounds-only decode, then either resamples and saves through saveImageFile
 * or falls back to the byte copy in copyImage. Failures come back as the negative RES_ codes,
 * null, 0 or false, with exceptions caught in many places and reported only through log.
 */
package com.velsadex.slib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.velsadex.slib.android.SBuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SFileManager {
    private static final String TAG = "SFileManager";
    /**
     * Result codes of the copy, save and delete methods: RES_OK is 0 and every failure code is
     * negative, so callers can test for a result below zero.
     */
    public static final int RES_OK = 0;
    public static final int RES_IO_ERROR = -1;
    public static final int RES_ACCESS_DENIED = -2;
    public static final int RES_FILE_NOT_FOUND = -3;
    public static final int RES_FILE_ALREADY_EXISTS = -4;
    public static final int RES_FILE_OPERATION_FAILED = -5;
    public static final int RES_WRONG_FILE_PATH = -6;
    public static final int RES_MKDIR_FAILED = -7;

    /**
     * Subdirectory names passed to getExternalFilesDir; PICTURES_DIR is also the folder whose
     * entries getLocalImageFileNames lists and copyPic writes into.
     */
    public static final String PICTURES_DIR = "Pictures";
    public static final String SHARE_DIR = "Share";
    public static final String TEMP_DIR = "Temp";

    private static final boolean DEBUG = false;

    /**
     * Width, height and byte size of an image, as read by getImageMetadata and consumed by
     * copyImageToLocal.
     */
    public static class ImageMetadata {
        public final int width;
        public final int height;
        public final long size;

        public ImageMetadata(final int width, final int height, final long size) {
            this.width = width;
            this.height = height;
            this.size = size;
        }
        /**
         * An image counts as empty only when it lacks positive dimensions and also has no positive
         * size; for example 0 x 0 with size 100 is not empty, so copyImageToLocal still works from
         * the size alone.
         */
        public boolean isEmpty() {
            return (width <= 0 || height<= 0) && size <= 0;
        }
    }

    /**
     * Messages reach SLog.iv only when DEBUG is true; with DEBUG false as set, every log call in
     * this class produces no output.
     */
    private static void log(String msg) {
        if (DEBUG) SLog.iv(TAG, msg);
    }

    public static boolean needStoragePermission(final String path) {
        return path != null && path.indexOf(File.separatorChar) > 0;
    }

    /**
     * Queries the DATA column for the uri and returns its string from the first row. A provider
     * without that column makes getColumnIndexOrThrow throw out of this method; the finally block
     * still closes the cursor.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) return cursor.getString(column_index);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        // "" is returned when the resolver gives no cursor or no row.
        return "";
    }

    /**
     * Scales down by the larger overshoot ratio, so both sides fit while the aspect ratio is kept,
     * and never scales up. For example 2000 x 1000 into 1000 x 1000 gives scale max(2, 1) = 2 and
     * a 1000 x 500 result. A bitmap that already fits is returned as the same instance; otherwise
     * a new bitmap with each side at least 1 pixel is returned and the input is left as it is.
     */
    public static Bitmap getFitBitmap(final Bitmap old, final float maxWidth, final float maxHeight) {
        float scale = 1;
        float w = old.getWidth();
        float h = old.getHeight();
        if (w > maxWidth || h > maxHeight) {
            scale = Math.max(w / maxWidth, h / maxHeight);
        }
        if (scale == 1) return old;
        return Bitmap.createScaledBitmap(old, Math.max(1, Math.round(w / scale)),
                Math.max(1, Math.round(h / scale)), true);
    }

    /**
     * Returns the directory path with a trailing separator so a file name can be appended
     * directly, or null with no context or when getExternalFilesDir returns null, as it does when
     * shared storage is not available.
     */
    @Nullable
    public static String getLocalDirPath(final Context cxt, final String dir) {
        if (cxt == null) return null;
        File filesDir = cxt.getExternalFilesDir(dir);
        if (filesDir == null) return null;
        return filesDir.getPath() + File.separatorChar;
    }

    @Nullable
    public static String getLocalImageDirPath(final Context cxt) {
        return getLocalDirPath(cxt, PICTURES_DIR);
    }

    @Nullable
    public static String getShareImageDirPath(final Context cxt) {
        return getLocalDirPath(cxt, SHARE_DIR);
    }

    @Nullable
    public static String getLocalTempDirPath(final Context cxt) {
        return getLocalDirPath(cxt, TEMP_DIR);
    }

    /**
     * Lists entry names in the Pictures directory, newest first; an empty list is returned for a
     * null context, a missing directory or a failed listFiles. Only names are returned, so callers
     * rebuild full paths with getPrivateImagePath or getLocalDirImagePath.
     */
    public static List<String> getLocalImageFileNames(final Context cxt) {
        ArrayList<String> result = new ArrayList<>();
        if (cxt == null) return result;

        final File dir = cxt.getExternalFilesDir(SFileManager.PICTURES_DIR);
        if (dir == null) return result;

        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (f1, f2) -> {
                // With SBuild.isOreo() true, creation times are compared in descending order and
                // files whose time cannot be read sort after those that have one; otherwise
                // lastModified is compared, also newest first.
                if (SBuild.isOreo()) {
                    FileTime f1time = getFileCreationTime(f1);
                    FileTime f2time = getFileCreationTime(f2);
                    if (f1time != null && f2time != null) return f2time.compareTo(f1time);
                    if (f1time == null && f2time != null) return 1;
                    if (f1time != null) return -1;
                    return 0;
                } else {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            }); //list by date created, latest first
            for (File file : files) {
                result.add(file.getName());
            }
        }
        return result;
    }

    /**
     * Builds the path of a file in the Pictures directory without checking that it exists; null
     * for a null context, a null or empty name, or an unavailable directory.
     */
    public static String getPrivateImagePath(final Context cxt, final String fileName) {
        if (cxt == null || fileName ==  null || fileName.isEmpty()) return null;
        File filesDir = cxt.getExternalFilesDir(SFileManager.PICTURES_DIR);
        if (filesDir == null) return null;
        String path = new File(filesDir, fileName).getPath();
        log("getPrivateImagePath path: " + path);
        return path;
    }

    /**
     * Same directory as getPrivateImagePath, but the name is joined with a plain separator instead
     * of through the File constructor.
     */
    public static String getLocalDirImagePath(final Context cxt, final String fileName) {
        if (cxt == null || fileName ==  null || fileName.isEmpty()) return null;
        File filesDir = cxt.getExternalFilesDir(SFileManager.PICTURES_DIR);
        if (filesDir == null) return null;
        return filesDir.getPath() + File.separatorChar + fileName;
    }

    //a local path is checked on the file system, anything else is looked up as a content uri
    public static boolean imageExists(@Nullable final Context cxt, final String pathOrUri) {
        if (pathOrUri == null || pathOrUri.isEmpty()) return false;
        if (pathOrUri.indexOf(File.separatorChar) == 0) {
            return new File(pathOrUri).exists(); //Local file
        }
        if (cxt == null) return false;
        return imageExists(cxt, Uri.parse(pathOrUri));
    }

    public static boolean imageExists(@Nullable final Context cxt, @Nullable final Uri uri) {
        if (cxt == null || uri == null) return false;
        // With SBuild.isQ() true the check is only a MediaStore row lookup; otherwise the DATA
        // path of the row is also checked on disk.
        if (SBuild.isQ()) {
            return _imageExists(cxt, uri);
        }
        return _imageExistsLegacy(cxt, uri);
    }

    /**
     * The result is height over width as the image is shown: for an EXIF rotation of 90 or 270 the
     * stored width over height, otherwise the stored height over width. For example a stored 4000
     * x 3000 image gives 0.75, and about 1.33 when rotated by 90. Zero is returned for empty
     * input, no context, no matching row or a zero divisor.
     */
    public static float getBitmapAspectRatio(@Nullable final Context cxt, final String pathOrUri) {
        if (pathOrUri == null || pathOrUri.isEmpty()) return 0;
        if (pathOrUri.indexOf(File.separatorChar) == 0) {
            return getLocalBitmapAspectRatio(cxt, pathOrUri); //Local file
        }
        if (cxt == null) return 0;
        String[] pathParts = pathOrUri.split(File.separator);
        if (pathParts.length > 0) {
            String fileName = pathParts[pathParts.length - 1];
            String[] projection = {
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT};
            String selection = MediaStore.MediaColumns._ID + "=?";
            String[] selectionArgs = {fileName};

            Cursor cursor = null;
            try {
                cursor = cxt.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    int widthCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                    int heightCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                    int width = cursor.getInt(widthCol);
                    int height = cursor.getInt(heightCol);
                    // The orientation is read from the full uri string, which getImageOrientation
                    // opens through the content resolver.
                    int o = getImageOrientation(cxt, pathOrUri);
                    if (o > 0 && o != 180) {
                        if (height == 0) return 0;
                        return (float) width / (float) height;
                    } else {
                        if (width == 0) return 0;
                        return (float) height / (float) width;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Local paths return File.lastModified; for uri strings the DATE_MODIFIED value of the row
     * whose _ID is the last segment is returned, or 0 when no row matches.
     */
    public static long getFileLastModified(@Nullable Context cxt, final String pathOrUri) {
        if (pathOrUri == null || pathOrUri.isEmpty()) return 0;
        if (pathOrUri.indexOf(File.separatorChar) == 0) {
            return getLocalFileLastModified(pathOrUri); //Local file
        }
        String[] pathParts = pathOrUri.split(File.separator);
        if (pathParts.length > 0) {
            String fileName = pathParts[pathParts.length - 1];
            String[] projection = {MediaStore.Images.Media.DATE_MODIFIED};

            String selection = MediaStore.MediaColumns._ID + "=?";
            String[] selectionArgs = {fileName};

            Cursor cursor = null;
            long  modifiedTime = 0;
            try {
                cursor = cxt.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                    modifiedTime = cursor.getLong(columnIndex);
                }
                // Returning inside try still runs the finally block, so the cursor is closed on
                // this path too.
                return modifiedTime;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Finds the largest power of two that keeps both halved dimensions at or above the request.
     * For a 4000 x 3000 image and a 1000 x 750 request, the halves are 2000 and 1500; samples 1
     * and 2 pass the test, so the result is 4 and the decode comes out at 1000 x 750. An image
     * already within the request gives 1.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns everything up to and including the last separator, so /a/b.png gives /a/; a path
     * without a separator, an empty path or null gives an empty string, never null.
     */
    @Nullable
    public static String getFolderPath(final String filePath) {
        if (filePath == null || filePath.isEmpty()) return "";
        final int sep = filePath.lastIndexOf(File.separatorChar);
        return filePath.substring(0, sep + 1);
    }

    /**
     * Strips the folder and the last extension: /pics/photo.jpg gives photo. A dot at the start of
     * the name, as in /x/.hidden, is not treated as an extension, so .hidden is returned whole;
     * null and empty input come back unchanged.
     */
    public static String getFileName(final String filePath) {
        if (filePath == null || filePath.isEmpty()) return filePath;
        final int sep = filePath.lastIndexOf(File.separatorChar) + 1;
        final int ext = filePath.lastIndexOf(".");
        if (ext < 0 || ext <= sep) return filePath.substring(sep);
        return filePath.substring(sep, ext);
    }

    /**
     * Copies the image behind the uri to destPath, downscaling it first when it is too large. Size
     * and dimensions come from getImageMetadata when that gives usable values, otherwise from a
     * bounds-only decode of the stream, which yields dimensions but leaves the size at 0.
     */
    public static int copyImageToLocal(final Context context, final String destPath, final Uri uri) {
        if (context == null || destPath == null || destPath.isEmpty() || uri == null) {
            return RES_WRONG_FILE_PATH;
        }

        final long LOCAL_IMG_FILE_SIZE_MAX = 4194304;
        final int LOCAL_IMG_DIMENS_SIZE_MAX = 3200;
        long size = 0;
        int width = 0;
        int height = 0;

        ImageMetadata metadata = getImageMetadata(context, uri);
        // Metadata is used only when it is non-null and not empty; a positive size with zero
        // dimensions still counts and skips the bounds decode.
        if (metadata != null && !metadata.isEmpty()) {
            size = metadata.size;
            width = metadata.width;
            height = metadata.height;
        } else {
            final ContentResolver cr = context.getContentResolver();
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            InputStream is = null;
            try {
                is = cr.openInputStream(uri);
            }
            catch (Exception e) {
                log("Exception: " + e);
            }
            if (is != null) {
                BitmapFactory.decodeStream(is, null, opt);
                width = opt.outWidth;
                height = opt.outHeight;
                try {
                    is.close();
                }
                catch (Exception e) {
                    log("Exception: " + e);
                }
            }
        }
        // Dimensions take priority over size when the ratio is computed: a 3300 x 2000 image of
        // 5000000 bytes gives r = 3300 / 3200, about 1.03, so no sampling happens and the bytes
        // are copied as they are.
        if (size > LOCAL_IMG_FILE_SIZE_MAX || width > LOCAL_IMG_DIMENS_SIZE_MAX || height > LOCAL_IMG_DIMENS_SIZE_MAX) {
            double r;
            if (width > 0 || height > 0) {
                r = Math.max((double) width / (double) LOCAL_IMG_DIMENS_SIZE_MAX, (double) height / (double) LOCAL_IMG_DIMENS_SIZE_MAX);
            } else {
                r = (double) size / (double) LOCAL_IMG_FILE_SIZE_MAX;
            }
            int sample = 1;
            // Each halving doubles the sample until the ratio is at most 1.25. A 6400 px wide
            // image gives r = 2.0, so one pass yields sample 2 and r 1.0. A 4000 px image gives r
            // = 1.25, the loop never runs, and the image is copied unchanged. With only a 10485760
            // byte size known, r = 2.5 and one pass yields sample 2.
            while (r > 1.25) {
                r /= 2;
                sample *= 2;
            }
            // The sampled bitmap is written as PNG with overwrite on, since saveImageFile treats
            // any positive format value as PNG; if the stream or the decode fails, execution falls
            // through to the plain byte copy.
            if (sample > 1) {
                final ContentResolver cr = context.getContentResolver();
                final BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = sample;
                InputStream is = null;
                try {
                    is = cr.openInputStream(uri);
                }
                catch (Exception e) {
                    log("Exception: " + e);
                }
                if (is != null) {
                    Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
                    try {
                        is.close();
                    }
                    catch (Exception e) {
                        log("Exception: " + e);
                    }
                    if (bm != null) {
                        return saveImageFile(destPath, bm, 90, true);
                    }
                }
            }
        }

        // Reached when the image is within the limits, the sample stayed 1, or the resampled
        // decode could not be done.
        return copyImage(context, destPath, uri);
    }

    /**
     * Streams the uri's bytes to destPath in 2048 byte chunks after creating the destination
     * folder. A source that cannot be opened gives RES_ACCESS_DENIED, as does a folder that cannot
     * be made. A destPath without any separator makes substring throw, which the outer catch turns
     * into RES_IO_ERROR along with other IO failures.
     */
    public static int copyImage(final Context context, final String destPath, final Uri uri) {
        if (context == null || destPath == null || destPath.isEmpty() || uri == null) {
            return RES_WRONG_FILE_PATH;
        }

        try {
            final ContentResolver cr = context.getContentResolver();
            FileInputStream is;
            try {
                is = (FileInputStream) cr.openInputStream(uri);
            }
            catch (FileNotFoundException e) {
                log("FileNotFoundException: " + e.getMessage());
                return RES_ACCESS_DENIED;
            }
            if (is == null) {
                return RES_ACCESS_DENIED;
            }
            final String destDirPath = destPath.substring(0, destPath.lastIndexOf(File.separatorChar));
            File destDir = new File(destDirPath);
            if (!destDir.exists())
            {
                if (!destDir.mkdirs()) {
                    is.close();
                    return RES_ACCESS_DENIED;
                }
            }

            File outFile = new File(destPath);
            FileOutputStream os = new FileOutputStream(outFile);
            int count;
            byte[] buffer = new byte[2048];
            // read returns -1 at the end of the stream, which ends the loop; each chunk is written
            // with its actual length.
            while ((count = is.read(buffer)) >= 0) {
                os.write(buffer, 0, count);
            }
            os.close();
            is.close();
            return RES_OK;
        }
        catch (Exception e) {
            log("Exception: " + e);
            return RES_IO_ERROR;
        }
    }

    /**
     * File-to-file version of the byte copy: a missing source gives RES_WRONG_FILE_PATH, a folder
     * that cannot be created gives RES_ACCESS_DENIED, and any exception while copying gives
     * RES_IO_ERROR. An existing destination file is overwritten.
     */
    public static int copyImage(final String destPath, final String sourcePath) {
        if (destPath == null || destPath.isEmpty() || sourcePath == null || sourcePath.isEmpty()) {
            return RES_WRONG_FILE_PATH;
        }
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            return RES_WRONG_FILE_PATH;
        }

        try {
            final String destDirPath = destPath.substring(0, destPath.lastIndexOf(File.separatorChar));
            File destDir = new File(destDirPath);
            if (!destDir.exists())
            {
                if (!destDir.mkdirs()) {
                    return RES_ACCESS_DENIED;
                }
            }

            File outFile = new File(destPath);
            FileInputStream is = new FileInputStream(sourceFile);
            FileOutputStream os = new FileOutputStream(outFile);
            int count;
            byte[] buffer = new byte[2048];
            while ((count = is.read(buffer)) >= 0) {
                os.write(buffer, 0, count);
            }
            os.close();
            is.close();
            return RES_OK;
        }
        catch (Exception e) {
            log("Exception: " + e);
            return RES_IO_ERROR;
        }
    }

    /**
     * Copies a local file into the Pictures directory under a new name made from Img and the
     * current time in milliseconds, with no extension, and returns the absolute path of the copy.
     * Null is returned for a missing source, an unavailable directory, a copy error, or when the
     * name keeps colliding.
     */
    public static String copyPic(final Context cxt, final String srcPath) {
        if (srcPath == null || srcPath.isEmpty()) return null;
        File f = new File(srcPath);
        if (!f.exists()) return null;
        File pics = cxt.getExternalFilesDir(PICTURES_DIR);
        if (pics == null) return null;
        if (!pics.exists()) {
            if (!pics.mkdirs()) return null;
        }
        File newFile;
        int limit = 0;
        String id;
        FileInputStream is;
        FileOutputStream os;
        int count;
        byte[] buffer = new byte[2048];
        try {
            do {
                id = "Img" + System.currentTimeMillis();
                // getExternalFilesDir would create a directory under this name, so build the file path directly
                newFile = new File(pics, id);
                // A taken name is retried with a fresh timestamp; after more than a thousand
                // collisions in a row the method gives up with null.
                if (!newFile.exists()) {
                    is = new FileInputStream(f);
                    os = new FileOutputStream(newFile);
                    while ((count = is.read(buffer)) >= 0) {
                        os.write(buffer, 0, count);
                    }
                    is.close();
                    os.close();
                    break;
                } else {
                    if (limit > 1000) return null;
                    limit++;
                }
            } while (true);
        }
        catch (Exception e) {
            log("Exception: " + e);
            return null;
        }
        String path = newFile.getAbsolutePath();
        log("Path " + path);
        return path;
    }

    /**
     * Save an image file to the app's private files directory
     * @param cxt Context, needed to open the private file
     * @param id Filename
     * @param bitmap Bitmap to save
     * @param quality PNG compression quality
     * @return RES_OK RES_IO_ERROR RES_FILE_NOT_FOUND
     */
    public static int saveImageFile(final Context cxt, final String id, final Bitmap bitmap, final int quality) {
        FileOutputStream fileOutputStream = null;
        // The output is always PNG.
        Bitmap.CompressFormat bc = Bitmap.CompressFormat.PNG;
        try {
            // openFileOutput writes into the app's internal files directory, not the external
            // Pictures directory, and MODE_PRIVATE replaces an existing file of the same name. id
            // must be a bare file name, since openFileOutput rejects names that contain a
            // separator.
            fileOutputStream = cxt.openFileOutput(id, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value does not change the stored pixels.
            bitmap.compress(bc, quality, fileOutputStream);
            fileOutputStream.flush();
            return RES_OK;
        }
        catch (FileNotFoundException e) {
            log("FileNotFoundException: " + e.getMessage());
            return RES_FILE_NOT_FOUND;
        }
        catch (IOException e) {
            log("IOException: " + e.getMessage());
            return RES_IO_ERROR;
        }
        finally {
            // Closing in finally releases the stream on success and on each error return.
            if(fileOutputStream != null) {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    log("IOException @ close: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Save an image file to absolute path
     * @param destPath Absolute path of file to save
     * @param bitmap Bitmap to save
     * @param dripFormat 0 JPEG 1-100 PNG
     * @param overwrite Force delete existing file
     * @return RES_OK RES_IO_ERROR RES_FILE_NOT_FOUND RES_ACCESS_DENIED RES_FILE_ALREADY_EXISTS
     * RES_FILE_OPERATION_FAILED
     */
    public static int saveImageFile(final String destPath, final Bitmap bitmap, final int dripFormat,
                                    final boolean overwrite) {
        FileOutputStream fileOutputStream = null;

        // An existing file is removed or the call is rejected before anything is written, and only
        // a new path gets its parent folders created.
        File insFile = new File(destPath);
        if(insFile.exists()) {
            if(overwrite) {
                try {
                    if(!insFile.delete()) return RES_FILE_OPERATION_FAILED;
                }
                catch (SecurityException e) {
                    log("SecurityException: " + e.getMessage());
                    return RES_ACCESS_DENIED;
                }
            }
            else {
                return RES_FILE_ALREADY_EXISTS;
            }
        } else {
            String folderPath = getFolderPath(destPath);
            // An empty folder path means destPath has no separator at all.
            if (folderPath.isEmpty()) return RES_WRONG_FILE_PATH;
            File pathFile = new File(folderPath);
            if (!pathFile.exists()) {
                if (!pathFile.mkdirs()) {
                    return RES_MKDIR_FAILED;
                }
            }
        }

        try {
            fileOutputStream = new FileOutputStream(insFile);
            // Zero or any negative value selects JPEG at quality 100; values above zero are passed
            // to PNG as its quality.
            if (dripFormat <= 0) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, dripFormat, fileOutputStream);
            }
            fileOutputStream.flush();
            return RES_OK;
        }
        catch (FileNotFoundException e) {
            log("FileNotFoundException: " + e.getMessage());
            return RES_FILE_NOT_FOUND;
        }
        catch (IOException e) {
            log("IOException: " + e.getMessage());
            return RES_IO_ERROR;
        }
        finally {
            if(fileOutputStream != null) {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    log("IOException @ close: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes a single file; RES_FILE_NOT_FOUND when nothing is at the path,
     * RES_FILE_OPERATION_FAILED when File.delete returns false, which includes a folder that is
     * not empty.
     */
    public static int deleteFile(final String filePath) {
        File file = new File(filePath);
        if(!file.exists()) {
            return RES_FILE_NOT_FOUND;
        }
        try {
            if(file.delete()) {
                return RES_OK;
            }
            else {
                return RES_FILE_OPERATION_FAILED;
            }
        }
        catch (SecurityException e) {
            log("SecurityException: " + e.getMessage());
            return RES_ACCESS_DENIED;
        }
    }

    /**
     * Returns the clockwise rotation in degrees, 0, 90, 180 or 270, from the EXIF orientation tag.
     * An absolute path is read directly; any other string is parsed as a uri and read through the
     * content resolver, which needs a context. Mirrored orientations, a missing tag and unreadable
     * data all give 0.
     */
    public static int getImageOrientation(@Nullable final Context cxt, @Nullable final String path)
    {
        if (path == null || path.isEmpty()) return 0;
        ExifInterface exif = null;
        try {
            if (path.indexOf(File.separatorChar) == 0) {
                exif = new ExifInterface(path);
            } else {
                if (cxt == null) return 0;
                Uri uri = Uri.parse(path);
                if (uri == null) return 0;
                InputStream inputStream = cxt.getContentResolver().openInputStream(uri);
                if (inputStream == null) return 0;
                // The stream is closed in finally even when ExifInterface throws while parsing.
                try {
                    exif = new ExifInterface(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            log("IOException: " + e.getMessage());
        }
        if (exif == null) return 0;

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        int degree = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
        }
        return degree;
    }

    @Nullable
    private static Bitmap getBitmap(@NonNull final ContentResolver cr, @NonNull final Uri uri) throws IOException {
        // From SBuild.isPie() on, ImageDecoder is used; otherwise the older MediaStore getBitmap.
        // Both read the full image without downsampling.
        if (SBuild.isPie()) {
            ImageDecoder.Source source = ImageDecoder.createSource(cr, uri);
            return ImageDecoder.decodeBitmap(source);
        } else {
            return MediaStore.Images.Media.getBitmap(cr, uri);
        }
    }

    /**
     * filePath is parsed as a uri and decoded in full before any scaling, so a large image is
     * fully loaded first. Any exception, including one from a null context, is caught and gives
     * null.
     */
    @Nullable
    public static Bitmap loadBitmapFromFile(final Context context, final String filePath,
                                            final float maxWidth, final float maxHeight) {
        Bitmap bitmap;
        try
        {
            Uri uri = Uri.parse(filePath);
            log("loadBitmapFromFile: " + uri);
            ContentResolver cr = context.getContentResolver();
            Bitmap old = getBitmap(cr, uri);
            float scale = 1;
            float w = old.getWidth();
            float h = old.getHeight();
            if (w > maxWidth || h > maxHeight) {
                scale = Math.max(w / maxWidth, h / maxHeight);
            }
            // Within the limits this makes a mutable ARGB_8888 copy. Larger images are scaled to fit.
            if (scale == 1) {
                bitmap = old.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(old, Math.max(1, Math.round(w / scale)),
                        Math.max(1, Math.round(h / scale)), true);
            }
        }
        catch (FileNotFoundException e)
        {
            log("FileNotFoundException: " + e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            log("IOException: " + e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log("Exception: " + e);
            return null;
        }
        log("loadBitmapFromFile: bitmap " + bitmap);
        return bitmap;
    }

    /**
     * Decodes a local file in two passes, bounds first and then a subsampled decode, and
     * getFitBitmap does the exact final fit. The sample is the integer ratio of the larger
     * overshoot, which BitmapFactory rounds down to a power of two. For 5000 x 3000 into 1000 x
     * 1000, wy = 5 and hy = 3, so 5 is requested, 4 is used, the decode is 1250 x 750, and the fit
     * gives 1000 x 600.
     */
    @Nullable
    public static Bitmap loadBitmapFromFile(final String path, final int maxWidth, final int maxHeight) {
        Bitmap result = null;
        if (maxWidth <= 0 || maxHeight <= 0) return result;

        int width, height;
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        width = opt.outWidth;
        height = opt.outHeight;

        int y = 1;
        if (width > maxWidth || height > maxHeight) {
            int wy = width / maxWidth;
            int hy = height / maxHeight;
            // Ratios below 2 truncate to 1, so such images are decoded at full size and only
            // scaled by getFitBitmap.
            if (wy > 1 || hy > 1) {
                y = Math.max(wy, hy);
            }
        }
        opt.inSampleSize = y;
        opt.inJustDecodeBounds = false;
        opt.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
        // A file that cannot be decoded, or non-positive limits above, give null.
        if (bitmap == null) return result;
        return SFileManager.getFitBitmap(bitmap, maxWidth, maxHeight);
    }

    @Nullable
    public static Bitmap getPublicBitmap(@Nullable final Context context,
                                         @Nullable final Uri uri,
                                         final int reqWidth,
                                         final int reqHeight) {
        // Passes -1 so the rotation is taken from the image's EXIF data.
        return getPublicBitmap(context, uri, -1, reqWidth, reqHeight);
    }

    /**
     * Decodes the uri at a power-of-two sample chosen by calculateInSampleSize and then rotates
     * it. The stream is opened twice because the bounds-only pass consumes the first one. Any
     * exception leaves bm as it was at that point, so the result can be null or an unrotated
     * bitmap.
     */
    public static Bitmap getPublicBitmap(@Nullable final Context context,
                                         @Nullable final Uri uri,
                                         int fixDegrees,
                                         final int reqWidth,
                                         final int reqHeight) {
        Bitmap bm = null;
        if (context == null || uri == null) return null;
        ContentResolver cr = context.getContentResolver();
        if (cr == null) return null;
        try {
            InputStream is = cr.openInputStream(uri);
            if (is == null) return null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opt);
            is.close();
            opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);
            opt.inJustDecodeBounds = false;
            is = cr.openInputStream(uri);
            if (is == null) return null;
            bm = BitmapFactory.decodeStream(is, null, opt);
            is.close();
            if (bm == null) return null;
            String path = uri.toString();
            // A negative value means the rotation is read from the EXIF data of the uri. 0
            // means no rotation is applied.
            if (fixDegrees < 0) {
                fixDegrees = getImageOrientation(context, path);
            }
            if (fixDegrees > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(fixDegrees);
                try {
                    // On success the source bitmap is recycled and replaced; if createBitmap
                    // fails, bm still holds the unrotated bitmap and that is returned.
                    Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    bm.recycle();
                    bm = newBm;
                } catch (OutOfMemoryError err) {
                    // Handle the OOM error, falling back to the unrotated image
                    log("OutOfMemoryError during bitmap rotation: " + err.getMessage());
                } catch (Exception e) {
                    // Handle other exceptions
                    log("Error during bitmap rotation: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            log("Exception: " + e);
        }

        return bm;
    }

    @Nullable
    public static Bitmap loadPublicImage(final Context context,
                                        final String path,
                                        final int thumbnailWidth,
                                        final int thumbnailHeight) {
        if (context == null || path == null || path.isEmpty()) return null;
        // The string is parsed as is, so a value without a scheme is not turned into a file uri
        // before delegating.
        Uri uri = Uri.parse(path);
        if (uri == null) return null;
        return loadPublicImage(context, uri, thumbnailWidth, thumbnailHeight);
    }

    @Nullable
    public static Bitmap loadPublicImage(final Context context,
                                          final Uri uri,
                                          final int thumbnailWidth,
                                          final int thumbnailHeight) {
        // Missing or non-positive sizes fall back to 320 x 240. With SBuild.isQ() true the
        // provider's thumbnail is loaded at that size; otherwise the full image is decoded by
        // getBitmap and the size is not used. Errors give null.
        if (context == null || uri == null) return null;
        int maxThumbnailWidth  = thumbnailWidth > 0  ? thumbnailWidth  : 320;
        int maxThumbnailHeight = thumbnailHeight > 0 ? thumbnailHeight : 240;

        ContentResolver cr = context.getContentResolver();
        if (cr == null) return null;
        try {
            if (SBuild.isQ()) {
                return cr.loadThumbnail(uri, new Size(maxThumbnailWidth, maxThumbnailHeight), null);
            }
            return getBitmap(cr, uri);
        } catch (Exception e) {
            log("Exception: " + e);
        }
        return null;
    }

    /**
     * Adds degree to the rotation already stored in the file and writes back the nearest
     * quarter-turn orientation. The sum is brought into 0 to 359 and snapped: 50 to 139 gives 90,
     * 140 to 229 gives 180, 230 to 319 gives 270, anything else normal. For example a stored
     * ROTATE_90 with degree -180 gives -90, then 270, so ROTATE_270 is written; a sum of 45
     * becomes normal.
     */
    public static void setExifOrientation(final String sourceImgPath, final int degree)
    {
        if (sourceImgPath == null) return;
        int o = getExifOrientation(sourceImgPath);
        int d = 0;
        switch (o) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                d = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                d = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                d = 270;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
        }
        d = (d + degree) % 360;
        // Java's remainder keeps the sign of the dividend, so a negative sum needs 360 added to
        // land in range.
        if (d < 0) d += 360;

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (d >= 50 && d < 140) {
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (d >= 140 && d < 230) {
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (d >= 230 && d < 320) {
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
        }

        try {
            // saveAttributes rewrites the file at sourceImgPath; errors, including formats
            // ExifInterface cannot write, are logged and ignored.
            ExifInterface exif = new ExifInterface(sourceImgPath);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
            exif.saveAttributes();
        }
        catch (java.io.IOException | java.lang.SecurityException
                | java.lang.UnsupportedOperationException | java.lang.NullPointerException
                | java.lang.IllegalArgumentException e) {
            log("Could not set EXIF data (" + sourceImgPath + "): " + e);
        }
    }

    /**
     * The string is handed to ExifInterface as a file name, so it is read as a local path. A
     * missing orientation tag gives ORIENTATION_NORMAL, while a null argument or a read error
     * gives ORIENTATION_UNDEFINED.
     */
    public static int getExifOrientation(@Nullable final String pathOrUri) {
        if (pathOrUri == null) return ExifInterface.ORIENTATION_UNDEFINED;
        int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            ExifInterface exif = new ExifInterface(pathOrUri);
            exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        catch (java.io.IOException | java.lang.SecurityException
                | java.lang.UnsupportedOperationException | java.lang.NullPointerException
                | java.lang.IllegalArgumentException e) {
            log("Could not read EXIF data (" + pathOrUri + "): " + e);
        }
        return exifOrientation;
    }

    /**
     * Maps the orientation from getExifOrientation to 90, 180 or 270 degrees; every other value,
     * including mirrored ones and read errors, gives 0.
     */
    public static int getExifDegree(@Nullable final String pathOrUri) {
        int exifDeg = 0;
        switch (getExifOrientation(pathOrUri)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                exifDeg = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                exifDeg = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                exifDeg = 270;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
        }
        log("getExifDegree: " + exifDeg);
        return exifDeg;
    }

    /**
     * Reads the creation time through java.nio file attributes; null for a missing file, when
     * SBuild.isOreo() is false, or when the attributes cannot be read. Where the file system keeps
     * no creation time, the value returned can be another default timestamp.
     */
    @Nullable
    private static FileTime getFileCreationTime(File file) {
        if (file == null || !file.exists() || !SBuild.isOreo()) return null;

        FileTime creationTime = null;
        try {
            BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            creationTime = attr.creationTime();
        } catch (IOException e) {
            log("IOException: " + e.getMessage());
        } catch (SecurityException e) {
            log("SecurityException: " + e.getMessage());
        }
        return creationTime;
    }

    /**
     * Queries the given uri itself for width, height and byte size from its first row. Null is
     * returned when the provider lacks any of the three columns, when neither a full pair of
     * dimensions nor a size is positive, or on any exception; a result can still carry zero
     * dimensions with a positive size.
     */
    @Nullable
    public static ImageMetadata getImageMetadata(@NonNull Context context, @NonNull Uri imageUri) {
        ContentResolver contentResolver = context.getContentResolver();

        String[] projection = {
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.SIZE
        };

        // try-with-resources closes the cursor on every return, including the early null return.
        try (Cursor cursor = contentResolver.query(imageUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                if (widthColumn == -1 || heightColumn == -1 || sizeColumn == -1) {
                    // Column indices not found
                    return null;
                }

                int width = cursor.getInt(widthColumn);
                int height = cursor.getInt(heightColumn);
                long size = cursor.getLong(sizeColumn);

                if ((width > 0 && height > 0) || size > 0) {
                    return new ImageMetadata(width, height, size);
                }
            }
        } catch (Exception e) {
            log("Error querying MediaStore for metadata, URI: " + imageUri + e);
        }
        return null;
    }

    /**
     * Bounds-only decode of an absolute path, then the same rule as getBitmapAspectRatio: stored
     * width over height when the EXIF rotation is 90 or 270, otherwise height over width. Strings
     * not starting with a separator give 0.
     */
    public static float getLocalBitmapAspectRatio(@Nullable final Context cxt, @Nullable final String path) {
        if (path == null || path.isEmpty() || path.indexOf(File.separatorChar) != 0) return 0;
        // Decode image size without loading into memory
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float width = options.outWidth;
        float height = options.outHeight;
        int o = getImageOrientation(cxt, path);
        if (o > 0 && o != 180) {
            if (height == 0) return 0;
            return width / height;
        } else {
            if (width == 0 ) return 0;
            return height / width;
        }
    }

    /**
     * Milliseconds from File.lastModified for an absolute path; 0 for other strings, and
     * File.lastModified itself returns 0 for a missing file.
     */
    public static long getLocalFileLastModified(@Nullable final String path) {
        if (path == null || path.isEmpty() || path.indexOf(File.separatorChar) != 0) return 0;
        try {
            File file = new File(path);
            return file.lastModified();
        }
        catch (Exception e) {
            log("Exception: " + e);
        }
        return 0;
    }

    /**
     * Looks up the row whose _ID is the uri's last segment and builds RELATIVE_PATH plus
     * DISPLAY_NAME. Because dir is at least a single separator, filePath is non-empty whenever a
     * row is found, so the result is true exactly when the MediaStore has that row; the file
     * itself is not checked on disk.
     */
    private static boolean _imageExists(@Nullable final Context cxt, final Uri uri) {
        final String path = uri.toString();
        String filePath = "";
        String[] pathParts = path.split(File.separator);
        if (pathParts.length > 0) {
            String fileName = pathParts[pathParts.length - 1];
            String[] projection = {
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.RELATIVE_PATH
            };
            String selection = MediaStore.MediaColumns._ID + "=?";
            String[] selectionArgs = {fileName};

            Cursor cursor = null;
            try {
                cursor = cxt.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    int displayColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    int dirColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
                    String name = cursor.getString(displayColumn);
                    String dir = cursor.getString(dirColumn);
                    // A missing RELATIVE_PATH becomes the root separator and other values get a
                    // trailing separator, so the name is never glued onto the last folder name.
                    if (dir == null || dir.isEmpty()) {
                        dir = File.separator;
                    } else {
                        StringBuilder sb = new StringBuilder(dir);
                        if (!dir.endsWith(File.separator)) {
                            sb.append(File.separator);
                        }
                        dir = sb.toString();
                    }
                    filePath = dir + name;
                    log("filePath: " + filePath);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        log("filePath: " + filePath);
        return (filePath != null && !filePath.isEmpty());
    }

    /**
     * Same _ID lookup, but reads the DATA column and confirms the file with File.exists, so a row
     * whose file is gone gives false.
     */
    private static boolean _imageExistsLegacy(final Context cxt, final Uri uri) {
        final String path = uri.toString();
        String filePath = "";
        String[] pathParts = path.split("/");
        if (pathParts.length > 0) {
            String id = pathParts[pathParts.length - 1];
            String[] projection = {MediaStore.Images.Media.DATA};
            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = {id};

            Cursor cursor = null;
            try {
                cursor = cxt.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex =
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(columnIndex);
                    log("path: " + filePath);
                    log("filePath: " + filePath);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        log("filePath: " + filePath);
        if (filePath == null || filePath.isEmpty()) return false;
        log("filePath: " + filePath);
        return (new File(filePath).exists());
    }
}
