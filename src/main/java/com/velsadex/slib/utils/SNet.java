/*
 * Reads the active network into a plain State and launches view intents. openBrowser is the one
 * launching path: it reports whether any app accepted the intent, and the store-page helpers and
 * SWebViewClient's handling of non-web links both go through it. The WebView clients keep web
 * pages in the app and drive a progress bar.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsadex.slib.android.SBuild;

/**
 * Network state, browser and store page launching, and the WebView clients of the slib browser
 * screens.
 */
public final class SNet {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNet";

    private SNet() {}

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Snapshot of the active network; all false when there is none.
     */
    public static class State {
        public boolean connected;
        public boolean wifi;
        public boolean metered;
        /** Background data is blocked on this network (Data Saver on a metered network). */
        public boolean restricted;
    }

    @SuppressWarnings("deprecation")
    public static State getState(Context context) {
        State state = new State();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network yields the all-false State.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return state;
        }

        state.connected = true;
        // Only TYPE_WIFI counts as wifi; other connected types report connected but not wifi.
        state.wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
        state.metered = cm.isActiveNetworkMetered();
        // A metered network counts as restricted only when Data Saver applies to this app.
        // getRestrictBackgroundStatus exists from API 24 (Nougat), so older devices always report
        // false.
        state.restricted = state.metered && SBuild.isNougat()
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        log("state " + state.connected + " wifi " + state.wifi + " metered " + state.metered
                + " restricted " + state.restricted);
        return state;
    }

    /**
     * Returns false when no app can open the url.
     */
    public static boolean openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // A context that is not an Activity, such as the application, needs NEW_TASK to start
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            log("no app for " + url);
            return false;
        }
    }

    /**
     * Store page of this app.
     */
    public static void visitMarketDetail(Activity activity) {
        visitMarketDetail(activity, activity.getPackageName());
    }

    /**
     * Store page of pkg in a store app, or in the browser when no store app is installed.
     */
    public static void visitMarketDetail(Activity activity, String pkg) {
        // The market scheme opens an installed store app. If none handles it, the store's web page
        // for the same id is tried, and that second result is ignored.
        if (!openBrowser(activity, "market://details?id=" + pkg)) {
            openBrowser(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /**
     * Keeps http(s) pages in the WebView and hands other schemes (tel:, mailto:, market:) to the
     * system.
     */
    public static class SWebViewClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the page itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            // Returning true leaves the current page in place, even when no app could open the
            // link.
            openBrowser(view.getContext(), url);
            return true;
        }
    }

    /**
     * Scales the progress view to the loading progress and hides it when the page is loaded.
     */
    public static class SWebChromeClient extends WebChromeClient {
        private final View mProgressView;

        public SWebChromeClient(View progressView) {
            mProgressView = progressView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressView == null) {
                return;
            }
            // At 100 the page is loaded, so the view is hidden rather than scaled to full width.
            if (newProgress >= 100) {
                mProgressView.setVisibility(View.GONE);
            } else {
                // The pivot sits at the start edge, the right side in RTL, so the bar grows from
                // where text begins. A progress of 40 gives scaleX 0.4.
                mProgressView.setPivotX(mProgressView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? mProgressView.getWidth() : 0);
                mProgressView.setScaleX(newProgress / 100f);
                mProgressView.setVisibility(View.VISIBLE);
            }
        }
    }
}
