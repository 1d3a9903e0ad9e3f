/*
 * Stand-in for Google UMP (com.google.android.ump:user-messaging-platform), which is not served to
 * this build. Only the members the app calls, with the real signatures: the consent information
 * update succeeds, consent is NOT_REQUIRED and no consent form is available, so no form shows.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    /**
     * The real ConsentStatus also defines UNKNOWN as 0, which is missing here.
     */
    @interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    int getConsentStatus();

    boolean isConsentFormAvailable();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                                  OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener);
}
