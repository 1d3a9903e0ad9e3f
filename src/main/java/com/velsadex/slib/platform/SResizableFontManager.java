/*
 * Keeps a process-wide list of TextView ids with one font size per size level, and applies the
 * size for a chosen level to whichever of those views exist under a given Activity or View.
 * Callers register ids with addItem (five sizes, default 12 to 20), remove them with removeItem,
 * and call update with a level whenever the setting changes or a screen is built. Levels are
 * clamped into range, and sizes outside 6 to 100 are skipped rather than applied.
 */
package com.velsadex.slib.platform;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class SResizableFontManager {
    private final static String TAG = "SResizableFontManager";

    private final static boolean DEBUG = false;

    private static final int FONT_SIZE_MIN_IN_DP = 6;
    private static final int FONT_SIZE_MAX_IN_DP = 100;

    private final ArrayList<FontItem> mFontItemList = new ArrayList<>();

    public static class FontItem {
        int id;
        /**
         * addItem replaces this default array with its own five-element one.
         */
        int[] fontSize = new int[SFont.FONT_SIZE_LEVEL_MAX];
    }

    private static SResizableFontManager sInstance = null;

    /**
     * Lazily created on first use; every caller then shares the same list.
     */
    public static SResizableFontManager getInstance() {
        if (sInstance == null)
            sInstance = new SResizableFontManager();
        return sInstance;
    }

    private SResizableFontManager() {
        mFontItemList.clear();
    }

    /**
     * Linear search by id; it returns -1 when absent, which removeItem and addItem treat as "not
     * registered".
     */
    private int findItem(int id) {
        for (int i = 0; i < mFontItemList.size(); i++) {
            if (mFontItemList.get(i).id == id)
                return i;
        }
        return -1;
    }

    public void removeItem(int id) {
        int index = findItem(id);
        if (index >= 0)
            mFontItemList.remove(index);
    }

    public void addItem(int id) {
        addItem(id, 12, 14, 16, 18, 20);
    }

    public void addItem(int id, int Xps, int sps, int mps, int lps, int Lps) {
        // An id that is already registered is ignored, so its first set of sizes stays in force.
        int index = findItem(id);
        if (index < 0) {
            int[] fontSize = {Xps, sps, mps, lps, Lps};
            FontItem item = new FontItem();
            item.id = id;
            item.fontSize = fontSize;
            mFontItemList.add(item);
        }
    }

    public void update(Object object, int fsl) {
        if (object == null)
            return;

        // Out-of-range levels are clamped; for example, -3 uses level 0 and a level past the end
        // uses the last one.
        if (fsl < 0)
            fsl = 0;
        if (fsl >= SFont.FONT_SIZE_LEVEL_MAX)
            fsl = SFont.FONT_SIZE_LEVEL_MAX - 1;
        for (int i = 0; i < mFontItemList.size(); i++) {
            FontItem item = mFontItemList.get(i);
            int id = item.id;
            if (id == 0)
                continue;
            int fs = 0;
            // Each item holds five sizes. If the level count in SFont is larger, higher levels
            // read 0 and the range check below skips the item.
            if (item.fontSize != null && item.fontSize.length > fsl)
                fs = item.fontSize[fsl];
            if (fs < FONT_SIZE_MIN_IN_DP || fs > FONT_SIZE_MAX_IN_DP)
                continue;

            try {
                TextView tv = null;
                // Lookup works from either an Activity or a View; any other object type leaves tv
                // null and every item is skipped.
                if (object instanceof Activity)
                    tv = ((Activity)object).findViewById(id);
                else if (object instanceof View)
                    tv = ((View)object).findViewById(id);
                if (tv == null)
                    continue;
                log("luvqinqin fs is ==> " + fs);
                // TextView.setTextSize(float) takes the value in sp, so 16 means 16 scaled pixels.
                tv.setTextSize(fs);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
    }

    private static void log(String msg) {
        if (!DEBUG)
            return;
        Log.i(TAG, msg);
    }
}
