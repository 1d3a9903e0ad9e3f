/*
 * Keeps one process-wide list of integer triples that link a dispatch value, a widget id and an
 * item id, stored as a JSON array through SConfigsBase. getInstance creates the single instance
 * lazily, and its constructor loads the stored JSON once. add, delete and update write changes
 * back through save. add records an item under a placeholder with w of 0, and update later moves
 * it onto a real widget id or creates a pair. getItemId and getWidgetIds look pairs up by
 * dispatch.
 */
package com.velsadex.slib.android;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SWidgetItems {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWidgetItems";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    private static SWidgetItems sInstance = null;

    /**
     * Gson fills d, w and t by field name, so renaming them stops previously saved JSON from
     * reading back.
     */
    public static class WidgetItemPair {
        int d;
        int w;
        int t;

        private WidgetItemPair() {}
    }

    private final List<WidgetItemPair> mWidgetItemPairs;

    private SWidgetItems() {
        mWidgetItemPairs = new ArrayList<>();
        load();
    }

    /**
     * Walks backwards so removing by index skips nothing; null entries are kept, and placeholders
     * made by add with w of 0 are removed too.
     */
    private void clearEmpty() {
        WidgetItemPair pair;
        for (int i = mWidgetItemPairs.size() - 1; i >= 0; i--) {
            pair = mWidgetItemPairs.get(i);
            if (pair != null && (pair.w == 0 || pair.t == 0)) mWidgetItemPairs.remove(i);
        }
    }

    /**
     * The first call builds the instance and loads it from SConfigsBase; later calls return the
     * same object.
     */
    public static SWidgetItems getInstance() {
        if (sInstance == null) sInstance = new SWidgetItems();
        return sInstance;
    }

    private void load() {
        String json = SConfigsBase.getWidgetItemPairListJson();
        log("LOAD json: " + json);
        Gson gson = new Gson();
        try {
            // Clearing first means a parse exception leaves an empty list rather than stale
            // entries.
            mWidgetItemPairs.clear();
            WidgetItemPair[] pairs = gson.fromJson(json, WidgetItemPair[].class);
            // A null parse result returns early, which also skips clearEmpty.
            if (pairs == null) return;
            mWidgetItemPairs.addAll(Arrays.asList(pairs));
            log("misjane mWidgetItemPairs " + mWidgetItemPairs.size());
        } catch (Exception e) {
            log("Exception: " + e);
        }
        clearEmpty();
        log("LOAD size: " + mWidgetItemPairs.size());
    }

    private void save() {
        WidgetItemPair[] pairs;
        try {
            pairs = mWidgetItemPairs.toArray(new WidgetItemPair[0]);
        } catch (Exception e) {
            log("Exception: " + e);
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(pairs);
        log("SAVE json: " + json);
        SConfigsBase.setWidgetItemPairListJson(json);
    }

    /**
     * Only one placeholder per dispatch is kept: add(3, 7) then add(3, 9) leaves a single pair
     * d=3, w=0, t=9. An itemId of 0 is ignored, and every accepted call saves.
     */
    public void add(int dispatch, int itemId) {
        if (itemId == 0) return;
        boolean found = false;
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair == null) continue;
            if (pair.d == dispatch && pair.w == 0) {
                pair.t = itemId;
                found = true;
                break;
            }
        }
        if (!found) {
            WidgetItemPair pair = new WidgetItemPair();
            pair.d = dispatch;
            pair.w = 0;
            pair.t = itemId;
            mWidgetItemPairs.add(pair);
        }
        log("ADD at update: " + dispatch + ", " + itemId);
        save();
    }

    /**
     * Removes only the first matching pair and breaks at once because the list changed during the
     * for-each loop; clearEmpty and save run only on a match.
     */
    public void delete(int dispatch, int widgetId) {
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair == null) continue;
            if (pair.d == dispatch && pair.w == widgetId) {
                mWidgetItemPairs.remove(pair);
                clearEmpty();
                save();
                break;
            }
        }
    }

    public int getItemId(int dispatch, int widgetId) {
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair == null) continue;
            if (pair.d == dispatch && pair.w == widgetId) {
                return pair.t;
            }
        }
        // 0 means no pair matched this dispatch and widget id.
        return 0;
    }

    /**
     * An itemId of 0 matches every pair of this dispatch, placeholders with w of 0 included; no
     * match returns null rather than an empty array.
     */
    public int[] getWidgetIds(int dispatch, int itemId) {
        List<Integer> list = new ArrayList<>();
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair == null) continue;
            if (pair.d == dispatch) {
                if (itemId == 0 || pair.t == itemId) list.add(pair.w);
            }
        }
        if (list.size() <= 0) return null;
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.get(i);
        return ids;
    }

    /**
     * If newId equals a non-zero oldId, it counts as 0; if a pair already holds newId, that pair
     * becomes the target and nothing moves. The matched pair takes the new widget id and, for a
     * positive itemId, the new item id. With no match and a positive oldId, a pair of oldId and
     * itemId is added. With placeholder d=3, w=0, update(3, 0, 12, 0) makes it w=12, and repeating
     * the call finds w=12 and saves nothing.
     */
    public void update(int dispatch, int oldId, int newId, int itemId) {
        log("Update: " + dispatch + ", " + oldId  + ", " + newId + ", " + itemId);
        if (oldId == 0 && newId == 0 && itemId == 0) return;
        int _oldId = oldId;
        int _newId = oldId != 0 && oldId == newId ? 0 : newId;
        if (_newId > 0) {
            // The new id is already stored: update that pair instead
            for (WidgetItemPair pair : mWidgetItemPairs) {
                if (pair == null) continue;
                if (pair.d == dispatch && pair.w == _newId) {
                    _oldId = _newId;
                    _newId = 0;
                    break;
                }
            }
        }

        boolean save = false;
        boolean updated = false;
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair == null) continue;
            if (pair.d == dispatch && pair.w == _oldId ) {
                if (_newId > 0) {
                    pair.w = _newId;
                    save = true;
                }
                if (itemId > 0) {
                    pair.t = itemId;
                    save = true;
                }
                updated = true;
                break;
            }
        }
        // With oldId 0 and no placeholder, nothing is added, so that widget id stays unrecorded.
        if (!updated && _oldId > 0) {
            WidgetItemPair pair = new WidgetItemPair();
            pair.d = dispatch;
            pair.w = _oldId;
            pair.t = itemId;
            mWidgetItemPairs.add(pair);
            save = true;
        }
        log("Update here: " + dispatch + ", " + _oldId  + ", " + _newId + ", " + itemId);
        if (save) {
            log("SAVE at update: " + _oldId  + ", " + _newId + ", " + itemId);
            save();
        }
    }
}
