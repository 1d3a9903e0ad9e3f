/*
 * Defines the data a third-party sign-in yields and the callback contracts around it. A SignInCb
 * gets onStart with a Context, and its signIn receives an SActivityBase plus a DoneCallback that
 * takes a filled SSignIn and a FailCallback that takes an integer code and a message. Its logout
 * takes the activity. The fields are public and unvalidated.
 */
package com.velsadex.slib.account;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
public class SSignIn {
    private static final String TAG = "SSignIn";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    @SuppressWarnings("unused")
    public interface SignInCb {
        void onStart(Context context);
        void signIn(SActivityBase activity, DoneCallback doneCallback, FailCallback failCallback);
        void logout(final SActivityBase activity);
    }

    public interface DoneCallback {
        void onDone(SSignIn accInfo);
    }

    public interface FailCallback {
        void onFail(int err, String msg);
    }

    // All failure codes are negative: -1001 and -1002 form one group, and -2001 to -2003 form
    // another.
    public static final int ERR_WX_SIGNIN_FAILED = -1001;
    public static final int ERR_WX_NOT_INSTALLED = -1002;
    public static final int ERR_GOOGLE_SIGNIN_FAILED = -2001;
    public static final int ERR_GOOGLE_SIGN_IN_INFO_LOST = -2002;
    public static final int ERR_GOOGLE_UNRECOGNIZED_TYPE = -2003;

    public String type;
    public String siid;
    public String sitoken;
    public String uname;
    public String email;
    public String avatar;
    public int gender;
}
