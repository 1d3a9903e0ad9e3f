/*
 * Lets a signed-in user set a new password in two steps on one page: the first button press
 * requests a code for the account's email, and once that succeeds the code, password and repeat
 * fields are shown for the second press. mVcodeGot picks which step the button runs and which
 * fields update shows. Each successful request shows a done label and posts mRunnableUiDelay,
 * which either reveals the fields or closes the page, while mUiDelaying blocks clicks during that
 * delay. The password is hashed with SEncryption.md5 before it is sent with the email and code.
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

public class SModifyPasswordActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SModifyPasswordActivity";
    private static final boolean DEBUG = false;

    /**
     * Loaded once in onCreate; its email is where the code is sent, and it is shown in the email
     * view.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * False shows only the email and the get-code label; true shows the code and password fields
     * and makes the button send the new password.
     */
    private boolean mVcodeGot;
    private boolean mUiDelaying;
    private SHandler mHandler;

    public static void startActivityForResult(SActivityBase ctx) {
        if (ctx != null) {
            ctx.startActivityForResult(new Intent(ctx, SModifyPasswordActivity.class), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_mpwd_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_modify_pass);

        mUserAcc.load();
        mVcodeGot = false;

        ViewGroup frame = findViewById(R.id.slib_mpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_mpwd_stv_err);

        // Without a positive id and a non-empty token the page closes at once.
        if (mUserAcc.id <= 0 || (mUserAcc.token == null || mUserAcc.token.isEmpty())) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpwd_sib_back).setOnClickListener(view -> finish());
        // Clicks are ignored while a done label is shown and the next step is pending.
        findViewById(R.id.slib_mpwd_stb_modify_pass).setOnClickListener(view -> {
            if (!mUiDelaying) {
                modifyPassword();
            }
        });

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
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Removes a pending step so finish or update isn't run after destroy.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    private static void log(String msg) {
    }

    /**
     * Redraws the fields and label from mVcodeGot, and refreshes the email from mUserAcc on every
     * onResume.
     */
    private void update() {
        int resId;

        if (mVcodeGot) {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.VISIBLE);
            resId = R.string.slib_login_modify_passwd;
        } else {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.GONE);
            resId = R.string.slib_login_get_vcode;
        }

        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(resId));
        ((TextView) findViewById(R.id.slib_mpwd_tv_email)).setText(mUserAcc.email);
    }

    private void modifyPassword() {
        if (mVcodeGot) {
            modifyPass();
        } else {
            getVcode();
        }
    }

    /**
     * The code is requested for the stored email with toBindEmail true. Failure restores the
     * get-code label and shows getErrorMsgRes's message, or the generic failure when it returns 0.
     */
    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;
        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String msg) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int result, String msg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_get_vcode));

                int resId = SLoginApi.getErrorMsgRes(result);
                if (resId == 0) {
                    resId = R.string.slib_login_get_vcode_fail;
                }
                SLoginApi.showError(SModifyPasswordActivity.this, mTipView, resId, result + ":" + msg);
            }
        });

        String text = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, text);
    }

    /**
     * Cancels any earlier pending step; after 2000 ms mRunnableUiDelay sets mVcodeGot and shows
     * the password fields.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_get_vcode_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void modifyPass() {
        // The email comes from the view that update filled from mUserAcc.email.
        String email = ((TextView) findViewById(R.id.slib_mpwd_tv_email)).getText().toString();

        EditText vcodeText = findViewById(R.id.slib_mpwd_ste_vcode);
        String vcode = vcodeText.getText().toString();
        if (vcode.isEmpty()) {
            vcodeText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        EditText newPassText = findViewById(R.id.slib_mpwd_ste_password);
        String passwd = newPassText.getText().toString();
        if (passwd.isEmpty()) {
            newPassText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        // The repeat must equal the password exactly; for example "abc1" and "abc1 " differ, so no
        // request is sent.
        EditText repeatText = findViewById(R.id.slib_mpwd_ste_repeat);
        String repeat = repeatText.getText().toString();
        if (repeat.isEmpty() || !repeat.equals(passwd)) {
            repeatText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        // Only the hash is sent; if hashing throws, the page shows the empty-password tip and no
        // request is made.
        try {
            passwd = SEncryption.md5(passwd);
        } catch (Exception e) {
            log("Exception: " + e);

            repeatText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_modifying_passwd));

        SLoginApi.setPassword(this, email, passwd, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String msg) {
                modifyPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int result, String msg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_modify_passwd));

                int resId = SLoginApi.getErrorMsgRes(result);
                if (resId == 0) {
                    resId = R.string.slib_login_modifying_fail;
                }
                SLoginApi.showError(SModifyPasswordActivity.this, mTipView, resId, result + ":" + msg);
            }
        });

        String text = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, text);
    }

    /**
     * After 2000 ms mRunnableUiDelay finds mVcodeGot true and closes the page; mUiDelaying stays
     * true until then.
     */
    private void modifyPassDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_mpwd_stb_modify_pass)).setText(getString(R.string.slib_login_modifying_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    // Shows the password fields after the code was sent, or closes the page once done
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // With mVcodeGot already true, this step follows a successful password change, so the
            // page finishes without clearing mUiDelaying; otherwise the code was just sent and the
            // fields are revealed.
            if (mVcodeGot) {
                finish();

            } else {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };
}
