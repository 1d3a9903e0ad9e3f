/*
 * Walks the signed-in user through changing the account email as a three-page flow driven by
 * mPageId: page 0 shows the current address, page 1 sends a code to that address and verifies it,
 * and page 2 sends a code to the new address and submits the change. One button calls bindEmail,
 * which picks the SAccApi request from mPageId and mVcodeGot. Each success handler posts
 * mRunnableUiDelay, which moves to the next page or reveals the code field before update() redraws
 * the views. mUiDelaying blocks clicks while a success message is shown, and an account without an
 * email starts directly on page 2.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyEmailActivity extends SActivityBase implements SAdController.SNoAds {
    private static final boolean DEBUG = false;
    private static final String TAG = "SModifyEmailActivity";

    /**
     * Current page: 0 shows the current email, 1 verifies it, 2 takes the new email; set in
     * onCreate and afterwards changed only by mRunnableUiDelay.
     */
    private int mPageId = 0;
    /**
     * True once a code has been sent for the current page, so the next click submits that code
     * instead of asking for one; cleared when page 1 moves on to page 2.
     */
    private boolean mVcodeGot;
    /**
     * Kept from modifyEmail so that modifyEmailDone can store it on the account once the server
     * accepts the change.
     */
    private String mNewEmail;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    /**
     * Opens this screen from another SActivityBase; a null caller is ignored.
     */
    public static void startActivityForResult(SActivityBase activityBase) {
        if (activityBase != null) activityBase.startActivityForResult(new Intent(activityBase, SModifyEmailActivity.class), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate so both values are already in place when accountCheck
        // runs below.
        needAccActivity = true;
        passwordProtectLayResId = R.id.slib_meml_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_modify_email);

        // Requests fresh user info first; its success callback calls update() to redraw whatever
        // page is current by then.
        updateInfo();

        // When accountCheck reports true, setup stops here and the views and listeners below are
        // never wired.
        if (accountCheck()) return;

        mVcodeGot = false;
        mWaitingWindow = new SWaitingWindow(findViewById(R.id.slib_meml_lay_frame), 1);
        mTipView = findViewById(R.id.slib_meml_stv_err);

        // An empty current account closes the screen before any listener is attached.
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_meml_sib_back).setOnClickListener((v)->finish());

        // Clicks are ignored while mUiDelaying is true, which covers the 2000 ms that a success
        // message stays on the button.
        findViewById(R.id.slib_meml_stb_modify_email).setOnClickListener((v)->{
            if (!mUiDelaying) bindEmail();
        });

        // An account with no email skips verifying an old address and starts on page 2 to enter a
        // new one.
        if (SUsrAcc.current().noEmail()) mPageId = 2; else mPageId = 0;
        // The result defaults to cancel; nothing in this class sets any other result.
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

        if (accountCheck()) return;

        update();
    }

    @Override
    public void onPause() {
        // Closes the waiting window and releases the tip view so neither stays active once the
        // screen is paused.
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending mRunnableUiDelay so it cannot call update() or finish() after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * On page 0, posts mRunnableUiDelay after 20 ms to switch to page 1. On pages 1 and 2, the
     * first click requests a code, and once mVcodeGot is set the next click submits it:
     * verifyEmail on page 1, modifyEmail on page 2.
     */
    private void bindEmail() {
        switch (mPageId) {
            case 0:
                mHandler = new SHandler();
                mHandler.postDelayed(mRunnableUiDelay, 20);
                break;
            case 1:
                if (mVcodeGot) {
                    verifyEmail();
                } else {
                    getVcode(SUsrAcc.current().email, true);
                }
                break;
            case 2:
                if (mVcodeGot) {
                    modifyEmail();
                } else {
                    getVcode(null,false);
                }
                break;
        }
    }

    /**
     * Requests a code for email. With null it reads the new-email field instead and marks the
     * request as coming from input, which changes the message shown when the address is already
     * taken. verifyEmail is passed through as given: true for the current address on page 1, false
     * for the new one on page 2.
     */
    private void getVcode(String email, boolean verifyEmail) {
        TextView tv;
        boolean getVcodeFromInput = false;
        if (email == null) {
            getVcodeFromInput = true;
            EditText et = findViewById(R.id.slib_meml_ste_new_email);
            email = et.getText().toString();
            // Empty input sends nothing; focus moves to the field so the user can type an address.
            if (email.isEmpty()){
                et.requestFocus();
                return;
            }
        }

        // Clears the code state before the request, so a failure leaves the page asking for a code
        // again.
        mVcodeGot = false;
        mUiDelaying = false;
        tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_getting_vcode));

        // Copied into an effectively final local so the error lambda can read it.
        boolean finalGetVcodeFromInput = getVcodeFromInput;
        SAccApi.getInstance().getVcode(
                email,
                verifyEmail,
                () -> {
                    getVcodeDone();
                    mWaitingWindow.close();
                }, (errCode, info) -> {
                    if (accountCheck()) return;

                    mWaitingWindow.close();
                    tv.setText(getString(R.string.slib_login_get_vcode));

                    int errResId;
                    // Example: on page 2 a new address that already belongs to an account gives
                    // ERR_ACCOUNT_ALREADY_EXISTS and shows the email-specific message; on page 1
                    // the same code falls through to the generic mapping.
                    if (finalGetVcodeFromInput && errCode == SHttpApi.ERR_ACCOUNT_ALREADY_EXISTS) {
                        errResId = R.string.slib_err_200004_email;
                    } else {
                        // getErrorMsgRes gives 0 when it has no message for the code, and then the
                        // request-specific fallback text is used.
                        errResId = SHttpApi.getErrorMsgRes(errCode);
                        if (errResId == 0) errResId = R.string.slib_login_get_vcode_fail;
                    }
                    showError(errResId, errCode + ":" + info);
                }
        );
        // Opened after the request is issued; both callbacks close it.
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Shows the done text for 2000 ms with clicks blocked; mRunnableUiDelay then sets mVcodeGot,
     * so update() reveals the code field of the current page.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_get_vcode_done));

        // Cancels any earlier pending runnable so that a single success leads to only one step
        // forward.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Submits the code typed on page 1 to verify the current email; an empty code stops with focus
     * on the field and an error tip.
     */
    private void verifyEmail() {
        EditText et = findViewById(R.id.slib_meml_ste_vcode);
        String vcode = et.getText().toString();
        if (vcode.isEmpty()) {
            et.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_verifying_email));

        SAccApi.getInstance().verifyEmail(
                vcode,
                () -> {
                    verifyEmailDone();

                    mWaitingWindow.close();
                }, (errCode, info) -> {
                    if (accountCheck()) return;

                    mWaitingWindow.close();

                    // Restores the button label so the user can try again.
                    tv.setText(getString(R.string.slib_login_verify_email));
                    int errResId = SHttpApi.getErrorMsgRes(errCode);
                    if (errResId == 0) errResId = R.string.slib_login_verify_email_fail;
                    showError(errResId, errCode + ":" + info);
                }
        );

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * After 2000 ms the runnable finds mVcodeGot true on page 1, moves to page 2 and clears
     * mVcodeGot, so the new address has to get its own code.
     */
    private void verifyEmailDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_verify_email_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Reads the new address and its code from page 2; if either is empty, no request is made.
     */
    private void modifyEmail() {
        EditText et = findViewById(R.id.slib_meml_ste_new_email);
        mNewEmail = et.getText().toString();
        if (mNewEmail.isEmpty()) {
            et.requestFocus();
            return;
        }

        et = findViewById(R.id.slib_meml_ste_new_vcode);
        String vcode = et.getText().toString();
        if (vcode.isEmpty()) {
            et.requestFocus();
            showError(R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_binding_email));

        SAccApi.getInstance().modifyEmail(
                mNewEmail,
                vcode,
                () -> {
                    modifyEmailDone();

                    mWaitingWindow.close();
                }, (errCode, info) -> {
                    if (accountCheck()) return;

                    mWaitingWindow.close();

                    tv.setText(getString(R.string.slib_login_modify_bind_email));
                    int errResId = SHttpApi.getErrorMsgRes(errCode);
                    if (errResId == 0) errResId = R.string.slib_login_bind_email_fail;
                    showError(errResId, errCode + ":" + info);
                }
        );
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Stores the new address on the current account, and starts the 2000 ms delay only after
     * save() calls back; the runnable then finds mVcodeGot true on page 2 and closes the screen.
     */
    private void modifyEmailDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_bind_email_done));

        SUsrAcc.current().email = mNewEmail;
        SUsrAcc.current().save(() -> {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnableUiDelay);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableUiDelay, 2000);
        });
    }

    /**
     * True while a success message is shown; the button listener ignores clicks until the runnable
     * clears it.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    // Moves to the next page / vcode step once the delay has passed
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // Example from page 1: the first success (mVcodeGot false) sets mVcodeGot and shows
            // the code field; the second success (mVcodeGot true) moves to page 2 with mVcodeGot
            // false again.
            switch (mPageId) {
                case 0:
                    mPageId = 1;
                    update();
                    mUiDelaying = false;
                    break;
                case 1:
                    if (mVcodeGot) {
                        mPageId = 2;
                        mVcodeGot = false;
                    } else {
                        mVcodeGot = true;
                    }
                    update();
                    mUiDelaying = false;
                    break;
                case 2:
                    // On page 2 a second pass can only follow the email change, so the screen
                    // closes.
                    if (mVcodeGot) {
                        finish();
                    } else {
                        mVcodeGot = true;
                        update();
                        mUiDelaying = false;
                    }
                    break;
            }
        }
    };

    /**
     * Shows only the layout for mPageId, fills in the current email on pages 0 and 1, and sets the
     * button label; on pages 1 and 2 the code field also depends on mVcodeGot.
     */
    private void update() {
        String btsMsg = "";
        switch (mPageId) {
            case 0:
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.VISIBLE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);

                btsMsg = getString(R.string.slib_login_modify_bind_email);
                TextView tvCurEmail = findViewById(R.id.slib_meml_tv_cur_email);
                tvCurEmail.setText(SUsrAcc.current().email);
                break;
            case 1:
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.VISIBLE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);
                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.GONE);
                }
                btsMsg = getString(R.string.slib_login_verify_email);
                TextView tvEmail = findViewById(R.id.slib_meml_tv_email);
                tvEmail.setText(SUsrAcc.current().email);
                break;
            case 2:
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.VISIBLE);
                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.VISIBLE);
                    btsMsg = getString(R.string.slib_login_modify_bind_email);
                } else {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.GONE);
                    btsMsg = getString(R.string.slib_login_get_vcode);
                    EditText et = findViewById(R.id.slib_meml_ste_new_email);
                    // Focus goes to the new-address field while no code has been requested yet.
                    et.requestFocus();
                }
                break;
        }
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(btsMsg);
    }

    /**
     * A failed refresh only runs accountCheck, so the page keeps what it already shows.
     */
    private void updateInfo() {
        SAccApi.getInstance().updateUserInfo(this::update,
                (errCode, info) -> accountCheck());
    }

    /**
     * Looks up the message resource and shows it in the tip view.
     */
    private void showError(int errorMsgRes, String log) {
        String msg = getString(errorMsgRes);
        mTipView.setText(msg);
        mTipView.show(1, 2000);
    }

    /**
     * Writes only when DEBUG is true, with the current time in milliseconds as a prefix.
     */
    private static void log(String msg) {
        if (DEBUG) Log.v(TAG, "[" + System.currentTimeMillis() + "] " + msg);
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
