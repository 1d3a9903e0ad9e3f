/*
 * Holds one article record (ids, name, language, cover and link paths, created and updated times)
 * and renders two parts of it for display. getTimestamp turns updated_at into a short label whose
 * pattern depends on how many days ago it was. showCover builds the full cover URL from the app's
 * resource base plus the stored path, then loads it through Glide with crop and rounded corners,
 * or shows a placeholder drawable.
 */
package com.velsadex.slib.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SArticle {
    private static final String TAG = "SArticle";
    private static final boolean DEBUG = false;

    /**
     * Radius in dp; it is converted to pixels with SScreen.dp2Px before RoundedCorners gets it.
     */
    public static final int COVER_CORNER_RADIUS = 3;

    public int id;
    public int grp_id;
    public String name;
    public String lang;
    public int author_id;
    public String cover;
    public String url;
    public String wx_url;
    /**
     * Both times start as STimestamp's null marker, so getTimestamp can tell an unset time from a
     * real one.
     */
    public long created_at = STimestamp.NULL();
    public long updated_at = STimestamp.NULL();

    /**
     * Strings default to empty rather than null, so a blank record can be shown without null
     * checks.
     */
    public SArticle() {
        id = 0;
        grp_id = 0;
        name = "";
        lang = "";
        author_id = 0;
        cover = "";
        url = "";
        wx_url = "";
        created_at = STimestamp.NULL();
        updated_at = STimestamp.NULL();
    }

    /**
     * Copies each field one by one; item must not be null.
     */
    public SArticle(SArticle item) {
        this.id = item.id;
        this.grp_id = item.grp_id;
        this.name = item.name;
        this.lang = item.lang;
        this.author_id = item.author_id;
        this.cover = item.cover;
        this.url = item.url;
        this.wx_url = item.wx_url;
        this.created_at = item.created_at;
        this.updated_at = item.updated_at;
    }

    /**
     * Returns an empty string when updated_at is unset. Example: if updated_at falls on the day
     * before today, the pattern becomes the localized "yesterday" word plus " HH:mm".
     */
    public String getTimestamp(Context context) {
        String tsFormat;

        if (STimestamp.ISNULL(updated_at)) return "";

        int depoch = STimestamp.getDepoch(updated_at);
        int depochNow = STimestamp.getDepoch();

        // Equal day numbers mean today and one less means yesterday; anything else, including a
        // future day, shows month and day.
        if (depoch == depochNow) {
            tsFormat = "HH:mm"; // today
        } else if (depoch + 1 == depochNow) {
            tsFormat = context.getString(R.string.slib_yesterday) + " HH:mm"; // yesterday
        } else {
            tsFormat = "MM-dd HH:mm";
        }
        return STimestamp.getDateStringWithPattern(updated_at, tsFormat);
    }

    /**
     * Returns without effect if context or ivCover is null; any exception while loading is
     * swallowed and only logged when DEBUG is on.
     */
    public void showCover(Context context, ImageView ivCover) {
        if (context == null || ivCover == null) return;

        try {
            String coverString = "";
            if (cover != null && !cover.isEmpty()) {
                // The base comes from the cover path itself and is prepended to it, so cover holds
                // a relative path and the URL is base + cover.
                String coverUrlBase = SAppInfo.getResUrl(context, cover);
                coverString = coverUrlBase + cover;
                log("cover img: " + coverString);

                List<Transformation<Bitmap>> transformations = new ArrayList<>();
                transformations.add(new CenterCrop());
                // Crop runs before rounding in the MultiTransformation, so the corners are cut on
                // the final cropped bitmap.
                transformations.add(new RoundedCorners(SScreen.dp2Px(COVER_CORNER_RADIUS)));
                MultiTransformation<Bitmap> multiTransformation = new MultiTransformation<>(transformations);

                Glide.with(context)
                        .load(coverString)
                        .transform(multiTransformation)
                        .placeholder(R.drawable.img_content_slightfun)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivCover);
            } else {
                // With no cover path the placeholder is set directly and no Glide request is made.
                ivCover.setImageResource(R.drawable.img_content_slightfun);
            }
        } catch (Exception e) {
            log("Exception: " + e);
        }
    }

    /**
     * Does nothing unless DEBUG is true.
     */
    private static void log(String content) {
        if (DEBUG) Log.d(TAG, content);
    }
}
