/*
 * Stand-in for Google UMP (com.google.android.ump:user-messaging-platform), which is not served to
 * this build. Only the members the app calls, with the real signatures: the consent information
 * update succeeds, consent is NOT_REQUIRED and no consent form is available, so no form shows.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            // The flag is dropped; the real builder keeps it in the parameters it builds.
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
