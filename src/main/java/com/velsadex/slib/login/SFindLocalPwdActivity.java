/*
 * Lets the user unlock the local password through an email verification code. The typed email must
 * be a valid address and exactly match the stored account's email before a code is requested.
 * After a short status delay, the email is shown read-only and a code input appears. The next tap
 * sends the code with an "UNLCK" command and opens the password-setting screen once that succeeds.
 * When the password screen returns OK, the result becomes OK and the activity finishes 2 seconds
 * later; the static starter then finishes its caller with OK as well. The flags mVcodeGot,
 * mWaitingResetResult and mResetDone together form the current step, which findPassword,
 * mRunnableUiDelay, mResultCallback and update() all read.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreResumeCheck;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SFindLocalPwdActivity extends SActivityBase implements SIgnoreResumeCheck, SAdController.SNoAds {
    private static final String TAG = "SFindLocalPwdActivity";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, "" + msg);
    }

    /**
     * Set only by the delayed runnable after a successful code request; it moves the button from
     * requesting a code to verifying it.
     */
    private boolean mVcodeGot;
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * True while the password-setting screen is expected to report back; it makes findPassword
     * reopen that screen instead of verifying again.
     */
    private boolean mWaitingResetResult;
    /**
     * Set once the password screen returns OK; the next runnable run then finishes the activity.
     */
    private boolean mResetDone;

    private boolean mUiDelaying;
    private SHandler mHandler;
    // Advances the flow after the delayed status text: finish, open password setting, or show the vcode input
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mResetDone) {
                finish();
            } else if (mVcodeGot) {
                // Entering the wait state before opening the password screen lets mResultCallback
                // tell a reset result apart from other returns.
                mWaitingResetResult = true;
                mResetDone = false;
                EditText ste = findViewById(R.id.slib_flpw_ste_vcode);
                // The verified code is locked, since a retry of the button reopens the password
                // screen rather than sending the code again.
                ste.setEnabled(false);
                mUiDelaying = false;
                SPasswordActivity.goSetPassword(SFindLocalPwdActivity.this, mResultCallback);
            } else {
                mVcodeGot = true;
                mWaitingResetResult = false;
                mResetDone = false;

                // The email is copied to the read-only text view, because verifyVcode later reads
                // the address from that view, not from the edit field.
                EditText ste = findViewById(R.id.slib_flpw_ste_email);
                String email = ste.getText().toString();
                TextView tv = findViewById(R.id.slib_flpw_tv_email);
                tv.setText(email);

                update();

                mUiDelaying = false;

                ste = findViewById(R.id.slib_flpw_ste_vcode);
                ste.requestFocus();
            }
        }
    };

    @Override
    public boolean eligible() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_find_local_pass);
        mVcodeGot = false;
        mWaitingResetResult = false;
        mResetDone = false;

        ViewGroup baseLayFrame = findViewById(R.id.slib_flpw_lay_frame);
        mWaitingWindow = new SWaitingWindow(baseLayFrame, 1);
        mTipView = findViewById(R.id.slib_flpw_stv_err);

        findViewById(R.id.slib_flpw_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_flpw_stb_reset_pass).setOnClickListener(v -> {
            // Taps during a status delay are ignored, so each step runs once.
            if (!mUiDelaying) findPassword();
        });

        // Stays the result unless a password reset completes, in which case mResultCallback sets
        // RESULT_CODE_OK.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onPause() {
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // update() rebuilds visibility and button text from the three step flags.
        update();
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * On RESULT_CODE_OK the caller passes OK to its own caller and finishes; any other code leaves
     * the caller open.
     */
    public static void startActivityForResult(SActivityBase baseActivity) {
        if (baseActivity != null) {
            Intent i = new Intent(baseActivity, SFindLocalPwdActivity.class);
            baseActivity.startActivityForResult(i, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK) {
                    baseActivity.setResult(RESULT_CODE_OK);
                    baseActivity.finish();
                }
            });
        }
    }

    /**
     * A non-OK result while waiting changes nothing, so the next tap reopens the password screen.
     * Any result that arrives when no reset is awaited closes this activity.
     */
    private final SResultCallback mResultCallback = (resultCode, data) -> {
        if (mWaitingResetResult) {
            if (resultCode == RESULT_CODE_OK) {
                mWaitingResetResult = false;
                mUiDelaying = true;
                mResetDone = true;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnableUiDelay);
                    mHandler = null;
                }

                // The result is set before the 2-second delay, so leaving early still reports OK.
                setResult(RESULT_CODE_OK);

                mHandler = new SHandler();
                mHandler.postDelayed(mRunnableUiDelay, 2000);
            }
        } else {
            finish();
        }
    };

    private void getVcode() {
        mVcodeGot = false;
        mWaitingResetResult = false;
        // Clearing every flag here means a failed validation or request restarts from the email
        // step.
        mResetDone = false;
        mUiDelaying = false;

        EditText ste = findViewById(R.id.slib_flpw_ste_email);
        String email = ste.getText().toString();
        if (!SText.validEmailAddr(email)) {
            ste.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, ("email:" + email));
            return;
        }

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        // The check uses String.equals, so the typed address must match the stored one exactly,
        // including case.
        if (!email.equals(userAcc.email)) {
            ste.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_wrong_email, "");
            return;
        }

        TextView btnFindPass = findViewById(R.id.slib_flpw_stb_reset_pass);
        btnFindPass.setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String msg) {
                mWaitingWindow.close();
                TextView btnFindPass = findViewById(R.id.slib_flpw_stb_reset_pass);
                btnFindPass.setText(getString(R.string.slib_login_get_vcode));
                int resId = SLoginApi.getErrorMsgRes(error);
                if (resId == 0) resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, resId, error + ":" + msg);
            }
        });

        String msg = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, msg);
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        TextView btnFindPass = findViewById(R.id.slib_flpw_stb_reset_pass);
        btnFindPass.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void findPassword() {
        // Trace: no code yet calls getVcode(). A code received calls verifyVcode(). A verified
        // code that is awaiting a reset reopens the password screen.
        if (mWaitingResetResult) {
            SPasswordActivity.goSetPassword(SFindLocalPwdActivity.this, mResultCallback);
        } else if (mVcodeGot) {
            verifyVcode();
        } else {
            getVcode();
        }
    }

    private void findPassDone() {
        mUiDelaying = true;
        TextView btnFindPass = findViewById(R.id.slib_flpw_stb_reset_pass);
        btnFindPass.setText(getString(R.string.slib_login_verifying_info_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // This delay is 1000 ms, shorter than the 2000 ms used after the code request and after
        // the reset.
        mHandler.postDelayed(mRunnableUiDelay, 1000);
    }

    private void verifyVcode() {
        TextView tv = findViewById(R.id.slib_flpw_tv_email);
        String email = tv.getText().toString();
        EditText ste = findViewById(R.id.slib_flpw_ste_vcode);
        String vcode = ste.getText().toString();
        // An empty code is rejected locally before any request is sent.
        if (vcode.isEmpty()) {
            ste.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView btnFindPass = findViewById(R.id.slib_flpw_stb_reset_pass);
        btnFindPass.setText(getString(R.string.slib_login_verifying_info));

        // "UNLCK" and a fresh random 12-character string from SText.getRandomString are passed as
        // they are with each verification attempt.
        SLoginApi.productCmd(this, email, vcode, "UNLCK", SText.getRandomString(12), new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String msg) {
                mWaitingWindow.close();
                TextView btnFindPass = findViewById(R.id.slib_flpw_stb_reset_pass);
                // On failure the button goes back to the reset text while mVcodeGot stays true, so
                // the user can correct the code and retry.
                btnFindPass.setText(getString(R.string.slib_login_reset_passwd));
                int resId = SLoginApi.getErrorMsgRes(error);
                if (resId == 0) resId = R.string.slib_login_verifying_info_fail;
                SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, resId, error + ":" + msg);
            }
        });

        String msg = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, msg);
    }

    private void update() {
        int resId;
        // In the done state only the button text changes; the layout keeps the code-step
        // visibility.
        if (mResetDone) {
            resId = R.string.slib_login_reset_passwd_done;
        } else if (mVcodeGot) {
            findViewById(R.id.slib_flpw_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_flpw_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_flpw_lay_vocde).setVisibility(View.VISIBLE);
            resId = R.string.slib_login_reset_passwd;
        } else {
            findViewById(R.id.slib_flpw_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_flpw_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_flpw_lay_vocde).setVisibility(View.GONE);
            resId = R.string.slib_login_get_vcode;
        }

        String msg = getString(resId);
        TextView btnFindPass = findViewById(R.id.slib_flpw_stb_reset_pass);
        btnFindPass.setText(msg);
    }
}
