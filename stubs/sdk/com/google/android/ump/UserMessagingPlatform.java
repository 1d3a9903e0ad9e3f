/*
 * Stand-in for Google UMP (com.google.android.ump:user-messaging-platform), which is not served to
 * this build. Only the members the app calls, with the real signatures: the consent information
 * update succeeds, consent is NOT_REQUIRED and no consent form is available, so no form shows.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static ConsentInformation sConsentInformation;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        if (sConsentInformation == null) {
            sConsentInformation = new NotRequiredConsentInformation();
        }
        return sConsentInformation;
    }

    /**
     * There is no form to load: the failure listener runs on the main thread.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        FormError error = new FormError(FormError.ErrorCode.INTERNAL_ERROR, "No available form can be built.");
        new Handler(Looper.getMainLooper()).post(() -> failureListener.onConsentFormLoadFailure(error));
    }

    /**
     * Consent is not required here: every update succeeds on the main thread.
     */
    private static class NotRequiredConsentInformation implements ConsentInformation {
        @Override
        public int getConsentStatus() {
            // Fixed even before any update; the real status reads UNKNOWN until a consent
            // information update has completed.
            return ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener successListener,
                                             OnConsentInfoUpdateFailureListener failureListener) {
            // The activity and params are ignored and the failure listener is never called; the
            // real update asks for the device's consent requirements and can fail.
            new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
        }
    }
}
