package com.velsadex.slib.info;

import android.content.SharedPreferences;

public abstract class SPrefsIntWriter {
    /**
     * Writes the value under the item's name and applies asynchronously, so a read straight after
     * may not see it yet.
     */
    public static void write(SConfigsBase.BASE_CFG item, SharedPreferences.Editor editor, int value) {
        editor.putInt(item.toString(), value);
        editor.apply();
    }
}
