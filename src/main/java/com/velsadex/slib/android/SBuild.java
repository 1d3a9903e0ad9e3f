/*
 * Wraps Build.VERSION.SDK_INT so callers can gate version-specific calls by name. Each check is a
 * plain >= test, so it stays true on every later release.
 */
package com.velsadex.slib.android;

import android.os.Build;

/**
 * Each check is true when the device runs at least the named API level.
 */
public final class SBuild {
    private SBuild() {}

    /**
     * The raw API level, for checks that have no named helper here.
     */
    public static int num() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * UPSIDE_DOWN_CAKE is API 34, so the compile SDK must define that constant.
     */
    public static boolean isUpsideDownCake() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
