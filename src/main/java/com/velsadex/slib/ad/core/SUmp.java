/*
 * Runs the User Messaging Platform consent flow as a singleton. check asks for a consent info
 * update and, when a form is available, starts loadForm in repeat mode, which shows the form and
 * reloads it after each dismissal while the status is REQUIRED. mChecking is true while the flow
 * runs and is cleared when the flow ends or fails. mLastErr keeps the latest FormError for
 * lastErrCode and lastErrMsg. showForm loads and shows the form once, and it depends on check
 * having set mConsentInfo.
 */
package com.velsadex.slib.ad.core;

import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.velsadex.slib.activity.SActivityBase;

public class SUmp {
    private static final String TAG = "SUmp";
    static final boolean DEBUG = false;

    private static SUmp sInstance = null;

    private ConsentInformation mConsentInfo;
    private ConsentForm mConsentForm;
    private FormError mLastErr;
    private boolean mChecking;

    private SUmp() {
    }

    public static SUmp getInstance() {
        if (sInstance == null) {
            sInstance = new SUmp();
        }
        return sInstance;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * With repeat true the form is shown only while consent is REQUIRED and is reloaded after each
     * dismissal. With repeat false it is shown once whatever the status is.
     */
    private void loadForm(SActivityBase a, boolean repeat) {
        mConsentForm = null;
        UserMessagingPlatform.loadConsentForm(
                a,
                consentForm -> {
                    mConsentForm = consentForm;
                    log("ConsentStatus: " + mConsentInfo.getConsentStatus());
                    // This test ends the repeat loop. For example, after the user consents the
                    // status becomes OBTAINED, so the reload that follows the dismissal returns
                    // here without showing the form.
                    if (repeat && mConsentInfo.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
                        mChecking = false;
                        return;
                    }
                    mConsentForm.show(
                            a,
                            formError -> {
                                if (formError != null) {
                                    log("Err0: (" + formError.getErrorCode() + ")" + formError.getMessage());
                                }
                                // A successful dismissal stores null here, so lastErrCode goes
                                // back to 0 and lastErrMsg to an empty string.
                                mLastErr = formError;
                                if (repeat) {
                                    // OBTAINED clears mChecking at once, but the reload below
                                    // still runs and stops at the REQUIRED test.
                                    if (mConsentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED)
                                        mChecking = false;
                                    loadForm(a, true);
                                }
                            }
                    );
                },
                formError -> {
                    log("Err2: (" + formError.getErrorCode() + ")" + formError.getMessage());
                    mLastErr = formError;
                    mChecking = false;
                }
        );
    }

    public void check(SActivityBase a) {
        // Set before the asynchronous request, so isChecking is true as soon as check returns.
        mChecking = true;
        mConsentInfo = UserMessagingPlatform.getConsentInformation(a);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        mConsentInfo.requestConsentInfoUpdate(
                a,
                params,
                () -> {
                    // An available form starts the repeat loop; with no form there is nothing to
                    // show, so the flow ends here.
                    if (mConsentInfo.isConsentFormAvailable()) {
                        loadForm(a, true);
                    } else {
                        mChecking = false;
                    }
                },
                formError -> {
                log("Err1: (" + formError.getErrorCode() + ")" + formError.getMessage());
                mLastErr = formError;
                mChecking = false;
                });
    }

    public boolean isChecking() {
        return mChecking;
    }

    public boolean isConsentFormObtained(SActivityBase a) {
        // The null test keeps this false, rather than throwing, when check has not yet run.
        return mConsentInfo != null
                && mConsentInfo.isConsentFormAvailable()
                && mConsentInfo.getConsentStatus()==ConsentInformation.ConsentStatus.OBTAINED;
    }

    public int lastErrCode() {
        // A code of 0 and an empty message mean that no error has been recorded since the last
        // success.
        if (mLastErr == null) {
            return 0;
        }
        return mLastErr.getErrorCode();
    }

    public String lastErrMsg() {
        if (mLastErr == null) {
            return "";
        }
        return mLastErr.getMessage();
    }

    public void showForm(SActivityBase a) {
        // When no form is available nothing is shown and mLastErr is left unchanged.
        if (mConsentInfo.isConsentFormAvailable()) {
            loadForm(a, false);
        }
    }
}
