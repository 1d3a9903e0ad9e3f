/*
 * Walks a signed-in user through changing the account's bound email, as a step machine driven by
 * three flags: mModifyingEmail, mEmailVerified and mVcodeGot. Each click of the single action
 * button goes through bindEmail, which picks the next request from those flags: get a code, verify
 * the current email, or bind the new one. Each successful request shows a done label and posts
 * mRunnableUiDelay, which advances the flags and calls update to redraw the pages. mUiDelaying
 * blocks clicks while a step is pending. An account with no email skips straight to entering a new
 * one, and the stored account is saved only after the server accepts the new email.
 */
package com.velsadex.slib.login;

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
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyEmailActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SModifyEmailActivity";
    private static final boolean DEBUG = false;

    /**
     * Account loaded from storage in onCreate; its email decides the starting step, and it is
     * saved again once a new email is bound.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * True once the user is past the page that only shows the current email; it starts true when
     * the account has no email.
     */
    private boolean mModifyingEmail;
    /**
     * True when the current email needs no more code checking, either because it was verified here
     * or because there is none, so the new-email page is shown.
     */
    private boolean mEmailVerified;
    /**
     * True after a code request succeeded and its delay passed, so the code field of the current
     * page is visible.
     */
    private boolean mVcodeGot;
    /**
     * Set while a done label is shown and mRunnableUiDelay is pending; the button's click listener
     * ignores clicks then, so a step can't be fired twice.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    /**
     * Kept from modifyEmail until modifyEmailDone, which writes it into mUserAcc only after the
     * server accepts it.
     */
    private String mNewEmail;

    /**
     * Opens the page from another activity; a null context does nothing.
     */
    public static void startActivityForResult(SActivityBase ctx) {
        if (ctx != null) {
            ctx.startActivityForResult(new Intent(ctx, SModifyEmailActivity.class), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_meml_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_modify_email);

        // The flags come from the stored account first, and updateInfo's reply recomputes them
        // from mUserAcc later. Example: an empty stored email makes mModifyingEmail and
        // mEmailVerified both true, so update shows page2 for a new email at once.
        mUserAcc.load();
        updateInfo();
        mModifyingEmail = (mUserAcc.email == null || mUserAcc.email.isEmpty());
        mEmailVerified = (mUserAcc.email == null || mUserAcc.email.isEmpty());
        mVcodeGot = false;

        ViewGroup frame = findViewById(R.id.slib_meml_lay_frame);
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_meml_stv_err);

        // Without an id above zero and a non-empty token the page closes at once; mWaitingWindow
        // and mTipView are already set by then, so onPause can still close and release them.
        if (mUserAcc.id <= 0 || (mUserAcc.token == null || mUserAcc.token.isEmpty())) {
            finish();
            return;
        }

        findViewById(R.id.slib_meml_sib_back).setOnClickListener(view -> finish());
        // Clicks during a pending delayed step are dropped; otherwise bindEmail picks the request
        // for the current step.
        findViewById(R.id.slib_meml_stb_modify_email).setOnClickListener(view -> {
            if (!mUiDelaying) {
                bindEmail();
            }
        });

        // The result defaults to cancel, so closing with back or after the account check reports
        // cancel.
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

    @Override
    public void onPause() {
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending step so mRunnableUiDelay can't call update or finish on a destroyed
        // page.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    private static void log(String msg) {
    }

    /**
     * Refreshes mUserAcc through SLoginApi; on success the flags are reset to match the refreshed
     * email and the page is redrawn. Errors are ignored, leaving the stored values in use.
     */
    private void updateInfo() {
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String msg) {
                mModifyingEmail = (mUserAcc.email == null || mUserAcc.email.isEmpty());
                mEmailVerified = (mUserAcc.email == null || mUserAcc.email.isEmpty());
                update();
            }

            @Override
            public void onError(int result, String msg) {
            }
        });
    }

    /**
     * Maps the three flags to one visible page and the button label: not modifying shows page0
     * with the current email; modifying but unverified shows page1 with the current email and its
     * code field once mVcodeGot; verified shows page2 with the new email field and its code field
     * once mVcodeGot. Example: true, true, false shows page2 with the get-code label and focus on
     * the new email field.
     */
    private void update() {
        int resId;

        if (!mModifyingEmail) {
            findViewById(R.id.slib_meml_lay_page0).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
            findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);

            resId = R.string.slib_login_modify_bind_email;
            ((TextView) findViewById(R.id.slib_meml_tv_cur_email)).setText(mUserAcc.email);

        } else {
            if (mEmailVerified) {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.VISIBLE);

                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.VISIBLE);
                    resId = R.string.slib_login_modify_bind_email;
                } else {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.GONE);
                    resId = R.string.slib_login_get_vcode;
                    ((EditText) findViewById(R.id.slib_meml_ste_new_email)).requestFocus();
                }

            } else {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.VISIBLE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);

                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.GONE);
                }

                resId = R.string.slib_login_verify_email;
                ((TextView) findViewById(R.id.slib_meml_tv_email)).setText(mUserAcc.email);
            }
        }

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(resId));
    }

    /**
     * Sends the code typed for the current email; an empty code stops here with focus and an error
     * tip, and no request is made. Success hands off to verifyEmailDone; failure restores the
     * verify label and shows the server's message, or the generic verify failure when
     * getErrorMsgRes gives 0.
     */
    private void verifyEmail() {
        EditText vcodeText = findViewById(R.id.slib_meml_ste_vcode);
        String vcode = vcodeText.getText().toString();
        if (vcode.isEmpty()) {
            vcodeText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_verifying_email));

        SLoginApi.verifyEmail(this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String msg) {
                verifyEmailDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int result, String msg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_verify_email));

                int resId = SLoginApi.getErrorMsgRes(result);
                if (resId == 0) {
                    resId = R.string.slib_login_verify_email_fail;
                }
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resId, result + ":" + msg);
            }
        });

        // The waiting window opens after the request is issued, and each callback closes it.
        String text = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, text);

    }

    /**
     * Shows the done label for 2000 ms, after which mRunnableUiDelay sets mEmailVerified and
     * clears mVcodeGot so page2 appears. Any earlier pending step is removed and its handler
     * dropped, so only one step is queued at a time.
     */
    private void verifyEmailDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_verify_email_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * A null email means the new address typed on page2, and empty input just refocuses that
     * field; otherwise the given address is used. toBindEmail is passed on as true for the current
     * email and false for the new one. mVcodeGot is cleared so the code field stays hidden until
     * this code's delay passes.
     */
    private void getVcode(final String email, final boolean toBindEmail) {
        final String vcodeEmail;

        if (email == null) {
            EditText emailText = findViewById(R.id.slib_meml_ste_new_email);

            String tmpEmail = emailText.getText().toString();
            if (tmpEmail.isEmpty()) {
                emailText.requestFocus();
                return;
            }
            vcodeEmail = tmpEmail;

        } else {
            vcodeEmail = email;
        }

        mVcodeGot = false;
        mUiDelaying = false;

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, vcodeEmail, toBindEmail, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String msg) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int result, String msg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_get_vcode));

                // Only the new-address case maps an existing account to the email-specific
                // message; every other error uses getErrorMsgRes, falling back to the generic code
                // failure when it returns 0.
                int resId;
                // A new email was entered by the user
                if ((email == null) && (result == SHttpApi.ERR_ACCOUNT_ALREADY_EXISTS)) {
                    resId = R.string.slib_err_200004_email;
                } else {
                    resId = SLoginApi.getErrorMsgRes(result);
                    if (resId == 0) {
                        resId = R.string.slib_login_get_vcode_fail;
                    }
                }
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resId, result + ":" + msg);
            }
        });

        String text = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, text);
    }

    /**
     * Two seconds later mRunnableUiDelay sets mVcodeGot, revealing the code field of whichever
     * page is showing.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_get_vcode_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Chooses the action from the flags in a fixed order: get a code for the current email, verify
     * it, get a code for the new email, bind the new email. On page0 no request is made; a 20 ms
     * post moves to the next page through mRunnableUiDelay.
     */
    private void bindEmail() {
        if (mModifyingEmail) {
            if (mEmailVerified) {
                if (mVcodeGot) {
                    modifyEmail();
                } else {
                    getVcode(null, false);
                }

            } else {
                if (mVcodeGot) {
                    verifyEmail();
                } else {
                    getVcode(mUserAcc.email, true);
                }
            }

        } else {
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableUiDelay, 20);
        }
    }

    /**
     * Both the new email and its code must be non-empty; an empty email only refocuses, while an
     * empty code also shows a tip. The email is read from the field again here, so the address
     * bound is whatever the field holds now.
     */
    private void modifyEmail() {
        EditText newEmailText = findViewById(R.id.slib_meml_ste_new_email);
        mNewEmail = newEmailText.getText().toString();
        if (mNewEmail.isEmpty()) {
            newEmailText.requestFocus();
            return;
        }

        EditText vcodeText = findViewById(R.id.slib_meml_ste_new_vcode);
        String vcode = vcodeText.getText().toString();
        if (vcode.isEmpty()) {
            vcodeText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_binding_email));

        SLoginApi.modifyEmail(this, mUserAcc, mNewEmail, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String msg) {
                modifyEmailDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int result, String msg) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_modify_bind_email));

                int resId = SLoginApi.getErrorMsgRes(result);
                if (resId == 0) {
                    resId = R.string.slib_login_bind_email_fail;
                }
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resId, result + ":" + msg);
            }
        });

        String text = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, text);
    }

    private void modifyEmailDone() {
        mUiDelaying = true;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_bind_email_done));

        // The local account takes the new email only after the server accepted it, and save stores
        // it before the page closes.
        mUserAcc.email = mNewEmail;
        mUserAcc.save();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    // Moves the page to its next step once the delay has passed
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // Step table: not modifying goes to modifying; unverified without a code shows the
            // code field; unverified with a code becomes verified with the code cleared; verified
            // without a code shows the new code field; verified with a code finishes. The finish
            // path returns before resetting mUiDelaying, so clicks stay blocked while the page
            // closes.
            if (mModifyingEmail) {
                if (mEmailVerified) {
                    if (mVcodeGot) {
                        finish();
                        return;

                    } else {
                        mVcodeGot = true;
                    }

                } else {
                    if (mVcodeGot) {
                        mEmailVerified = true;
                        mVcodeGot = false;

                    } else {
                        mVcodeGot = true;
                    }
                }

            } else {
                mModifyingEmail = true;
            }

            update();

            mUiDelaying = false;
        }
    };
}
