/*
 * Registers a new account by email in two phases driven by mVcodeGot. At first only the email
 * field is shown, and the button validates the address and asks the account API for a verification
 * code. After a successful request and a two-second pause, mRunnableUiDelay copies the typed email
 * into a label and shows the code, password, repeat and policy controls. The button then stays
 * disabled until the policy box is ticked. Submitting sends the MD5 of the password with the code;
 * on success the result becomes RESULT_CODE_OK carrying the email, and the same runnable finishes
 * the activity after another pause.
 */
package com.velsadex.slib.account;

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
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SRegisterActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SRegisterActivity";
    private static final boolean DEBUG = false;

    /**
     * Key of the result extra holding the registered email; it is set only on a successful
     * register call.
     */
    public static final String EXTRA_REGISTER_EMAIL = "EXTRA_REGISTER_EMAIL";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * False during the email phase; while it is false, setBtnEnabled ignores its argument.
     */
    private boolean mVcodeGot;
    /**
     * True during each 2 s pause; register-button clicks are ignored while it is set.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    /**
     * Runs after each 2 s pause, and its branch depends on which phase just succeeded: with
     * mVcodeGot true registration is done and the screen closes.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot)
                finish();
            else  {
                // mVcodeGot must be set before setBtnEnabled(false), which returns at once while
                // it is false. This order is what disables the button until the policy box is
                // ticked.
                mVcodeGot = true;
                setBtnEnabled(false);
                EditText steEmail = findViewById(R.id.slib_reg_ste_email);
                TextView tvEmail = findViewById(R.id.slib_reg_tv_email);
                // signUp() reads the email from this label, not from the edit field that update()
                // hides next, so the address used is the one the code was sent to.
                tvEmail.setText(steEmail.getText().toString());
                update();
                mUiDelaying = false;

                // reg() disabled the box; it is re-enabled and cleared so the user must tick it
                // again, and that tick is what enables the button.
                CheckBox cb = findViewById(R.id.slib_reg_cb_policy);
                cb.setEnabled(true);
                cb.setChecked(false);

                EditText steVcode = findViewById(R.id.slib_reg_ste_vcode);
                steVcode.requestFocus();
            }
        }
    };

    @Override
    public boolean eligible() {
        return true;
    }

    /**
     * The callback receives the result, which after a successful registration is RESULT_CODE_OK
     * with EXTRA_REGISTER_EMAIL.
     */
    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, SRegisterActivity.class);
        activity.startActivityForResult(intent, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) log("onCreate");
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_reg_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_register);

        mVcodeGot = false;

        ViewGroup viewGroup = findViewById(R.id.slib_reg_lay_frame);
        mWaitingWindow = new SWaitingWindow(viewGroup, 1);

        mTipView = findViewById(R.id.slib_reg_stv_err);

        findViewById(R.id.slib_reg_sib_back).setOnClickListener(view -> finish());

        CheckBox cb = findViewById(R.id.slib_reg_cb_policy);
        cb.setChecked(false);
        // Each click enables or disables the register button to match the tick, but only once the
        // code phase is over.
        cb.setOnClickListener(view -> setBtnEnabled(((CheckBox)view).isChecked()));

        setBtnEnabled(false);
        // Clicks are ignored during the pause; otherwise reg() picks the step.
        findViewById(R.id.slib_reg_stb_reg).setOnClickListener(view -> {
            if (!mUiDelaying)
                reg();
        });

        // Opens the terms screen; the tick state is left as it was.
        findViewById(R.id.slib_reg_stb_policy).setOnClickListener(view -> startActivity(new Intent(SRegisterActivity.this, STermsOfUseActivity.class)));

        // Default result, replaced by RESULT_CODE_OK only when registration succeeds.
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
        // Re-applies the phase from mVcodeGot on each resume; no accountCheck() runs on this
        // screen.
        update();
    }

    @Override
    public void onPause() {
        if (DEBUG) log("onPause");

        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }

        super.onPause();

        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Removes a pending run so it cannot touch views or call finish() after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void getVcode() {
        // Resets both flags, so a new request always starts from the email phase with clicks
        // allowed.
        mVcodeGot = false;
        mUiDelaying = false;

        EditText steEmail = findViewById(R.id.slib_reg_ste_email);
        String email = steEmail.getText().toString();
        // An address rejected by SText.validEmailAddr stops here with a tip and focus on the
        // field, before any request is made.
        if (!SText.validEmailAddr(email)) {
            steEmail.requestFocus();
            showError(R.string.slib_login_invalid_email, "email:"+email);
            return;
        }

        TextView tv = findViewById(R.id.slib_reg_stb_reg);
        tv.setText(getString(R.string.slib_login_getting_vcode));

        SAccApi.getInstance().getVcode(email, false,
                () -> {
                    getVcodeDone();
                    mWaitingWindow.close();
                },
                (retCode, retMsg) -> {
                    mWaitingWindow.close();
                    tv.setText(getString(R.string.slib_login_get_vcode));

                    int resId = SHttpApi.getErrorMsgRes(retCode);
                    // Unmapped codes (resource 0) fall back to the generic get-code failure text.
                    showError((resId == 0) ? R.string.slib_login_get_vcode_fail : resId, retCode + ":" + retMsg);
                });

        String waitingMsg = getString(R.string.slib_please_wait);
        // Opened after the request starts; both callbacks close it.
        mWaitingWindow.open(this, waitingMsg);
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_reg_stb_reg);
        tv.setText(getString(R.string.slib_login_get_vcode_done));
        // Any earlier pending run is cancelled, so only one transition is queued at a time.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void reg() {
        if (DEBUG) log("reg");
        CheckBox cb = findViewById(R.id.slib_reg_cb_policy);
        // Locked while a step is in progress; only the runnable's code branch re-enables it.
        cb.setEnabled(false);

        if (mVcodeGot)
            signUp();
        else
            getVcode();
    }

    /**
     * Has effect only after the email phase: while mVcodeGot is false it returns at once and
     * leaves the button as it was. Enabled swaps in the normal background and disabled swaps in
     * the greyed one.
     */
    private void setBtnEnabled(boolean enabled) {
        if (DEBUG) log("setBtnEnabled: " + enabled);
        if (!mVcodeGot)
            return;
        View vBtn = findViewById(R.id.slib_reg_stb_reg);
        vBtn.setEnabled(enabled);
        if (enabled)
            vBtn.setBackgroundResource(R.drawable.xml_login_button);
        else
            vBtn.setBackgroundResource(R.drawable.xml_login_btn_disabled);
    }

    private void showError(int resId, String error) {
        String err = getString(resId);
        mTipView.setText(err);
        mTipView.show(1, 2000);
    }

    private void signUp() {
        if (DEBUG) log("signUp");

        TextView tvEmail = findViewById(R.id.slib_reg_tv_email);
        // The email comes from the label filled by the runnable, which is the address the code was
        // sent to.
        String email = tvEmail.getText().toString();

        EditText steVcode = findViewById(R.id.slib_reg_ste_vcode);
        String vcode = steVcode.getText().toString();
        // Validation runs in the order code, password, repeat; the first failure focuses its field
        // and stops. Example: password abc with an empty repeat fails the third check.
        if (vcode.isEmpty()) {
            steVcode.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        String passwd;
        EditText steNewPassword = findViewById(R.id.slib_reg_ste_password);
        passwd = steNewPassword.getText().toString();
        if (passwd.isEmpty()) {
            steNewPassword.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        String repeatPasswd;
        String md5Passwd;
        EditText steRepeat = findViewById(R.id.slib_reg_ste_repeat);
        repeatPasswd = steRepeat.getText().toString();
        if (repeatPasswd.isEmpty() || (!repeatPasswd.equals(passwd))) {
            steRepeat.requestFocus();
            showError(R.string.slib_login_passwd_not_same, "repeat:" + repeatPasswd);
            return;
        }

        try {
            // Only the MD5 digest is sent; a hashing exception shows the password-empty tip and
            // stops.
            md5Passwd = SEncryption.md5(passwd);
        } catch (Exception e) {
            if (DEBUG) log("Exception: " + e.getMessage());
            steRepeat.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        TextView tvRegister = findViewById(R.id.slib_reg_stb_reg);
        tvRegister.setText(getString(R.string.slib_login_registering));

        SAccApi.getInstance().register(email, md5Passwd, vcode,
                () -> {
                    // The result is set before signUpDone(), so it is already in place when the
                    // runnable later closes the screen.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_REGISTER_EMAIL, email);
                    setResult(RESULT_CODE_OK, intent);
                    // Starts the 2 s pause; the runnable then sees mVcodeGot true and finishes.
                    signUpDone();
                    mWaitingWindow.close();
                },
                (retCode, retMsg) -> {
                    mWaitingWindow.close();
                    // Restores the register label so the user can retry with the same code and
                    // password.
                    tvRegister.setText(getString(R.string.slib_register));

                    int resId = SHttpApi.getErrorMsgRes(retCode);
                    showError((resId == 0) ? R.string.slib_login_register_fail : resId, retCode + ":" + retMsg);
                });

        String waitingMsg = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, waitingMsg);
    }

    private void signUpDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_reg_stb_reg);
        tv.setText(getString(R.string.slib_login_register_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Maps mVcodeGot to the UI. The email phase shows only the editable email field. The second
     * phase hides that field and shows the copied email label, the code, password and repeat rows
     * and the policy controls. The button text names the next action.
     */
    private void update() {
        String txtBtn;
        if (mVcodeGot) {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_cb_policy).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_stb_policy).setVisibility(View.VISIBLE);
            txtBtn = getString(R.string.slib_register);
        } else {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_cb_policy).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_stb_policy).setVisibility(View.GONE);
            txtBtn = getString(R.string.slib_login_get_vcode);
        }
        TextView tvRegister = findViewById(R.id.slib_reg_stb_reg);
        tvRegister.setText(txtBtn);
    }

    private static void log(String info) {
    }
}
