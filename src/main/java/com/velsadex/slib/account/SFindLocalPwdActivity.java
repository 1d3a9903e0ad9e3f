/*
 * Runs a two-step, email-verified unlock for the account that is currently signed in, then hands
 * off to SPasswordActivity to set a new password. getVcode asks SAccApi to send a code, but only
 * to the current account's own address. verifyVcode sends that code with an "UNLCK" remote
 * command. Each server success posts mRunnableUiDelay after a short pause. That runnable moves the
 * screen to its next stage, using the flags mVcodeGot, mWaitingResetResult and mResetDone.
 * mUiDelaying blocks the button while a stage change is pending. A confirmed reset sets
 * RESULT_CODE_OK and closes the screen, and the launcher then closes too.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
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
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * The flags only ever advance in order: code sent, code verified (waiting for the reset result),
 * reset done. getVcode clears them all again.
 */
public class SFindLocalPwdActivity extends SActivityBase implements SIgnoreResumeCheck, SAdController.SNoAds {
    private static final String TAG = "SFindLocalPwdActivity";
    private static final boolean DEBUG = false;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private boolean mVcodeGot;
    private boolean mWaitingResetResult;
    private boolean mResetDone;
    private boolean mUiDelaying;

    private void showError(int resId, String extraInfo) {
        String errMsg = getString(resId);
        mTipView.setText(errMsg);
        mTipView.show(1, 2000);
    }

    private static void log(String msg) {
    }

    /**
     * The callback passes success upward: if this screen ends with RESULT_CODE_OK, the calling
     * activity also sets RESULT_CODE_OK and finishes. Any other result leaves the caller open.
     */
    public static void startActivityForResult(final SActivityBase activity) {
        if (null != activity) {
            Intent intent = new Intent(activity, SFindLocalPwdActivity.class);
            activity.startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK) {
                    activity.setResult(RESULT_CODE_OK);
                    activity.finish();
                }
            });
        }
    }

    /**
     * Shows or hides the email input, the read-only email label and the code row to match the
     * flags, and sets the button text. When accountCheck() reports true, nothing is touched.
     */
    private void update() {
        if (accountCheck()) {
            return;
        }

        String strButton;
        // Once the reset is done, only the button label changes and the layout stays as it was.
        if (mResetDone) {
            strButton = getString(R.string.slib_login_reset_passwd_done);
        } else if (mVcodeGot) {
            findViewById(R.id.slib_flpw_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_flpw_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_flpw_lay_vocde).setVisibility(View.VISIBLE);
            strButton = getString(R.string.slib_login_reset_passwd);
        } else {
            findViewById(R.id.slib_flpw_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_flpw_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_flpw_lay_vocde).setVisibility(View.GONE);
            strButton = getString(R.string.slib_login_get_vcode);
        }
        TextView stb = findViewById(R.id.slib_flpw_stb_reset_pass);
        stb.setText(strButton);
    }

    /**
     * mWaitingResetResult is checked first. If the user came back from SPasswordActivity without
     * success, the next tap reopens it instead of verifying the code again.
     */
    private void findPassword() {
        if (mWaitingResetResult) {
            SPasswordActivity.goSetPassword(SFindLocalPwdActivity.this, mResultCallback);
        } else if (mVcodeGot) {
            verifyVcode();
        } else {
            getVcode();
        }
    }

    /**
     * Results from SPasswordActivity. Only RESULT_CODE_OK while waiting counts as success: it sets
     * the flags, records OK for this screen and finishes 2000 ms later through mRunnableUiDelay. A
     * non-OK result while waiting leaves the state as it is, so the user can retry.
     */
    private final SResultCallback mResultCallback = (resultCode, data) -> {
        if (mWaitingResetResult) {
            if (resultCode == RESULT_CODE_OK) {
                mWaitingResetResult = false;
                mUiDelaying = true;
                mResetDone = true;
                // Cancels any runnable still pending on the old handler first, so only one stage
                // change can be queued at a time.
                if (null != this.mHandler) {
                    this.mHandler.removeCallbacks(this.mRunnableUiDelay);
                    this.mHandler = null;
                }
                setResult(RESULT_CODE_OK);
                this.mHandler = new SHandler();
                this.mHandler.postDelayed(this.mRunnableUiDelay, 2000);
            }
        } else {
            // A result that arrives while no reset is awaited closes this screen.
            finish();
        }
    };

    private void verifyVcode() {
        // The email is taken from the read-only label filled in by mRunnableUiDelay, so it is the
        // address the code was sent to, even if the input was edited later.
        String email = ((TextView) findViewById(R.id.slib_flpw_tv_email)).getText().toString();
        EditText ste = findViewById(R.id.slib_flpw_ste_vcode);
        String vcode = ste.getText().toString();
        if (vcode.isEmpty()) {
            ste.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView stb = findViewById(R.id.slib_flpw_stb_reset_pass);
        stb.setText(getString(R.string.slib_login_verifying_info));
        // A fresh 12-character random device id is generated on every attempt.
        String devId = SText.getRandomString(12);
        final String secret = SAppInfo.getAppSecret(this);

        // remote unlock command, verified with the emailed code
        SAccApi.getInstance().rmtCmd(email, vcode, "UNLCK", devId, secret,
                () -> {
                    findPassDone();
                    mWaitingWindow.close();
                }, (res, msg) -> {
                    // In the failure path, if accountCheck() reports true, the method returns
                    // before the waiting window is closed or the button text is restored.
                    if (accountCheck()) {
                        return;
                    }
                    mWaitingWindow.close();
                    stb.setText(getString(R.string.slib_login_reset_passwd));
                    // getErrorMsgRes returning 0 means the error code has no message of its own,
                    // so the generic verification failure text is used instead.
                    int errResId = SHttpApi.getErrorMsgRes(res);
                    showError(errResId == 0 ? R.string.slib_login_verifying_info_fail : errResId, res + ":" + msg);
                });
        String strWaiting = getString(R.string.slib_please_wait);
        // The waiting window opens after the request has been issued, and both callbacks close it.
        mWaitingWindow.open(SFindLocalPwdActivity.this, strWaiting);
    }

    /**
     * After a successful verification, waits 1000 ms. mRunnableUiDelay then sees mVcodeGot set and
     * opens SPasswordActivity.
     */
    private void findPassDone() {
        mUiDelaying = true;
        TextView stb = findViewById(R.id.slib_flpw_stb_reset_pass);
        stb.setText(getString(R.string.slib_login_verifying_info_done));

        if (null != mHandler) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 1000);
    }

    /**
     * Every request for a code starts the flow over, clearing all the progress flags before the
     * input is checked.
     */
    private void getVcode() {
        mVcodeGot = false;
        mWaitingResetResult = false;
        mResetDone = false;
        mUiDelaying = false;
        EditText ste = findViewById(R.id.slib_flpw_ste_email);
        String email = ste.getText().toString();
        if (!SText.validEmailAddr(email)) {
            ste.requestFocus();
            showError(R.string.slib_login_invalid_email, "email:" + email);
            return;
        } else if (!email.equals(SUsrAcc.current().email)) {
            ste.requestFocus();
            showError(R.string.slib_login_wrong_email, "");
            return;
        }

        TextView stb = findViewById(R.id.slib_flpw_stb_reset_pass);
        stb.setText(getString(R.string.slib_login_getting_vcode));
        SAccApi.getInstance().getVcode(email, true,
                () -> {
                    getVcodeDone();
                    mWaitingWindow.close();
                }, (res, msg) -> {
                    if (accountCheck()) {
                        return;
                    }
                    mWaitingWindow.close();
                    stb.setText(getString(R.string.slib_login_get_vcode));
                    int errResId = SHttpApi.getErrorMsgRes(res);
                    showError(errResId == 0 ? R.string.slib_login_get_vcode_fail : errResId, res + ":" + msg);
                });
        String strWaiting = getString(R.string.slib_please_wait);
        mWaitingWindow.open(SFindLocalPwdActivity.this, strWaiting);
    }

    /**
     * After the code is sent, shows the success text and waits 2000 ms. mRunnableUiDelay then
     * switches to the code-entry stage.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        TextView stb = findViewById(R.id.slib_flpw_stb_reset_pass);
        stb.setText(getString(R.string.slib_login_get_vcode_done));

        if (null != mHandler) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Re-created for each delay and cleared in onDestroy so that no stage change runs after the
     * activity is gone.
     */
    private SHandler mHandler;
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // Picks the next stage from the flags. If the reset is done, the screen finishes. If
            // the code was verified, the reset is awaited. If only the code was sent, code entry
            // opens.
            if (mResetDone) {
                finish();
            } else {
                if (mVcodeGot) {
                    mWaitingResetResult = true;
                    final EditText ste = findViewById(R.id.slib_flpw_ste_vcode);
                    // The code field is locked once verified. From then on, the button only
                    // reopens SPasswordActivity.
                    ste.setEnabled(false);
                    mUiDelaying = false;
                    SPasswordActivity.goSetPassword(SFindLocalPwdActivity.this, mResultCallback);
                } else {
                    mVcodeGot = true;
                    mWaitingResetResult = false;
                    EditText ste = findViewById(R.id.slib_flpw_ste_email);
                    TextView tv = findViewById(R.id.slib_flpw_tv_email);
                    // Copies the typed email into the label that verifyVcode reads, before
                    // update() hides the input.
                    tv.setText(ste.getText().toString());
                    update();
                    mUiDelaying = false;
                    ste = findViewById(R.id.slib_flpw_ste_vcode);
                    ste.requestFocus();
                }
            }
        }
    };

    // life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // accountCheck() runs right after the layout is set. If it reports true, onCreate returns
        // before the waiting window, tip view and click listeners exist, so later code checks
        // these for null.
        needAccActivity = true;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_find_local_pass);
        if (accountCheck()) {
            return;
        }

        mVcodeGot = false;
        mWaitingResetResult = false;
        mResetDone = false;

        ViewGroup layFrame = findViewById(R.id.slib_flpw_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_flpw_stv_err);

        View sib = findViewById(R.id.slib_flpw_sib_back);
        sib.setOnClickListener(v -> finish());

        TextView stb = findViewById(R.id.slib_flpw_stb_reset_pass);
        stb.setOnClickListener(v -> {
            // Taps are ignored while a delayed stage change is pending, so a request cannot be
            // sent twice during the pause.
            if (!mUiDelaying) {
                findPassword();
            }
        });

        // The result defaults to cancel, so leaving by back or the back button never counts as
        // success.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onDestroy() {
        // Removes a pending mRunnableUiDelay, so finish or goSetPassword is never called after
        // destruction.
        if (null != mHandler) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The null checks cover the early return in onCreate, where these views are never
        // assigned.
        if (null != mWaitingWindow) {
            mWaitingWindow.close();
        }
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
        if (null != mTipView) {
            mTipView.release();
        }
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Re-syncs the layout with the flags, for example after returning from SPasswordActivity.
        update();
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    public boolean eligible() {
        return true;
    }

}
