/*
 * Converts between dp and pixels with one shared static density, tells whether the default locale
 * reads right to left, and sets up an activity's status bar, navigation bar and soft keyboard. The
 * bar helpers use window and system UI flags to let content draw behind a bar, then pass a
 * placeholder view to fitToInsets. fitToInsets keeps that view's height equal to the bar's inset
 * each time insets are dispatched. Call load() before any conversion that must match a given
 * context's density.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velsadex.slib.android.SBuild;

import java.util.Locale;

/**
 * Screen density, layout direction and system bar helpers.
 */
public final class SScreen {
    private static final boolean DEBUG = false;
    private static final String TAG = "SScreen";

    /**
     * Static initialisers convert sizes before any load(), so the system density is used until an
     * activity or widget provider calls load().
     */
    private static float sDensity = Resources.getSystem().getDisplayMetrics().density;

    private SScreen() {}

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static void load(Context context) {
        // The field is static, so the last context loaded sets the density for every later
        // conversion in the process.
        sDensity = context.getResources().getDisplayMetrics().density;
        log("density " + sDensity);
    }

    public static float dpToPx(float dp) {
        return dp * sDensity;
    }

    public static int dp2Px(float dp) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 1 dp at
        // density 2.75 gives 2.75 + 0.5 = 3.25, so 3.
        return (int) (dp * sDensity + 0.5f);
    }

    public static float pxToDp(float px) {
        return px / sDensity;
    }

    public static boolean isRTL() {
        // Goes by the default locale, not by the layout direction set on any view.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    @SuppressWarnings("deprecation")
    public static void setFullscreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * light is true for a light status bar background, which gets dark icons.
     */
    public static void setStatusBarLightTheme(Activity activity, boolean light) {
        Window window = activity.getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    /**
     * Transparent status bar with the content laid out behind it.
     */
    @SuppressWarnings("deprecation")
    public static void setTranslucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // A translucent flag would stop the window from using the color set below;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        addSystemUiFlags(window, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Lays the content out behind the status bar (and into a display cutout) and sizes the status
     * bar placeholder view statusBarViewId to the top inset.
     */
    public static void supportFixForCutout(Activity activity, int statusBarViewId) {
        setTranslucentStatusBar(activity);
        if (SBuild.isPie()) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Short-edge mode lets content reach into a cutout on the short edges, so the
            // placeholder below has to cover the cutout as well.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        // Asking for the union of status bar and cutout insets gives the larger top value of the
        // two: a 24 px bar and a 32 px cutout make the placeholder 32 px high.
        fitToInsets(activity.findViewById(statusBarViewId),
                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout(), true);
    }

    /**
     * Lays the content out behind the navigation bar and sizes the placeholder view navBarViewId to
     * the bottom inset (0 when there is no bottom navigation bar).
     */
    @SuppressWarnings("deprecation")
    public static void setupFakeNavigationBar(Activity activity, int navBarViewId) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.TRANSPARENT);
        addSystemUiFlags(window, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        fitToInsets(activity.findViewById(navBarViewId), WindowInsetsCompat.Type.navigationBars(), false);
    }

    public static void closeSoftKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();
        // With no focused view, the decor view still carries the window token that
        // hideSoftInputFromWindow needs.
        if (v == null) v = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @SuppressWarnings("deprecation")
    private static void addSystemUiFlags(Window window, int flags) {
        View decor = window.getDecorView();
        // The new bits are ORed into the current flags, so bits set earlier, for example by the
        // other bar helper, are kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
    }

    /**
     * Sets the height of the placeholder v to the top or bottom inset of the given types, each time
     * the insets are dispatched; the insets are passed on unconsumed.
     */
    private static void fitToInsets(View v, int types, boolean top) {
        if (v == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            int h = top ? insets.getInsets(types).top : insets.getInsets(types).bottom;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Layout params are set only when the height changes, which avoids a new layout pass
            // every time the same insets arrive.
            if (lp != null && lp.height != h) {
                log("bar height " + h);
                lp.height = h;
                view.setLayoutParams(lp);
            }
            return insets;
        });
        // Asks for a dispatch now, so the height is set even if the window sent its insets before
        // the listener was added.
        ViewCompat.requestApplyInsets(v);
    }
}
