/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not
 * served to this build. Only the members the app calls, with the real signatures; no ad is ever
 * served: initialization completes, every load ends in onAdFailedToLoad (no fill).
 */
package com.google.android.gms.ads;

public class AdError {
    public static final String UNDEFINED_DOMAIN = "undefined";

    private final String mMessage;

    /**
     * This stub drops code and domain, unlike the real AdError, which returns them.
     */
    public AdError(int code, String message, String domain) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
