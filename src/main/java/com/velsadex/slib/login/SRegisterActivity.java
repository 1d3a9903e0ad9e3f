/*
 * Runs a two-step email sign-up. The first tap checks the typed email and asks the server for a
 * verification code; after success and a 2-second pause, the email is locked into a read-only view
 * and the code, password, repeat and terms rows appear. The second tap validates those fields,
 * sends the md5 of the password with the code, and on success returns OK with the email before the
 * same delayed runnable closes the activity. In the second step the terms checkbox gates the
 * button, and mUiDelaying blocks taps during each pause.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SRegisterActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SRegisterActivity";
    private static final boolean DEBUG = false;

    /**
     * Key under which the registered email is put into the OK result Intent.
     */
    public static final String EXTRA_REGISTER_EMAIL = "EXTRA_REGISTER_EMAIL";

    /**
     * False while the user types an email for the code request; true once the code was sent and
     * the sign-up fields are shown.
     */
    private boolean mVcodeGot;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private SHandler mHandler;
    private boolean mUiDelaying;
    /**
     * Shared by both success paths. After the code request it moves to the sign-up phase. After
     * registration the flag is already true, so it finishes the activity, and the OK result set in
     * onDone goes back to the caller.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                // The flag must be set before setBtnEnabled, because that method does nothing
                // while the flag is false. This order leaves the button disabled until the terms
                // box is checked again.
                mVcodeGot = true;
                setBtnEnabled(false);

                EditText emailSte = findViewById(R.id.slib_reg_ste_email);
                TextView emailTv = findViewById(R.id.slib_reg_tv_email);
                // Copies the address the code was sent to into the read-only view. signUp reads
                // from that view, so the registered email always matches the one that got the
                // code.
                emailTv.setText(emailSte.getText().toString());

                update();
                mUiDelaying = false;
                // reg disabled the checkbox for the code request. Here it is enabled again and
                // unchecked, so the terms must be accepted in this phase.
                CheckBox policyCb = findViewById(R.id.slib_reg_cb_policy);
                policyCb.setEnabled(true);
                policyCb.setChecked(false);
                EditText vcodeSte = findViewById(R.id.slib_reg_ste_vcode);
                vcodeSte.requestFocus();
            }
        }
    };


    private static void log(String text) {
    }

    /**
     * Rejects an address that SText.validEmailAddr does not accept, before any request. The false
     * argument to getVcode differs from the password-reset flow, which passes true.
     */
    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;

        EditText emailSte = findViewById(R.id.slib_reg_ste_email);
        String email = emailSte.getText().toString();
        if (!SText.validEmailAddr(email)) {
            emailSte.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        String buttonText = getString(R.string.slib_login_getting_vcode);
        ((TextView) findViewById(R.id.slib_reg_stb_reg)).setText(buttonText);
        SLoginApi.getVcode(this, email, false, new SLoginApi.EventHandler() {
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
                ((TextView) findViewById(R.id.slib_reg_stb_reg)).setText(buttonText);
                msg = SLoginApi.getErrorMsgRes(errorCode);
                if (msg == 0) msg = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SRegisterActivity.this, mTipView, msg, errorCode + ":" + errorMsg);
            }
        });
        buttonText = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, buttonText);
    }

    /**
     * Checks the code, then the password, then the repeat. The first empty or mismatched field is
     * focused and reported, and no request is sent.
     */
    private void signUp() {
        String email = ((TextView) findViewById(R.id.slib_reg_tv_email)).getText().toString();

        EditText vcodeStv = findViewById(R.id.slib_reg_ste_vcode);
        String vcode = vcodeStv.getText().toString();
        if (vcode.isEmpty()) {
            vcodeStv.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        EditText passwordSte = findViewById(R.id.slib_reg_ste_password);
        String password = passwordSte.getText().toString();
        if (password.isEmpty()) {
            passwordSte.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        EditText repeatSte = findViewById(R.id.slib_reg_ste_repeat);
        String repeat = repeatSte.getText().toString();
        if (repeat.isEmpty() || !repeat.equals(password)) {
            repeatSte.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        // Only the md5 string of the password goes to the server.
        try {
            password = SEncryption.md5(password);
        } catch (Exception ex) {
            log("Exception: " + ex);
            repeatSte.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        String buttonText = getString(R.string.slib_login_registering);
        ((TextView) findViewById(R.id.slib_reg_stb_reg)).setText(buttonText);

        SLoginApi.register(SRegisterActivity.this, email, password, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String retData) {
                // The OK result and email are set before signUpDone queues the runnable that calls
                // finish, so the caller sees them.
                Intent data = new Intent();
                data.putExtra(EXTRA_REGISTER_EMAIL, email);
                setResult(RESULT_CODE_OK, data);
                signUpDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mWaitingWindow.close();
                int msg;
                // On failure the button returns to the register label for a retry. The checkbox
                // stays disabled from reg, and the button stays enabled because the box is still
                // checked.
                String buttonText = getString(R.string.slib_register);
                ((TextView) findViewById(R.id.slib_reg_stb_reg)).setText(buttonText);
                msg = SLoginApi.getErrorMsgRes(errorCode);
                if (msg == 0) msg = R.string.slib_login_register_fail;
                SLoginApi.showError(SRegisterActivity.this, mTipView, msg, errorCode + ":" + errorMsg);
            }
        });
        buttonText = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, buttonText);
    }

    /**
     * Removes any queued run and creates a fresh handler, so one delayed runnable is pending at
     * most. It fires after 2000 ms.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void signUpDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_reg_stb_reg)).setText(getString(R.string.slib_login_register_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Every tap disables the terms checkbox. Only the delayed runnable after a successful code
     * request enables it again.
     */
    private void reg() {
        findViewById(R.id.slib_reg_cb_policy).setEnabled(false);
        if (mVcodeGot)
            signUp();
        else
            getVcode();
    }

    /**
     * Does nothing in the code-request phase, so the button stays usable there. In the sign-up
     * phase it follows the checkbox and swaps the drawable to match.
     */
    private void setBtnEnabled(boolean enabled) {
        if (mVcodeGot) {
            View btn = findViewById(R.id.slib_reg_stb_reg);
            btn.setEnabled(enabled);
            btn.setBackgroundResource(enabled ? R.drawable.xml_login_button : R.drawable.xml_login_btn_disabled);
        }
    }

    /**
     * Shows either the editable email field or the read-only email view together with the sign-up
     * rows, depending on mVcodeGot. It is called from onResume and from the runnable.
     */
    private void update() {
        int stb;
        if (mVcodeGot) {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_cb_policy).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_stb_policy).setVisibility(View.VISIBLE);
            stb = R.string.slib_register;
        } else {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_cb_policy).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_stb_policy).setVisibility(View.GONE);
            stb = R.string.slib_login_get_vcode;
        }
        ((TextView) findViewById(R.id.slib_reg_stb_reg)).setText(getString(stb));
    }

    /**
     * The callback gets this activity's result, which is OK with EXTRA_REGISTER_EMAIL after a
     * successful sign-up and the cancel code otherwise.
     */
    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        if (activity != null) {
            Intent intent = new Intent(activity, SRegisterActivity.class);
            activity.startActivityForResult(intent, callback);
        }
    }

    /*-- life cycle --*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_reg_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_register);

        mVcodeGot = false;

        ViewGroup frame = findViewById(R.id.slib_reg_lay_frame);
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_reg_stv_err);

        findViewById(R.id.slib_reg_sib_back).setOnClickListener(view -> finish());

        CheckBox policyCb = findViewById(R.id.slib_reg_cb_policy);
        policyCb.setChecked(false);
        policyCb.setOnClickListener(view -> setBtnEnabled(((CheckBox) view).isChecked()));
        // mVcodeGot is still false here, so this call has no effect and the button starts enabled
        // for the code request.
        setBtnEnabled(false);
        findViewById(R.id.slib_reg_stb_reg).setOnClickListener(view -> {
            if (!mUiDelaying)
                reg();
        });

        // Opens the terms screen without expecting a result. The checkbox state is unchanged.
        findViewById(R.id.slib_reg_stb_policy).setOnClickListener(view -> startActivity(new Intent(this, STermsOfUseActivity.class)));

        // Default result. onDone in signUp replaces it with OK.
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

    /**
     * Closes the waiting window and releases the tip view each time the activity is paused.
     */
    @Override
    public void onPause() {
        if (mWaitingWindow != null)
            mWaitingWindow.close();

        super.onPause();

        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Drops the queued runnable so it cannot update views or call finish after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }
}
