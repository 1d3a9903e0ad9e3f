/*
 * Security menu for a signed-in account that routes to the email, phone and password screens and
 * to account cancellation. onCreate and onResume both run accountCheck() first, and onResume then
 * calls update(). update() closes the screen when there is no current account; otherwise it
 * refreshes the email and phone notes and shows the password row only if the account has an email
 * or a phone. Cancellation goes through SCancellationActivity when the account has an email, or
 * through a sign-out prompt when it has none. Either path reports RESULT_CODE_CONFIRMED before
 * finishing.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SPromptWindow;

public class SSecurityCenterActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SSecurityCenterActivity";
    private static final boolean DEBUG = false;

    @Override
    public boolean eligible() {
        return true;
    }

    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, SSecurityCenterActivity.class);
        activity.startActivityForResult(intent, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) log("onCreate");
        super.onCreate(savedInstanceState);

        needAccActivity = true;
        passwordProtectLayResId = R.id.slib_secc_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_security_center);
        SScreen.setStatusBarLightTheme(this, false);

        if (accountCheck())
            return;

        //bind phone is hidden
        findViewById(R.id.slib_secc_lay_bind_phone).setVisibility(View.GONE);
        findViewById(R.id.slib_secc_lay_bind_phone_line).setVisibility(View.GONE);

        findViewById(R.id.slib_secc_sib_back).setOnClickListener(view -> finish());

        findViewById(R.id.slib_secc_lay_bind_email).setOnClickListener(view -> modifyEmail());

        // The listener stays attached even though the row is hidden above.
        findViewById(R.id.slib_secc_lay_bind_phone).setOnClickListener(view -> modifyPhone());

        findViewById(R.id.slib_secc_lay_modify_passwd).setOnClickListener(view -> modifyPasswd());

        // Accounts without an email get a confirm-and-sign-out prompt instead of the cancellation
        // screen.
        findViewById(R.id.slib_secc_lay_cancellation).setOnClickListener(view -> {
            if (SUsrAcc.current().noEmail())
                signOut();
            else
                cancellation();
        });

        // Default result; only a confirmed cancellation or a confirmed sign-out replaces it.
        setResult(RESULT_CODE_CLOSE);
    }

    @Override
    public void onResume() {
        if (DEBUG) log("onResume");
        super.onResume();
        // System bars are set up on every resume, before the account check can return early.
        setupSystemBars(this, R.id.slib_secc_lay_status_bar, R.id.slib_secc_lay_navigation_bar);

        if (accountCheck())
            return;

        update();
    }

    @Override
    public void onPause() {
        if (DEBUG) log("onPause");
        super.onPause();

        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    private void cancellation() {
        SCancellationActivity.startActivityForResult(this, (code, data) -> {
            // Any other result from the cancellation screen leaves this screen open.
            if (code == RESULT_CODE_CONFIRMED) {
                setResult(RESULT_CODE_CONFIRMED);
                finish();
            }
        });
    }

    private void modifyEmail() {
        SModifyEmailActivity.startActivityForResult(this);
    }

    private void modifyPhone() {
        SModifyPhoneActivity.startActivityForResult(this);
    }

    private void modifyPasswd() {
        SModifyPasswordActivity.startActivityForResult(this);
    }

    private void signOut() {
        SPromptWindow window = new SPromptWindow(this);
        // OK reports 1 and Cancel reports 0 to the close listener; only 1 signs out.
        window.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 0);
        window.setOnWindowClosed(result -> {
            if (result == 1) {
                // The result is set before signing out and finishing, so the caller sees
                // RESULT_CODE_CONFIRMED.
                setResult(RESULT_CODE_CONFIRMED);
                SAccApi.getInstance().signOut(this);
                finish();
            }
        });
        window.open(0, getString(R.string.slib_acc_cancellation), getString(R.string.slib_login_acc_cancellation_note));
    }

    private void update() {
        // Checked on every resume, so a cleared account closes the screen when it comes back to
        // the front.
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return;
        }

        TextView tvBindEmailNote = findViewById(R.id.slib_secc_tv_bind_email_note);
        tvBindEmailNote.setText(SUsrAcc.current().noEmail() ? getString(R.string.slib_login_bind_email_empty) : getString(R.string.slib_login_bind_email_note));

        TextView tvBindPhoneNote = findViewById(R.id.slib_secc_tv_bind_phone_note);
        tvBindPhoneNote.setText(SUsrAcc.current().noPhone() ? getString(R.string.slib_login_bind_phone_empty) : getString(R.string.slib_login_bind_phone_note));

        View vPasswd = findViewById(R.id.slib_secc_lay_modify_passwd);
        View vPasswdLine = findViewById(R.id.slib_secc_lay_modify_passwd_line);
        // The password row is hidden only when both email and phone are missing. Example: an
        // account with an email but no phone keeps it visible.
        if (SUsrAcc.current().noEmail() && SUsrAcc.current().noPhone()) {
            vPasswd.setVisibility(View.GONE);
            vPasswdLine.setVisibility(View.GONE);
        } else {
            vPasswd.setVisibility(View.VISIBLE);
            vPasswdLine.setVisibility(View.VISIBLE);
        }
    }

    private static void log(String info) {
    }
}
