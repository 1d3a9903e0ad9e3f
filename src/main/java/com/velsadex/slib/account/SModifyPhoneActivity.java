/*
 * Lets the signed-in user set a new password in two phases driven by mVcodeGot. First the single
 * button asks the account API to send a verification code to the current account's email. After a
 * two-second pause, the code and password fields appear and the same button submits the new
 * password. Both network calls open mWaitingWindow and close it from their callbacks. Each success
 * schedules mRunnableUiDelay on a fresh SHandler, which either moves to the second phase or
 * finishes the activity. update() rebuilds the visible fields and the button text from mVcodeGot
 * on every resume.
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
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyPhoneActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SModifyPhoneActivity";
    private static final boolean DEBUG = false;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * False while the user is in the code-request phase. It becomes true once a code has been sent
     * and the 2 s pause has passed, which switches the button from requesting a code to submitting
     * the password.
     */
    private boolean mVcodeGot;
    /**
     * True during the 2 s pause after a successful request. Button clicks are ignored while it is
     * set, so a second request cannot start before the screen changes.
     */
    private boolean mUiDelaying;
    /**
     * Recreated for each delayed run; onDestroy removes the pending runnable through it.
     */
    private SHandler mHandler;
    /**
     * Shared by both success paths. With mVcodeGot still false it moves to the password phase;
     * with it already true the password has been set, so it closes the screen.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot)
                finish();
            else  {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    @Override
    public boolean eligible() {
        return true;
    }

    public static void startActivityForResult(SActivityBase activity) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, SModifyPhoneActivity.class);
        activity.startActivityForResult(intent, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) log("onCreate");
        super.onCreate(savedInstanceState);

        needAccActivity = true;
        passwordProtectLayResId = R.id.slib_mpho_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_modify_phone);

        // When accountCheck() reports true the rest of setup is skipped, so mWaitingWindow and
        // mTipView can stay null, which is why onPause checks both.
        if (accountCheck())
            return;

        mVcodeGot = false;

        ViewGroup viewGroup = findViewById(R.id.slib_mpho_lay_frame);
        mWaitingWindow = new SWaitingWindow(viewGroup, 1);

        mTipView = findViewById(R.id.slib_mpho_stv_err);

        // Without a current account there is no email to send a code to, so the screen closes.
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpho_sib_back).setOnClickListener(view -> finish());

        // Clicks are ignored during the 2 s pause; otherwise mVcodeGot decides between requesting
        // a code and submitting the password.
        findViewById(R.id.slib_mpho_stb_modify_pass).setOnClickListener(view -> {
            if (!mUiDelaying)
                modifyPassword();
        });

        // Default result; nothing in this class replaces it, so leaving after success or failure
        // reports the same cancel code.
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

        if (accountCheck())
            return;

        // Re-applies the phase from mVcodeGot, so returning to the screen keeps the fields shown
        // or hidden as before, and refreshes the email label.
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
        // Drops a pending delayed run so it cannot call finish() or update() after the activity is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void getVcode() {
        // Resets both flags so a repeated request starts from the code phase with clicks allowed.
        mVcodeGot = false;
        mUiDelaying = false;

        TextView tv = findViewById(R.id.slib_mpho_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_getting_vcode));

        // The request targets the current account's email, not anything typed. On success the
        // button shows the done text; on failure it returns to the get-code label and an error tip
        // appears.
        SAccApi.getInstance().getVcode(SUsrAcc.current().email, true,
                () -> {
                    getVcodeDone();
                    mWaitingWindow.close();
                },
                (retCode, retMsg) -> {
                    if (accountCheck())
                        return;
                    mWaitingWindow.close();
                    tv.setText(getString(R.string.slib_login_get_vcode));

                    int resId = SHttpApi.getErrorMsgRes(retCode);
                    // A retCode with no mapped message (resource 0) falls back to the generic
                    // get-code failure text.
                    showError((resId == 0) ? R.string.slib_login_get_vcode_fail : resId, retCode + ":" + retMsg);
                });

        String waitingMsg = getString(R.string.slib_please_wait);
        // Opened after the request is issued; each of the two callbacks closes it.
        mWaitingWindow.open(this, waitingMsg);
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_mpho_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_get_vcode_done));
        // Any earlier handler's pending run is removed first, so only one delayed transition can
        // be pending.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // After 2000 ms mRunnableUiDelay runs with mVcodeGot still false and reveals the code and
        // password fields.
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void modifyPassword() {
        if (DEBUG) log("modifyPassword");
        if (mVcodeGot)
            modifyPass();
        else
            getVcode();
    }

    private void modifyPass() {
        // The email comes from the label that update() filled from the current account.
        TextView tvEmail = findViewById(R.id.slib_mpho_tv_email);
        String email = tvEmail.getText().toString();

        EditText steVcode = findViewById(R.id.slib_mpho_ste_vcode);
        String vcode = steVcode.getText().toString();
        // Checks run in the order code, password, repeat; the first failure focuses its field,
        // shows a tip and stops. Example: password abc with repeat abd passes the first two checks
        // and fails the third, focusing the repeat field.
        if (vcode.isEmpty()) {
            steVcode.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        String passwd;
        EditText steNewPassword = findViewById(R.id.slib_mpho_ste_password);
        passwd = steNewPassword.getText().toString();
        if (passwd.isEmpty()) {
            steNewPassword.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        String repeatPasswd;
        String md5Passwd;
        EditText steRepeat = findViewById(R.id.slib_mpho_ste_repeat);
        repeatPasswd = steRepeat.getText().toString();
        if (repeatPasswd.isEmpty() || (!repeatPasswd.equals(passwd))) {
            steRepeat.requestFocus();
            showError(R.string.slib_login_passwd_not_same, "repeat:" + repeatPasswd);
            return;
        }

        try {
            // Only the MD5 digest from SEncryption.md5 is sent with the code; if hashing throws,
            // the password-empty tip is shown and nothing is sent.
            md5Passwd = SEncryption.md5(passwd);
        } catch (Exception e) {
            if (DEBUG) log("Exception: " + e.getMessage());
            steRepeat.requestFocus();
            showError(R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        TextView tvBtn = findViewById(R.id.slib_mpho_stb_modify_pass);
        tvBtn.setText(getString(R.string.slib_login_modifying_passwd));

        // On success modifyPassDone() starts the second 2 s pause, after which the runnable sees
        // mVcodeGot true and finishes.
        SAccApi.getInstance().setPassword(email, md5Passwd, vcode,
                () -> {
                    modifyPassDone();
                    mWaitingWindow.close();
                },
                (retCode, retMsg) -> {
                    mWaitingWindow.close();
                    tvBtn.setText(getString(R.string.slib_login_modify_passwd));

                    int resId = SHttpApi.getErrorMsgRes(retCode);
                    showError((resId == 0) ? R.string.slib_login_modifying_fail : resId, retCode + ":" + retMsg);
                });

        String waitingMsg = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, waitingMsg);
    }

    private void modifyPassDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_mpho_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_modifying_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void showError(int resId, String error) {
        String err = getString(resId);
        mTipView.setText(err);
        mTipView.show(1, 2000);
    }

    /**
     * Single place that maps mVcodeGot to the UI. The code, password and repeat rows are shown
     * only in the second phase, and the button label names the action the next click performs.
     */
    private void update() {
        String txtBtn;
        if (mVcodeGot) {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.VISIBLE);
            txtBtn = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.GONE);
            txtBtn = getString(R.string.slib_login_get_vcode);
        }
        TextView tvBtn = findViewById(R.id.slib_mpho_stb_modify_pass);
        tvBtn.setText(txtBtn);

        TextView tvEmail = findViewById(R.id.slib_mpho_tv_email);
        tvEmail.setText(SUsrAcc.current().email);
    }

    private static void log(String info) {
    }
}
