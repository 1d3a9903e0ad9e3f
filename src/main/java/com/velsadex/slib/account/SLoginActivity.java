/*
 * Login screen offering email and password, Google and WeChat sign-in, each passed to SAccApi.
 * onCreate wires the buttons and clears both consent checkboxes, so the email button and the
 * third-party icons stay disabled until the matching box is ticked. Every sign-in path opens a
 * shared waiting window. On success it stores the current account's params as the result and
 * finishes; on failure it closes the window and flashes an error tip. Hosts use the static
 * startActivityForResult, which on an OK result clears the params sync timestamp and hands the
 * params to an SLogin.EventHandler.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SLoginActivity extends SActivityBase implements SAdController.SNoAds {
    private static final boolean DEBUG = false;

    private static final String TAG = "SLoginActivity";

    /**
     * Key for the current account's params string in the OK result intent, read back in
     * startActivityForResult.
     */
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;

    /**
     * Both fields must be non-empty: the first empty one takes focus and no request is made. Only
     * the SEncryption.md5 result of the password is sent, and if hashing throws, focus returns to
     * the password field instead.
     */
    private void login() {
        EditText et_email = findViewById(R.id.slib_login_ste_email);
        String email = et_email.getText().toString();
        if (email.isEmpty()) {
            et_email.requestFocus();
            return;
        }

        EditText et_password = findViewById(R.id.slib_login_ste_password);
        String password_orig = et_password.getText().toString();
        if (password_orig.isEmpty()) {
            et_password.requestFocus();
            return;
        }

        String password;
        try {
            password = SEncryption.md5(password_orig);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            et_password.requestFocus();
            return;
        }

        // The waiting window is opened after the request is issued and each callback closes it. On
        // success the result is set before finish so the caller receives RESULT_CODE_OK with the
        // params.
        SAccApi.getInstance().login(email, password,
                () -> {
                    setOKResult();
                    finish();
                    mWaitingWindow.close();
                }
                , (errCode, errMsg) -> {
                    mWaitingWindow.close();
                    showError(R.string.slib_login_fail_msg, errCode + ":" + errMsg);
                });

        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    /**
     * Shared completion for Google and WeChat: the SSignIn from either provider goes to
     * SAccApi.signIn, with the same success handling as email login.
     */
    private void onSignIn(SSignIn signIn) {
        SAccApi.getInstance().signIn(signIn,
                () -> {
                    setOKResult();
                    finish();
                    mWaitingWindow.close();
                }
                , (errCode, errMsg) -> {
                    mWaitingWindow.close();
                    // A 0 from getErrorMsgRes means there is no specific message for errCode, so
                    // the generic sign-in failure string is shown instead.
                    int res = SHttpApi.getErrorMsgRes(errCode);
                    if (res == 0) res = R.string.slib_sign_in_fail;
                    showError(res, errCode + ":" + errMsg);
                });

        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    /**
     * Driven by the policy checkbox. When enabled, the WeChat icon keeps its disabled drawable
     * while WeChat is coming soon, but the button is still enabled so a tap reaches tryWechatLogin
     * and shows the coming-soon toast.
     */
    private void setBtnEnabled(boolean enabled) {
        ImageView ib_google = findViewById(R.id.slib_login_sib_google);
        ImageView ib_wechat = findViewById(R.id.slib_login_sib_wechat);

        if (enabled) {
            ib_google.setImageResource(R.drawable.img_login_google);
            if (SWechat.getInstance().comingSoon()) {
                ib_wechat.setImageResource(R.drawable.img_login_wechat_d);
            } else {
                ib_wechat.setImageResource(R.drawable.img_login_wechat);
            }
        } else {
            ib_google.setImageResource(R.drawable.img_login_google_d);
            ib_wechat.setImageResource(R.drawable.img_login_wechat_d);
        }

        ib_google.setEnabled(enabled);
        ib_wechat.setEnabled(enabled);
    }

    /**
     * Driven by the read-policy checkbox; the background is swapped along with the enabled flag so
     * the button's look matches whether taps are accepted.
     */
    private void setLoginBtnEnabled(boolean enabled) {
        View bt_login = findViewById(R.id.slib_login_stb_login);
        bt_login.setEnabled(enabled);
        if (enabled) {
            bt_login.setBackgroundResource(R.drawable.xml_login_button);
        } else {
            bt_login.setBackgroundResource(R.drawable.xml_login_btn_disabled);
        }
    }

    private void setOKResult() {
        Intent data = new Intent();
        data.putExtra(EXTRA_LOGIN_RESULT, SUsrAcc.current().params);
        setResult(RESULT_CODE_OK, data);
    }

    private void showError(int resId, String log) {
        String msg = getString(resId);
        mTipView.setText(msg);
        mTipView.show(1, 2000);
    }

    @Override
    public boolean eligible() {
        return true;
    }

    /**
     * The handler runs only for RESULT_CODE_OK with data, after
     * SConfigsBase.clrParamsLastSyncTimestamp(); the back button returns RESULT_CODE_CANCEL and
     * skips it. An exception from clearing, reading the extra or the handler is caught and only
     * logged.
     */
    public static void startActivityForResult(SActivityBase activity, final SLogin.EventHandler handler) {
        if (activity == null) return;
        Intent intent = new Intent(activity, SLoginActivity.class);
        activity.startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_CODE_OK && data != null) {
                try {
                    SConfigsBase.clrParamsLastSyncTimestamp();
                    String params = data.getStringExtra(EXTRA_LOGIN_RESULT);
                    if (handler != null) handler.onLoggedIn(params);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_login);

        ViewGroup layFrame = findViewById(R.id.slib_login_lay_frame);
        // The waiting window lives in the login frame; login, onSignIn and onResume open it, and
        // the sign-in callbacks and onPause close it.
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_login_stv_err);

        // Cancelling here means the startActivityForResult handler is not called.
        findViewById(R.id.slib_login_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });

        // After a successful registration the returned email, if any, is copied into the email
        // field so only the password remains to be typed.
        findViewById(R.id.slib_login_stb_register).setOnClickListener(v ->
                SRegisterActivity.startActivityForResult(SLoginActivity.this, (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        String email = data.getStringExtra(SRegisterActivity.EXTRA_REGISTER_EMAIL);
                        if (email != null) {
                            EditText et_email = findViewById(R.id.slib_login_ste_email);
                            et_email.setText(email);
                        }
                    }
                }));

        findViewById(R.id.slib_login_stb_login).setOnClickListener(v -> login());

        // Both boxes are cleared on every create, so consent is never carried over from a previous
        // instance; this one gates only the email login button.
        CheckBox cb_read_policy = findViewById(R.id.slib_login_cb_read_policy);
        cb_read_policy.setChecked(false);
        cb_read_policy.setOnClickListener(v -> setLoginBtnEnabled(((CheckBox) v).isChecked()));
        setLoginBtnEnabled(false);

        View.OnClickListener onClickListener = v -> {
            startActivity(new Intent(this, STermsOfUseActivity.class));
        };

        findViewById(R.id.slib_login_stb_read_policy).setOnClickListener(onClickListener);

        // The current email text, possibly empty, pre-fills the password recovery screen.
        findViewById(R.id.slib_login_stb_forget).setOnClickListener(v ->
                SFindPasswordActivity.startActivityForResult(SLoginActivity.this,
                        ((EditText)findViewById(R.id.slib_login_ste_email)).getText().toString()));

        // Gates the Google and WeChat buttons, separately from the read-policy box.
        CheckBox cb_policy = findViewById(R.id.slib_login_cb_policy);
        cb_policy.setChecked(false);
        cb_policy.setOnClickListener(v -> setBtnEnabled(((CheckBox) v).isChecked()));
        setBtnEnabled(false);
        View ib_google = findViewById(R.id.slib_login_sib_google);

        // The Google sign-in callback comes from sMainCb when it is set and is null otherwise; it
        // is installed before isSignInEnabled decides whether the Google button is shown.
        SGoogle.setSignInCb(sMainCb != null ? sMainCb.getGoogleSignInCb() : null);
        if (SGoogle.isSignInEnabled()) {
            ib_google.setVisibility(View.VISIBLE);
        } else {
            ib_google.setVisibility(View.GONE);
        }
        ib_google.setOnClickListener(v -> tryGoogleLogin());

        findViewById(R.id.slib_login_sib_wechat).setOnClickListener(v -> tryWechatLogin());

        findViewById(R.id.slib_login_stb_policy).setOnClickListener(onClickListener);

        ViewGroup layTitle = findViewById(R.id.slib_login_lay_sign_in_title);
        View laySignIn = findViewById(R.id.slib_login_lay_sign_in);
        View layPolicy = findViewById(R.id.slib_login_lay_policy);
        // The sign-in title, the sign-in row and the policy row are shown or hidden together,
        // depending only on whether WeChat is available.
        if (SWechat.getInstance().available()) {
            layTitle.setVisibility(View.VISIBLE);
            laySignIn.setVisibility(View.VISIBLE);
            layPolicy.setVisibility(View.VISIBLE);

        } else {
            layTitle.setVisibility(View.GONE);
            laySignIn.setVisibility(View.GONE);
            layPolicy.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Closed before pausing so it is not left up; onResume reopens it if a WeChat sign-in is
        // still under way.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();

        SWechat.getInstance().onPause();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        SWechat.getInstance().onResume();
        // authStarted means a WeChat sign-in is in progress, so the waiting window closed by
        // onPause is shown again.
        if (SWechat.getInstance().authStarted()) {
            mWaitingWindow.open(this, getString(R.string.slib_logining));
        }
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        SGoogle.onStart(this);
        SWechat.getInstance().onStart();
    }

    /**
     * Any Google error shows the Google-specific failure text; a success continues in onSignIn.
     */
    private void tryGoogleLogin() {
        SGoogle.signIn(SLoginActivity.this,
                signIn -> onSignIn(signIn),
                (errCode, errMsg) -> showError(R.string.slib_google_sign_in_fail, errMsg));
    }

    /**
     * While WeChat is coming soon, the tap only shows a toast. Otherwise treatNextPopOutAsInternal
     * is called before handing off to WeChat. A not-installed error gets its own message, and any
     * other code gets the generic failure text.
     */
    private void tryWechatLogin() {
        if (SWechat.getInstance().comingSoon()) {
            Toast.makeText(this, getString(R.string.slib_coming_soon), Toast.LENGTH_SHORT).show();
            return;
        }
        treatNextPopOutAsInternal();
        SWechat.getInstance().signIn(
                signIn -> onSignIn(signIn),
                (errCode, errMsg) -> {
                    int res;
                    if (errCode == SSignIn.ERR_WX_NOT_INSTALLED) {
                        res = R.string.slib_not_install_wx;
                    } else {
                        res = R.string.slib_sign_in_fail;
                    }
                    showError(res, errMsg);
                });
    }

    private static void log(String m) {
        if (DEBUG) {
            Log.d(TAG, m);
        }
    }
}
