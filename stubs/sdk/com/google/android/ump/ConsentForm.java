/*
 * Stand-in for Google UMP (com.google.android.ump:user-messaging-platform), which is not served to
 * this build. Only the members the app calls, with the real signatures: the consent information
 * update succeeds, consent is NOT_REQUIRED and no consent form is available, so no form shows.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener);
}
