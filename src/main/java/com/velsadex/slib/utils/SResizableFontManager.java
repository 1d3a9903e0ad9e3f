/*
 * Keeps a list of text view ids, each with three font sizes, and applies the size for one chosen
 * level to the matching views of an Activity or View. Items are added and removed by id. update
 * clamps the level to 0..2, skips unusable entries and sets the text size on each TextView it
 * finds.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class SResizableFontManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "SResizableFontManager";

    private static final int FONT_SIZE_MIN_IN_DP = 6;
    private static final int FONT_SIZE_MAX_IN_DP = 100;

    /**
     * Holds one view id and its sizes indexed by level: small, medium, large.
     */
    public static class FontItem {
        int id;
        int[] fontSize = new int[3];
    }

    private final ArrayList<FontItem> mFontItemList = new ArrayList<>();

    public SResizableFontManager() {
        mFontItemList.clear();
    }

    /**
     * Adds without a duplicate check and keeps a reference to the caller's array, so later changes
     * to that array show up in update.
     */
    public void addItem(int id, int[] fontSize) {
        FontItem item = new FontItem();
        item.id = id;
        item.fontSize = fontSize;
        mFontItemList.add(item);
    }

    public void addItem(int id, int fontSizeSmall, int fontSizeMid, int fontSizeLarge) {
        // If the id is already present, the item is left as is and the new sizes are ignored.
        int index = findItem(id);
        if (index < 0) {
            int[] fontSize = new int[3];
            fontSize[0] = fontSizeSmall;
            fontSize[1] = fontSizeMid;
            fontSize[2] = fontSizeLarge;
            addItem(id, fontSize);
        }
    }

    public void removeItem(int id) {
        int index = findItem(id);
        if (index >= 0) {
            // Only the first item with this id is removed.
            mFontItemList.remove(index);
        }
    }

    private int findItem(int id) {
        for (int i = 0; i < mFontItemList.size(); i++) {
            FontItem item = mFontItemList.get(i);
            if (item.id == id) {
                return i;
            }
        }
        return -1;
    }

    // view maybe is Activity or View
    public void update(Object view, int level) {
        if (view == null) {
            return;
        }

        // Clamped so that, for example, -1 becomes 0 and 5 becomes 2.
        if (level < 0) {
            level = 0;
        }
        if (level >= 3) {
            level = 2;
        }

        for (int i = 0; i < mFontItemList.size(); i++) {
            FontItem item = mFontItemList.get(i);
            // Items with id 0 are skipped.
            if (item.id == 0) {
                continue;
            }

            int fontSize;
            // A null or short array skips the item; for example, an array with two entries is
            // skipped at level 2.
            if (item.fontSize == null || item.fontSize.length <= level) {
                continue;
            }
            fontSize = item.fontSize[level];
            // Sizes outside 6 to 100 are skipped. setTextSize(float) reads the value in scaled
            // pixels.
            if (fontSize < FONT_SIZE_MIN_IN_DP || fontSize > FONT_SIZE_MAX_IN_DP) {
                continue;
            }
            try {
                // The result stays null when view is neither an Activity nor a View, or when the
                // id is not in the hierarchy. A view that is not a TextView fails the cast and is
                // caught below, so one bad item does not stop the loop.
                TextView tv = null;
                if (view instanceof Activity) {
                    Activity activity = (Activity) view;
                    tv = activity.findViewById(item.id);
                } else if (view instanceof View) {
                    View v = (View) view;
                    tv = v.findViewById(item.id);
                }
                if (tv != null) {
                    tv.setTextSize(fontSize);
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
