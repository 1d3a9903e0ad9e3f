/*
 * Resets a password for any email address in two steps. getVcode asks SAccApi to send a
 * verification code to the entered address. After a 2000 ms pause, mRunnableUiDelay reveals the
 * code, new-password and repeat fields. findPass checks those fields, hashes the password with MD5
 * and sends email, hash and code to setPassword. On success the same runnable runs again after
 * 2000 ms and, because mVcodeGot is now set, closes the screen. mUiDelaying blocks button taps
 * during each pause.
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
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * Unlike the local variant, the email is not compared with a signed-in account, and nothing beyond
 * the activity's defaults is reported back to the caller.
 */
public class SFindPasswordActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SFindPasswordActivity";
    private static final boolean DEBUG = false;

    /**
     * Key for the email passed in by startActivityForResult. parseIntentExtra uses it to pre-fill
     * the email input.
     */
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private boolean mVcodeGot;
    private boolean mUiDelaying;

    private void showError(int resId, String extraInfo) {
        String errMsg = getString(resId);
        mTipView.setText(errMsg);
        mTipView.show(1, 2000);
    }

    private static void log(String msg) {
    }

    /**
     * Passes a null result callback, so the caller takes no action when this screen closes.
     */
    public static void startActivityForResult(final SActivityBase activity, final String email) {
        if (null != activity) {
            Intent intent = new Intent(activity, SFindPasswordActivity.class);
            intent.putExtra(EXTRA_EMAIL, email);
            activity.startActivityForResult(intent, null);
        }
    }

    /**
     * One flag drives the whole layout. Before a code is sent, only the email input shows.
     * Afterwards, the input is swapped for a read-only label, and the code, password and repeat
     * rows appear.
     */
    private void update() {
        String strButton;
        if (mVcodeGot) {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.VISIBLE);
            strButton = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.GONE);
            strButton = getString(R.string.slib_login_get_vcode);
        }
        TextView stb = findViewById(R.id.slib_fpwd_stb_find_pass);
        stb.setText(strButton);
    }

    /**
     * A single button serves both steps, chosen by mVcodeGot.
     */
    private void findPassword() {
        if (mVcodeGot) {
            findPass();
        } else {
            getVcode();
        }
    }

    private void findPass() {
        // The email is read from the label that mRunnableUiDelay copied, so the address sent is
        // the one that received the code.
        String email = ((TextView) findViewById(R.id.slib_fpwd_tv_email)).getText().toString();

        EditText ste = findViewById(R.id.slib_fpwd_ste_vcode);
        String vcode = ste.getText().toString();
        // Checks run in order: code, then password, then repeat. The first empty or mismatched
        // field gets focus and its own message, and no request is sent.
        if (vcode.isEmpty()) {
            ste.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        ste = findViewById(R.id.slib_fpwd_ste_password);
        final String password = ste.getText().toString();
        if (password.isEmpty()) {
            ste.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        ste = findViewById(R.id.slib_fpwd_ste_repeat);
        String repeat = ste.getText().toString();
        // The repeat must match exactly. For example, password "abc" with repeat "abd" fails here
        // and moves focus to the repeat field.
        if (repeat.isEmpty() || !repeat.equals(password)) {
            ste.requestFocus();
            showError(R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        final String passwordMD5;
        try {
            // Only the MD5 hash of the password is passed to setPassword. If hashing throws, the
            // error path shows the empty-password message and stops.
            passwordMD5 = SEncryption.md5(password);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            ste.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        // Kept final so both callbacks can restore the button text on failure.
        final TextView stb = findViewById(R.id.slib_fpwd_stb_find_pass);
        stb.setText(getString(R.string.slib_login_modifying_passwd));

        SAccApi.getInstance().setPassword(email, passwordMD5, vcode,
                () -> {
                    findPassDone();
                    mWaitingWindow.close();
                }, (res, msg) -> {
                    mWaitingWindow.close();
                    stb.setText(getString(R.string.slib_login_modify_passwd));
                    int errResId = SHttpApi.getErrorMsgRes(res);
                    // An error code that getErrorMsgRes maps to 0 falls back to the generic
                    // modify-failed message.
                    showError(errResId == 0 ? R.string.slib_login_modifying_fail : errResId, res + ":" + msg);
                });
        String strWaiting = getString(R.string.slib_please_wait);
        // The waiting window opens after the request has been issued, and both callbacks close it.
        mWaitingWindow.open(SFindPasswordActivity.this, strWaiting);
    }

    /**
     * On success, shows the done text and schedules mRunnableUiDelay after 2000 ms. With mVcodeGot
     * already true, that run finishes the activity.
     */
    private void findPassDone() {
        mUiDelaying = true;
        TextView stb = findViewById(R.id.slib_fpwd_stb_find_pass);
        stb.setText(getString(R.string.slib_login_modifying_done));

        if (null != mHandler) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Requesting a code clears mVcodeGot and mUiDelaying first. Only the address format is checked
     * before the request.
     */
    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;
        EditText ste = findViewById(R.id.slib_fpwd_ste_email);
        final String email = ste.getText().toString();
        if (!SText.validEmailAddr(email)) {
            ste.requestFocus();
            showError(R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        final TextView stb = findViewById(R.id.slib_fpwd_stb_find_pass);
        stb.setText(getString(R.string.slib_login_getting_vcode));

        SAccApi.getInstance().getVcode(email, true,
                () -> {
                    getVcodeDone();
                    mWaitingWindow.close();
                }, (res, msg) -> {
                    mWaitingWindow.close();
                    stb.setText(getString(R.string.slib_login_get_vcode));
                    int errResId = SHttpApi.getErrorMsgRes(res);
                    showError(errResId == 0 ? R.string.slib_login_get_vcode_fail : errResId, res + ":" + msg);
                });
        String strWaiting = getString(R.string.slib_please_wait);
        mWaitingWindow.open(SFindPasswordActivity.this, strWaiting);
    }

    /**
     * Cancels any pending runnable on the previous handler before posting a new one, so only one
     * stage change is queued.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        TextView stb = findViewById(R.id.slib_fpwd_stb_find_pass);
        stb.setText(getString(R.string.slib_login_get_vcode_done));

        if (null != mHandler) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private SHandler mHandler;
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // mVcodeGot tells the two stages apart. The first run opens the code and password
            // fields, and the second, after a successful reset, closes the screen.
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                EditText ste = findViewById(R.id.slib_fpwd_ste_email);
                TextView tv = findViewById(R.id.slib_fpwd_tv_email);
                // The typed email is frozen into the label before update() hides the input.
                tv.setText(ste.getText().toString());
                update();
                mUiDelaying = false;

                ste = findViewById(R.id.slib_fpwd_ste_vcode);
                ste.requestFocus();
            }
        }
    };

    private void parseIntentExtra() {
        // Without extras the email input stays empty. A missing key gives "" through the default
        // argument.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            String email = extras.getString(EXTRA_EMAIL, "");
            EditText ste = findViewById(R.id.slib_fpwd_ste_email);
            ste.setText(email);
        }
    }

    // life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_fpwd_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_find_pass);

        mVcodeGot = false;

        ViewGroup layFrame = findViewById(R.id.slib_fpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_fpwd_stv_err);

        // Runs after setContentView, so the email input already exists to receive the pre-filled
        // address.
        parseIntentExtra();

        View sib = findViewById(R.id.slib_fpwd_sib_back);
        sib.setOnClickListener(v -> finish());

        TextView stb = findViewById(R.id.slib_fpwd_stb_find_pass);
        stb.setOnClickListener(v -> {
            // Taps during the post-success pauses are ignored, so duplicate requests cannot be
            // sent.
            if (!mUiDelaying) {
                findPassword();
            }
        });

        // Sets the result to cancel up front. No path in this screen changes it to OK.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onDestroy() {
        // Drops a pending stage change so the runnable cannot touch views or finish after
        // destruction.
        if (null != mHandler) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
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
        // Re-syncs visibility and button text with mVcodeGot whenever the screen returns to the
        // foreground.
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
