/*
 * Shows a sign-in screen offering email and password login plus Google and WeChat sign-in, and
 * returns the server's result string to the caller under EXTRA_LOGIN_RESULT with RESULT_CODE_OK.
 * The email path hashes the password with MD5 and calls SLoginApi.login. Google and WeChat both
 * end in signIn(), which reloads the stored account and calls SLoginApi.signIn. For WeChat,
 * onResume checks the stored account type and, if it is "wx", polls the account until a siid
 * appears before handing it to mWx.checkStatus. onPause cancels any pending poll and closes the
 * waiting window.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SLoginActivity extends SActivityBase implements SAdController.SNoAds {
    /**
     * Key for the result string; startActivityForResult reads it back from the returned intent.
     */
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

    private static final String TAG = "SLoginActivity";
    private static final boolean DEBUG = false;

    private static void log(final String str) {
    }

    /**
     * Poll interval in milliseconds.
     */
    private static final int CHK_STATUS_TICK_TIME = 500;
    /**
     * Counted in ticks rather than milliseconds: onResume posts the first run after 500 ms, runs
     * with mTickCount 0 to 19 repost, and the run at 20 gives up, so a timeout lands about 21 ×
     * 500 = 10.5 s after resume.
     */
    private static final int CHK_STATUS_TIMEOUT = 20;

    /**
     * Shared by the poller, signIn and WeChat sign-in; each path calls load() first so it works on
     * the stored values, not stale fields.
     */
    private final SUserAcc mUserAcc = new SUserAcc();

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private SWechat mWx;
    /**
     * Non-null only while a poll is scheduled, so onPause knows whether there is anything to
     * cancel.
     */
    private SHandler mHandler;
    private int mTickCount;

    // Polls the stored account until the WeChat sign-in provides a siid, giving up after CHK_STATUS_TIMEOUT ticks.
    private final Runnable mRunnableCheckStatus = new Runnable() {
        @Override
        public void run() {
            log("mUserAcc.siid " + mUserAcc.siid);
            // Reloaded on every tick so that a siid saved since the last tick is seen.
            mUserAcc.load();
            if (mUserAcc.siid.isEmpty()) {
                if (mTickCount >= CHK_STATUS_TIMEOUT) {
                    mWaitingWindow.close();
                    // Clearing the type and saving it stops the next onResume from restarting the
                    // poll, since onResume only polls when the type is "wx".
                    mUserAcc.type = "";
                    mUserAcc.save();
                    mTickCount = 0;
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, "TIME OUT");
                    mHandler = null;
                    return;
                }
                mTickCount++;
                mHandler.postDelayed(this, CHK_STATUS_TICK_TIME);
            } else {
                // A siid is present, so polling ends without a repost and the account goes to the
                // WeChat check.
                mWx.checkStatus(mUserAcc);
                mHandler = null;
            }
        }
    };

    /**
     * Tied to the second policy checkbox. When WeChat is coming soon, its icon keeps the disabled
     * image even when enabled, but the view stays clickable so tryWechatLogin can show the toast.
     */
    private void setBtnEnabled(final boolean btnEnabled) {
        final ImageView ibGoogle = findViewById(R.id.slib_login_sib_google);
        final ImageView ibWechat = findViewById(R.id.slib_login_sib_wechat);
        ibGoogle.setImageResource(btnEnabled ? R.drawable.img_login_google : R.drawable.img_login_google_d);
        ibWechat.setImageResource(btnEnabled ? mWx.comingSoon() ? R.drawable.img_login_wechat_d : R.drawable.img_login_wechat : R.drawable.img_login_wechat_d);
        ibGoogle.setEnabled(btnEnabled);
        ibWechat.setEnabled(btnEnabled);
    }

    /**
     * Tied to the read-policy checkbox; the login button gets both its enabled state and a
     * matching background.
     */
    private void setLoginBtnEnabled(final boolean enabled) {
        final View v = findViewById(R.id.slib_login_stb_login);
        v.setEnabled(enabled);
        v.setBackgroundResource(enabled ? R.drawable.xml_login_button : R.drawable.xml_login_btn_disabled);
    }

    /**
     * Reached only from the Google and WeChat onLoggedIn callbacks, and uses whatever account
     * those flows stored.
     */
    private void signIn() {
        mUserAcc.load();
        SLoginApi.signIn(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onError(final int code, final String desc) {
                mWaitingWindow.close();
                int errMsg = SLoginApi.getErrorMsgRes(code);
                // A 0 from getErrorMsgRes means the code has no specific message, so the generic
                // sign-in failure is shown; the detail text is always code, a colon, then desc.
                if (errMsg == 0)
                    errMsg = R.string.slib_sign_in_fail;
                SLoginApi.showError(SLoginActivity.this, mTipView, errMsg, code + ":" + desc);
            }

            @Override
            public void onDone(final String params) {
                final Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, params);
                // The result is set before finish() so the caller receives the params string.
                SLoginActivity.this.setResult(RESULT_CODE_OK, intent);
                SLoginActivity.this.finish();
                mWaitingWindow.close();
            }
        });
        // Opened after the request is issued; each callback closes it.
        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    private void login() {
        final EditText emailText = findViewById(R.id.slib_login_ste_email);
        final String email = emailText.getText().toString();
        // Empty fields only move focus to the blank field; no request is made and no message is
        // shown.
        if (email.isEmpty()) {
            emailText.requestFocus();
            return;
        }
        final EditText passwordText = findViewById(R.id.slib_login_ste_password);
        final String password = passwordText.getText().toString();
        if (password.isEmpty()) {
            passwordText.requestFocus();
            return;
        }
        // Only the MD5 digest is sent. If hashing throws, the login is abandoned and focus returns
        // to the password field.
        String passwordMd5 = "";
        try {
            passwordMd5 = SEncryption.md5(password);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            passwordText.requestFocus();
            return;
        }

        SLoginApi.login(this, email, passwordMd5, new SLoginApi.EventHandler() {
            @Override
            public void onError(int code, String desc) {
                mWaitingWindow.close();
                SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_login_fail_msg, code + ":" + desc);
            }

            @Override
            public void onDone(String params) {
                final Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, params);
                SLoginActivity.this.setResult(RESULT_CODE_OK, intent);
                SLoginActivity.this.finish();
                mWaitingWindow.close();
            }
        });
        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    private void setupWxHandler() {
        mWx.setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onError(String err, String desc) {
                // Only "not_install" and "error" produce a message; any other error string is
                // ignored.
                if (err.equals("not_install")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_not_install_wx, desc);
                } else if (err.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, desc);
                }
            }

            @Override
            public void onLoggedIn() {
                signIn();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        super.overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_login);

        // The WeChat event handler is registered before any button can start a WeChat sign-in.
        mWx = SWechat.getInstance();
        setupWxHandler();

        final ViewGroup wRoot = findViewById(R.id.slib_login_lay_frame);
        mWaitingWindow = new SWaitingWindow(wRoot, 1);
        mTipView = findViewById(R.id.slib_login_stv_err);

        findViewById(R.id.slib_login_sib_back).setOnClickListener(v -> {
            SLoginActivity.this.setResult(RESULT_CODE_CANCEL);
            SLoginActivity.this.finish();
        });

        // After a successful registration, the registered email is copied into the email field so
        // the user can log in right away.
        findViewById(R.id.slib_login_stb_register).setOnClickListener(v -> SRegisterActivity.startActivityForResult(SLoginActivity.this, (resultCode, data) -> {
            if (resultCode == RESULT_CODE_OK && data != null) {
                final String email = data.getStringExtra(SRegisterActivity.EXTRA_REGISTER_EMAIL);
                if (email != null) {
                    final EditText emailText = findViewById(R.id.slib_login_ste_email);
                    emailText.setText(email);
                }
            }
        }));

        findViewById(R.id.slib_login_stb_login).setOnClickListener(v -> login());

        final CheckBox cb = findViewById(R.id.slib_login_cb_read_policy);
        // Both policy checkboxes start unchecked, so every login and sign-in button starts
        // disabled and is re-enabled only by ticking its box.
        cb.setChecked(false);
        cb.setOnClickListener(v -> setLoginBtnEnabled(((CheckBox)v).isChecked()));
        setLoginBtnEnabled(false);

        findViewById(R.id.slib_login_stb_read_policy).setOnClickListener(v -> startActivity(new Intent(SLoginActivity.this, STermsOfUseActivity.class)));

        findViewById(R.id.slib_login_stb_forget).setOnClickListener(v -> {
            final EditText et = findViewById(R.id.slib_login_ste_email);
            SFindPasswordActivity.startActivityForResult(SLoginActivity.this, et.getText().toString());
        });

        final CheckBox cb2 = findViewById(R.id.slib_login_cb_policy);
        cb2.setChecked(false);
        cb2.setOnClickListener(v -> setBtnEnabled(((CheckBox)v).isChecked()));
        setBtnEnabled(false);

        final View sibGoogle = findViewById(R.id.slib_login_sib_google);
        // The Google callback comes from sMainCb when it is set, otherwise null; the button is
        // shown only when SGoogle reports sign-in as enabled.
        SGoogle.setSignInCb(sMainCb != null ? SActivityBase.sMainCb.getGoogleSignInCb() : null);
        if (SGoogle.isSignInEnabled())
            sibGoogle.setVisibility(View.VISIBLE);
        else
            sibGoogle.setVisibility(View.GONE);
        sibGoogle.setOnClickListener(v -> tryGoogleLogin());

        findViewById(R.id.slib_login_sib_wechat).setOnClickListener(v -> tryWechatLogin());
        findViewById(R.id.slib_login_stb_policy).setOnClickListener(v -> startActivity(new Intent(SLoginActivity.this, STermsOfUseActivity.class)));

        final View sibTitle = findViewById(R.id.slib_login_lay_sign_in_title);
        final View signIn = findViewById(R.id.slib_login_lay_sign_in);
        final View policy = findViewById(R.id.slib_login_lay_policy);
        // WeChat availability decides whether the whole third-party block is shown, including the
        // Google button and its policy checkbox.
        if (mWx.available()) {
            sibTitle.setVisibility(View.VISIBLE);
            signIn.setVisibility(View.VISIBLE);
            policy.setVisibility(View.VISIBLE);
        } else {
            sibTitle.setVisibility(View.GONE);
            signIn.setVisibility(View.GONE);
            policy.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        SGoogle.onStart(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        mUserAcc.load();
        log("mUserAcc.type " + mUserAcc.type);
        // The counter is reset on every resume, so each poll gets the full timeout.
        mTickCount = 0;
        // A stored "wx" type means a WeChat sign-in was started, so polling begins and the waiting
        // window covers the screen meanwhile.
        if (mUserAcc.type.equals("wx")) {
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
            mWaitingWindow.open(this, getString(R.string.slib_logining));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // The waiting window is null-checked because onPause may run when onCreate has not set it.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
        if (mHandler != null) {
            // The pending poll is removed so the runnable never fires while paused; if the type is
            // still "wx", onResume starts again from tick 0.
            mHandler.removeCallbacks(mRunnableCheckStatus);
            mHandler = null;
        }
        super.onPause();
        super.overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null)
            mTipView.release();
    }

    private void tryGoogleLogin() {
        SGoogle.signIn(this, new SGoogle.EventHandler() {
            @Override
            public void onError(String err, String desc) {
                // Only the "error" code is reported; other error strings from Google sign-in are
                // ignored.
                if (err.equals("error"))
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_google_sign_in_fail, desc);
            }

            @Override
            public void onLoggedIn() {
                signIn();
            }
        });
    }

    private void tryWechatLogin() {
        // Coming-soon WeChat shows a toast and starts nothing.
        if (mWx.comingSoon()) {
            Toast.makeText(this, getString(R.string.slib_coming_soon), Toast.LENGTH_SHORT).show();
            return;
        }
        // Called before mWx.signIn so the base class treats the next pop-out as internal.
        treatNextPopOutAsInternal();
        mWx.signIn(mUserAcc);
    }

    /**
     * Does nothing when activity is null. On an OK result with data, it resets the params
     * last-sync timestamp to 0 and passes the stored result string, possibly null, to handler.
     * Exceptions are logged and swallowed, and cancel results are ignored.
     */
    public static void startActivityForResult(final SActivityBase activity, final SLogin.EventHandler handler) {
        if (activity != null)
            activity.startActivityForResult(new Intent(activity, SLoginActivity.class), (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK && data != null) {
                    try {
                        SConfigsBase.setParamsLastSyncTimestamp(0);
                        final String params = data.getStringExtra(SLoginActivity.EXTRA_LOGIN_RESULT);
                        if (handler != null)
                            handler.onLoggedIn(params);
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                }
            });
    }

    /**
     * Always true, as required by SAdController.SNoAds.
     */
    @Override
    public boolean eligible() {
        return true;
    }
}
