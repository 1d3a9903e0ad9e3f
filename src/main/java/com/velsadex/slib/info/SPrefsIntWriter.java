package com.velsadex.slib.info;

import android.content.SharedPreferences;

public abstract class SPrefsIntWriter {
    /**
     * Writes the value under the item's name and applies it: reads see it at once, while the disk
     * write happens in the background.
     */
    public static void write(SConfigsBase.BASE_CFG item, SharedPreferences.Editor editor, int value) {
        editor.putInt(item.toString(), value);
        editor.apply();
    }
}
