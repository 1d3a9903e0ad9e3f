/*
 * Holds one day's display settings: background and clip image locations, a motto, colors kept as
 * strings, font size and like data, converted to and from JSON with Gson. The show methods paint
 * these onto views and fall back to static default resources set through setDefResId. The
 * today-mode flag in SConfigsBase decides whether the motto and mask color appear. getColor turns
 * the stored color strings into ARGB ints for the view calls.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;

public class SToday {
    private static final boolean DEBUG = false;
    private static final String TAG = "SToday";

    /**
     * Shared by all instances and 0 until setDefResId runs.
     */
    private static int sDefBgResId;
    private static int sDefClipResId;
    private static int sDefMottoResId;

    public int id;
    public int depoch = STimestamp.depNull();
    public String uriBg;
    public String uriClip;
    public String motto;
    public String bgColor;
    public String fontColor;
    public String maskColor;
    public int fontSizeDp;
    public int likeNum;
    public boolean liked;
    public long createdAt = STimestamp.NULL();
    public long updatedAt = STimestamp.NULL();

    private static void log(final String msg) {
    }

    /**
     * Accepts "#rrggbb" as opaque, ignoring characters after the seventh, or "(r,g,b,alpha)" with
     * alpha from 0 to 1 mapped as max(0, round(alpha*256) - 1). For example, alpha 1.0 gives 255,
     * 0.5 gives 127 and 0 gives 0. Null, other forms and a wrong number of parts give 0.
     */
    public static int getColor(String color) {
        if (color == null) {
            return 0;
        }
        int a, r, g, b;
        a = r = g = b = 0;
        try {
            if (!color.startsWith("#") || color.length() < 7) {
                if (color.startsWith("(") && color.endsWith(")")) {
                    String str = color.substring(1, color.length() - 1);
                    String[] params = str.split(",");
                    if (params.length == 4) {
                        a = Math.max(0, (int)(Float.parseFloat(params[3]) * 256 + 0.5f) - 1) & 0xFF;
                        // Integer.parseInt does not trim, so spaces around r, g or b throw. Values
                        // assigned before the exception stay, and the rest remain 0.
                        r = Integer.parseInt(params[0]) & 0xFF;
                        g = Integer.parseInt(params[1]) & 0xFF;
                        b = Integer.parseInt(params[2]) & 0xFF;
                    }
                }
            } else {
                a = 255;
                r = Integer.parseInt(color.substring(1, 3), 16) & 0xFF;
                g = Integer.parseInt(color.substring(3, 5), 16) & 0xFF;
                b = Integer.parseInt(color.substring(5, 7), 16) & 0xFF;
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        // Shifting an a of up to 255 into the top byte makes the int negative, the usual packed
        // ARGB layout; the parts do not overlap, so + acts as OR.
        return (a << 24) + (r << 16) + (g << 8) + b;
    }

    public static String getSuffix() {
        return "s";
    }

    public static void setDefResId(int defBgResId, int defClipResId, int defMottoResId) {
        sDefBgResId = defBgResId;
        sDefClipResId = defClipResId;
        sDefMottoResId = defMottoResId;
    }

    /**
     * Ignores this and returns a new instance. SToday has no no-argument constructor, so Gson
     * creates it without running field initialisers, and any field missing from the JSON comes out
     * 0, false or null.
     */
    public SToday decode(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, SToday.class);
    }

    /**
     * Gson leaves out static fields, so the default resource ids are not part of the JSON.
     */
    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getDateString() {
        return STimestamp.getDateString(depoch);
    }

    public boolean inTodayMode() {
        return SConfigsBase.isInTodayMode();
    }

    public boolean myBgAvailable() {
        String  uri = SConfigsBase.getTodayMyBgUri();
        String  clip = SConfigsBase.getTodayMyBgClip();
        if (uri.isEmpty() || clip.isEmpty()) {
            return false;
        }
        if (uri.startsWith("content://")) {
            return false;
        }

        File bgFile = new File(uri);
        File clipFile = new File(clip);
        if (bgFile.exists() && clipFile.exists()) {
            return true;
        }
        return false;
    }

    public void setInTodayMode(boolean inTodayMode) {
        SConfigsBase.setInTodayMode(inTodayMode);
    }

    public void showBg(ImageView iv) {
        if (iv == null) {
            return;
        }

        if (uriBg != null && !uriBg.isEmpty()) {
            try {
                // Keying the Glide request on the file's last-modified value makes a replaced file
                // at the same location load fresh instead of from cache. Any exception is only
                // logged, and the view keeps its previous image.
                ObjectKey signature = new ObjectKey(SFileManager.getFileLastModified(iv.getContext(), uriBg));
                Glide.with(iv.getContext())
                        .load(uriBg)
                        .centerCrop()
                        .signature(signature)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        } else {
            // A null or empty location falls back to the default background.
            iv.setImageResource(sDefBgResId);
        }
    }

    /**
     * Same as showBg, for the clip image and its default.
     */
    public void showClip(ImageView iv) {
        if (iv == null) {
            return;
        }

        if (uriClip != null && !uriClip.isEmpty()) {
            try {
                ObjectKey signature = new ObjectKey(SFileManager.getFileLastModified(iv.getContext(), uriClip));
                Glide.with(iv.getContext())
                        .load(uriClip)
                        .centerCrop()
                        .signature(signature)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        } else {
            iv.setImageResource(sDefClipResId);
        }
    }

    public void showLikeInfo(ImageView ivLike, TextView tvLikeNum) {
        if (ivLike != null) {
            // Outside today mode the icon is cleared with resource 0.
            ivLike.setImageResource(inTodayMode() ? (liked ? R.drawable.img_today_like_h : R.drawable.img_today_like_d) : 0);
            if (true) ivLike.setVisibility(View.GONE);
        }
        if (tvLikeNum != null) {
            tvLikeNum.setTextColor(getColor(fontColor));
            // The count is written only in today mode and only from 100 likes up; e.g. 99 leaves
            // the text empty.
            tvLikeNum.setText((inTodayMode() && likeNum >= 100) ? "" + likeNum : "");
            if (true) tvLikeNum.setVisibility(View.GONE);
        }
    }

    public void showMotto(TextView tvMotto) {
        if (tvMotto == null) {
            return;
        }
        // Font color and size apply in both modes. Only today mode shows the motto over the mask
        // color; otherwise the text and background are cleared.
        tvMotto.setTextColor(getColor(fontColor));
        tvMotto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
        if (inTodayMode()) {
            tvMotto.setBackgroundColor(getColor(maskColor));
            tvMotto.setText(motto);
        } else {
            tvMotto.setBackgroundColor(0);
            tvMotto.setText("");
        }
    }

    public void showToolBar(View toolBar) {
        if (toolBar == null) {
            return;
        }

        // Outside today mode the background is set to 0, i.e. transparent.
        if (inTodayMode()) {
            toolBar.setBackgroundColor(getColor(maskColor));
        } else {
            toolBar.setBackgroundColor(0);
        }
    }

    /**
     * A null context leaves all three colors null, which getColor turns into 0, and an
     * sDefMottoResId of 0 leaves the motto empty.
     */
    public SToday(Context context) {
        id = 0;
        depoch = STimestamp.depNull();
        uriBg = "";
        uriClip = "";
        if (context != null) {
            if (sDefMottoResId != 0) {
                motto = context.getString(sDefMottoResId);
            }
            // Masking to the low 24 bits drops alpha so the value fits "#rrggbb", which getColor
            // reads as opaque.
            bgColor = String.format("#%06x", ContextCompat.getColor(context, R.color.colorTodayBg) & 0xFFFFFF);
            fontColor = String.format("#%06x", ContextCompat.getColor(context, R.color.colorTodayFont) & 0xFFFFFF);
            // The mask is translucent and "#rrggbb" is read as opaque, so it is kept in the
            // "(r,g,b,alpha)" form; alpha (a + 1) / 256 parses back to exactly a.
            int mask = ContextCompat.getColor(context, R.color.colorTodayMask);
            maskColor = "(" + ((mask >> 16) & 0xFF) + "," + ((mask >> 8) & 0xFF) + "," + (mask & 0xFF)
                    + "," + (((mask >>> 24) + 1) / 256f) + ")";
        }
        if (motto == null) {
            motto = "";
        }
        fontSizeDp = 14;
        likeNum = 0;
        liked = false;
        // A new record is stamped with the current time as created, while updatedAt stays unset.
        createdAt = STimestamp.getCurEpoch();
        updatedAt = STimestamp.NULL();
    }

    /**
     * A null source leaves every field at its declaration value: depoch and both timestamps get
     * their STimestamp null values, and everything else is 0, false or null. String fields are
     * shared by reference with the source.
     */
    public SToday(@Nullable SToday that) {
        if (that == null) {
            return;
        }

        id = that.id;
        depoch = that.depoch;
        uriBg = that.uriBg;
        uriClip = that.uriClip;
        motto = that.motto;
        bgColor = that.bgColor;
        fontColor = that.fontColor;
        fontSizeDp = that.fontSizeDp;
        maskColor = that.maskColor;
        likeNum = that.likeNum;
        liked = that.liked;
        createdAt = that.createdAt;
        updatedAt = that.updatedAt;
    }
}
