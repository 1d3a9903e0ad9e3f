/*
 * Backs the account security screen: onCreate hides the phone-binding rows, wires the row clicks
 * and sets the default result, and each onResume reloads the stored account and redraws the rows
 * from it. If no valid login is stored, the screen closes itself. The cancellation row branches on
 * whether an email is bound: with an email it opens the cancellation screen, without one it asks
 * for confirmation in a prompt window and then signs out. Only these two confirmed paths change
 * the result from RESULT_CODE_CLOSE to RESULT_CODE_CONFIRMED.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SPromptWindow;

public class SSecurityCenterActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SSecurityCenterActivity";
    private static final boolean DEBUG = false;

    /**
     * Reloaded from storage on every resume and every cancellation click, so it picks up changes
     * made in the child screens.
     */
    private final SUserAcc mUserAcc = new SUserAcc();

    /**
     * A null activity makes this a no-op; the callback is handed to the base class's
     * startActivityForResult.
     */
    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        if (activity != null) {
            Intent i = new Intent(activity, SSecurityCenterActivity.class);
            activity.startActivityForResult(i, callback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_secc_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_security_center);
        SScreen.setStatusBarLightTheme(this, false);
        // The phone row and its divider are hidden, so the phone click listener set below cannot
        // be reached while they stay hidden.
        findViewById(R.id.slib_secc_lay_bind_phone).setVisibility(View.GONE);
        findViewById(R.id.slib_secc_lay_bind_phone_line).setVisibility(View.GONE);
        findViewById(R.id.slib_secc_sib_back).setOnClickListener(view -> finish());
        findViewById(R.id.slib_secc_lay_bind_email).setOnClickListener(view -> modifyEmail());
        findViewById(R.id.slib_secc_lay_bind_phone).setOnClickListener(view -> modifyPhone());
        findViewById(R.id.slib_secc_lay_modify_passwd).setOnClickListener(view -> modifyPasswd());
        findViewById(R.id.slib_secc_lay_cancellation).setOnClickListener(view -> {
            // Reloaded at click time so the email-or-not choice follows the currently stored
            // account, not the values from the last update.
            mUserAcc.load();
            if (mUserAcc.email != null && !mUserAcc.email.isEmpty()) {
                cancellation();
            } else {
                signOut();
            }
        });
        // Default result for any plain exit, including the back button; only a confirmed
        // cancellation or sign-out replaces it.
        setResult(RESULT_CODE_CLOSE);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        setupSystemBars(this, R.id.slib_secc_lay_status_bar, R.id.slib_secc_lay_navigation_bar);
        // Runs after super.onResume, so returning from the email, phone or password screens shows
        // the updated bindings.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    private void update() {
        mUserAcc.load();
        // A missing id (zero or less) or an empty token means no valid login, for example after a
        // sign-out, and the screen closes instead of drawing rows.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.slib_secc_tv_bind_email_note))
                .setText(getString((mUserAcc.email != null && !mUserAcc.email.isEmpty()) ? R.string.slib_login_bind_email_note : R.string.slib_login_bind_email_empty));
        ((TextView) findViewById(R.id.slib_secc_tv_bind_phone_note))
                .setText(getString((mUserAcc.phone != null && !mUserAcc.phone.isEmpty()) ? R.string.slib_login_bind_phone_note : R.string.slib_login_bind_phone_empty));

        final View mp = findViewById(R.id.slib_secc_lay_modify_passwd);
        final View mpl = findViewById(R.id.slib_secc_lay_modify_passwd_line);
        // && binds tighter than ||, so the password row shows when either email or phone is
        // non-empty. For example, a null email and the phone "123" give VISIBLE.
        int visibility = (mUserAcc.email != null && !mUserAcc.email.isEmpty() || mUserAcc.phone != null && !mUserAcc.phone.isEmpty()) ? View.VISIBLE : View.GONE;
        mp.setVisibility(visibility);
        mpl.setVisibility(visibility);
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
        final SPromptWindow win = new SPromptWindow(this);
        // The OK button reports 1 and the cancel button reports 0 to the window-closed callback.
        win.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 0);
        win.setOnWindowClosed(result -> {
            // Only the OK result (1) confirms; any other close leaves the result and the account
            // untouched.
            if (result == 1) {
                setResult(RESULT_CODE_CONFIRMED);
                SLoginApi.signOut(this, mUserAcc);
            }
        });
        win.open(0, getString(R.string.slib_acc_cancellation), getString(R.string.slib_login_acc_cancellation_note));
    }

    private void cancellation() {
        SCancellationActivity.startActivityForResult(this, (result, data) -> {
            // Only a confirmed result from the cancellation screen is passed up and closes this
            // screen; otherwise the user stays here.
            if (result == RESULT_CODE_CONFIRMED) {
                setResult(RESULT_CODE_CONFIRMED);
                finish();
            }
        });
    }

    @Override
    public boolean eligible() {
        return true;
    }

    private static void log(String text) {
        if (DEBUG) Log.d(TAG, text);
    }
}
