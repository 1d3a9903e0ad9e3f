/*
 * Runs a two-step password reset for the signed-in account: first it asks the server to send a
 * verification code to the account's email, then it submits that code with a new password. The
 * activity closes at once unless the saved account has a positive id and a non-empty token. One
 * button drives both steps. mVcodeGot picks which request a tap sends, and after each success a
 * shared delayed runnable either reveals the code and password fields or closes the activity.
 * While that 2-second pause runs, mUiDelaying makes the button ignore taps.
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
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyPhoneActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SModifyPhoneActivity";
    private static final boolean DEBUG = false;

    /**
     * Loaded in onCreate. Its email is where the code is sent, and update copies it into the
     * read-only email view that modifyPass later reads.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    /**
     * Phase flag. While false, only the request-code button shows; once true, the code, password
     * and repeat rows are visible and a tap submits the new password.
     */
    private boolean mVcodeGot;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private SHandler mHandler;
    private boolean mUiDelaying;
    /**
     * Serves both success paths and decides at run time. After the code request the flag is still
     * false, so it flips the flag, redraws and clears the delay guard. After the password change
     * the flag is already true, so it closes the activity.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };


    private static void log(String text) {
    }

    /**
     * Resets both flags, then sends the code request for the stored account email. The waiting
     * window opens after the request is issued, and both callbacks close it.
     */
    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;

        String buttonText = getString(R.string.slib_login_getting_vcode);
        ((TextView) findViewById(R.id.slib_mpho_stb_modify_pass)).setText(buttonText);
        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String retData) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mWaitingWindow.close();
                int msg;
                String buttonText = getString(R.string.slib_login_get_vcode);
                ((TextView) findViewById(R.id.slib_mpho_stb_modify_pass)).setText(buttonText);
                msg = SLoginApi.getErrorMsgRes(errorCode);
                // getErrorMsgRes returns 0 when it has no message for the code, so the generic
                // failure text is used instead.
                if (msg == 0) msg = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, msg, errorCode + ":" + errorMsg);
            }
        });
        buttonText = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, buttonText);
    }

    /**
     * Checks the fields in order: code, then password, then repeat. The first failure focuses that
     * field, shows an error and returns before any request. For example, password "abc" with
     * repeat "abd" focuses the repeat field and shows the not-same message.
     */
    private void modifyPass() {
        String email = ((TextView) findViewById(R.id.slib_mpho_tv_email)).getText().toString();

        EditText vcodeStv = findViewById(R.id.slib_mpho_ste_vcode);
        String vcode = vcodeStv.getText().toString();
        if (vcode.isEmpty()) {
            vcodeStv.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        EditText passwordSte = findViewById(R.id.slib_mpho_ste_password);
        String password = passwordSte.getText().toString();
        if (password.isEmpty()) {
            passwordSte.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        EditText repeatSte = findViewById(R.id.slib_mpho_ste_repeat);
        String repeat = repeatSte.getText().toString();
        if (repeat.isEmpty() || !repeat.equals(password)) {
            repeatSte.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        // Only the md5 string of the password is sent to the server, never the typed text.
        try {
            password = SEncryption.md5(password);
        } catch (Exception ex) {
            log("Exception: " + ex);
            repeatSte.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        String buttonText = getString(R.string.slib_login_modifying_passwd);
        ((TextView) findViewById(R.id.slib_mpho_stb_modify_pass)).setText(buttonText);

        // On success the button shows the done text and the delayed runnable later finishes the
        // activity. On error the button goes back to the modify label so the user can try again.
        SLoginApi.setPassword(SModifyPhoneActivity.this, email, password, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String retData) {
                modifyPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mWaitingWindow.close();
                int msg;
                String buttonText = getString(R.string.slib_login_modify_passwd);
                ((TextView) findViewById(R.id.slib_mpho_stb_modify_pass)).setText(buttonText);
                msg = SLoginApi.getErrorMsgRes(errorCode);
                if (msg == 0) msg = R.string.slib_login_modifying_fail;
                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, msg, errorCode + ":" + errorMsg);
            }
        });
        buttonText = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, buttonText);
    }

    /**
     * Removes any pending run and swaps in a new handler, so only one delayed runnable is ever
     * queued. It fires after 2000 ms.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Works the same way as getVcodeDone, but mVcodeGot is already true here, so the queued
     * runnable finishes the activity instead of advancing the phase.
     */
    private void modifyPassDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(R.string.slib_login_modifying_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void modifyPassword() {
        if (mVcodeGot)
            modifyPass();
        else
            getVcode();
    }

    /**
     * Redraws from mVcodeGot alone. It is called from onResume and from the delayed runnable, so
     * returning to the activity keeps the current phase.
     */
    private void update() {
        int buttonText;
        if (mVcodeGot) {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.VISIBLE);
            buttonText = R.string.slib_login_modify_passwd;
        } else {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.GONE);
            buttonText = R.string.slib_login_get_vcode;
        }
        ((TextView) findViewById(R.id.slib_mpho_stb_modify_pass)).setText(getString(buttonText));
        ((TextView) findViewById(R.id.slib_mpho_tv_email)).setText(mUserAcc.email);
    }

    /**
     * Passes no result callback and does nothing when activity is null.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SModifyPhoneActivity.class);
            activity.startActivityForResult(intent, null);
        }
    }

    /*-- life cycle --*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_mpho_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_modify_phone);

        // The account must be loaded before the id and token check below.
        mUserAcc.load();
        mVcodeGot = false;

        ViewGroup frame = findViewById(R.id.slib_mpho_lay_frame);
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_mpho_stv_err);

        // Exits before the click listeners are attached, so a signed-out user never reaches the
        // requests.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpho_sib_back).setOnClickListener(view -> finish());

        // Taps during the post-success pause are dropped, so a second request cannot start before
        // the runnable runs.
        findViewById(R.id.slib_mpho_stb_modify_pass).setOnClickListener(view -> {
            if (!mUiDelaying)
                modifyPassword();
        });

        // This class never replaces this result, so the caller receives the cancel code even after
        // a successful change.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public boolean eligible() {
        return true;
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
        update();
    }

    @Override
    public void onPause() {
        // Closes the waiting window and releases the tip view whenever the activity leaves the
        // foreground.
        if (mWaitingWindow != null)
            mWaitingWindow.close();

        super.onPause();

        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Removes the pending runnable so it cannot call finish or update after the activity is
        // destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }
}
