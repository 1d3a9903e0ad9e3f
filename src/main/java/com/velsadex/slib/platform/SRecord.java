/*
 * Base for records that carry an id, an owner user id, a flag and creation and update times, and
 * that subclasses convert to and from strings through encode and decode. Its static helpers format
 * day numbers ("depoch") and epoch timestamps through STimestamp, turn ARGB colors into hex text
 * and back, and load images into an ImageView with Glide. The image loaders follow one pattern.
 * They return on a null view, show a lost-image placeholder when no URI is available, and can
 * center-crop and round the corners. They also set a Glide signature so that changed content is
 * not served from the cache.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class SRecord {
    private final static String TAG = "SRecord";
    private final static boolean DEBUG = false;

    /**
     * Together with the four fields below, this is the state every record shares; the copy
     * constructor and copy() move exactly these five fields.
     */
    public int id;
    public long usrId;
    public String flag;
    public long createdAt;
    public long updatedAt;

    /**
     * Delegating with null takes the fresh-record branch of the copy constructor.
     */
    public SRecord() {
        this(null);
    }

    public SRecord(SRecord record) {
        // A null source builds a new, unsaved record: id 0, owned by the current account, flag a
        // single space, created now, and updatedAt set to STimestamp's null value until a later
        // update.
        if (record == null) {
            id = 0;
            usrId = SUsrAcc.current().id;
            flag = " ";
            createdAt = STimestamp.getCurEpoch();
            updatedAt = STimestamp.NULL();
        } else {
            id = record.id;
            usrId = record.usrId;
            flag = record.flag;
            createdAt = record.createdAt;
            updatedAt = record.updatedAt;
        }
    }

    /**
     * A null source leaves this record unchanged instead of clearing it.
     */
    public void copy(SRecord record) {
        if (record == null)
            return;
        id = record.id;
        usrId = record.usrId;
        flag = record.flag;
        createdAt = record.createdAt;
        updatedAt = record.updatedAt;
    }

    /**
     * Subclasses parse their own string form from encode(); the result is the decoded record.
     */
    public abstract SRecord decode(String record);
    public abstract String encode();

    /**
     * Both Glide caches are cleared inside a task handed to SAsyncTask, so the caller does not
     * wait for the disk cache to be emptied.
     */
    public static void clearImageCache(Context context) {
        SAsyncTask task = new SAsyncTask();
        task.submit(() -> {
            Glide.get(context).clearMemory();
            Glide.get(context).clearDiskCache();
        }, null);
    }

    public static String colorString(int color) {
        // Prints all 32 bits as eight uppercase hex digits, alpha first; for example, 0xFFFF8800
        // becomes "FFFF8800", which parseColor reads back to the same int.
        return String.format("%08X", color);
    }

    public static boolean failToShowImage(Context context, String picInfo) {
        boolean failed;
        // A null or empty picInfo counts as a failure without asking SImageManager; otherwise the
        // result is true only when the image is not found.
        if (picInfo != null && !picInfo.isEmpty())
            failed = !SImageManager.getInstance().imageExists(picInfo);
        else
            failed = true;
        if (failed)
            return true;
        return false;
    }

    public static String getDepochString(int depoch) {
        // With no context the fixed "yyyy-MM-dd" pattern is used and no weekday is added.
        return getDepochString(null, depoch, false);
    }

    /**
     * omitCurYear gives the short month-day form for a date in the current year.
     */
    public static String getDepochString(int depoch, boolean omitCurYear) {
        // Both days are reduced to the first day of their year, so any two days in the same
        // calendar year compare equal and get the month-day form; other years fall back to the
        // full date.
        if (omitCurYear && STimestamp.getYearBeginDepoch(depoch) == STimestamp.getYearBeginDepoch(STimestamp.getDepoch()))
            return getShortDepochString(depoch);
        return getDepochString(depoch);
    }

    /**
     * Used as the Glide signature by the instance showImage, so a subclass returning a different
     * value makes Glide reload the resource instead of reusing the cached copy; the base value is
     * 0.
     */
    public long ver() {
        return 0;
    }

    public void showImage(ImageView imageView, int picId, int radius) {
        showImage(ver(), imageView, picId, radius);
    }

    public static String getEnTimeString(long ts, String fmt) {
        // Unlike getTimeString, this pins the locale to US English and uses STimestamp's
        // configured time zone, so month and day names stay English whatever the device language.
        return STimestamp.getDateStringWithPattern(ts, STimestamp.getTimeZone(), fmt, "en-us");
    }

    public static String getMonthString(Context context, int depoch) {
        return getMonthString(context, depoch, false);
    }

    public static String getPrettyDepochString(Context context, int depoch) {
        // Without a context the localized words cannot be loaded, so a null context always yields
        // the plain numeric date.
        if (context == null)
            return getDepochString(null, depoch, false);

        int today = STimestamp.getDepoch();
        @StringRes int resId = 0;

        // Only three days get a word. With today = N, depoch N-1 gives "yesterday" and N+1 gives
        // "tomorrow", while N-2 falls through to the formatted date.
        if (depoch == today)
            resId = R.string.slib_today;
        else if (depoch == today - 1)
            resId = R.string.slib_yesterday;
        else if (depoch == today + 1)
            resId = R.string.slib_tomorrow;

        if (resId == 0)
            return getDepochString(context, depoch, false);
        else
            return context.getString(resId);
    }

    public static String getShortDepochString(int depoch) {
        return getShortDepochString(null, depoch);
    }

    public static String getTimeString(long ts, String fmt) {
        return STimestamp.getDateStringWithPattern(ts, fmt);
    }

    public static String getTodayString() {
        return STimestamp.getDateString(STimestamp.getCurEpoch());
    }

    public static String getYYDepochString(int depoch) {
        return getYYDepochString(null, depoch);
    }

    public static boolean needShowPermissionAlert(SActivityBase activity, String picName) {
        // The permission state is refreshed before it is read, so a grant or revoke made since the
        // last check is seen; paths that need no storage permission never trigger the alert.
        if (SFileManager.needStoragePermission(picName)) {
            SAppInfo.updateStoragePermission(activity);
            if (!SAppInfo.hasStoragePermission())
                return true;
        }
        return false;
    }

    public static int parseColor(String color) throws ParseException {
        if (color == null)
            throw new ParseException("Input string is null!", 0);
        int len = color.length();
        int offset = 0;
        // Only a lowercase "0x" prefix or a "#" is stripped. The remaining length is the digit
        // count, so "0x" or "#" alone is rejected as empty.
        if (color.startsWith("0x")) {
            offset = 2;
            len -= 2;
        } else if (color.startsWith("#")) {
            offset = 1;
            len -= 1;
        }
        if (len <= 0)
            throw new ParseException("Input string is empty!", 0);
        if (len > 8)
            throw new ParseException("Input string is too long!", 8);
        int argb = 0;
        // Digits are read from the last character backward, and digit i fills bits 4i to 4i+3. For
        // "#FF8800": the final '0' goes to bits 0-3, and the leading 'F' goes to bits 20-23,
        // giving 0x00FF8800.
        for (int i = 0; i < len; i++) {
            int digit = color.charAt(offset + len - 1 - i);
            if (digit >= '0' && digit <= '9')
                digit -= '0';
            else if (digit >= 'a' && digit <= 'f')
                digit -= 'a' - 10;
            else if (digit >= 'A' && digit <= 'F')
                digit -= 'A' - 10;
            else
                throw new ParseException("Invalid char: " + (char)digit, i);
            argb += (digit << (i * 4));
        }
        // Inputs of six digits or fewer are forced opaque, so "#FF8800" returns 0xFFFF8800. Three
        // digits are not expanded: "FFF" gives 0xFF000FFF. Seven or eight digits keep whatever
        // alpha bits they supply.
        if (len <= 6)
            argb |= 0xFF000000;
        return argb;
    }

    public static void showImage(ImageView imageView, String path) {
        showImage(imageView, path, 0, 0);
    }

    public static void showImage(ImageView imageView, String path, int radius, int errorBgResId) {
        if (imageView == null)
            return;
        // A missing path leaves the view as it was; only a path that does not resolve to a URI
        // shows the lost-image state.
        if (path == null || path.isEmpty())
            return;

        Uri uri = SImageManager.getInstance().getUri(path);
        log("uri: " + uri);
        // When the image cannot be resolved, the background is colorPicLostBg if no resource is
        // given, otherwise that resource; the centered lost-image icon is then shown and Glide is
        // not called.
        if (uri == null) {
            if (errorBgResId == 0)
                imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.colorPicLostBg));
            else
                imageView.setBackgroundResource(errorBgResId);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.img_pic_lost);
            return;
        }

        RequestOptions simpleOptions = new RequestOptions();
        // Crop first, then round. Cropping to the view's frame before rounding puts the corners on
        // the visible edges. The radius is in dp and becomes pixels through SScreen.
        if (radius > 0) {
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(SScreen.dp2Px(radius)));
            Transformation multi = new MultiTransformation<>(transformations);
            simpleOptions = simpleOptions.transform(multi);
        }
        // SImageManager supplies a signature key for this URI, so a change to the key makes Glide
        // treat the image as new instead of reusing its cached copy.
        String modifiedKey = SImageManager.getInstance().getSignatureKey(uri);
        simpleOptions = simpleOptions.signature(new ObjectKey(modifiedKey));
        try {
            Glide.with(imageView.getContext())
                    .load(uri)
                    .apply(simpleOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } catch (Exception e) {
            // Load failures are only logged, and logging is off while DEBUG is false, so the view
            // simply stays as it was.
            log("Glide Exception: " + e);
        }
    }

    public static void showImage(long qkey, ImageView imageView, int picId, int radius) {
        if (imageView == null)
            return;
        // A zero id means no image, and the view is left untouched.
        if (picId == 0)
            return;
        RequestOptions simpleOptions = new RequestOptions();
        if (radius > 0) {
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(SScreen.dp2Px(radius)));
            Transformation multi = new MultiTransformation<>(transformations);
            simpleOptions = simpleOptions.transform(multi);
        }
        // The caller's key decides cache reuse: the same picId with a new qkey is loaded again.
        simpleOptions = simpleOptions.signature(new ObjectKey(qkey));
        // This overload has no exception guard, so an error from Glide reaches the caller.
        Glide.with(imageView.getContext())
                .load(picId)
                .apply(simpleOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    public static void showImage(ImageView imageView, Uri uri, int errorBgResId) {
        showImage(imageView, uri, 0, errorBgResId, 0);
    }

    public static void showImage(ImageView imageView, Uri uri, int radius, int errorBgResId, int placeHolderResId) {
        if (imageView == null)
            return;
        if (uri == null) {
            if (errorBgResId == 0)
                imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.colorPicLostBg));
            else
                imageView.setBackgroundResource(errorBgResId);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.img_pic_lost);
            return;
        }

        RequestOptions simpleOptions = new RequestOptions();
        if (radius > 0) {
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(SScreen.dp2Px(radius)));
            Transformation multi = new MultiTransformation<>(transformations);
            simpleOptions = simpleOptions.transform(multi);
        }

        // A placeholder is set only when a resource is given; it shows while the load is running.
        if (placeHolderResId != 0)
            simpleOptions = simpleOptions.placeholder(placeHolderResId);

        // The file's last-modified time is the signature, so rewriting the file at the same URI
        // changes the key and forces a fresh decode.
        long lastModified = SFileManager.getFileLastModified(imageView.getContext(), uri.toString());
        log("lastModified: " + lastModified);
        simpleOptions = simpleOptions.signature(new ObjectKey(lastModified));
        try {
            Glide.with(imageView.getContext())
                    .load(uri)
                    .apply(simpleOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } catch (Exception e) {
            log("Glide Exception: " + e);
        }
    }

    public static String getDepochString(Context context, int depoch, boolean withWeek) {
        String format;
        // The pattern comes from a string resource when a context exists, so the date order can
        // follow the app's language; without one, ISO-style "yyyy-MM-dd" is used.
        if (context != null)
            format = context.getString(R.string.slib_yyyymmmd_format);
        else
            format = "yyyy-MM-dd";
        // " E" appends the abbreviated weekday, for example "2-1-3 Mon" style output after the
        // date part.
        if (withWeek)
            format += " E";
        return STimestamp.getDepDateStringWithPattern(depoch, format);
    }

    public static String getMonthString(Context context, int depoch, boolean shortName) {
        String format;
        // The short name is a month abbreviation alone; the context is not consulted on this
        // branch.
        if (shortName)
            format = "MMM";
        else {
            if (context != null)
                format = context.getString(R.string.slib_yyyymmm_format);
            else
                format = "yyyy-MM";
        }
        return STimestamp.getDepDateStringWithPattern(depoch, format);
    }

    public static String getShortDepochString(Context context, int depoch) {
        String format;
        if (context != null)
            format = context.getString(R.string.slib_mmmd_format);
        else
            format = "M-d";
        return STimestamp.getDepDateStringWithPattern(depoch, format);
    }

    public static String getYYDepochString(Context context, int depoch) {
        String format;
        // The fallback gives a two-digit year with unpadded month and day, for example "24-3-7"
        // for the seventh day of March.
        if (context != null)
            format = context.getString(R.string.slib_yymmmd_format);
        else
            format = "yy-M-d";
        return STimestamp.getDepDateStringWithPattern(depoch, format);
    }

    private static void log(String msg) {
        // With DEBUG false, every log call in this class returns before writing anything.
        if (!DEBUG)
            return;
        Log.i(TAG, msg);
    }
}
