/*
 * Runs the account cancellation screen for the stored account. It closes at once when the account
 * has no positive id or no token, and it asks the server to refresh the account's info. After the
 * user leaves the first page, one button drives the flow. The first tap requests a verification
 * code for the account email. About 2 seconds after success, the code input appears. The next tap
 * asks for confirmation and sends the cancellation with that code. mVcodeGot and mUiDelaying are
 * shared by the button handler, the API callbacks and the delayed runnable, and together they
 * decide which step runs next.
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
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SCancellationActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SCancellationActivity";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, "" + msg);
    }

    /**
     * Loaded once in onCreate; its email is the target of the code request and is shown on screen,
     * and its id and token decide whether the screen stays open.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    /**
     * Stays false until the delayed runnable fires after a successful code request; it picks the
     * button's action in cancellation() and makes the runnable finish the activity on its next
     * run.
     */
    private boolean mVcodeGot;
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    /**
     * True while a 2-second status message is showing; the page-2 button ignores taps during that
     * time.
     */
    private boolean mUiDelaying;
    /**
     * A new handler is created for each delayed post, and any earlier one has its pending runnable
     * removed first, so at most one runnable is queued.
     */
    private SHandler mHandler;
    // Runs after the delayed status text: finishes once the vcode step is past, otherwise shows the vcode input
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
     * Does nothing when baseActivity is null; the callback receives whatever result code this
     * activity last set.
     */
    public static void startActivityForResult(SActivityBase baseActivity, SResultCallback callback) {
        if (baseActivity != null) {
            Intent i = new Intent(baseActivity, SCancellationActivity.class);
            baseActivity.startActivityForResult(i, callback);
        }
    }

    @Override
    public boolean eligible() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_canc_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_cancellation);
        mUserAcc.load();
        // Its onDone calls update() again, so the screen is redrawn with refreshed account data;
        // on error the locally loaded values stay.
        updateInfo();
        mVcodeGot = false;

        ViewGroup baseLayFrame = findViewById(R.id.slib_canc_lay_frame);
        mWaitingWindow = new SWaitingWindow(baseLayFrame, 1);
        mTipView = findViewById(R.id.slib_canc_stv_err);

        // The screen closes before any button listener is attached, so none of the flow can start.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.VISIBLE);

        findViewById(R.id.slib_canc_sib_back).setOnClickListener(v -> finish());
        // gotoPage2 only hides the first page layout.
        findViewById(R.id.slib_canc_stb_cancellation).setOnClickListener(v -> gotoPage2());
        findViewById(R.id.slib_canc_stb_page2_btn).setOnClickListener(v -> {
            // Taps are dropped during the status delay, so they cannot start a new request before
            // the runnable has moved to the next step.
            if (!mUiDelaying) cancellation();
        });

        // Default result; only a successful cancellation replaces it with RESULT_CODE_CONFIRMED,
        // so backing out, declining or failing all report cancel.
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
        // update() redraws the button text and code input from mVcodeGot, so returning to the
        // screen shows the current step.
        update();
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Removing the pending runnable keeps it from calling update() or finish() after the
            // activity is gone.
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void gotoPage2() {
        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.GONE);
    }

    private void getVcode() {
        // Resetting here means a failed request leaves the button in the request-code state.
        mVcodeGot = false;
        mUiDelaying = false;

        TextView btnPage2 = findViewById(R.id.slib_canc_stb_page2_btn);
        btnPage2.setText(getString(R.string.slib_login_getting_vcode));

        // Both callbacks close the waiting window, which is opened right after the request is
        // sent.
        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String msg) {
                mWaitingWindow.close();
                TextView btnPage2 = findViewById(R.id.slib_canc_stb_page2_btn);
                btnPage2.setText(getString(R.string.slib_login_get_vcode));
                int resId = SLoginApi.getErrorMsgRes(error);
                // A zero from getErrorMsgRes means no specific message, so the generic
                // code-failure text is used.
                if (resId == 0) resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SCancellationActivity.this, mTipView, resId, error + ":" + msg);
            }
        });

        String msg = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, msg);
    }

    private void getVcodeDone() {
        // Shows the done text for 2000 ms; the runnable then sets mVcodeGot, shows the code input
        // and clears mUiDelaying.
        mUiDelaying = true;
        TextView btnPage2 = findViewById(R.id.slib_canc_stb_page2_btn);
        btnPage2.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void cancellation() {
        // Trace: the first tap has mVcodeGot false and calls getVcode(). After success and the
        // 2-second delay, the next tap opens the confirmation window.
        if (mVcodeGot) {
            EditText ste = findViewById(R.id.slib_canc_ste_vcode);
            STextEditor.closeSoftKeyboard(ste);

            SPromptWindow confirmWindow = new SPromptWindow(this);
            confirmWindow.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 0);
            confirmWindow.setOnWindowClosed(selId -> {
                // The value 1 is the OK button from setupButtons; any other selection, such as 0
                // for cancel, finishes with the default cancel result.
                if (selId == 1) doCancellation();
                else finish();
            });
            String title = getString(R.string.slib_acc_cancellation) + ": " + mUserAcc.email;
            String info = getString(R.string.slib_login_acc_cancellation_note);
            confirmWindow.open(0, title, info);
        } else {
            getVcode();
        }
    }

    private void doCancellation() {
        EditText ste = findViewById(R.id.slib_canc_ste_vcode);
        String vcode = ste.getText().toString();
        // An empty code is rejected locally and no request is sent.
        if (vcode.isEmpty()) {
            ste.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView btnPage2 = findViewById(R.id.slib_canc_stb_page2_btn);
        String msg = getString(R.string.slib_acc_cancellation);
        btnPage2.setText(msg);

        SLoginApi.cancellation(this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                // The result is set before the 2-second delay, so the caller gets CONFIRMED even
                // if the user leaves early.
                setResult(RESULT_CODE_CONFIRMED);
                doCancellationDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String msg) {
                mWaitingWindow.close();
                TextView btnPage2 = findViewById(R.id.slib_canc_stb_page2_btn);
                String btnText = getString(R.string.slib_acc_cancellation);
                btnPage2.setText(btnText);
                int resId = SLoginApi.getErrorMsgRes(error);
                if (resId == 0) resId = R.string.slib_login_acc_cancellation_fail;
                SLoginApi.showError(SCancellationActivity.this, mTipView, resId, error + ":" + msg);
            }
        });

        msg = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, msg);
    }

    private void doCancellationDone() {
        // mVcodeGot is still true here, so when the runnable fires after 2000 ms it takes the
        // finish() branch.
        mUiDelaying = true;
        TextView btnPage2 = findViewById(R.id.slib_canc_stb_page2_btn);
        btnPage2.setText(getString(R.string.slib_login_acc_cancellation_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void update() {
        TextView tvInfo = findViewById(R.id.slib_canc_tv_info);
        String msg = getString(R.string.slib_acc_cancellation) + ": " + mUserAcc.email;
        tvInfo.setText(msg);

        int resId;
        if (mVcodeGot) {
            // The code input is visible only once the code step is past, and the button text then
            // switches to the cancellation action.
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.VISIBLE);
            resId = R.string.slib_acc_cancellation;
        } else {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.GONE);
            resId = R.string.slib_login_get_vcode;
        }

        msg = getString(resId);
        TextView btnPage2 = findViewById(R.id.slib_canc_stb_page2_btn);
        btnPage2.setText(msg);

        TextView tvEmail = findViewById(R.id.slib_canc_tv_email);
        tvEmail.setText(mUserAcc.email);
    }

    private void updateInfo() {
        // The error callback is empty, so a failed refresh leaves the screen unchanged.
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                update();
            }

            @Override
            public void onError(int error, String msg) {

            }
        });
    }
}
