/*
 * Puts one string under the item's toString name and applies the edit instead of writing it
 * synchronously.
 */
package com.velsadex.slib.info;

import android.content.SharedPreferences;

public abstract class SPrefsStringWriter {
    public static void write(SConfigsBase.BASE_CFG item, SharedPreferences.Editor editor, String value) {
        editor.putString(item.toString(), value);
        editor.apply();
    }
}
