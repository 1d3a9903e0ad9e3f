/*
 * Cancels the current account in two steps on one button. The first button only hides the intro
 * layout. The page-two button then requests a verification code for the user's email; 2000 ms
 * after success the code field appears. A further tap asks for confirmation, and OK sends the code
 * through SAccApi.cancellation. On success the result becomes RESULT_CODE_CONFIRMED and the page
 * finishes 2000 ms later; otherwise the result stays RESULT_CODE_CANCEL. A single handler and
 * runnable drive both delays, and mVcodeGot decides which step the runnable completes.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SCancellationActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SCancellationActivity";
    private static final boolean DEBUG = false;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    /**
     * False until the delay after a successful code request ends. It decides whether the button
     * requests a code or cancels the account, and whether the runnable reveals the field or
     * finishes the page.
     */
    private boolean mVcodeGot;
    /**
     * True while a delayed step is pending, and taps on the page-two button are ignored meanwhile.
     */
    private boolean mUiDelaying;

    private SHandler mHandler;
    // After getting the vcode, show the vcode input; after cancellation is done, close the page
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // mUiDelaying is cleared only on the code branch, so after a cancellation the button
            // stays blocked until the page closes.
            if (!mVcodeGot) {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            } else {
                finish();
            }
        }
    };

    /**
     * The prompt maps OK to 1 and cancel to 0. Only 1 proceeds; any other result closes the page.
     * Without a code yet, the tap requests one instead.
     */
    private void cancellation() {
        if (mVcodeGot) {
            EditText et = findViewById(R.id.slib_canc_ste_vcode);
            STextEditor.closeSoftKeyboard(et);

            SPromptWindow pw = new SPromptWindow(this);
            pw.setupButtons(getString(R.string.slib_ok), 1,
                    getString(R.string.slib_cancel), 0);
            pw.setOnWindowClosed((result) -> {
                if (result == 1)
                    doCancellation();
                else
                    finish();
            });
            pw.open(0, getString(R.string.slib_acc_cancellation) + ": " + SUsrAcc.current().email,
                    getString(R.string.slib_login_acc_cancellation_note));
        }
        else {
            getVcode();
        }
    }

    private void doCancellation() {
        EditText et = findViewById(R.id.slib_canc_ste_vcode);
        String vCode = et.getText().toString();
        // An empty code is rejected locally with focus returned to the field, and no request is
        // sent.
        if (vCode.isEmpty()) {
            et.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vCode);
            return;
        }

        TextView tv = findViewById(R.id.slib_canc_stb_page2_btn);
        tv.setText(getString(R.string.slib_acc_cancellation));
        SAccApi.getInstance().cancellation(vCode, () -> {
            // The confirmed result is set at once, before the delayed finish.
            setResult(RESULT_CODE_CONFIRMED);
            doCancellationDone();
            mWaitingWindow.close();
        }, (code, err) -> {
            if (accountCheck())
                return;

            mWaitingWindow.close();
            tv.setText(getString(R.string.slib_acc_cancellation));
            int resId = SHttpApi.getErrorMsgRes(code);
            // When getErrorMsgRes has no message for the code it returns 0, and the generic
            // cancellation failure text is used instead.
            if (resId == 0)
                resId = R.string.slib_login_acc_cancellation_fail;
            showError(resId, code + ":" + err);
        });
        // The waiting window opens after the request has been issued.
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void doCancellationDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_canc_stb_page2_btn);
        tv.setText(getString(R.string.slib_login_acc_cancellation_done));

        // Any pending delay is replaced, so only one finish is ever queued.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void getVcode() {
        // Both flags are reset, so a repeat request starts from the no-code state.
        mVcodeGot = false;
        mUiDelaying = false;

        TextView tv = findViewById(R.id.slib_canc_stb_page2_btn);
        tv.setText(getString(R.string.slib_login_getting_vcode));
        SAccApi.getInstance().getVcode(SUsrAcc.current().email, true, () -> {
            getVcodeDone();
            mWaitingWindow.close();
        }, (code, err) -> {
            if (accountCheck())
                return;

            mWaitingWindow.close();
            tv.setText(getString(R.string.slib_login_get_vcode));
            int resId = SHttpApi.getErrorMsgRes(code);
            // Falls back to the generic get-code failure text when the error code has no specific
            // message.
            if (resId == 0)
                resId = R.string.slib_login_get_vcode_fail;
            showError(resId, code + ":" + err);
        });
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_canc_stb_page2_btn);
        tv.setText(getString(R.string.slib_login_get_vcode_done));

        // Replaces any pending delay with a new 2000 ms one that reveals the code field.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void gotoPage2() {
        // Hides only the intro layout; nothing here changes page two's visibility.
        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.GONE);
    }

    private void showError(int errMsgResId, String err) {
        mTipView.setText(getString(errMsgResId));
        mTipView.show(1, 2000);
    }

    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        if (activity != null)
            activity.startActivityForResult(
                    new Intent(activity, SCancellationActivity.class), callback);
    }

    /**
     * Resets the button label from mVcodeGot, so a resume overwrites transient labels such as the
     * getting-code text.
     */
    private void update() {
        TextView tv = findViewById(R.id.slib_canc_tv_info);
        tv.setText(getString(R.string.slib_acc_cancellation) + ": " + SUsrAcc.current().email);

        if (mVcodeGot) {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.VISIBLE);
            tv = findViewById(R.id.slib_canc_stb_page2_btn);
            tv.setText(getString(R.string.slib_acc_cancellation));
        }
        else {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.GONE);
            tv = findViewById(R.id.slib_canc_stb_page2_btn);
            tv.setText(getString(R.string.slib_login_get_vcode));
        }

        tv = findViewById(R.id.slib_canc_tv_email);
        tv.setText(SUsrAcc.current().email);
    }

    private void updateInfo() {
        // Failures are ignored here, unlike the info page, which runs accountCheck.
        SAccApi.getInstance().updateUserInfo(this::update, (code, err) -> {});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        needAccActivity = true;
        passwordProtectLayResId = R.id.slib_canc_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_cancellation);

        updateInfo();

        // This return comes before the waiting window and tip view are created, which is why
        // onPause checks them for null.
        if (accountCheck())
            return;

        mVcodeGot = false;

        ViewGroup dlgFrame = findViewById(R.id.slib_canc_lay_frame);
        mWaitingWindow = new SWaitingWindow(dlgFrame, 1);
        mTipView = findViewById(R.id.slib_canc_stv_err);

        // With no signed-in user the page closes at once.
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.VISIBLE);

        findViewById(R.id.slib_canc_sib_back).setOnClickListener(view -> finish());

        findViewById(R.id.slib_canc_stb_cancellation).setOnClickListener(v -> gotoPage2());

        findViewById(R.id.slib_canc_stb_page2_btn).setOnClickListener(v -> {
            if (!mUiDelaying)
                cancellation();
        });

        // Set last, so the result is cancelled unless a cancellation later confirms it.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending delay so neither step runs after the page is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mWaitingWindow != null)
            mWaitingWindow.close();

        super.onPause();

        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
        if (mTipView != null)
            mTipView.release();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Skips the redraw when accountCheck reports true.
        if (accountCheck())
            return;

        update();
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
