/*
 * Checks runtime permissions for an SActivityBase and may issue the system request when one is
 * missing. Each request marks the next pop-out as internal before asking and removes the
 * EXTRA_RESUME_ACTIVITY_FROM extra afterwards. It records the ask in SConfigsBase and uses request
 * code 9999. The result arrives later, so a permission still pending returns false.
 */
package com.velsadex.slib.android;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

public class SPermissions {
    static final boolean DEBUG = false;
    private static final String TAG = "SPermissions";

    private static void log(String msg) {
        if (DEBUG) {
            SLog.d(TAG, msg);
        }
    }

    /**
     * Set when the latest hasNotificationPermission call issued a request; SNotification.check
     * returns it.
     */
    public static boolean askingNotificationPermission = false;

    /**
     * The asked flag is stored before the request and is not cleared here, so the request is made
     * at most once.
     */
    public static boolean hasLocationPermission(SActivityBase activity, boolean fine) {
        String perm = fine ? android.Manifest.permission.ACCESS_FINE_LOCATION : android.Manifest.permission.ACCESS_COARSE_LOCATION;
        if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
            if (!SConfigsBase.isLocationPermissionAsked()) {
                SConfigsBase.setLocationPermissionAsked();
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, new String[]{perm}, 9999);
                activity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
            }
            return false;
        }
        return true;
    }

    public static boolean hasNotificationPermission(SActivityBase activity) {
        // Reset on every call, so the flag reflects only this call.
        askingNotificationPermission = false;
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Requesting turns off the same preference that SNotification.check consults before
            // its own prompt, so the runtime request is made once.
            if (SConfigsBase.needShowNotificationPermissionQuestion()) {
                SConfigsBase.setShowNotificationPermissionQuestion(false);
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9999);
                activity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
                askingNotificationPermission = true;
            }
            return false;
        }
        return true;
    }

    public static boolean hasNotificationWithoutAsk(SActivityBase activity) {
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(SActivityBase activity) {
        boolean rc = true;
        String perm = SBuild.isUpsideDownCake() || SBuild.isTiramisu() ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
            rc = false;
        }
        // Optional second permission, checked and requested together with perm only when
        // non-empty.
        String perm2 = "";
        if (rc && (!perm2.isEmpty() && (ContextCompat.checkSelfPermission(activity, perm2) != PackageManager.PERMISSION_GRANTED))) {
            rc = false;
        }
        if (!rc) {
            // On UpsideDownCake and later the request repeats every time the check fails; on
            // earlier versions it is made only once.
            if (SBuild.isUpsideDownCake() || !SConfigsBase.isStoragePermissionAsked()) {
                SConfigsBase.setStoragePermissionAsked();
                String[] perms = perm2.isEmpty() ? new String[]{perm} : new String[]{perm, perm2};
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, perms, 9999);
                activity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
            }
        }
        return rc;
    }

    /**
     * Returns false when granted. If a rationale may be shown, the permission counts as rejected
     * only when storage was asked before. With no rationale it counts as rejected, which also
     * covers a permission never requested.
     */
    public static boolean storagePermissionRejected(SActivityBase activity) {
        String perm = SBuild.isTiramisu() ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return SConfigsBase.isStoragePermissionAsked();
            }
            return true;
        }
        return false;
    }
}
