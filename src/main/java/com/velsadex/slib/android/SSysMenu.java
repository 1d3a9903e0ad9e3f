/*
 * Opens this app's pages in the system Settings app: open shows the application details page.
 * openNtfPage tries the notification settings page when SBuild.isOreo() holds and falls back to
 * the details page otherwise, or if starting it throws.
 */
package com.velsadex.slib.android;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

public class SSysMenu {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSysMenu";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static void open(SActivityBase host) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" Uri built from the host's package name selects which app's details page
        // opens.
        Uri uri = Uri.fromParts("package", host.getPackageName(), null);
        intent.setData(uri);
        host.startActivity(intent);
    }

    public static void openNtfPage(SActivityBase host) {
        if (SBuild.isOreo()) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, host.getApplicationInfo().uid);
                intent.putExtra("app_package", host.getPackageName());
                intent.putExtra("app_uid", host.getApplicationInfo().uid);
                host.startActivity(intent);
                // Returning here skips the fallback, so only an exception from building or
                // starting the intent reaches open(host).
                return;
            } catch (Exception e) {
                log("Cannot support: " + e);
            }
        }
        open(host);
    }
}
