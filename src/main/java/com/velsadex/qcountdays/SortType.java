/*
 * Maps sort-mode indices to their display names. Each SORT_BY constant is a position in
 * SORT_TYPES_STRING_RES, so the array order must match the constant values 0 to 4. getName returns
 * an empty string for a null context, an index outside the array or any exception while reading
 * the resource.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.util.Log;

class SortType {
    private static final boolean DEBUG = false;
    private static final String TAG = "SortType";

    final static int SORT_BY_DEPOCH_ASC = 0;
    final static int SORT_BY_TITLE_ASC = 1;
    final static int SORT_BY_TITLE_DESC = 2;
    final static int SORT_BY_CREATE_TIME_ASC = 3;
    final static int SORT_BY_CREATE_TIME_DESC = 4;

    private final static int[] SORT_TYPES_STRING_RES = {
            R.string.sort_by_depoch_asc,
            R.string.sort_by_title_asc,
            R.string.sort_by_title_desc,
            R.string.sort_by_create_time_asc,
            R.string.sort_by_create_time_desc,
    };

    /**
     * size() is the array length and bounds the rows SortTypeDialog makes visible.
     */
    static int size() {
        return SORT_TYPES_STRING_RES.length;
    }

    static String getName(Context context, int index) {
        String sortTypeName = "";
        try {
            // For example, index 5 or -1 returns "" without touching resources.
            if (context == null || index < 0 || index >= SORT_TYPES_STRING_RES.length) {
                return sortTypeName;
            }
            sortTypeName = context.getString(SORT_TYPES_STRING_RES[index]);
        } catch (Exception e) {
            if (DEBUG) log("Exception: " + e.getMessage());
        }
        return sortTypeName;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
