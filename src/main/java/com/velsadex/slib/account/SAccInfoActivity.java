/*
 * Shows the current user's avatar, nickname, gender, birthday, signature and membership state, and
 * lets each field be edited. Every edit writes the new value into SUsrAcc.current(), then
 * saveUserInfo stores it locally and sends it to the server, whose success callback runs update to
 * redraw the page. update also runs on each resume and after a member dialog reports a change, and
 * it returns early whenever accountCheck reports true. The membership bar appears only when
 * payments are available and either toggles an info bubble or opens a join dialog. Logout and
 * avatar upload cover the page with a waiting window, and onPause closes it.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImageClipActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SBuyMemberDlg;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.dialog.SGenderSelDlg;
import com.velsadex.slib.dialog.SJoinMemberDlg;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.Locale;

public class SAccInfoActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;
    /**
     * Passed to STextInputActivity as the length limit for the nickname input.
     */
    private static final int NICKNAME_LEN_MAX = 20;
    /**
     * Passed to STextInputActivity as the length limit for the signature input.
     */
    private static final int SIGNATURE_LEN_MAX = 120;

    /**
     * Built in onCreate over slib_aia_lay_frame, so it exists before the accountCheck early return
     * and onPause can always close it.
     */
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private SMemberInfoBubble mMib;

    /**
     * Holds only the delayed finish posted by logout. It is null whenever no finish is pending.
     */
    private SHandler mHandler;
    /**
     * Clears the handler field before finishing, so onDestroy finds nothing left to remove.
     */
    private final Runnable mRunnable = () -> {
        mHandler = null;
        finish();
    };

    /**
     * The page finishes 100 ms after logout is requested, while the waiting window is showing. Any
     * finish still pending from an earlier tap is removed first, so repeated taps leave exactly
     * one callback queued.
     */
    private void logout() {
        ambCloseBubble();

        SAccApi.getInstance().logout(SAccInfoActivity.this);
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 100);
    }

    private void setGender() {
        // The dialog opens on the stored gender. Only a chosen value is written and saved.
        SGenderSelDlg.showDialog(SAccInfoActivity.this, SUsrAcc.current().gender, newGender -> {
            SUsrAcc.current().gender = newGender;
            saveUserInfo();
        });
    }

    /**
     * The input opens on the current nickname. A cancelled input, or one that returns no data,
     * leaves uname unchanged.
     */
    private void setNickname() {
        STextInputActivity.startActivityForResult(SAccInfoActivity.this,
                getString(R.string.slib_nickname),
                SUsrAcc.current().uname,
                getString(R.string.slib_set_nickname),
                NICKNAME_LEN_MAX, false, (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        // getStringExtra gives null when the extra is absent. update treats a null
                        // name as unset and shows the placeholder.
                        SUsrAcc.current().uname = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        saveUserInfo();
                    }
                });
    }

    /**
     * Only an OK result that carries data starts an upload. The clip path is passed unchanged to
     * uploadAvatar.
     */
    private void setAvatar() {
        SImageClipActivity.startActivityForResult(SAccInfoActivity.this, SImageClipActivity.SHAPE_CIRCLE,
                0, 0, 256, getString(R.string.slib_avatar_clip_note), ((resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        String clipPath = data.getStringExtra(SImageClipActivity.EXTRA_RESULT_CLIP);
                        log("clipPath: " + clipPath);
                        uploadAvatar(clipPath);
                    }
                }));
    }

    /**
     * The picker starts on the stored birthday, or on 2000-01-01 when none is stored. Today's date
     * is passed in the same yyyy-MM-dd form.
     */
    private void setBirthday() {
        ambCloseBubble();

        String date = SUsrAcc.current().getBirthday();
        if (date == null || date.isEmpty())
            date = "2000-01-01";
        SDatePicker.showDialog(SAccInfoActivity.this, date, null,
                STimestamp.getDateStringWithPattern(STimestamp.getCurEpoch(), "yyyy-MM-dd"),
                (year, monthOfYear, dayOfMonth) -> {
                    // The +1 turns the picker's zero-based month into a calendar month. A callback
                    // of (1995, 0, 15) is stored as 15 January 1995.
                    SUsrAcc.current().setBirthday(year, monthOfYear + 1, dayOfMonth);
                    saveUserInfo();
                });
    }

    private void setSignature() {
        ambCloseBubble();

        STextInputActivity.startActivityForResult(SAccInfoActivity.this,
                getString(R.string.slib_signature),
                SUsrAcc.current().signature,
                getString(R.string.slib_set_signature),
                SIGNATURE_LEN_MAX, false, (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        SUsrAcc.current().signature = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        saveUserInfo();
                    }
                });
    }

    /**
     * On server success update redraws the page. On failure only accountCheck runs, so the edited
     * value stays in the local copy even though the server never received it.
     */
    private void saveUserInfo() {
        // Save locally, then push the user info to the server
        SUsrAcc.current().save(() ->
                SAccApi.getInstance().setUserInfo(this::update, (code, err) -> accountCheck()));
    }

    /**
     * The waiting window opens after the request is issued. Success redraws the page first and
     * then reports success; failure reports straight away.
     */
    private void uploadAvatar(String path) {
        SAccApi.getInstance().uploadAvatar(path, () -> {
            update();
            uploadAvatarEnd(false);
        }, (code, err) -> {
            uploadAvatarEnd(true);
        });
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Returns before touching the window or tip when accountCheck reports true. Otherwise it picks
     * a failure or success colour and message for the tip view.
     */
    private void uploadAvatarEnd(boolean failed) {
        if (accountCheck())
            return;

        mWaitingWindow.close();

        int resId;
        int color;
        if (failed) {
            color = ContextCompat.getColor(this, R.color.colorFailed);
            resId = R.string.slib_upload_avatar_failed;
        }
        else {
            color = ContextCompat.getColor(this, R.color.colorSucceeded);
            resId = R.string.slib_upload_avatar_succeeded;
        }
        mTipView.setTextColor(color);
        mTipView.setText(getString(resId));
        mTipView.show(1, 2000);
    }

    private void enterSecurityCenter() {
        ambCloseBubble();

        // When the security center returns RESULT_CODE_CONFIRMED, this page closes too.
        SSecurityCenterActivity.startActivityForResult(SAccInfoActivity.this, (resultCode, data) -> {
            if (resultCode == RESULT_CODE_CONFIRMED)
                finish();
        });
    }

    private void updateInfo() {
        // Refreshes the user from the server and redraws on success. A failure only runs
        // accountCheck.
        SAccApi.getInstance().updateUserInfo(this::update, (code, err) -> accountCheck());
    }

    /**
     * Each optional text falls back to a placeholder in the minor colour when it is null or empty,
     * and uses the major colour otherwise. The membership bar is refreshed last through ambUpdate.
     */
    private void update() {
        if (accountCheck())
            return;

        ImageView iv = findViewById(R.id.slib_aia_iv_avatar);
        SUsrAcc.current().showAvatarImage(iv);

        TextView tv = findViewById(R.id.slib_aia_tv_nickname);
        String nickname = SUsrAcc.current().uname;
        int color;
        if (nickname == null || nickname.isEmpty()) {
            nickname = getString(R.string.slib_set_nickname);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        }
        else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tv.setTextColor(color);
        tv.setText(nickname);

        tv = findViewById(R.id.slib_aia_tv_gender);
        tv.setText(SUsrAcc.current().getGender(this));

        tv = findViewById(R.id.slib_aia_tv_birthday);
        String birthday = SUsrAcc.current().getDisplayBirthday(this);
        // Unlike nickname and signature, an unset birthday shows the generic not-set string rather
        // than an edit prompt.
        if (birthday == null || birthday.isEmpty()) {
            birthday = getString(R.string.slib_not_set);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        }
        else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tv.setTextColor(color);
        tv.setText(birthday);

        tv = findViewById(R.id.slib_aia_tv_signature);
        String signature = SUsrAcc.current().signature;
        if (signature == null || signature.isEmpty()) {
            signature = getString(R.string.slib_set_signature);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        }
        else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tv.setTextColor(color);
        tv.setText(signature);

        ambUpdate();
    }

    /**
     * When payments are available, the bar and its spacer are shown and the divider line is
     * hidden; otherwise the reverse. Listeners are attached in both cases. mMib is assigned here,
     * so this must run before any handler calls ambCloseBubble.
     */
    private void ambInit() {
        View vLine = findViewById(R.id.slib_aia_v_membership_line);
        View vSpace = findViewById(R.id.slib_aia_v_membership);
        View vBar = findViewById(R.id.slib_aia_lay_membership);
        if (SPayController.getInstance().available()) {
            vLine.setVisibility(View.GONE);
            vSpace.setVisibility(View.VISIBLE);
            vBar.setVisibility(View.VISIBLE);
        }
        else {
            vLine.setVisibility(View.VISIBLE);
            vSpace.setVisibility(View.GONE);
            vBar.setVisibility(View.GONE);
        }

        vBar.setOnClickListener(v -> ambBarClick());
        TextView tv = findViewById(R.id.slib_aia_stb_amb_btn);
        tv.setOnClickListener(v -> ambBtnClick());

        mMib = findViewById(R.id.slib_aia_mib_info);
        // Starts the page with the bubble hidden.
        ambCloseBubble();
    }

    /**
     * Chooses one of three states. A current member gets a coloured logo, a day-count message and
     * the extend button. An expired member gets a grey logo, the expired message and extend.
     * Anyone else gets a grey logo, the not-member message and join.
     */
    private void ambUpdate() {
        SImageView siv = findViewById(R.id.slib_aia_siv_amb_logo);
        TextView tv1 = findViewById(R.id.slib_aia_tv_amb_msg);
        TextView tv2 = findViewById(R.id.slib_aia_stb_amb_btn);

        siv.setImageResource(R.drawable.img_vip);

        int resId;
        String msg;
        if (SUsrAcc.current().isVip()) {
            siv.setGrayscaleMode(false);
            resId = R.string.slib_amb_extend;

            msg = getString(R.string.slib_amb_member_days);
            // String.replace swaps every "X" in the template, so a template reading "X days" with
            // vipDays() of 30 becomes "30 days". Any other X in a translation would be replaced as
            // well.
            msg = msg.replace("X", String.format(Locale.getDefault(), "%d", SUsrAcc.current().vipDays()));
        }
        else if (SUsrAcc.current().vipExpired()) {
            siv.setGrayscaleMode(true);
            resId = R.string.slib_amb_extend;

            msg = getString(R.string.slib_amb_member_expired);
        }
        else {
            siv.setGrayscaleMode(true);
            resId = R.string.slib_amb_join;

            msg = getString(R.string.slib_amb_not_member);
        }

        if (SUsrAcc.current().isDonor())
            msg = getString(R.string.slib_amb_donor) + " \u00b7 " + msg;
        tv1.setText(msg);
        tv2.setText(getString(resId));
    }

    private void ambBtnClick() {
        openBuyMemberDlg();
    }

    private void ambOpenBubble() {
        // Checking isShowing avoids showing the bubble a second time over the same anchor.
        if (!mMib.isShowing()) {
            View anchorView = findViewById(R.id.slib_aia_lay_bubble);
            mMib.show(anchorView);
        }
    }

    private void ambCloseBubble() {
        mMib.hide();
    }

    private void ambToggleBubble() {
        if (mMib.isShowing()) {
            ambCloseBubble();
        }
        else {
            ambOpenBubble();
        }
    }

    /**
     * Current and expired members toggle the details bubble. A user who was never a member gets
     * the join dialog instead.
     */
    private void ambBarClick() {
        if (SUsrAcc.current().isVip() ||
                SUsrAcc.current().vipExpired()) {
            ambToggleBubble();
        }
        else {
            openJoinMemberDlg();
        }
    }

    private void openJoinMemberDlg() {
        ambCloseBubble();

        // update is passed as the dialog's callback so the bar can be redrawn from it.
        SJoinMemberDlg.showDialog(SAccInfoActivity.this,
                this::update);
    }

    private void openBuyMemberDlg() {
        ambCloseBubble();

        // The page is redrawn only when the purchase reports success.
        SBuyMemberDlg.showDialog(SAccInfoActivity.this, null, isSucceeded -> {
            if (isSucceeded) {
                update();
            }
        });
    }

    /**
     * Does nothing for a null activity. No result callback is registered.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null)
            activity.startActivityForResult(
                    new Intent(activity, SAccInfoActivity.class), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These base-class fields are set before setContentView.
        needAccActivity = true;
        passwordProtectLayResId = R.id.slib_aia_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_acc_info);

        ViewGroup dlgFrame = findViewById(R.id.slib_aia_lay_frame);
        mWaitingWindow = new SWaitingWindow(dlgFrame, 1);
        mTipView = findViewById(R.id.slib_aia_stv_avatar);

        // Fresh user info is requested before the accountCheck gate. That gate can return early
        // and skip the listeners and ambInit, which leaves mMib null.
        updateInfo();

        if (accountCheck())
            return;

        findViewById(R.id.slib_aia_sib_back).setOnClickListener(view -> finish());
        findViewById(R.id.slib_aia_lay_avatar).setOnClickListener(v -> {
            ambCloseBubble();
            setAvatar();
        });
        findViewById(R.id.slib_aia_lay_nickname).setOnClickListener(v -> {
            ambCloseBubble();
            setNickname();
        });
        findViewById(R.id.slib_aia_lay_gender).setOnClickListener(v -> {
            ambCloseBubble();
            setGender();
        });
        // The birthday, signature and security handlers close the bubble inside their own methods,
        // so it is not closed here as it is for avatar, nickname and gender.
        findViewById(R.id.slib_aia_lay_birthday).setOnClickListener(v -> setBirthday());
        findViewById(R.id.slib_aia_lay_signature).setOnClickListener(v -> setSignature());
        findViewById(R.id.slib_aia_lay_security_center).setOnClickListener(v -> enterSecurityCenter());

        TextView tv = findViewById(R.id.slib_aia_stb_logout);
        tv.setOnClickListener(v -> logout());

        ambInit();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");

        // mMib is null when onCreate returned before ambInit.
        if (mMib != null)
            ambCloseBubble();

        // Cancels a delayed finish from logout so it cannot run after the page is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();

        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
        // The tip view and the waiting window are released on every pause, so any tip or spinner
        // still showing ends when the page leaves the screen.
        mTipView.release();
        mWaitingWindow.close();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        // Redraws on each return to the page, so changes made while it was hidden are shown.
        update();
    }

    /**
     * Does nothing while DEBUG is false.
     */
    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
