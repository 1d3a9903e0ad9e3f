/*
 * Stores the app's settings as key/value pairs in the SharedPreferences instance sSp, which is
 * inherited from SConfigsBase, and exposes one static getter and setter per key. Each key string
 * is the name of a constant in the private CFG enum. There are general switches (sort order, count
 * start, widget protection, guide) and three parallel slots of six values each, one slot per
 * widget number. Getters supply a fixed default when a key has never been written. Setters commit
 * through apply(), so a later getter in the same process sees the new value at once while the disk
 * write finishes in the background.
 */
package com.velsadex.qcountdays;

import android.content.SharedPreferences;

import com.velsadex.slib.info.SConfigsBase;

/**
 * Only static members are declared here, so callers use the class directly and all state lives in
 * the shared preferences file.
 */
class Configs extends SConfigsBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "Configs";

    /**
     * Keys are built from each constant's name via toString(), not its ordinal. Reordering
     * constants is harmless, but renaming one changes the stored key and leaves the old value
     * unreadable.
     */
    private enum CFG {
        SORT_METHOD,
        COUNT_FROM_ONE,
        WIDGET1_TITLE,
        PROTECT_WIDGETS,
        WIDGET1_DEPOCH,
        WIDGET1_METHOD,
        WIDGET1_PATTERN,
        WIDGET1_IMG_ID,
        WIDGET1_IMG_URI,
        WIDGET2_TITLE,
        WIDGET2_DEPOCH,
        WIDGET2_METHOD,
        WIDGET2_PATTERN,
        WIDGET2_IMG_ID,
        WIDGET2_IMG_URI,
        WIDGET3_TITLE,
        WIDGET3_DEPOCH,
        WIDGET3_METHOD,
        WIDGET3_PATTERN,
        WIDGET3_IMG_ID,
        WIDGET3_IMG_URI,
        LAST_NOTIFY_DEPOCH,
        GUIDE_ON,
    }

    private static void log(String msg) {
    }

    /**
     * Returns 0 until setSortMethod has been called.
     */
    static int getSortMethod() {
        return sSp.getInt(CFG.SORT_METHOD.toString(), 0);
    }

    /**
     * apply() updates the in-memory map immediately and writes asynchronously. Nothing here
     * reports whether the disk write succeeded.
     */
    static void setSortMethod(int sortMethod) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.SORT_METHOD.toString(), sortMethod);
        editor.apply();
    }

    /**
     * A missing key reads as false, so counting from one is off by default.
     */
    static boolean isCountFromOne() {
        return sSp.getBoolean(CFG.COUNT_FROM_ONE.toString(), false);
    }

    static void setCountFromOne(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.COUNT_FROM_ONE.toString(), on);
        editor.apply();
    }

    /**
     * Unlike the other boolean settings' false default, an absent key reads as true, so protection
     * is on until explicitly turned off.
     */
    static boolean needProtectWidgets() {
        return sSp.getBoolean(CFG.PROTECT_WIDGETS.toString(), true);
    }

    static void setProtectWidgets(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.PROTECT_WIDGETS.toString(), on);
        editor.apply();
    }

    /**
     * An empty string is returned when no title was saved for slot 1.
     */
    static String getWidget1Title() {
        return sSp.getString(CFG.WIDGET1_TITLE.toString(), "");
    }

    static void setWidget1Title(String title) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET1_TITLE.toString(), title);
        editor.apply();
    }

    /**
     * Reads 0 when slot 1 has no stored value, which callers cannot tell apart from a stored 0.
     */
    static int getWidget1Depoch() {
        return sSp.getInt(CFG.WIDGET1_DEPOCH.toString(), 0);
    }

    static void setWidget1Depoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_DEPOCH.toString(), depoch);
        editor.apply();
    }

    static int getWidget1Method() {
        return sSp.getInt(CFG.WIDGET1_METHOD.toString(), 0);
    }

    static void setWidget1Method(int method) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_METHOD.toString(), method);
        editor.apply();
    }

    static int getWidget1Pattern() {
        return sSp.getInt(CFG.WIDGET1_PATTERN.toString(), 0);
    }

    static void setWidget1Pattern(int pattern) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_PATTERN.toString(), pattern);
        editor.apply();
    }

    /**
     * 0 is returned for an unset image id, the same as an explicitly stored 0.
     */
    static int getWidget1ImageId() {
        return sSp.getInt(CFG.WIDGET1_IMG_ID.toString(), 0);
    }

    static void setWidget1ImageId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_IMG_ID.toString(), id);
        editor.apply();
    }

    /**
     * Unset URI reads as an empty string rather than null.
     */
    static String getWidget1ImageUri() {
        return sSp.getString(CFG.WIDGET1_IMG_URI.toString(), "");
    }

    static void setWidget1ImageUri(String uri) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET1_IMG_URI.toString(), uri);
        editor.apply();
    }

    /**
     * Slot 2 mirrors slot 1 key for key, with the same defaults.
     */
    static String getWidget2Title() {
        return sSp.getString(CFG.WIDGET2_TITLE.toString(), "");
    }

    static void setWidget2Title(String title) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET2_TITLE.toString(), title);
        editor.apply();
    }

    static int getWidget2Depoch() {
        return sSp.getInt(CFG.WIDGET2_DEPOCH.toString(), 0);
    }

    static void setWidget2Depoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_DEPOCH.toString(), depoch);
        editor.apply();
    }

    static int getWidget2Method() {
        return sSp.getInt(CFG.WIDGET2_METHOD.toString(), 0);
    }

    static void setWidget2Method(int method) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_METHOD.toString(), method);
        editor.apply();
    }

    static int getWidget2Pattern() {
        return sSp.getInt(CFG.WIDGET2_PATTERN.toString(), 0);
    }

    static void setWidget2Pattern(int pattern) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_PATTERN.toString(), pattern);
        editor.apply();
    }

    static int getWidget2ImageId() {
        return sSp.getInt(CFG.WIDGET2_IMG_ID.toString(), 0);
    }

    static void setWidget2ImageId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_IMG_ID.toString(), id);
        editor.apply();
    }

    static String getWidget2ImageUri() {
        return sSp.getString(CFG.WIDGET2_IMG_URI.toString(), "");
    }

    static void setWidget2ImageUri(String uri) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET2_IMG_URI.toString(), uri);
        editor.apply();
    }

    /**
     * Slot 3 mirrors slot 1 key for key, with the same defaults.
     */
    static String getWidget3Title() {
        return sSp.getString(CFG.WIDGET3_TITLE.toString(), "");
    }

    static void setWidget3Title(String title) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET3_TITLE.toString(), title);
        editor.apply();
    }

    static int getWidget3Depoch() {
        return sSp.getInt(CFG.WIDGET3_DEPOCH.toString(), 0);
    }

    static void setWidget3Depoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_DEPOCH.toString(), depoch);
        editor.apply();
    }

    static int getWidget3Method() {
        return sSp.getInt(CFG.WIDGET3_METHOD.toString(), 0);
    }

    static void setWidget3Method(int method) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_METHOD.toString(), method);
        editor.apply();
    }

    static int getWidget3Pattern() {
        return sSp.getInt(CFG.WIDGET3_PATTERN.toString(), 0);
    }

    static void setWidget3Pattern(int pattern) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_PATTERN.toString(), pattern);
        editor.apply();
    }

    static int getWidget3ImageId() {
        return sSp.getInt(CFG.WIDGET3_IMG_ID.toString(), 0);
    }

    static void setWidget3ImageId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_IMG_ID.toString(), id);
        editor.apply();
    }

    static String getWidget3ImageUri() {
        return sSp.getString(CFG.WIDGET3_IMG_URI.toString(), "");
    }

    static void setWidget3ImageUri(String uri) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET3_IMG_URI.toString(), uri);
        editor.apply();
    }

    /**
     * Defaults to 0 when the key has never been written.
     */
    static int getLastNotifyDepoch() {
        return sSp.getInt(CFG.LAST_NOTIFY_DEPOCH.toString(), 0);
    }

    static void setLastNotifyDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_NOTIFY_DEPOCH.toString(), depoch);
        editor.apply();
    }

    /**
     * Absent key reads as true, so the guide shows until setGuideOn(false) is stored.
     */
    static boolean isGuideOn() {
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), on);
        editor.apply();
    }
}
