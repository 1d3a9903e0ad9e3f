/*
 * Stand-in for Google UMP (com.google.android.ump:user-messaging-platform), which is not served to
 * this build. Only the members the app calls, with the real signatures: the consent information
 * update succeeds, consent is NOT_REQUIRED and no consent form is available, so no form shows.
 */
package com.google.android.ump;

public class FormError {
    /**
     * Only INTERNAL_ERROR here; the real ErrorCode also has internet, invalid-operation and
     * time-out codes.
     */
    public @interface ErrorCode {
        int INTERNAL_ERROR = 1;
    }

    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
