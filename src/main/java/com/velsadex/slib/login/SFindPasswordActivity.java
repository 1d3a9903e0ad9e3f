/*
 * Runs a two-step password reset screen. The user first enters an email to request a verification
 * code, then enters that code and a new password twice. One button calls findPassword, which
 * routes to getVcode or findPass based on mVcodeGot. Each sends a request through SLoginApi, shows
 * a waiting window, and on success calls a *Done method that posts mRunnableUiDelay after 2000 ms.
 * That runnable either moves the form to step two or finishes the activity, and mUiDelaying blocks
 * button presses during the pause. update rebuilds field visibility and the button label from
 * mVcodeGot alone.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SFindPasswordActivity extends SActivityBase implements SAdController.SNoAds {
    private static final boolean DEBUG = false;

    private static final String TAG = "SFindPasswordActivity";

    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    private STipTextView mTipView;

    /**
     * Selects the stage: false shows only the email field, true shows the code and password
     * fields. The delayed runnable also reads it to decide whether to advance the form or finish.
     */
    private boolean mVcodeGot;
    /**
     * Set by a *Done method and cleared when the runnable advances the form. While true, button
     * clicks are ignored, so no second request can start during the 2 s pause.
     */
    private boolean mUiDelaying;

    /**
     * A new instance is created on each success and dropped in onDestroy, so at most one delayed
     * runnable is pending at a time.
     */
    private SHandler mHandler;

    private SWaitingWindow mWaitingWindow;

    // After a delay: closes once the password is set, otherwise switches to the code and password form
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                // mVcodeGot must be set before update() below, since update reads it to switch the
                // visible fields.
                mVcodeGot = true;
                final EditText email = findViewById(R.id.slib_fpwd_ste_email);
                final TextView tvEmail = findViewById(R.id.slib_fpwd_tv_email);
                // findPass reads the address from this read-only TextView, not the edit field, so
                // step two always uses the address the code was requested for.
                tvEmail.setText(email.getText().toString());
                update();
                mUiDelaying = false;
                final EditText vcode = findViewById(R.id.slib_fpwd_ste_vcode);
                vcode.requestFocus();
            }
        }
    };

    private static void log(String msg) {}

    @Override
    public boolean eligible() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_fpwd_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_find_pass);
        mVcodeGot = false;

        final ViewGroup layFrame = findViewById(R.id.slib_fpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_fpwd_stv_err);
        parseIntentExtra();

        findViewById(R.id.slib_fpwd_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_fpwd_stb_find_pass).setOnClickListener(v -> {
            if (!mUiDelaying) {
                findPassword();
            }
        });
        // Preset cancel as the result, so leaving through back or finish reports cancel to the
        // caller.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onDestroy() {
        // Removing the pending runnable stops finish() or the form switch from running on a
        // destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Close the waiting window on pause so it does not stay attached while the screen is
        // hidden.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }

        super.onPause();

        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null) {
            mTipView.release();
        }
    }

    @Override
    public void onResume() {
        log("onResume");

        super.onResume();

        // Re-applies the stage layout on each resume; on first start mVcodeGot is false, so the
        // email step is shown.
        update();
    }

    @Override
    public void onStart() {
        log("onStart");

        super.onStart();
    }

    private void parseIntentExtra() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extra yields "", leaving the email field empty.
            final String email = bundle.getString(EXTRA_EMAIL, "");
            final EditText steEmail = findViewById(R.id.slib_fpwd_ste_email);
            steEmail.setText(email);
        }
    }

    private void update() {
        int title;
        if (mVcodeGot) {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.VISIBLE);
            title = R.string.slib_login_modify_passwd;
        } else {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.GONE);
            title = R.string.slib_login_get_vcode;
        }
        final String titleStr = getString(title);
        final TextView tvFPass = findViewById(R.id.slib_fpwd_stb_find_pass);
        tvFPass.setText(titleStr);
    }

    /**
     * Does nothing for a null activity; passes no result callback, so the caller gets no
     * notification when this screen closes.
     */
    public static void startActivityForResult(SActivityBase act, String email) {
        if (act != null) {
            final Intent intent = new Intent(act, SFindPasswordActivity.class);
            intent.putExtra(EXTRA_EMAIL, email);
            act.startActivityForResult(intent, null);
        }
    }

    /**
     * Validates in order: code, password, then repeat. It stops at the first failure, focusing
     * that field and showing its error.
     */
    private void findPass() {
        final TextView email = findViewById(R.id.slib_fpwd_tv_email);
        final String emailStr = email.getText().toString();

        final EditText steVcode = findViewById(R.id.slib_fpwd_ste_vcode);
        final String vcode = steVcode.getText().toString();
        if (vcode.isEmpty()) {
            steVcode.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        final EditText stePassword = findViewById(R.id.slib_fpwd_ste_password);
        final String password = stePassword.getText().toString();
        if (password.isEmpty()) {
            stePassword.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        final EditText steRepeat = findViewById(R.id.slib_fpwd_ste_repeat);
        final String repeat = steRepeat.getText().toString();
        // The repeat must match the password exactly; an empty repeat fails even when the password
        // is also being checked here.
        if (repeat.isEmpty() || !repeat.equals(password)) {
            steRepeat.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        String passwordMd5;
        try {
            // The password is sent as its SEncryption.md5 digest rather than as typed.
            passwordMd5 = SEncryption.md5(password);
        } catch (Exception e) {
            log("Exception: " + e);
            steRepeat.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        final TextView tvFindPass = findViewById(R.id.slib_fpwd_stb_find_pass);
        tvFindPass.setText(getString(R.string.slib_login_modifying_passwd));

        // The request starts before the waiting window opens at the end of this method; both
        // callbacks close that window.
        SLoginApi.setPassword(this, emailStr, passwordMd5, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errText) {
                mWaitingWindow.close();

                final TextView tvFindPass = findViewById(R.id.slib_fpwd_stb_find_pass);
                tvFindPass.setText(getString(R.string.slib_login_modify_passwd));

                // A resource id of 0 means no specific message is known for errCode, so the
                // generic modify-failed text is used.
                int errMsg = SLoginApi.getErrorMsgRes(errCode);
                if (errMsg == 0) {
                    errMsg = R.string.slib_login_modifying_fail;
                }
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, errMsg, errCode + ":" + errText);
            }
        });

        final String waitHint = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, waitHint);
    }

    private void findPassDone() {
        mUiDelaying = true;
        final TextView tvFindPass = findViewById(R.id.slib_fpwd_stb_find_pass);
        tvFindPass.setText(getString(R.string.slib_login_modifying_done));
        // Cancel any earlier delayed runnable so two pending runs cannot finish or advance the
        // form twice.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // When this fires, mVcodeGot is already true, so the runnable finishes the activity.
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void getVcode() {
        // Resets both flags, so requesting a code always starts from the email stage.
        mVcodeGot = false;
        mUiDelaying = false;
        final EditText steEmail = findViewById(R.id.slib_fpwd_ste_email);
        final String email = steEmail.getText().toString();
        // An invalid address stops here with focus on the email field, and no request is sent.
        if (!SText.validEmailAddr(email)) {
            steEmail.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        final TextView tvFindPass = findViewById(R.id.slib_fpwd_stb_find_pass);
        tvFindPass.setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errText) {
                mWaitingWindow.close();

                final TextView tvFindPass = findViewById(R.id.slib_fpwd_stb_find_pass);
                tvFindPass.setText(getString(R.string.slib_login_get_vcode));

                // Same fallback as in findPass: 0 means no mapped message, so the get-code failure
                // text is shown.
                int errMsg = SLoginApi.getErrorMsgRes(errCode);
                if (errMsg == 0) {
                    errMsg = R.string.slib_login_get_vcode_fail;
                }
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, errMsg, errCode + ":" + errText);
            }
        });

        final String waitHint = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, waitHint);
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        final TextView tvFindPass = findViewById(R.id.slib_fpwd_stb_find_pass);
        tvFindPass.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // When this fires, mVcodeGot is still false, so the runnable copies the email and shows
        // the code and password fields.
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * One button serves both stages; mVcodeGot decides whether it sends the new password or
     * requests a code.
     */
    private void findPassword() {
        if (mVcodeGot) {
            findPass();
        } else {
            getVcode();
        }
    }
}
