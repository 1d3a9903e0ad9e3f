/*
 * Lets the signed-in user set a new password after confirming a code sent to the account email.
 * One button calls modifyPassword, which first requests a code through getVcode and, once
 * mVcodeGot is set, sends the new password with modifyPass. Each success posts mRunnableUiDelay
 * after 2000 ms: the first time it reveals the code and password fields, the second time it closes
 * the screen. mUiDelaying blocks clicks while a success message is on the button.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyPasswordActivity extends SActivityBase implements SAdController.SNoAds {
    private static final boolean DEBUG = false;
    private static final String TAG = "SModifyPasswordActivity";

    /**
     * False while the button still asks for a code; true after the first success, so the next
     * click submits the password.
     */
    private boolean mVcodeGot;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    /**
     * Opens this screen from another SActivityBase; a null caller is ignored.
     */
    public static void startActivityForResult(SActivityBase activityBase) {
        if (activityBase != null) activityBase.startActivityForResult(new Intent(activityBase, SModifyPasswordActivity.class), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needAccActivity = true;
        passwordProtectLayResId = R.id.slib_mpwd_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_modify_pass);

        if (accountCheck()) return;

        mVcodeGot = false;
        mWaitingWindow = new SWaitingWindow(findViewById(R.id.slib_mpwd_lay_frame), 1);
        mTipView = findViewById(R.id.slib_mpwd_stv_err);

        // An empty current account closes the screen before any listener is attached.
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpwd_sib_back).setOnClickListener((v)->finish());

        findViewById(R.id.slib_mpwd_stb_modify_pass).setOnClickListener((v)->{
            if (!mUiDelaying) modifyPassword();
        });

        // The result defaults to cancel; nothing in this class sets any other result.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onStart() {
        if (DEBUG) log("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        if (DEBUG) log("onResume");
        super.onResume();

        if (accountCheck()) return;

        // Rebuilds the fields from mVcodeGot and the account email each time the screen comes back
        // to the front.
        update();
    }

    @Override
    public void onPause() {
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending mRunnableUiDelay so it cannot call update() or finish() after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void modifyPassword() {
        if (mVcodeGot) modifyPass(); else getVcode();
    }

    /**
     * Always asks for a code sent to the stored account email, with the verify flag set to true;
     * it resets mVcodeGot and mUiDelaying before the request.
     */
    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_getting_vcode));
        SAccApi.getInstance().getVcode(
                SUsrAcc.current().email,
                true,
                () -> {
                    getVcodeDone();
                    mWaitingWindow.close();
                }, (errCode, info) -> {
                    if (accountCheck()) return;

                    mWaitingWindow.close();

                    tv.setText(getString(R.string.slib_login_get_vcode));
                    int errResId = SHttpApi.getErrorMsgRes(errCode);
                    // An error code with no known message falls back to the generic get-code
                    // failure text.
                    if (errResId == 0) errResId = R.string.slib_login_get_vcode_fail;
                    showError(errResId, errCode + ":" + info);
                }
        );
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_get_vcode_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void modifyPass() {
        TextView tv = findViewById(R.id.slib_mpwd_tv_email);
        // Reads the email from the label that update() filled from the account, so it matches the
        // address the code was sent to.
        String email = tv.getText().toString();

        EditText et = findViewById(R.id.slib_mpwd_ste_vcode);
        String vcode = et.getText().toString();
        if (vcode.isEmpty()) {
            et.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        et = findViewById(R.id.slib_mpwd_ste_password);
        String passwdSrc = et.getText().toString();
        if (passwdSrc.isEmpty()) {
            et.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + passwdSrc);
            return;
        }

        EditText repeatEt = findViewById(R.id.slib_mpwd_ste_repeat);
        String repeatSrc = repeatEt.getText().toString();
        // An empty repeat, or one that differs (for example "abc1" against "abc2"), stops here
        // with focus on the repeat field.
        if (repeatSrc.isEmpty() || !repeatSrc.equals(passwdSrc)) {
            repeatEt.requestFocus();
            showError(R.string.slib_login_passwd_not_same, "repeat:" + repeatSrc);
            return;
        }

        // Only the SEncryption.md5 result is sent; if hashing throws, no request is made and the
        // password-empty message is shown.
        String password = "";
        try {
            password = SEncryption.md5(passwdSrc);
        } catch (Exception ex) {
            if (DEBUG) log("Exception: " + ex);
            repeatEt.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + passwdSrc);
            return;
        }

        TextView tvBtn = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tvBtn.setText(getString(R.string.slib_login_modifying_passwd));

        SAccApi.getInstance().setPassword(
                email,
                password,
                vcode,
                () -> {
                    modifyPassDone();

                    mWaitingWindow.close();
                }, (errCode, info) -> {
                    if (accountCheck()) return;

                    mWaitingWindow.close();

                    // Restores the button label so the user can try again with the same fields.
                    tvBtn.setText(getString(R.string.slib_login_modify_passwd));
                    int errResId = SHttpApi.getErrorMsgRes(errCode);
                    if (errResId == 0) errResId = R.string.slib_login_modifying_fail;
                    showError(errResId, errCode + ":" + info);
                }
        );
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Blocks clicks for 2000 ms while the done text is shown; the runnable then finds mVcodeGot
     * true and closes the screen.
     */
    private void modifyPassDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_modifying_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * True while a success message stays on the button; clicks are ignored until the runnable
     * clears it.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    // Shows the password fields after the vcode arrives, or closes after the change is done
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

    /**
     * Field visibility and the button label depend only on mVcodeGot; the email label is refreshed
     * every time because modifyPass reads it back.
     */
    private void update() {
        String btsMsg;
        if (mVcodeGot) {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.VISIBLE);
            btsMsg = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.GONE);
            btsMsg = getString(R.string.slib_login_get_vcode);
        }
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(btsMsg);
        TextView tvEmail = findViewById(R.id.slib_mpwd_tv_email);
        tvEmail.setText(SUsrAcc.current().email);
    }

    /**
     * Looks up the message resource and shows it in the tip view.
     */
    private void showError(int errorMsgRes, String log) {
        String msg = getString(errorMsgRes);
        mTipView.setText(msg);
        mTipView.show(1, 2000);
    }

    /**
     * Writes only when DEBUG is true, with the current time in milliseconds as a prefix.
     */
    private static void log(String msg) {
        if (DEBUG) Log.v(TAG, "[" + System.currentTimeMillis() + "] " + msg);
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
